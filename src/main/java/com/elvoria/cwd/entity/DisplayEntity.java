/*
 * Embeds an MCEF browser in a Minecraft entity and presents it as a flat, rectangular screen in
 * the level. It implements SyncedBrowserDisplay, so sync code can drive its URL, position,
 * rotation, size, flags, access and input through the interface methods. Each tick it first
 * follows the player it is pinned to, then retries a pending URL load. A size change goes through
 * setDisplaySize, which recomputes the browser's pixel resolution, resizes the browser and
 * rebuilds the bounding box. Ray hits are projected onto the screen plane, turned into top-left
 * surface coordinates, classified as a toolbar button or handle, and mapped to browser pixels.
 */
package com.elvoria.cwd.entity;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.elvoria.cwd.core.DisplayAccess;
import com.elvoria.cwd.core.DisplayVector;
import com.elvoria.cwd.sync.SyncedBrowserDisplay;

import java.util.UUID;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DisplayEntity extends Entity implements SyncedBrowserDisplay {
  public static final int BROWSER_WIDTH = 1280;
  public static final int BROWSER_HEIGHT = 720;
  /**
   * Upper bound on pixel density. The default 2.0 by 1.125 block size times 640 gives exactly 1280
   * by 720, matching the browser's initial resolution.
   */
  public static final double PIXELS_PER_BLOCK = 640.0;

  /**
   * Floor and ceilings applied per side in updateBrowserViewportSize.
   */
  private static final int MIN_BROWSER_PIXELS = 160;
  private static final int MAX_BROWSER_WIDTH = 1920;
  private static final int MAX_BROWSER_HEIGHT = 1080;
  private static final double TOOLBAR_HEIGHT = 0.22;
  private static final double TOOLBAR_GAP = 0.05;
  /**
   * A retry reloads at most once per 20 ticks, inside a 300-tick countdown that setUrl arms.
   */
  private static final int URL_LOAD_RETRY_INTERVAL_TICKS = 20;
  private static final int URL_LOAD_RETRY_TICKS = 300;
  private static final String DEFAULT_URL = "https://google.com";

  private final MCEFBrowser browser;
  private double displayWidth = 2.0;
  private double displayHeight = 1.125;
  private int browserPixelWidth = BROWSER_WIDTH;
  private int browserPixelHeight = BROWSER_HEIGHT;
  private String url = DEFAULT_URL;
  private int pendingUrlLoadTicks;
  /**
   * Starts one interval in the past, so at tick 0 the difference tickCount minus this value
   * already meets the interval.
   */
  private int lastUrlLoadAttemptTick = -URL_LOAD_RETRY_INTERVAL_TICKS;
  /**
   * Random per instance. setDisplayId replaces it, and getSyncId reports it as the sync key.
   */
  private UUID displayId = UUID.randomUUID();
  private boolean pinnedToPlayer;
  /**
   * Null whenever the display is not pinned; setPinnedState and unpinFromPlayer keep this so.
   */
  private UUID pinnedPlayerId;
  /**
   * Offset, yaw and pitch are captured by refreshPinFromCurrentTransform. The offset is relative
   * to the player's position, but yaw and pitch are stored as the display's absolute rotation and
   * applied unchanged.
   */
  private Vec3 pinnedOffset = Vec3.ZERO;
  private float pinnedYawOffset;
  private float pinnedPitch;
  private boolean renderOnTop;
  private boolean fullBright;
  private boolean inputLocked;
  private boolean spatialAudio = true;
  /**
   * Defaults to public with no owning player; setAccess falls back to this same value when given
   * null.
   */
  private DisplayAccess access = DisplayAccess.publicFor(DisplayAccess.NO_PLAYER);

  public DisplayEntity(EntityType<?> type, Level level) {
    super(type, level);
    // The url field is already initialised, so the browser opens at DEFAULT_URL at the fixed
    // initial resolution.
    this.browser = MCEF.createBrowser(this.url, false, BROWSER_WIDTH, BROWSER_HEIGHT);
    // Cursor shape changes from the browser are discarded.
    this.browser.setCursorChangeListener(cursorType -> {
    });
    // Builds the box from the default size at the entity's current position.
    this.updateBoundingBox();
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder entityData) {
  }

  @Override
  public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
    // Refuses every damage source, so the display cannot be hurt.
    return false;
  }

  @Override
  protected void readAdditionalSaveData(ValueInput input) {
  }

  @Override
  protected void addAdditionalSaveData(ValueOutput output) {
  }

  @Override
  public void tick() {
    super.tick();
    // Follows the pinned player before the URL retry, so position is updated first within the
    // tick.
    this.updatePinnedTransform();
    this.retryPendingUrlLoad();
  }

  @Override
  public void onRemoval(Entity.RemovalReason reason) {
    super.onRemoval(reason);
    // Closes the native browser when the entity leaves the level; getBrowser returns a closed
    // browser afterwards.
    this.browser.close();
  }

  public MCEFBrowser getBrowser() {
    return this.browser;
  }

  public UUID getDisplayId() {
    return this.displayId;
  }

  public void setDisplayId(UUID displayId) {
    this.displayId = displayId;
  }

  @Override
  public UUID getSyncId() {
    return this.displayId;
  }

  @Override
  public boolean isSyncRemoved() {
    return this.isRemoved();
  }

  @Override
  public void discardSyncDisplay() {
    this.discard();
  }

  public void setUrl(String url) {
    // Loads immediately, then arms a 300-tick retry window whose first reload waits a full
    // interval from this tick.
    this.url = normalizeUrl(url);
    this.browser.loadURL(this.url);
    this.pendingUrlLoadTicks = URL_LOAD_RETRY_TICKS;
    this.lastUrlLoadAttemptTick = this.tickCount;
  }

  @Override
  public void loadDisplayUrl(String url) {
    this.setUrl(url);
  }

  public void rememberUrl(String url) {
    // Records the URL without navigating and cancels any pending retry, for a browser that is
    // already on this page.
    this.url = normalizeUrl(url);
    this.pendingUrlLoadTicks = 0;
  }

  @Override
  public void rememberDisplayUrl(String url) {
    this.rememberUrl(url);
  }

  public String getUrl() {
    return this.url;
  }

  @Override
  public String getDisplayUrl() {
    return this.url;
  }

  @Override
  public String getBrowserUrl() {
    // The live address reported by the browser, which can differ from the stored url after in-page
    // navigation.
    return this.browser.getURL();
  }

  @Override
  public void setDisplayPosition(double x, double y, double z) {
    this.setPos(x, y, z);
  }

  @Override
  public double getDisplayX() {
    return this.getX();
  }

  @Override
  public double getDisplayY() {
    return this.getY();
  }

  @Override
  public double getDisplayZ() {
    return this.getZ();
  }

  @Override
  public void setDisplayRotation(float yaw, float pitch) {
    this.setYRot(yaw);
    this.setXRot(pitch);
  }

  @Override
  public float getDisplayYaw() {
    return this.getYRot();
  }

  @Override
  public float getDisplayPitch() {
    return this.getXRot();
  }

  @Override
  public void setDisplaySize(double width, double height) {
    // Each side is clamped to at least 0.25 blocks. For example, 4 by 2.25 gives scale min(640,
    // 480, 480) = 480, so the browser becomes 1920 by 1080 before dimensions and box are
    // refreshed.
    this.displayWidth = Math.max(0.25, width);
    this.displayHeight = Math.max(0.25, height);
    this.updateBrowserViewportSize();
    this.browser.resize(this.browserPixelWidth, this.browserPixelHeight);
    this.refreshDimensions();
    this.updateBoundingBox();
  }

  @Override
  public double getDisplayWidth() {
    return this.displayWidth;
  }

  @Override
  public double getDisplayHeight() {
    return this.displayHeight;
  }

  @Override
  public boolean isPinnedToPlayer() {
    return this.pinnedToPlayer;
  }

  @Override
  public UUID getPinnedPlayerId() {
    return this.pinnedPlayerId;
  }

  public Vec3 getPinnedOffset() {
    return this.pinnedOffset;
  }

  @Override
  public DisplayVector getPinnedDisplayOffset() {
    return new DisplayVector(this.pinnedOffset.x, this.pinnedOffset.y, this.pinnedOffset.z);
  }

  @Override
  public float getPinnedYawOffset() {
    return this.pinnedYawOffset;
  }

  @Override
  public float getPinnedPitch() {
    return this.pinnedPitch;
  }

  @Override
  public boolean shouldRenderOnTop() {
    return this.renderOnTop;
  }

  @Override
  public void setRenderOnTop(boolean renderOnTop) {
    this.renderOnTop = renderOnTop;
  }

  @Override
  public boolean isFullBright() {
    return this.fullBright;
  }

  @Override
  public void setFullBright(boolean fullBright) {
    this.fullBright = fullBright;
  }

  @Override
  public boolean isInputLocked() {
    return this.inputLocked;
  }

  @Override
  public void setInputLocked(boolean inputLocked) {
    this.inputLocked = inputLocked;
  }

  @Override
  public boolean isSpatialAudio() {
    return this.spatialAudio;
  }

  @Override
  public void setSpatialAudio(boolean spatialAudio) {
    this.spatialAudio = spatialAudio;
  }

  @Override
  public DisplayAccess getAccess() {
    return this.access;
  }

  @Override
  public void setAccess(DisplayAccess access) {
    // A null argument restores the public, ownerless default.
    this.access = access == null ? DisplayAccess.publicFor(DisplayAccess.NO_PLAYER) : access;
  }

  public void pinToPlayer(Player player) {
    // A null player leaves the pin state untouched.
    if (player == null) {
      return;
    }
    this.pinnedToPlayer = true;
    this.pinnedPlayerId = player.getUUID();
    // Captures the offset only if the player is in this level; otherwise the display is marked
    // pinned with the previous offsets.
    this.refreshPinFromCurrentTransform();
  }

  public void unpinFromPlayer() {
    this.pinnedToPlayer = false;
    this.pinnedPlayerId = null;
    this.pinnedOffset = Vec3.ZERO;
    this.pinnedYawOffset = 0.0F;
    this.pinnedPitch = 0.0F;
  }

  public void setPinnedState(boolean pinnedToPlayer, UUID pinnedPlayerId, Vec3 pinnedOffset, float pinnedYawOffset, float pinnedPitch) {
    // The display counts as pinned only with a player id, and a null offset becomes zero.
    this.pinnedToPlayer = pinnedToPlayer && pinnedPlayerId != null;
    this.pinnedPlayerId = this.pinnedToPlayer ? pinnedPlayerId : null;
    this.pinnedOffset = pinnedOffset == null ? Vec3.ZERO : pinnedOffset;
    this.pinnedYawOffset = pinnedYawOffset;
    this.pinnedPitch = pinnedPitch;
  }

  @Override
  public void setPinnedState(boolean pinnedToPlayer, UUID pinnedPlayerId, DisplayVector pinnedOffset, float pinnedYawOffset, float pinnedPitch) {
    this.setPinnedState(
        pinnedToPlayer,
        pinnedPlayerId,
        pinnedOffset == null ? Vec3.ZERO : new Vec3(pinnedOffset.x(), pinnedOffset.y(), pinnedOffset.z()),
        pinnedYawOffset,
        pinnedPitch
    );
  }

  public void refreshPinFromCurrentTransform() {
    if (!this.pinnedToPlayer || this.pinnedPlayerId == null) {
      return;
    }

    Player player = this.findPinnedPlayer();
    if (player == null) {
      return;
    }

    // Offset is the display position minus the player position, so updatePinnedTransform
    // reproduces the current placement.
    this.pinnedOffset = this.position().subtract(player.position());
    this.pinnedYawOffset = this.getYRot();
    this.pinnedPitch = this.getXRot();
  }

  public int getBrowserPixelWidth() {
    return this.browserPixelWidth;
  }

  public int getBrowserPixelHeight() {
    return this.browserPixelHeight;
  }

  public Vec3 getPlaneOrigin() {
    return this.position();
  }

  public Vec3 getPlaneRight() {
    double yaw = Math.toRadians(this.getYRot());
    // Horizontal unit vector from yaw; yaw 0 gives (1, 0, 0).
    return new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
  }

  public Vec3 getPlaneUp() {
    // World up tilted by pitch around the right axis, which keeps it perpendicular to right.
    return rotateAroundAxis(new Vec3(0.0, 1.0, 0.0), this.getPlaneRight(), Math.toRadians(this.getXRot()));
  }

  public Vec3 getPlaneNormal() {
    double yaw = Math.toRadians(this.getYRot());
    // Horizontal normal perpendicular to right; yaw 0 gives (0, 0, 1). It is then tilted by the
    // same pitch as up.
    Vec3 base = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    return rotateAroundAxis(base, this.getPlaneRight(), Math.toRadians(this.getXRot()));
  }

  @Override
  public EntityDimensions getDimensions(Pose pose) {
    // Uses the same 0.25 minimum as setDisplaySize and makeDisplayBoundingBox.
    return EntityDimensions.fixed((float) Math.max(this.displayWidth, 0.25), (float) Math.max(this.displayHeight, 0.25));
  }

  @Override
  protected AABB makeBoundingBox(Vec3 position) {
    // Routes vanilla bounding-box rebuilds through the display-sized box.
    return this.makeDisplayBoundingBox(position);
  }

  @Override
  public void setPos(double x, double y, double z) {
    super.setPos(x, y, z);
    // Recomputes the box after every move, including each pinned-follow step.
    this.updateBoundingBox();
  }

  public Hit hit(Vec3 rayOrigin, Vec3 rayDirection, boolean includeResizeMargin) {
    // Only hits within 16 ray-direction lengths of the origin count.
    PlanePoint planePoint = this.projectToPlane(rayOrigin, rayDirection, 16.0);
    if (planePoint == null) {
      return null;
    }

    // x runs left to right and y top to bottom across the screen surface
    double localRight = planePoint.localRight();
    double localUp = planePoint.localUp();
    // The plane origin is the screen's bottom centre. With width 2 and height 1.125, localRight -1
    // and localUp 1.125 give x = 0, y = 0, the top-left corner.
    double x = localRight + this.displayWidth / 2.0;
    double y = this.displayHeight - localUp;
    // With width 2 and height 1.125, margin = clamp(0.09, 0.08, 0.2) = 0.09. The top extension is
    // then 0.22 + 0.05 + 0.27 = 0.54 to cover the toolbar.
    double margin = includeResizeMargin ? this.getResizeMargin() : 0.0;
    double topControlMargin = includeResizeMargin ? this.getToolbarHeight() + this.getToolbarGap() + margin * 3.0 : 0.0;
    // Without the margin flag, anything off the surface is rejected.
    if (x < -margin || x > this.displayWidth + margin || y < -topControlMargin || y > this.displayHeight + margin) {
      return null;
    }

    // Handle bands straddle each edge by margin on both sides.
    boolean leftHandle = x >= -margin && x <= margin;
    boolean rightHandle = x >= this.displayWidth - margin && x <= this.displayWidth + margin;
    boolean topHandle = y >= -margin && y <= margin;
    boolean bottomHandle = y >= this.displayHeight - margin && y <= this.displayHeight + margin;

    // Checks run in priority order: toolbar band, corner resize, bottom-centre rotate, centre
    // move-rotate, then the plain surface.
    Control control = Control.NONE;
    int resizeHorizontal = 0;
    int resizeVertical = 0;

    // The toolbar band lies above the screen, from y = -0.27 to y = -0.05.
    if (includeResizeMargin && x >= 0.0 && x <= this.displayWidth && y >= -this.getToolbarHeight() - this.getToolbarGap() && y <= -this.getToolbarGap()) {
      control = this.toolbarControlAt(x);
    } else if (includeResizeMargin && (leftHandle || rightHandle) && (topHandle || bottomHandle)) {
      control = Control.RESIZE;
      // Horizontal is -1 on the left and +1 on the right. Vertical is +1 at the top and -1 at the
      // bottom, matching up-positive plane space.
      resizeHorizontal = leftHandle ? -1 : 1;
      resizeVertical = topHandle ? 1 : -1;
    } else if (includeResizeMargin && Math.abs(x - this.displayWidth * 0.5) <= margin && y >= this.displayHeight - margin && y <= this.displayHeight + margin) {
      control = Control.ROTATE;
    } else if (includeResizeMargin && Math.abs(x - this.displayWidth * 0.5) <= margin && Math.abs(y - this.displayHeight * 0.5) <= margin) {
      control = Control.MOVE_ROTATE;
    } else if (x >= 0.0 && x <= this.displayWidth && y >= 0.0 && y <= this.displayHeight) {
      // Without the margin flag, surface hits keep NONE and only coordinates matter.
      control = includeResizeMargin ? Control.MOVE : Control.NONE;
    }

    // The point is clamped onto the surface before scaling, so margin and toolbar hits still carry
    // edge pixels. x = 1.0 on a 2-block, 1280-pixel screen gives 640.
    int browserX = (int) Math.round(Math.clamp(x, 0.0, this.displayWidth) / this.displayWidth * this.browserPixelWidth);
    int browserY = (int) Math.round(Math.clamp(y, 0.0, this.displayHeight) / this.displayHeight * this.browserPixelHeight);
    return new Hit(
        this,
        Math.clamp(browserX, 0, this.browserPixelWidth - 1),
        Math.clamp(browserY, 0, this.browserPixelHeight - 1),
        planePoint.distance(),
        localRight,
        localUp,
        control,
        resizeHorizontal,
        resizeVertical
    );
  }

  public Hit hit(Vec3 rayOrigin, Vec3 rayDirection) {
    // Surface-only hit, whose control is always NONE.
    return this.hit(rayOrigin, rayDirection, false);
  }

  public PlanePoint projectToPlane(Vec3 rayOrigin, Vec3 rayDirection, double maxDistance) {
    Vec3 normal = this.getPlaneNormal();
    double denominator = normal.dot(rayDirection);
    // Rays nearly parallel to the plane are rejected to avoid dividing by almost zero.
    if (Math.abs(denominator) < 1.0E-5) {
      return null;
    }

    // Distance is measured in multiples of rayDirection, so it equals blocks only for a unit
    // direction. Negative means the plane is behind the origin.
    double distance = this.getPlaneOrigin().subtract(rayOrigin).dot(normal) / denominator;
    if (distance < 0.0 || distance > maxDistance) {
      return null;
    }

    Vec3 local = rayOrigin.add(rayDirection.scale(distance)).subtract(this.getPlaneOrigin());
    // right and up are orthonormal, so the dot products give in-plane coordinates relative to the
    // bottom centre.
    return new PlanePoint(local.dot(this.getPlaneRight()), local.dot(this.getPlaneUp()), distance);
  }

  private double getResizeMargin() {
    // 8% of the shorter side, kept between 0.08 and 0.2 blocks.
    return Math.clamp(Math.min(this.displayWidth, this.displayHeight) * 0.08, 0.08, 0.2);
  }

  public double getControlMargin() {
    return this.getResizeMargin();
  }

  public double getToolbarHeight() {
    return TOOLBAR_HEIGHT;
  }

  public double getToolbarGap() {
    return TOOLBAR_GAP;
  }

  private Control toolbarControlAt(double x) {
    // With width 2, button = min(0.22, 0.2) = 0.2 and gap = min(0.035, 0.024) = 0.024.
    double button = Math.min(0.22, this.displayWidth * 0.1);
    double gap = Math.min(0.035, this.displayWidth * 0.012);
    // Strict less-than tests let the gap after a button count toward the next button.
    if (x < button) {
      return Control.BACK;
    }
    if (x < button * 2.0 + gap) {
      return Control.FORWARD;
    }
    if (x < button * 3.0 + gap * 2.0) {
      return Control.RELOAD;
    }

    // Toggle buttons sit in a group right-aligned before the close button
    double groupWidth = button * 5.0 + gap * 4.0;
    double leftControlsMax = button * 3.0 + gap * 3.0;
    double closeMin = this.displayWidth - button;
    // The group's start never falls before the left controls end. Width 2 gives pinMin =
    // max(0.672, 1.8 - 0.024 - 1.096 = 0.68) = 0.68, then pin 0.68–0.88, overlay 0.904–1.104,
    // bright 1.128–1.328, spatial 1.352–1.552, input lock 1.576–1.776, and close 1.8–2.0.
    double pinMin = Math.max(leftControlsMax, closeMin - gap - groupWidth);
    double pinMax = pinMin + button;
    double overlayMin = pinMax + gap;
    double overlayMax = overlayMin + button;
    double brightMin = overlayMax + gap;
    double brightMax = brightMin + button;
    double spatialAudioMin = brightMax + gap;
    double spatialAudioMax = spatialAudioMin + button;
    double inputLockMin = spatialAudioMax + gap;
    double inputLockMax = inputLockMin + button;
    // Gaps between toggles fall through to NONE. Where ranges overlap on narrow screens, the
    // earlier check wins over close.
    if (x >= pinMin && x <= pinMax) {
      return Control.PIN;
    }
    if (x >= overlayMin && x <= overlayMax) {
      return Control.OVERLAY;
    }
    if (x >= brightMin && x <= brightMax) {
      return Control.BRIGHT;
    }
    if (x >= spatialAudioMin && x <= spatialAudioMax) {
      return Control.SPATIAL_AUDIO;
    }
    if (x >= inputLockMin && x <= inputLockMax) {
      return Control.INPUT_LOCK;
    }
    if (x >= this.displayWidth - button && x <= this.displayWidth) {
      return Control.CLOSE;
    }
    return Control.NONE;
  }

  private void updatePinnedTransform() {
    if (!this.pinnedToPlayer || this.pinnedPlayerId == null) {
      return;
    }

    Player player = this.findPinnedPlayer();
    if (player == null) {
      return;
    }

    // Position tracks the player plus the stored offset, while rotation is set absolutely. If the
    // player is missing, the display stays where it is.
    Vec3 position = player.position().add(this.pinnedOffset);
    this.setPos(position.x, position.y, position.z);
    this.setYRot(this.pinnedYawOffset);
    this.setXRot(this.pinnedPitch);
  }

  // Re-issues the load periodically until the browser leaves the blank/default page
  private void retryPendingUrlLoad() {
    // setUrl arms the countdown and rememberUrl or a match clears it.
    if (this.pendingUrlLoadTicks <= 0) {
      return;
    }

    String currentUrl = this.browser.getURL();
    if (this.isBrowserShowingExpectedOrNavigatedUrl(currentUrl)) {
      this.pendingUrlLoadTicks = 0;
      return;
    }

    // The countdown drops once per tick while the page is still unmatched, and reloads happen at
    // most once per interval.
    this.pendingUrlLoadTicks--;
    if (this.tickCount - this.lastUrlLoadAttemptTick < URL_LOAD_RETRY_INTERVAL_TICKS) {
      return;
    }

    this.lastUrlLoadAttemptTick = this.tickCount;
    this.browser.loadURL(this.url);
  }

  private boolean isBrowserShowingExpectedOrNavigatedUrl(String currentUrl) {
    // A blank browser URL compares as empty. Both sides pass through scheme and trailing-slash
    // normalisation, so a bare host and its https form with a trailing slash compare equal.
    String current = currentUrl == null || currentUrl.isBlank() ? "" : normalizeUrlForCompare(currentUrl);
    String expected = normalizeUrlForCompare(this.url);
    if (current.equals(expected)) {
      return true;
    }

    // Any other non-empty page that is neither about:blank nor the default counts as the user
    // having navigated on.
    return !current.isBlank()
        && !current.equals("about:blank")
        && !current.equals(normalizeUrlForCompare(DEFAULT_URL));
  }

  private Player findPinnedPlayer() {
    // Linear search of this level's players by UUID; returns null when the player is elsewhere or
    // offline.
    for (Player player : this.level().players()) {
      if (player.getUUID().equals(this.pinnedPlayerId)) {
        return player;
      }
    }
    return null;
  }

  private static Vec3 rotateAroundAxis(Vec3 vector, Vec3 axis, double angle) {
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    // Rodrigues' rotation formula, which assumes a unit axis; getPlaneRight always returns one.
    return vector.scale(cos)
        .add(axis.cross(vector).scale(sin))
        .add(axis.scale(axis.dot(vector) * (1.0 - cos)));
  }

  private void updateBrowserViewportSize() {
    // Density is capped so neither side exceeds 1920 by 1080 pixels. Width 0.25 with height 4
    // gives scale 270, so 68 pixels are raised to 160 and height becomes 1080, which does not
    // preserve aspect ratio at the floor.
    double scale = Math.min(PIXELS_PER_BLOCK, Math.min(MAX_BROWSER_WIDTH / this.displayWidth, MAX_BROWSER_HEIGHT / this.displayHeight));
    this.browserPixelWidth = Math.max(MIN_BROWSER_PIXELS, (int) Math.round(this.displayWidth * scale));
    this.browserPixelHeight = Math.max(MIN_BROWSER_PIXELS, (int) Math.round(this.displayHeight * scale));
  }

  private void updateBoundingBox() {
    this.setBoundingBox(this.makeDisplayBoundingBox(this.position()));
  }

  private AABB makeDisplayBoundingBox(Vec3 position) {
    // The square footprint of side width holds an unpitched screen at any yaw, because the screen
    // reaches width/2 either side of the origin.
    double horizontalSize = Math.max(this.displayWidth, 0.25);
    return new AABB(
        position.x - horizontalSize / 2.0,
        position.y,
        position.z - horizontalSize / 2.0,
        position.x + horizontalSize / 2.0,
        position.y + Math.max(this.displayHeight, 0.25),
        position.z + horizontalSize / 2.0
    );
  }

  private static String normalizeUrl(String input) {
    // Null or whitespace-only input becomes the default URL.
    String trimmed = input == null ? "" : input.trim();
    if (trimmed.isEmpty()) {
      return DEFAULT_URL;
    }
    if (trimmed.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
      return trimmed;
    }
    return "https://" + trimmed;
  }

  private static String normalizeUrlForCompare(String input) {
    String normalized = normalizeUrl(input).trim();
    // Drops a single trailing slash so equivalent addresses compare equal.
    if (normalized.endsWith("/") && normalized.length() > 1) {
      normalized = normalized.substring(0, normalized.length() - 1);
    }
    return normalized;
  }

  /**
   * x and y are browser pixels, localRight and localUp are plane coordinates from the bottom
   * centre, and the resize fields are the signs chosen in hit.
   */
  public record Hit(DisplayEntity entity, int x, int y, double distance, double localRight, double localUp, Control control, int resizeHorizontal, int resizeVertical) {
  }

  public record PlanePoint(double localRight, double localUp, double distance) {
  }

  /**
   * Returned by hit; toolbar buttons and handles appear only when the margin flag is set.
   */
  public enum Control {
    NONE,
    MOVE,
    RESIZE,
    ROTATE,
    MOVE_ROTATE,
    BACK,
    FORWARD,
    RELOAD,
    PIN,
    OVERLAY,
    BRIGHT,
    SPATIAL_AUDIO,
    INPUT_LOCK,
    CLOSE
  }

  @Override
  public void sendMouseMove(int x, int y) {
    this.browser.sendMouseMove(x, y);
  }

  @Override
  public void sendMousePress(int x, int y, int button) {
    this.browser.sendMousePress(x, y, button);
  }

  @Override
  public void sendMouseRelease(int x, int y, int button) {
    this.browser.sendMouseRelease(x, y, button);
  }

  @Override
  public void sendMouseWheel(int x, int y, double scrollY) {
    // Horizontal scroll is always sent as zero.
    this.browser.sendMouseWheel(x, y, scrollY, 0);
  }

  @Override
  public void sendKeyPress(int key, int scancode, int modifiers) {
    this.browser.sendKeyPress(key, scancode, modifiers);
  }

  @Override
  public void sendKeyRelease(int key, int scancode, int modifiers) {
    this.browser.sendKeyRelease(key, scancode, modifiers);
  }

  @Override
  public void sendKeyTyped(char keyChar) {
    // Sent with no modifier flags.
    this.browser.sendKeyTyped(keyChar, 0);
  }

  @Override
  public void setBrowserFocus(boolean focused) {
    this.browser.setFocus(focused);
  }

  @Override
  public boolean canGoBack() {
    return this.browser.canGoBack();
  }

  @Override
  public void goBack() {
    this.browser.goBack();
  }

  @Override
  public boolean canGoForward() {
    return this.browser.canGoForward();
  }

  @Override
  public void goForward() {
    this.browser.goForward();
  }

  @Override
  public void reload() {
    this.browser.reload();
  }

  @Override
  public void executeJavaScript(String script, String url) {
    this.browser.executeJavaScript(script, url, 0);
  }

}
