// Stand-in for Mojang's RenderPipeline: only what Servus calls.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, boolean cull, DepthStencilState depthStencilState) {

  public static Builder builder(Snippet... snippets) {
    Builder builder = new Builder();
    for (Snippet snippet : snippets) {
      if (snippet.location() != null) builder.location = snippet.location();
      // Cull is copied from every snippet, set or not, so the last snippet decides it; Mojang's
      // snippets apply only the options they set.
      builder.cull = snippet.cull();
      if (snippet.depthStencilState() != null) builder.depthStencilState = snippet.depthStencilState();
    }
    return builder;
  }

  public record Snippet(Identifier location, boolean cull, DepthStencilState depthStencilState) {}

  public static final class Builder {
    private Identifier location;
    private boolean cull = true;
    private DepthStencilState depthStencilState;

    public Builder withLocation(Identifier location) {
      this.location = location;
      return this;
    }

    public Builder withCull(boolean cull) {
      this.cull = cull;
      return this;
    }

    public Builder withDepthStencilState(DepthStencilState state) {
      this.depthStencilState = state;
      return this;
    }

    public RenderPipeline build() {
      return new RenderPipeline(location, cull, depthStencilState);
    }

    public Snippet buildSnippet() {
      return new Snippet(location, cull, depthStencilState);
    }
  }
}
