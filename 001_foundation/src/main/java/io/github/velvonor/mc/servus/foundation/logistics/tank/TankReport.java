package io.github.velvonor.mc.servus.foundation.logistics.tank;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.network.Conversions;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The lines a fluid tank reports about itself: its content and the size of
 * the box it is in.
 */
public final class TankReport {

    private TankReport() {
    }

    /** The content, and the size of the tank it is in. */
    public static List<Component> of(io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankBlockEntity tank) {
        // Without a network the tank is reported as a box of one block.
        NodePos pos = Conversions.toNodePos(tank.getBlockPos());
        TankShape box = tank.network()
                .map(network -> network.boxAt(pos))
                .orElseGet(() -> TankShape.single(pos));
        // First the content against the capacity, then the width, height and depth of the box.
        return List.of(
                io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankBlock.describe(tank.tankContent(), tank.tankCapacity()),
                Component.translatable("message.servus_foundation.potato.tank_size",
                        box.width(), box.height(), box.depth()));
    }
}
