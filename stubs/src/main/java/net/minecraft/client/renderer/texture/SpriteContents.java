// Stand-in for Minecraft's SpriteContents: only what Servus calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record SpriteContents(Identifier name) {
}
