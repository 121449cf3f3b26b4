/*
 * Events name only a block position, so the receiver must look up the node there itself. The
 * interface is sealed, so a switch over these six records can be exhaustive and must change when
 * one is added.
 */
package io.github.velvonor.mc.servus.shuttles.network;

import net.minecraft.core.BlockPos;

/** Events posted to a warehouse network, each naming the node position it concerns. */
public sealed interface WarehouseEvent
        permits WarehouseEvent.Dirty,
                WarehouseEvent.ZoneChanged,
                WarehouseEvent.Intake,
                WarehouseEvent.OutputChanged,
                WarehouseEvent.FluidChanged,
                WarehouseEvent.LiftUpgradesChanged {

    /**
     * Posted when a node's stored contents or state changed.
     */
    record Dirty(BlockPos pos) implements WarehouseEvent {}

    /**
     * Posted after a node's zone assignment changes.
     */
    record ZoneChanged(BlockPos pos) implements WarehouseEvent {}

    record Intake(BlockPos pos) implements WarehouseEvent {}

    record OutputChanged(BlockPos pos) implements WarehouseEvent {}

    record FluidChanged(BlockPos pos) implements WarehouseEvent {}

    record LiftUpgradesChanged(BlockPos pos) implements WarehouseEvent {}
}
