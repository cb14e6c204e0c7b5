// Stand-in for Minecraft's FrameGraphBuilder: collects passes and, on execute, runs their bodies in
// the order they were added.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.ResourceHandle;

import java.util.ArrayList;
import java.util.List;

public class FrameGraphBuilder {
    private final List<Pass> passes = new ArrayList<>();

    public FramePass addPass(String name) {
        Pass pass = new Pass(name);
        passes.add(pass);
        return pass;
    }

    public void execute(GraphicsResourceAllocator allocator) {
        // Unlike Minecraft's builder, every pass runs in the order added, and allocator goes
        // unused.
        for (Pass pass : passes) {
            if (pass.task != null) {
                pass.task.run();
            }
        }
    }

    private static final class Pass implements FramePass {
        private final String name;
        private Runnable task;

        private Pass(String name) {
            this.name = name;
        }

        @Override
        public <T> ResourceHandle<T> readsAndWrites(ResourceHandle<T> handle) {
            // A new version of the same resource: reading it yields what the old handle yields.
            return () -> handle == null ? null : handle.get();
        }

        @Override
        public void executes(Runnable task) {
            this.task = task;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
