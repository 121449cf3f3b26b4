// Stand-in for Minecraft's NarrationElementOutput: only what Servus calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
  void add(NarratedElementType type, Component text);
}
