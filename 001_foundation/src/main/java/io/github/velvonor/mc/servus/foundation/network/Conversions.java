/*
 * Converts between Minecraft block positions and directions and the graph's NodePos and Side,
 * copying coordinates field by field and mapping the two enums by ordinal.
 */
package io.github.velvonor.mc.servus.foundation.network;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.graph.Side;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Bridges between Minecraft's geometry types and the Servus graph primitives. */
public final class Conversions {
	/**
	 * Cached once because each values() call returns a new array; both lookups below index these
	 * arrays, so the enums must keep the same order.
	 */
	private static final Side[] SIDES = Side.values();
	private static final Direction[] DIRECTIONS = Direction.values();

	private Conversions() {
	}

	public static NodePos toNodePos(BlockPos pos) {
		return new NodePos(pos.getX(), pos.getY(), pos.getZ());
	}

	public static BlockPos toBlockPos(NodePos pos) {
		return new BlockPos(pos.x(), pos.y(), pos.z());
	}

	/** {@link Side} mirrors {@link Direction} ordinal-for-ordinal. */
	public static Side toSide(Direction direction) {
		return SIDES[direction.ordinal()];
	}

	public static Direction toDirection(Side side) {
		return DIRECTIONS[side.ordinal()];
	}
}
