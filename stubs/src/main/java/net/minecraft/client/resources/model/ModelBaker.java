// Stand-in for Minecraft's ModelBaker: only what Servus calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

public interface ModelBaker {
    ResolvedModel getModel(Identifier id);
}
