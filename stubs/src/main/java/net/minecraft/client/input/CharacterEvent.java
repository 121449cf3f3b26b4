// Stand-in for Minecraft's CharacterEvent: only what Servus calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {}
