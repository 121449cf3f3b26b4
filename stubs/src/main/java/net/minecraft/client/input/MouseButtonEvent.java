// Stand-in for Minecraft's MouseButtonEvent: only what Servus calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {}
