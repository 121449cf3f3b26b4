// Stand-in for Minecraft's SoundManager: only what Servus calls.
// Played sounds are recorded, not heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
  private final List<SoundInstance> played = new ArrayList<>();

  public void play(SoundInstance sound) {
    played.add(sound);
  }
}
