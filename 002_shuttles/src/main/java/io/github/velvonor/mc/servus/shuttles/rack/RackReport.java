/*
 * Builds the chat lines describing the rack section under a position. The section's bay positions
 * are resolved to rack block entities, whose slot states are pooled and whose zone names are
 * gathered, and SectionFill then turns the pooled slots into used and total counts plus the most
 * common items. The report lists zones, then slot use, an empty note when nothing is stored, and
 * one line per top item.
 */
package io.github.velvonor.mc.servus.shuttles.rack;

import io.github.velvonor.mc.servus.shuttles.lock.SlotFill;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/** A potato reading of a rack's fill and contents. */
public final class RackReport {
	/**
	 * Each line appends a suffix such as "zone" or "item" to this prefix.
	 */
	private static final String KEY = "message.servus_shuttles.potato.rack_";

	private RackReport() {}

	/** Zone (if any), slot fill, and the top items of the section under {@code pos} — empty when no bay is found. */
	public static List<Component> of(final Level level, final BlockPos pos) {
		final List<HeavyRackBlockEntity> bays = new ArrayList<>();
		for (final var bay : HeavyRackBlock.section(level, pos)) {
			// Positions whose block entity is not a rack are skipped, so they add no slots.
			if (level.getBlockEntity(bay) instanceof final HeavyRackBlockEntity rack) bays.add(rack);
		}
		if (bays.isEmpty()) return List.of();

		final List<SlotFill.Slot<ItemKey>> slots = new ArrayList<>();
		// Keeps the first-seen order and drops repeats, so zones A, A, B print as "A, B".
		final Set<String> zones = new LinkedHashSet<>();
		for (final HeavyRackBlockEntity bay : bays) {
			slots.addAll(bay.items().states());
			if (!bay.zone().isEmpty()) zones.add(bay.zone());
		}
		final SectionFill<ItemKey> fill = SectionFill.of(
				slots, ShuttlesStatsManager.INSTANCE.rackPotatoTopItems());

		final List<Component> report = new ArrayList<>();
		report.add(zones.isEmpty()
				? Component.translatable(KEY + "no_zone")
				: Component.translatable(KEY + "zone", String.join(", ", zones)));
		// Counted in slots, the rack's capacity unit.
		report.add(Component.translatable(
				fill.full() ? KEY + "slots_full" : KEY + "slots",
				bays.size(), fill.used(), fill.total()));
		if (fill.isEmpty()) report.add(Component.translatable(KEY + "empty"));
		// Each line names one unit of the item and gives its count summed over every bay.
		for (final var entry : fill.top()) {
			report.add(Component.translatable(
					KEY + "item",
					entry.key().stack(1).getHoverName(),
					entry.count()));
		}
		return report;
	}
}
