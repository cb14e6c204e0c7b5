// Stand-in for Minecraft's DamageSource: nothing damages the mod's entity.
package net.minecraft.world.damagesource;

public class DamageSource {
}
