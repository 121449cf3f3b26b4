// Stand-in for Minecraft's TickTask: only what Servus calls.
package net.minecraft.server;

public record TickTask(int tick, Runnable runnable) implements Runnable {
    @Override public void run() { runnable.run(); }
}
