// Stand-in for Minecraft's TextureSlots: only what Servus calls.
package net.minecraft.client.resources.model.sprite;

import java.util.Map;
import net.minecraft.resources.Identifier;

/** Texture variable names (without '#') to texture ids. */
public record TextureSlots(Map<String, Identifier> slots) {
}
