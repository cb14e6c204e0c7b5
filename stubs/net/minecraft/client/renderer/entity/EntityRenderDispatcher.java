// Stand-in for Minecraft's EntityRenderDispatcher: the light an entity is drawn with. The stand-in
// world has no light engine, so every place is lit fully.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    /** Packed block and sky light, both at the maximum. */
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTicks) {
        return 15728880;
    }
}
