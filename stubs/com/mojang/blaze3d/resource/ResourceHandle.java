// Stand-in for Minecraft's ResourceHandle: a frame-graph reference to a resource, read with get().
package com.mojang.blaze3d.resource;

@FunctionalInterface
public interface ResourceHandle<T> {
    T get();
}
