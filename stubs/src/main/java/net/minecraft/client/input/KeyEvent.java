// Stand-in for Minecraft's KeyEvent: only what Servus calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {}
