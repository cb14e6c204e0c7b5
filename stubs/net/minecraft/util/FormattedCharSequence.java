// Stand-in for Minecraft's FormattedCharSequence: the text a renderer lays out, kept as a string.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
