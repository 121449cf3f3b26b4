/*
 * Helpers that let other game tests probe the data network at a relative position. at returns that
 * network and throws from orElseThrow when there is none. ready is true only when a network exists
 * there, it holds exactly the given number of producers, and CpuOrders finds exactly one CPU on
 * it; with no network it returns false instead of throwing, so it can be polled while blocks
 * settle.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;

/** Data-line probes shared by GameTests. */
final class DataLines {
    private DataLines() {}

    static DataNetwork at(GameTestHelper helper, BlockPos pos) {
        return DataNetworks.networkAt(helper.getLevel(), helper.absolutePos(pos)).orElseThrow();
    }

    static boolean ready(GameTestHelper helper, BlockPos pos, int producers) {
        return DataNetworks.networkAt(helper.getLevel(), helper.absolutePos(pos))
            .map(network -> network.dataMembers(DataRole.PRODUCER).size() == producers
                && CpuOrders.cpus(helper.getLevel(), network).size() == 1)
            .orElse(false);
    }
}
