// Stand-in for Minecraft's RenderPipeline: a named description of shaders, samplers, vertex format
// and depth state. It compiles nothing; it only keeps what the builder was given.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final String vertexShader;
    private final String fragmentShader;
    private final List<String> shaderDefines;
    private final List<String> samplers;
    private final VertexFormat vertexFormat;
    private final VertexFormat.Mode vertexFormatMode;
    private final DepthStencilState depthStencilState;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.shaderDefines = List.copyOf(builder.shaderDefines);
        this.samplers = List.copyOf(builder.samplers);
        this.vertexFormat = builder.vertexFormat;
        this.vertexFormatMode = builder.vertexFormatMode;
        this.depthStencilState = builder.depthStencilState.orElse(null);
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.apply(snippet);
        }
        return builder;
    }

    /** The location given to withLocation, in the minecraft namespace. */
    public Identifier getLocation() {
        return location;
    }

    public String getVertexShader() {
        return vertexShader;
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    public List<String> getShaderDefines() {
        return shaderDefines;
    }

    public List<String> getSamplers() {
        return samplers;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public VertexFormat.Mode getVertexFormatMode() {
        return vertexFormatMode;
    }

    /** The depth state, or null when the pipeline has none (no depth test). */
    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    /** A reusable part of a pipeline description; builder(snippets...) starts from its values. */
    public record Snippet(
            String vertexShader,
            String fragmentShader,
            List<String> shaderDefines,
            List<String> samplers,
            VertexFormat vertexFormat,
            VertexFormat.Mode vertexFormatMode,
            Optional<DepthStencilState> depthStencilState) {
    }

    public static class Builder {
        private Identifier location;
        private String vertexShader;
        private String fragmentShader;
        private final List<String> shaderDefines = new ArrayList<>();
        private final List<String> samplers = new ArrayList<>();
        private VertexFormat vertexFormat;
        private VertexFormat.Mode vertexFormatMode;
        private Optional<DepthStencilState> depthStencilState = Optional.empty();

        private Builder() {
        }

        private void apply(Snippet snippet) {
            if (snippet.vertexShader() != null) {
                this.vertexShader = snippet.vertexShader();
            }
            if (snippet.fragmentShader() != null) {
                this.fragmentShader = snippet.fragmentShader();
            }
            this.shaderDefines.addAll(snippet.shaderDefines());
            this.samplers.addAll(snippet.samplers());
            if (snippet.vertexFormat() != null) {
                this.vertexFormat = snippet.vertexFormat();
                this.vertexFormatMode = snippet.vertexFormatMode();
            }
            if (snippet.depthStencilState().isPresent()) {
                this.depthStencilState = snippet.depthStencilState();
            }
        }

        public Builder withLocation(String location) {
            this.location = Identifier.fromNamespaceAndPath("minecraft", location);
            return this;
        }

        public Builder withVertexShader(String vertexShader) {
            this.vertexShader = vertexShader;
            return this;
        }

        public Builder withFragmentShader(String fragmentShader) {
            this.fragmentShader = fragmentShader;
            return this;
        }

        public Builder withShaderDefine(String define) {
            this.shaderDefines.add(define);
            return this;
        }

        public Builder withSampler(String sampler) {
            this.samplers.add(sampler);
            return this;
        }

        public Builder withVertexFormat(VertexFormat vertexFormat, VertexFormat.Mode mode) {
            this.vertexFormat = vertexFormat;
            this.vertexFormatMode = mode;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState depthStencilState) {
            this.depthStencilState = Optional.of(depthStencilState);
            return this;
        }

        public Builder withDepthStencilState(Optional<DepthStencilState> depthStencilState) {
            this.depthStencilState = depthStencilState;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(vertexShader, fragmentShader, List.copyOf(shaderDefines), List.copyOf(samplers),
                    vertexFormat, vertexFormatMode, depthStencilState);
        }

        public RenderPipeline build() {
            // Only a missing location is rejected in this stub; Minecraft's builder also throws
            // IllegalStateException when no vertex shader, fragment shader or vertex format was
            // set.
            if (location == null) {
                throw new IllegalStateException("Missing location");
            }
            return new RenderPipeline(this);
        }
    }
}
