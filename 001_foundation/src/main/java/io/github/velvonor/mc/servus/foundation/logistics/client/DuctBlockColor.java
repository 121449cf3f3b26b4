package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.logistics.channel.ClientChannels;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DataCableItem;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctParts;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tints the duct&#x2019;s quads: the ring layers follow each line&#x2019;s channel colour
 * (the data line its cable&#x2019;s ring colour), and tint indices from 200 up
 * forward to the tint of the panel on that side
 * ({@code 200 + side*16 + panelTintIndex}). Everything else stays white.
 */
public final class DuctBlockColor implements BlockTintSource {

	/** Raw-ARGB white, which leaves a quad untinted. */
	private static final int WHITE = 0xFFFFFFFF;
	/** The data ring&#x2019;s colour when the data line holds no data cable item. */
	private static final int DATA_RING = 0xFFF4F4F4;

	private final int tintIndex;

	private DuctBlockColor(int tintIndex) {
		this.tintIndex = tintIndex;
	}

	/** One source per tint index, up to the last panel index ({@code 295}). */
	public static List<BlockTintSource> sources() {
		// This makes 296 sources: indices 0..199, then 6 sides times 16 panel tint indices from
		// 200 up.
		int count = 200 + 6 * 16;
		List<BlockTintSource> sources = new ArrayList<>(count);
		for (int index = 0; index < count; index++) sources.add(new DuctBlockColor(index));
		return sources;
	}

	@Override
	public int color(BlockState state) {
		// Without a level there is no block entity to read.
		return WHITE;
	}

	@Override
	public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
		if (!(level.getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct)) return WHITE;
		if (tintIndex >= 200) {
			int index = tintIndex - 200;
			// For example, tint index 250 gives index 50, which is side 3 with panel tint index 2.
			int side = index / 16;
			// Indices stop at 295, so the side is 0..5; the bound keeps Direction.values() in
			// range.
			BlockState panel = side < 6 ? duct.panel(Direction.values()[side]) : null;
			if (panel == null) return WHITE;
			// Delegate to the panel block's own tint source for its tint index.
			BlockTintSource source = Minecraft.getInstance().getBlockColors()
					.getTintSource(panel, index % 16);
			return source == null ? WHITE : source.colorInWorld(panel, level, pos);
		}
		Line line = DuctParts.ringLine(tintIndex);
		if (line == null) return WHITE;
		if (line == Line.DATA) {
			// The data cable has no channels: its ring takes the cable item's ring colour.
			return duct.lineItem(Line.DATA) instanceof DataCableItem cableItem
					? cableItem.ringColour() | 0xFF000000
					: DATA_RING;
		}
		// Other rings carry the colour of the channel set on their side.
		return ClientChannels.argb(duct.channel(line, DuctParts.ringSide(tintIndex)));
	}
}
