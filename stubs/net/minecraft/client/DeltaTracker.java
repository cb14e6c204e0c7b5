// Stand-in for Minecraft's DeltaTracker: how far the game is between two ticks.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    /** Always a whole tick: partial tick 1. */
    DeltaTracker ONE = new DefaultValue(1.0F);

    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);

    /** A tracker that always reports the same partial tick. */
    record DefaultValue(float value) implements DeltaTracker {
        @Override
        public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) {
            return value;
        }
    }
}
