// Stand-in for Minecraft's FramePass: one pass of a frame graph, with the resources it uses and the
// body run when the graph executes.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.ResourceHandle;

public interface FramePass {
    /** Declares that the pass reads and writes the resource; returns the handle later passes use. */
    <T> ResourceHandle<T> readsAndWrites(ResourceHandle<T> handle);

    void executes(Runnable task);
}
