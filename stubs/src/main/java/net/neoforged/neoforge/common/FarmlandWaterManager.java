// Stand-in for NeoForge's FarmlandWaterManager: only what Servus calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.ticket.AABBTicket;

/** Water tickets per level; a block counts as watered while a valid ticket's box holds its centre. */
public final class FarmlandWaterManager {
    private static final Map<LevelReader, List<AABBTicket>> TICKETS = new WeakHashMap<>();

    private FarmlandWaterManager() {
    }

    public static synchronized AABBTicket addAABBTicket(Level level, AABB box) {
        AABBTicket ticket = new AABBTicket(box);
        List<AABBTicket> tickets = TICKETS.computeIfAbsent(level, l -> new ArrayList<>());
        tickets.removeIf(t -> !t.isValid());
        tickets.add(ticket);
        return ticket;
    }

    public static synchronized boolean hasBlockWaterTicket(LevelReader level, BlockPos pos) {
        for (AABBTicket ticket : TICKETS.getOrDefault(level, List.of())) {
            if (ticket.isValid() && ticket.matches(pos.getCenter())) return true;
        }
        return false;
    }
}
