// Stand-in for Minecraft's ValueOutput: the saved data an entity writes (unused by the mod).
package net.minecraft.world.level.storage;

public interface ValueOutput {
}
