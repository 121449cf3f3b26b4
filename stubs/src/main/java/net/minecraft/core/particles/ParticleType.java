// Stand-in for Minecraft's ParticleType: only what Servus calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
