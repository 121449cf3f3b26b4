// Stand-in for Minecraft's LevelEvent: only what Servus calls.
package net.minecraft.world.level.block;

public final class LevelEvent {
    public static final int PARTICLES_SCRAPE = 3005;

    private LevelEvent() {}
}
