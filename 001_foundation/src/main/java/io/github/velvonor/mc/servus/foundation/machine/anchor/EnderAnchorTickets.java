/*
 * Registers, through the mod-event subscription, the ticket controller the anchor block entity
 * uses to force its area's chunks on and off, keyed by the anchor's block position so each
 * anchor's tickets stay separate.
 */
package io.github.velvonor.mc.servus.foundation.machine.anchor;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * Registers the ticket controller the Ender Anchor force-loads its chunks through.
 */
@EventBusSubscriber(modid = "servus_foundation")
public final class EnderAnchorTickets {
    /**
     * The controller must be registered through the event below before any chunk is forced with
     * it.
     */
    public static final TicketController CONTROLLER = new TicketController(
            Identifier.fromNamespaceAndPath("servus_foundation", "ender_anchor"));

    private EnderAnchorTickets() {
    }

    /**
     * Runs once when NeoForge fires the registration event, found through the class-level
     * subscriber annotation.
     */
    @SubscribeEvent
    public static void onRegisterTicketControllers(RegisterTicketControllersEvent event) {
        event.register(CONTROLLER);
    }
}
