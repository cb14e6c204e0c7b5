// Stand-in for Minecraft's ChunkSectionsToRender: the chunk sections chosen for a frame; here empty.
package net.minecraft.client.renderer.chunk;

public class ChunkSectionsToRender {
}
