// Stand-in for Minecraft's NarratedElementType: only what Servus calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
  TITLE
}
