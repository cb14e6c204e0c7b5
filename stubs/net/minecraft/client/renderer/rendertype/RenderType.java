// Stand-in for Minecraft's RenderType: a named render setup that geometry is batched under.
// Compared by identity, as in the game.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public String name() {
        return name;
    }

    public RenderSetup setup() {
        return setup;
    }

    public RenderPipeline pipeline() {
        return setup.pipeline();
    }

    /** The texture bound to Sampler0, or null when there is none. */
    public Identifier texture() {
        return setup.textures().get("Sampler0");
    }

    @Override
    public String toString() {
        Identifier texture = texture();
        return texture == null ? name : name + "[" + texture + "]";
    }
}
