// Stand-in for Minecraft's ParticleTypes: only what Servus calls.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * These particle types are never entered in a registry here, unlike Minecraft's.
     */
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType();
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType();
    public static final SimpleParticleType SMOKE = new SimpleParticleType();
    public static final SimpleParticleType CAMPFIRE_SIGNAL_SMOKE = new SimpleParticleType();

    private ParticleTypes() {}
}
