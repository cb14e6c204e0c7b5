// Stand-in for Minecraft's GpuBufferSlice: a range of a GPU buffer; here it holds nothing.
package com.mojang.blaze3d.buffers;

public class GpuBufferSlice {
}
