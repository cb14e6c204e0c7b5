// Stand-in for Minecraft's VertexFormat: names a vertex layout; it holds no element data.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Minecraft's Mode has more values, such as TRIANGLE_STRIP.
     */
    public enum Mode {
        LINES,
        TRIANGLES,
        QUADS
    }
}
