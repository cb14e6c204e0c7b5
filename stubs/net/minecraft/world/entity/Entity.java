// Stand-in for Minecraft's Entity: position, rotation, bounding box, tick count and removal.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private final Level level;
    /**
     * This starts at 0 for every entity until setId is called, while the game gives each new
     * entity the next number of a shared counter.
     */
    private int id;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    /**
     * This is an empty box at the origin until setPos or refreshDimensions runs, while the game's
     * constructor sets the position and so sizes the box.
     */
    private AABB boundingBox = new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    private EntityDimensions dimensions;
    private RemovalReason removalReason;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        // The builder is dropped, so no synched data is kept, while the game builds the entity's
        // data from it.
        this.defineSynchedData(new SynchedEntityData.Builder(this));
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder entityData);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float damage);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    /**
     * This does nothing here, while the game's tick runs the entity's base tick.
     */
    public void tick() {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.setBoundingBox(this.makeBoundingBox(this.position));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.rotLerp(partialTick, yRotO, yRot);
    }

    public float getXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : (float) Mth.lerp(partialTick, xRotO, xRot);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public void setOldPosAndRot() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        this.dimensions = this.getDimensions(Pose.STANDING);
        this.setBoundingBox(this.makeBoundingBox(this.position));
    }

    protected AABB makeBoundingBox(Vec3 position) {
        return dimensions.makeBoundingBox(position);
    }

    public AABB getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(AABB boundingBox) {
        this.boundingBox = boundingBox;
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public Vec3 getEyePosition() {
        return position.add(0.0, getEyeHeight(), 0.0);
    }

    /**
     * The unit look vector from pitch and yaw: yaw 0 looks along +Z, yaw 90 along -X, pitch 90
     * straight down.
     */
    public Vec3 getViewVector(float partialTick) {
        float pitch = getXRot(partialTick) * Mth.DEG_TO_RAD;
        float yaw = -getYRot(partialTick) * Mth.DEG_TO_RAD;
        float yawCos = Mth.cos(yaw);
        float yawSin = Mth.sin(yaw);
        float pitchCos = Mth.cos(pitch);
        float pitchSin = Mth.sin(pitch);
        return new Vec3(yawSin * pitchCos, -pitchSin, yawCos * pitchCos);
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void discard() {
        this.remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            this.onRemoval(reason);
        }
    }

    public void onRemoval(RemovalReason reason) {
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
