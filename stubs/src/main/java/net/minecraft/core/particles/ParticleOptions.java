// Stand-in for Minecraft's ParticleOptions: only what Servus calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
