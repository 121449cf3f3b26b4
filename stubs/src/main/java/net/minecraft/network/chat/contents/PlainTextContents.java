// Stand-in for Minecraft's PlainTextContents: only what Servus calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
    public static final PlainTextContents EMPTY = new PlainTextContents("");
}
