// Stand-in for Minecraft's Style: only what Servus calls.
// Colour and formatting codes.
package net.minecraft.network.chat;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public record Style(TextColor color, Set<ChatFormatting> formats) {
    public static final Style EMPTY = new Style(null, Set.of());

    public TextColor getColor() { return color; }

    public Style withColor(TextColor color) { return new Style(color, formats); }

    public Style withColor(ChatFormatting format) {
        // A colourless format keeps the colour here; Minecraft's version clears it.
        return format.getColor() == null ? this : withColor(TextColor.fromRgb(format.getColor()));
    }

    public Style applyFormat(ChatFormatting format) {
        if (format.isColor()) return withColor(format);
        Set<ChatFormatting> next = new LinkedHashSet<>(formats);
        next.add(format);
        return new Style(color, Set.copyOf(next));
    }
}
