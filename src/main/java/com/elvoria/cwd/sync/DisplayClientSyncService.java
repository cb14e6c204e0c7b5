/*
 * Keeps browser displays consistent between this client and others. It turns local actions into
 * DisplaySyncMessage objects sent through the network, and applies incoming messages to displays
 * that the platform finds or creates. Permission checks go through each display's access rules for
 * the local player. A per-display map of last known owners, filled by local claims and by remote
 * messages, decides who may push access changes and media state. tick runs two throttled passes:
 * one sends a changed browser URL for displays inside a local URL authority window and outside a
 * suppression window, and the other reads YouTube playback state from a URL hash marker and sends
 * it. Expiry windows are stored as absolute game ticks and checked lazily, and a negative game
 * time disables most of this work.
 */
package com.elvoria.cwd.sync;

import com.elvoria.cwd.core.DisplayAccess;
import com.elvoria.cwd.core.DisplayAction;
import com.elvoria.cwd.core.DisplayPermission;
import com.elvoria.cwd.core.DisplayVector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DisplayClientSyncService {
    /**
     * Matches the marker written by YOUTUBE_STATE_SCRIPT. Group 1 is the time in seconds and group
     * 2 is 1 when playing and 0 when paused, so "&cwdt=83.40&cwdp=0" yields 83.4 seconds, paused.
     */
    private static final Pattern YOUTUBE_MEDIA_STATE = Pattern.compile("[#&]cwdt=([0-9]+(?:\\.[0-9]+)?)&cwdp=([01])");
    /**
     * Added to the remote time only when the remote video is playing, so a playing video aims
     * slightly ahead of the reported position.
     */
    private static final double YOUTUBE_PLAYING_LATENCY_COMPENSATION_SECONDS = 0.35D;
    /**
     * Largest gap in seconds a playing video may have from the target before it is seeked; smaller
     * gaps are left alone.
     */
    private static final double YOUTUBE_SEEK_DRIFT_SECONDS = 1.25D;
    /**
     * Tighter gap limit used when the remote state is paused, so a paused frame is matched more
     * closely.
     */
    private static final double YOUTUBE_PAUSED_SEEK_DRIFT_SECONDS = 0.25D;
    // Writes the video's current time and paused flag into the page URL hash so it can be read back.
    private static final String YOUTUBE_STATE_SCRIPT = """
            (() => {
              const video = document.querySelector('video');
              if (!video || !Number.isFinite(video.currentTime)) return;
              const url = new URL(location.href);
              const cleanHash = url.hash.replace(/[#&]?cwdt=[^&]*&cwdp=[^&]*/g, '').replace(/^#&/, '#');
              url.hash = cleanHash ? cleanHash + '&cwdt=' + video.currentTime.toFixed(2) + '&cwdp=' + (video.paused ? '0' : '1') : 'cwdt=' + video.currentTime.toFixed(2) + '&cwdp=' + (video.paused ? '0' : '1');
              history.replaceState(history.state, document.title, url.toString());
            })();
            """;

    private final DisplaySyncPlatform platform;
    private final DisplaySyncNetwork network;
    /**
     * Maps a sync id to the last game tick, inclusive, at which this client may push its browser
     * URL for that display. Entries are set by markLocalUrlAuthority and removed when read after
     * expiry.
     */
    private final Map<UUID, Long> localUrlAuthorityUntil = new HashMap<>();
    /**
     * Maps a sync id to the last game tick, inclusive, during which the URL pass skips that
     * display; set before loading a remote URL.
     */
    private final Map<UUID, Long> suppressUrlSyncUntil = new HashMap<>();
    /**
     * Maps a sync id to the player last recorded as owner, taken from local claims or from the
     * ownerId of incoming messages; isLocalOwner reads it alongside the access rules.
     */
    private final Map<UUID, UUID> displayOwners = new HashMap<>();

    /**
     * Both start at zero, so after construction or reset the first URL pass runs once game time
     * reaches 10 and the first media pass once it reaches 5.
     */
    private long lastUrlSyncTick;
    private long lastMediaSyncTick;

    public DisplayClientSyncService(DisplaySyncPlatform platform, DisplaySyncNetwork network) {
        this.platform = platform;
        this.network = network;
    }

    /**
     * Forgets all ownership, authority and suppression entries and both throttle ticks.
     */
    public void reset() {
        localUrlAuthorityUntil.clear();
        suppressUrlSyncUntil.clear();
        displayOwners.clear();
        lastUrlSyncTick = 0;
        lastMediaSyncTick = 0;
    }

    public void tick(SyncedBrowserDisplay activeKeyboardTarget,
                     SyncedBrowserDisplay controlsTarget,
                     SyncedBrowserDisplay lastHitTarget) {
        // URL sync runs before media sync, and each pass keeps its own throttle, so on a given
        // tick either, both or neither may do work.
        syncBrowserUrls();
        syncYouTubeMedia(activeKeyboardTarget, controlsTarget, lastHitTarget);
    }

    public void applyRemote(DisplaySyncMessage message) {
        // A negative game time drops the whole message, including the owner it carries.
        if (message == null || platform.gameTime() < 0) {
            return;
        }

        SyncedBrowserDisplay display = platform.findDisplay(message.displayId());
        // The sender's owner is recorded before any branch, so even a message for an unknown
        // display, or one later dropped for input lock, updates displayOwners.
        rememberRemoteOwner(message);

        // An upsert is the only message that can create a display; every other message for an
        // unknown display is dropped below.
        if (message instanceof DisplaySyncMessage.Upsert upsert) {
            if (display == null) {
                display = platform.createDisplay(upsert.displayId());
            }
            if (display == null) {
                return;
            }

            // Access is applied first so the VIEW check uses the incoming rules. If the local
            // player may not view the display, it is discarded and saved, even if it was created
            // just above.
            display.setAccess(upsert.access());
            if (!canLocal(display, DisplayPermission.VIEW)) {
                platform.clearInteractionTargets(display);
                display.discardSyncDisplay();
                platform.saveDisplays();
                return;
            }

            display.setDisplaySize(upsert.width(), upsert.height());
            // A blank URL or the one already shown leaves the page alone. Otherwise URL sync is
            // suppressed for 200 ticks so the URL pass does not send this remote load back out as
            // a local change.
            if (!upsert.url().isBlank() && !display.getDisplayUrl().equals(upsert.url())) {
                suppressUrlSync(display, 200);
                display.loadDisplayUrl(upsert.url());
            }

            display.setDisplayPosition(upsert.x(), upsert.y(), upsert.z());
            display.setDisplayRotation(upsert.yaw(), upsert.pitch());
            // NO_OWNER in the pinned player field means no pinned player and is passed on as null.
            display.setPinnedState(
                    upsert.pinnedToPlayer(),
                    upsert.pinnedPlayerId().equals(DisplaySyncMessage.NO_OWNER) ? null : upsert.pinnedPlayerId(),
                    new DisplayVector(upsert.pinnedOffsetX(), upsert.pinnedOffsetY(), upsert.pinnedOffsetZ()),
                    upsert.pinnedYawOffset(),
                    upsert.pinnedPitch()
            );
            display.setRenderOnTop(upsert.renderOnTop());
            display.setFullBright(upsert.fullBright());
            display.setInputLocked(upsert.inputLocked());
            display.setSpatialAudio(upsert.spatialAudio());

            // The upsert branch always saves; in the switch below only removal, URL and access
            // changes save.
            platform.saveDisplays();
            return;
        }

        if (display == null) {
            return;
        }

        switch (message.action()) {
            case REMOVE -> {
                platform.clearInteractionTargets(display);
                // The owner entry is dropped after rememberRemoteOwner may have just set it, so a
                // removed display leaves no recorded owner.
                displayOwners.remove(display.getSyncId());
                display.discardSyncDisplay();
                platform.saveDisplays();
            }
            case MOUSE_MOVE -> {
                // Remote pointer and key input is dropped while the display is input locked.
                // Presses, releases and typed keys also give the browser focus; moves and wheel do
                // not.
                if (display.isInputLocked()) {
                    return;
                }
                DisplaySyncMessage.MouseMove mouse = (DisplaySyncMessage.MouseMove) message;
                display.sendMouseMove(mouse.x(), mouse.y());
            }
            case MOUSE_PRESS -> {
                if (display.isInputLocked()) {
                    return;
                }
                DisplaySyncMessage.MouseButton mouse = (DisplaySyncMessage.MouseButton) message;
                display.sendMousePress(mouse.x(), mouse.y(), mouse.button());
                display.setBrowserFocus(true);
            }
            case MOUSE_RELEASE -> {
                if (display.isInputLocked()) {
                    return;
                }
                DisplaySyncMessage.MouseButton mouse = (DisplaySyncMessage.MouseButton) message;
                display.sendMouseRelease(mouse.x(), mouse.y(), mouse.button());
                display.setBrowserFocus(true);
            }
            case MOUSE_WHEEL -> {
                if (display.isInputLocked()) {
                    return;
                }
                DisplaySyncMessage.MouseWheel mouse = (DisplaySyncMessage.MouseWheel) message;
                display.sendMouseWheel(mouse.x(), mouse.y(), mouse.scrollY());
            }
            case KEY_PRESS -> {
                if (display.isInputLocked()) {
                    return;
                }
                DisplaySyncMessage.KeyPress key = (DisplaySyncMessage.KeyPress) message;
                display.sendKeyPress(key.key(), key.scancode(), key.modifiers());
                display.setBrowserFocus(true);
            }
            case KEY_RELEASE -> {
                if (display.isInputLocked()) {
                    return;
                }
                DisplaySyncMessage.KeyPress key = (DisplaySyncMessage.KeyPress) message;
                display.sendKeyRelease(key.key(), key.scancode(), key.modifiers());
                display.setBrowserFocus(true);
            }
            case KEY_TYPE -> {
                if (display.isInputLocked()) {
                    return;
                }
                int codepoint = ((DisplaySyncMessage.KeyType) message).codepoint();
                // A code point above the basic plane is typed as its two UTF-16 halves.
                if (Character.isSupplementaryCodePoint(codepoint)) {
                    display.sendKeyTyped(Character.highSurrogate(codepoint));
                    display.sendKeyTyped(Character.lowSurrogate(codepoint));
                } else if (codepoint != 0) {
                    // Code point zero types nothing, yet focus is still given below.
                    display.sendKeyTyped((char) codepoint);
                }
                display.setBrowserFocus(true);
            }
            case BACK -> {
                // Back and forward apply only when the browser has history in that direction; like
                // reload, they ignore input lock.
                if (display.canGoBack()) {
                    display.goBack();
                }
            }
            case FORWARD -> {
                if (display.canGoForward()) {
                    display.goForward();
                }
            }
            case RELOAD -> display.reload();
            case SET_URL -> {
                String url = ((DisplaySyncMessage.SetUrl) message).url();
                // Same rule as the upsert URL: skip blank or unchanged URLs, and suppress URL sync
                // for 200 ticks before loading.
                if (!url.isBlank() && !display.getDisplayUrl().equals(url)) {
                    suppressUrlSync(display, 200);
                    display.loadDisplayUrl(url);
                    platform.saveDisplays();
                }
            }
            case SET_ACCESS -> {
                DisplayAccess access = ((DisplaySyncMessage.SetAccess) message).access();
                display.setAccess(access);
                // Losing VIEW under the new access discards the display locally; the save runs
                // either way.
                if (!canLocal(display, DisplayPermission.VIEW)) {
                    platform.clearInteractionTargets(display);
                    display.discardSyncDisplay();
                }
                platform.saveDisplays();
            }
            case MEDIA_SYNC -> {
                DisplaySyncMessage.Media media = (DisplaySyncMessage.Media) message;
                // Applied only while the display is currently on a YouTube page.
                applyRemoteMedia(display, media.time(), media.paused());
            }
            // Any action not listed above changes nothing.
            default -> {
            }
        }
    }

    public void sendState(SyncedBrowserDisplay display, DisplayAction action) {
        // No permission check is done here. UPSERT and REMOVE make the local player the recorded
        // owner first, and every action except REMOVE sends the display's full state as an upsert.
        if (action == DisplayAction.UPSERT || action == DisplayAction.REMOVE) {
            claimLocalOwnership(display);
        }

        if (action == DisplayAction.REMOVE) {
            this.network.send(new DisplaySyncMessage.Remove(display.getSyncId(), DisplaySyncMessage.NO_OWNER));
            return;
        }
        var pinnedOffset = display.getPinnedDisplayOffset();
        this.network.send(new DisplaySyncMessage.Upsert(
                display.getSyncId(),
                DisplaySyncMessage.NO_OWNER,
                display.getDisplayUrl(),
                display.getDisplayX(),
                display.getDisplayY(),
                display.getDisplayZ(),
                display.getDisplayYaw(),
                display.getDisplayPitch(),
                display.getDisplayWidth(),
                display.getDisplayHeight(),
                display.isPinnedToPlayer(),
                display.getPinnedPlayerId(),
                pinnedOffset.x(),
                pinnedOffset.y(),
                pinnedOffset.z(),
                display.getPinnedYawOffset(),
                display.getPinnedPitch(),
                display.shouldRenderOnTop(),
                display.isFullBright(),
                display.isInputLocked(),
                display.isSpatialAudio(),
                display.getAccess()
        ));
    }

    public void sendMouse(SyncedBrowserDisplay display,
                          DisplayAction action,
                          int x,
                          int y,
                          int button,
                          double scrollY) {
        // Nothing is sent for a null or input-locked display, or without INPUT permission. Only
        // presses and wheel moves claim ownership, so moving or releasing alone does not.
        if (display == null || display.isInputLocked() || !canLocal(display, DisplayPermission.INPUT)) {
            return;
        }
        if (action == DisplayAction.MOUSE_PRESS || action == DisplayAction.MOUSE_WHEEL) {
            claimLocalOwnership(display);
        }
        if (action == DisplayAction.MOUSE_MOVE) {
            this.network.send(new DisplaySyncMessage.MouseMove(display.getSyncId(), DisplaySyncMessage.NO_OWNER, x, y));
        } else if (action == DisplayAction.MOUSE_WHEEL) {
            this.network.send(new DisplaySyncMessage.MouseWheel(display.getSyncId(), DisplaySyncMessage.NO_OWNER, x, y, scrollY));
        } else {
            // Every other action, such as MOUSE_PRESS or MOUSE_RELEASE, goes out as a button
            // message carrying the action itself, which the receiver uses to tell press from
            // release.
            this.network.send(new DisplaySyncMessage.MouseButton(
                    action,
                    display.getSyncId(),
                    DisplaySyncMessage.NO_OWNER,
                    x,
                    y,
                    button
            ));
        }
    }

    public void sendKey(SyncedBrowserDisplay display,
                        DisplayAction action,
                        int key,
                        int scancode,
                        int modifiers,
                        int codepoint) {
        if (display == null || display.isInputLocked() || !canLocal(display, DisplayPermission.INPUT)) {
            return;
        }
        // Key presses and typed characters claim ownership but releases do not. KEY_TYPE carries
        // only the code point, while other actions carry only key, scancode and modifiers.
        if (action == DisplayAction.KEY_PRESS || action == DisplayAction.KEY_TYPE) {
            claimLocalOwnership(display);
        }
        if (action == DisplayAction.KEY_TYPE) {
            this.network.send(new DisplaySyncMessage.KeyType(display.getSyncId(), DisplaySyncMessage.NO_OWNER, codepoint));
        } else {
            this.network.send(new DisplaySyncMessage.KeyPress(
                    action,
                    display.getSyncId(),
                    DisplaySyncMessage.NO_OWNER,
                    key,
                    scancode,
                    modifiers
            ));
        }
    }

    public void sendSimple(SyncedBrowserDisplay display, DisplayAction action) {
        // canLocal is false for a null display, so a null display sends nothing. A permitted
        // action always claims ownership before sending.
        if (!canLocal(display, DisplayPermission.CONTENT)) {
            return;
        }
        claimLocalOwnership(display);
        this.network.send(new DisplaySyncMessage.SimpleAction(action, display.getSyncId(), DisplaySyncMessage.NO_OWNER));
    }

    public void sendUrl(SyncedBrowserDisplay display) {
        if (!canLocal(display, DisplayPermission.CONTENT)) {
            return;
        }
        claimLocalOwnership(display);
        // Sends the URL stored on the display, not the live browser URL, which is why the URL pass
        // stores the cleaned URL with rememberDisplayUrl before calling this.
        this.network.send(new DisplaySyncMessage.SetUrl(
                display.getSyncId(),
                DisplaySyncMessage.NO_OWNER,
                display.getDisplayUrl()
        ));
    }

    public void sendAccess(SyncedBrowserDisplay display) {
        // Only an owner, by access rules or by the recorded owner map, may push access changes.
        if (display == null || !isLocalOwner(display)) {
            return;
        }
        this.network.send(new DisplaySyncMessage.SetAccess(
                display.getSyncId(),
                DisplaySyncMessage.NO_OWNER,
                display.getAccess()
        ));
    }

    public void markLocalUrlAuthority(SyncedBrowserDisplay display) {
        if (platform.gameTime() < 0 || display == null) {
            return;
        }
        claimLocalOwnership(display);
        // Opens a 200-tick window, inclusive, during which the URL pass may send this display's
        // browser URL; for example, marked at tick 1000, it holds through tick 1200.
        localUrlAuthorityUntil.put(display.getSyncId(), platform.gameTime() + 200);
    }

    public void claimLocalOwnership(SyncedBrowserDisplay display) {
        // With no local player id nothing is recorded. A later remote message carrying a real
        // owner replaces this entry.
        UUID playerId = platform.localPlayerId();
        if (display == null || playerId == null) {
            return;
        }
        displayOwners.put(display.getSyncId(), playerId);
    }

    public boolean isLocalOwner(SyncedBrowserDisplay display) {
        UUID playerId = platform.localPlayerId();
        if (display == null || playerId == null) {
            return false;
        }
        // Being owner under the access rules is enough; otherwise the last recorded owner, local
        // or remote, decides.
        if (display.getAccess().isOwner(playerId)) {
            return true;
        }
        return playerId.equals(displayOwners.get(display.getSyncId()));
    }

    public boolean canLocal(SyncedBrowserDisplay display, DisplayPermission permission) {
        UUID playerId = platform.localPlayerId();
        // False for a null display or when no local player id is known; otherwise the access rules
        // decide.
        return display != null && playerId != null && display.getAccess().can(playerId, permission);
    }

    public void suppressUrlSync(SyncedBrowserDisplay display, long ticks) {
        if (platform.gameTime() < 0 || display == null) {
            return;
        }
        // Stores an absolute expiry tick, so a later call replaces the earlier window rather than
        // adding to it.
        suppressUrlSyncUntil.put(display.getSyncId(), platform.gameTime() + ticks);
    }

    private void rememberRemoteOwner(DisplaySyncMessage message) {
        // A null owner or NO_OWNER leaves the recorded owner unchanged.
        if (message.ownerId() != null && !message.ownerId().equals(DisplaySyncMessage.NO_OWNER)) {
            displayOwners.put(message.displayId(), message.ownerId());
        }
    }

    private void syncBrowserUrls() {
        long gameTime = platform.gameTime();
        // Runs at most once every 10 ticks: with the last pass at tick 100, tick 109 is skipped
        // and tick 110 runs.
        if (gameTime < 0 || gameTime - lastUrlSyncTick < 10L) {
            return;
        }
        lastUrlSyncTick = gameTime;

        for (SyncedBrowserDisplay display : platform.displays()) {
            // Only displays this client may change content on, inside a URL authority window and
            // outside a suppression window, are checked.
            if (!canLocal(display, DisplayPermission.CONTENT) || !hasLocalUrlAuthority(display) || isUrlSyncSuppressed(display)) {
                continue;
            }

            // Both sides are compared after removing media markers, so a hash rewrite by the state
            // script alone does not count as navigation. Blank and about:blank results are never
            // sent.
            String currentUrl = cleanSyncedUrl(display.getBrowserUrl());
            if (currentUrl.isBlank() || currentUrl.equals("about:blank") || cleanSyncedUrl(display.getDisplayUrl()).equals(currentUrl)) {
                continue;
            }
            // The cleaned URL is stored before sendUrl, which sends that stored value, and the
            // save then persists it.
            display.rememberDisplayUrl(currentUrl);
            sendUrl(display);
            platform.saveDisplays();
        }
    }

    private boolean hasLocalUrlAuthority(SyncedBrowserDisplay display) {
        long gameTime = platform.gameTime();
        if (gameTime < 0 || display == null) {
            return false;
        }
        Long until = localUrlAuthorityUntil.get(display.getSyncId());
        // The bound is inclusive. A missing or expired entry is removed here, so expired ids do
        // not stay in the map.
        if (until != null && until >= gameTime) {
            return true;
        }
        localUrlAuthorityUntil.remove(display.getSyncId());
        return false;
    }

    private boolean isUrlSyncSuppressed(SyncedBrowserDisplay display) {
        long gameTime = platform.gameTime();
        if (gameTime < 0 || display == null) {
            return false;
        }
        Long until = suppressUrlSyncUntil.get(display.getSyncId());
        // Same inclusive, lazily cleaned check as hasLocalUrlAuthority, on the suppression map.
        if (until != null && until >= gameTime) {
            return true;
        }
        suppressUrlSyncUntil.remove(display.getSyncId());
        return false;
    }

    private void syncYouTubeMedia(SyncedBrowserDisplay activeKeyboardTarget,
                                  SyncedBrowserDisplay controlsTarget,
                                  SyncedBrowserDisplay lastHitTarget) {
        long gameTime = platform.gameTime();
        // Throttled to once every 5 ticks, independently of the URL pass.
        if (gameTime < 0 || gameTime - lastMediaSyncTick < 5L) {
            return;
        }
        lastMediaSyncTick = gameTime;

        // Uses a set, so a display passed in more than one role is handled once; null and
        // sync-removed targets are skipped.
        Set<SyncedBrowserDisplay> candidates = new HashSet<>();
        if (activeKeyboardTarget != null && !activeKeyboardTarget.isSyncRemoved()) {
            candidates.add(activeKeyboardTarget);
        }
        if (controlsTarget != null && !controlsTarget.isSyncRemoved()) {
            candidates.add(controlsTarget);
        }
        if (lastHitTarget != null && !lastHitTarget.isSyncRemoved()) {
            candidates.add(lastHitTarget);
        }

        for (SyncedBrowserDisplay display : candidates) {
            // Only displays this client owns and may send input to report media state.
            if (!isLocalOwner(display) || !canLocal(display, DisplayPermission.INPUT)) {
                continue;
            }

            String currentUrl = display.getBrowserUrl();
            if (!isYouTubeUrl(currentUrl)) {
                continue;
            }

            // The script rewrites the page hash. The match below runs on the URL string read
            // before this call, so the time it finds comes from markers already present in that
            // string.
            display.executeJavaScript(YOUTUBE_STATE_SCRIPT, currentUrl);
            Matcher matcher = YOUTUBE_MEDIA_STATE.matcher(currentUrl);
            if (!matcher.find()) {
                continue;
            }

            // Example: a URL ending in #cwdt=42.10&cwdp=1 sends time 42.1 with paused false.
            double time = Double.parseDouble(matcher.group(1));
            boolean paused = matcher.group(2).equals("0");
            this.network.send(new DisplaySyncMessage.Media(display.getSyncId(), DisplaySyncMessage.NO_OWNER, time, paused));
        }
    }

    private void applyRemoteMedia(SyncedBrowserDisplay display, double time, boolean paused) {
        String currentUrl = display.getBrowserUrl();
        if (!isYouTubeUrl(currentUrl)) {
            return;
        }

        // Example: a playing remote time of 60.0 targets 60.35, and a local video at 59.5 is 0.85
        // away, under 1.25, so it is not seeked and is only resumed if paused. With a paused
        // remote at 60.0 and the local video at 60.3, the gap of 0.3 exceeds 0.25, so it seeks.
        double targetTime = paused ? time : time + YOUTUBE_PLAYING_LATENCY_COMPENSATION_SECONDS;
        // The four values fill the placeholders in order: target time, paused flag, paused gap
        // limit, then playing gap limit. A rejected play call is caught inside the page.
        String script = """
                (() => {
                  const video = document.querySelector('video');
                  if (!video || !Number.isFinite(video.currentTime)) return;
                  const target = %s;
                  const paused = %s;
                  const drift = Math.abs(video.currentTime - target);
                  const seekDrift = paused ? %s : %s;
                  if (drift > seekDrift) video.currentTime = target;
                  if (paused) {
                    if (!video.paused) video.pause();
                  } else if (video.paused) {
                    video.play().catch(() => {});
                  }
                })();
                """.formatted(
                Double.toString(targetTime),
                Boolean.toString(paused),
                Double.toString(YOUTUBE_PAUSED_SEEK_DRIFT_SECONDS),
                Double.toString(YOUTUBE_SEEK_DRIFT_SECONDS)
        );
        display.executeJavaScript(script, currentUrl);
    }

    private static boolean isYouTubeUrl(String url) {
        // Case-insensitive substring check for watch, short and embed links; null counts as not
        // YouTube.
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.contains("youtube.com/watch") || lower.contains("youtu.be/") || lower.contains("youtube.com/embed/");
    }

    // Strips the media state markers added by YOUTUBE_STATE_SCRIPT so URL comparisons ignore them.
    private static String cleanSyncedUrl(String url) {
        // Null gives an empty string, so callers can compare and call isBlank without their own
        // null check.
        if (url == null) {
            return "";
        }
        String cleaned = url.trim();
        // Example: "page#cwdt=12.50&cwdp=1" becomes "page#" and then "page", and
        // "page#t=5&cwdt=1.00&cwdp=0" becomes "page#t=5&" and then "page#t=5".
        cleaned = cleaned.replaceAll("([#&])cwdt=[^&]*&cwdp=[^&]*", "$1");
        // A marker right after # that is followed by other parameters leaves "#&", as in
        // "page#cwdt=1&cwdp=1&x=2" becoming "page#&x=2", which collapses to "page#x=2".
        cleaned = cleaned.replace("#&", "#");
        if (cleaned.endsWith("#") || cleaned.endsWith("&")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1);
        }
        return cleaned;
    }
}
