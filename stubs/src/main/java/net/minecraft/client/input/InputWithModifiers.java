// Stand-in for Minecraft's InputWithModifiers: only what Servus calls.
package net.minecraft.client.input;

public interface InputWithModifiers {
}
