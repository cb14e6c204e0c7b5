// Stand-in for Minecraft's CommandBuildContext: the registries commands may look up (none here).
package net.minecraft.commands;

public interface CommandBuildContext {
}
