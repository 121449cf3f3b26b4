// Stand-in for NeoForge's NeoForge: only what Servus calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** The game event bus: the host registers the non-mod-bus subscribers here and posts game events on it. */
public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
