// Stand-in for Minecraft's SoundSource: only what Servus calls.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS
}
