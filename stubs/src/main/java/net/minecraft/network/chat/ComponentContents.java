// Stand-in for Minecraft's ComponentContents: only what Servus calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
