// Stand-in for NeoForge's TicketHelper: only what Servus calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Given to a controller's validation callback: the block-owned tickets of one level, removable. */
public final class TicketHelper {
    private final TicketController controller;
    private final ServerLevel level;

    TicketHelper(TicketController controller, ServerLevel level) {
        this.controller = controller;
        this.level = level;
    }

    public Map<BlockPos, TicketSet> getBlockTickets() {
        return controller.tickets(level);
    }

    public void removeAllTickets(BlockPos owner) {
        controller.removeAll(level, owner);
    }
}
