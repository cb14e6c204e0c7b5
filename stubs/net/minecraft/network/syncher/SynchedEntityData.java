// Stand-in for Minecraft's SynchedEntityData: the mod's entity defines no synced data.
package net.minecraft.network.syncher;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    public static class Builder {
        private final Entity entity;

        public Builder(Entity entity) {
            this.entity = entity;
        }
    }
}
