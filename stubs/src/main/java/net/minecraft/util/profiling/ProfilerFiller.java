// Stand-in for Minecraft's ProfilerFiller: only what Servus calls.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};
}
