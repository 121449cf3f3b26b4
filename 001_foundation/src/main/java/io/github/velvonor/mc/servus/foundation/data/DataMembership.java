package io.github.velvonor.mc.servus.foundation.data;

import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * What makes a block a data-network member: it exposes at least one of the production, stock
 * provider, stock sink, data link or upkeep capabilities on the touching side.
 */
public final class DataMembership {

	private DataMembership() {}

	public static boolean isMember(Level level, BlockPos pos, Direction side) {
		// Any single capability on the queried side is enough. The checks stop at the first
		// non-null result, so the order only affects cost.
		return level.getCapability(ServusFoundationCapabilities.PRODUCTION, pos, side) != null || level.getCapability(ServusFoundationCapabilities.STOCK_PROVIDER, pos, side) != null || level.getCapability(ServusFoundationCapabilities.STOCK_SINK, pos, side) != null || level.getCapability(ServusFoundationCapabilities.DATA_LINK, pos, side) != null || level.getCapability(ServusFoundationCapabilities.UPKEEP, pos, side) != null;
	}
}
