// Stand-in for NeoForge's TicketSet: only what Servus calls.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Set;

/** Packed chunk positions an owner holds, split by whether they tick. */
public record TicketSet(Set<Long> nonTicking, Set<Long> ticking) {
}
