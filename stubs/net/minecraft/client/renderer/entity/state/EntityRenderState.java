// Stand-in for Minecraft's EntityRenderState: the per-frame snapshot of an entity a renderer draws.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    /** Packed light at the entity; the stand-in world has no light engine, so it stays full. */
    public int lightCoords = 15728880;
}
