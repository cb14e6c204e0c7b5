// Stand-in for Minecraft's GraphicsResourceAllocator: hands GPU resources to a frame graph; here it
// has nothing to hand out.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
}
