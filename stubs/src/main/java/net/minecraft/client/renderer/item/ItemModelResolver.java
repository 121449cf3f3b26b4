// Stand-in for Minecraft's ItemModelResolver: only what Servus calls.
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
