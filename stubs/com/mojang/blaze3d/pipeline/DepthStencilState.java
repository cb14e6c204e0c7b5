// Stand-in for Minecraft's DepthStencilState: the depth test a pipeline uses and whether it writes depth.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
