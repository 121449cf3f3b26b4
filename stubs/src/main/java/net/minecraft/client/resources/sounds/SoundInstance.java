// Stand-in for Minecraft's SoundInstance: only what Servus calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
