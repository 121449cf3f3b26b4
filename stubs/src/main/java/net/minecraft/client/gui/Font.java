// Stand-in for Minecraft's Font: only what Servus calls.
// Every character is CHAR_WIDTH pixels wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
  public static final int CHAR_WIDTH = 6;
  public final int lineHeight = 9;

  /**
   * Minecraft instead sums each glyph's own advance, so widths differ from this fixed count.
   */
  public int width(String text) {
    return text.length() * CHAR_WIDTH;
  }

  public int width(Component text) {
    return width(text.getString());
  }

  public String plainSubstrByWidth(String text, int maxWidth) {
    int chars = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
    return text.substring(0, chars);
  }

  public Component substrByWidth(Component text, int maxWidth) {
    return Component.literal(plainSubstrByWidth(text.getString(), maxWidth));
  }

  /**
   * Lines come from the plain string, so styles are lost, unlike Minecraft's split.
   */
  public List<FormattedCharSequence> split(Component text, int maxWidth) {
    List<FormattedCharSequence> lines = new ArrayList<>();
    for (String paragraph : text.getString().split("\n", -1)) {
      StringBuilder line = new StringBuilder();
      for (String word : paragraph.split(" ")) {
        String next = line.isEmpty() ? word : line + " " + word;
        if (!line.isEmpty() && width(next) > maxWidth) {
          lines.add(FormattedCharSequence.forward(line.toString()));
          line.setLength(0);
          line.append(word);
        } else {
          line.setLength(0);
          line.append(next);
        }
      }
      lines.add(FormattedCharSequence.forward(line.toString()));
    }
    return lines;
  }
}
