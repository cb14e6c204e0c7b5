// Stand-in for Minecraft's DefaultVertexFormat: the built-in vertex layouts, here only named.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat ENTITY = new VertexFormat("ENTITY");

    private DefaultVertexFormat() {
    }
}
