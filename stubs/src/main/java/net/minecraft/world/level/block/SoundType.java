// Stand-in for Minecraft's SoundType: only what Servus calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Only the place sound is carried; Minecraft's SoundType also holds break, step, hit and fall
 * sounds.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0f, 1.0f, "block.stone.place");
    public static final SoundType METAL = new SoundType(1.0f, 1.5f, "block.metal.place");
    public static final SoundType COPPER = new SoundType(1.0f, 1.0f, "block.copper.place");
    public static final SoundType WOOD = new SoundType(1.0f, 1.0f, "block.wood.place");

    private final float volume;
    private final float pitch;
    private final SoundEvent placeSound;

    public SoundType(float volume, float pitch, String placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(placeSound));
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getPlaceSound() { return placeSound; }
}
