package io.github.velvonor.mc.servus.shuttles.site;

import java.util.ArrayList;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * Ticket controller for the chunks forced by site wakes. Block tickets left
 * over from a previous session are dropped when the level loads.
 */
@EventBusSubscriber(modid = "servus_shuttles")
public final class SiteTickets {
    /**
     * On level load every block ticket under this controller is removed, so chunks are forced
     * again only by wakes stepped this session. The keys are copied first because removing tickets
     * changes the map being read.
     */
    public static final TicketController CONTROLLER = new TicketController(
            Identifier.fromNamespaceAndPath("servus_shuttles", "site_wake"),
            (level, helper) -> new ArrayList<>(helper.getBlockTickets().keySet()).forEach(helper::removeAllTickets));

    private SiteTickets() {}

    @SubscribeEvent
    public static void onRegisterTicketControllers(RegisterTicketControllersEvent event) {
        event.register(CONTROLLER);
    }
}
