// Stand-in for Minecraft's ValueInput: the saved data an entity reads (unused by the mod).
package net.minecraft.world.level.storage;

public interface ValueInput {
}
