/*
 * Game tests for data networks that form by adjacency, with no ducts in between. They place
 * pattern storage, a storage terminal and a crafting station in a row at height 2, with a CPU cube
 * next to the row's east end. network() looks up the network at a block's absolute position, and
 * member() checks a block's role in that network. The tests check that the row joins into one
 * network and splits when its middle is removed. They also check that a chest, a Packing Station
 * and an adapter do not link, that a CPU joins only while formed, and that a full craft runs from
 * a terminal request.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.adapter.AdapterContent;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlock;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

/**
 * Adjacency is a data link, and three blocks side by side are one network.
 */
public final class AdjacentDataGameTests {
    /**
     * Positions are relative to the test structure. RACK, ACCESS and CONTROLLER are used only by
     * the crafting test, whose warehouse sits below the row.
     */
    private static final BlockPos CONTROLLER = new BlockPos(2, 1, 2);
    private static final BlockPos RACK = new BlockPos(1, 0, 2);
    private static final BlockPos ACCESS = new BlockPos(2, 1, 3);
    private static final BlockPos DUCT = new BlockPos(2, 2, 3);
    private static final BlockPos PATTERNS = new BlockPos(3, 2, 3);
    private static final BlockPos TERMINAL = new BlockPos(4, 2, 3);
    private static final BlockPos STATION = new BlockPos(5, 2, 3);
    private static final BlockPos CPU = new BlockPos(6, 1, 2);
    private static final ItemKey STICK = ItemKey.of(new ItemStack(Items.STICK));

    private AdjacentDataGameTests() {}

    private static void patterns(GameTestHelper helper, BlockPos pos) {
        StationJobs.patternStorage(helper, pos);
    }

    private static void terminal(GameTestHelper helper, BlockPos pos) {
        helper.setBlock(pos, ServusShuttlesBlocks.STORAGE_TERMINAL.get()
            .defaultBlockState().setValue(StorageTerminalBlock.FACING, Direction.NORTH));
    }

    private static void station(GameTestHelper helper, BlockPos pos) {
        StationJobs.craftingStation(helper, pos);
    }

    /** Pattern Storage, Storage Terminal, Crafting Station in a row, no duct. */
    private static void row(GameTestHelper helper) {
        patterns(helper, PATTERNS);
        terminal(helper, TERMINAL);
        station(helper, STATION);
    }

    private static void cube(GameTestHelper helper) {
        CpuBuild.cube(helper, CPU);
    }

    /**
     * Returns empty for a block that is on no network, and the chest and adapter tests rely on
     * that.
     */
    private static Optional<DataNetwork> network(GameTestHelper helper, BlockPos pos) {
        return DataNetworks.networkAt(helper.getLevel(), helper.absolutePos(pos));
    }

    /**
     * Members hold world positions, so the relative position is converted before the match.
     */
    private static boolean member(DataNetwork network, GameTestHelper helper,
                                  BlockPos pos, DataRole role) {
        BlockPos absolute = helper.absolutePos(pos);
        return network.dataMembers(role).stream().anyMatch(m -> m.pos().equals(absolute));
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void stackWithoutDuctIsOneNetwork(GameTestHelper helper) {
        row(helper);
        Waits.when(helper, () -> network(helper, TERMINAL)
                .map(net -> member(net, helper, STATION, DataRole.PRODUCER)
                    && member(net, helper, PATTERNS, DataRole.LINK)).orElse(false), 40,
            () -> "the row should be one network with its members, got "
                + network(helper, TERMINAL).map(DataNetwork::dataMembers), () -> {
            DataNetwork net = network(helper, TERMINAL).orElseThrow();
            helper.assertTrue(network(helper, PATTERNS).orElseThrow() == net
                    && network(helper, STATION).orElseThrow() == net,
                "all three should report the same network");
            helper.assertTrue(member(net, helper, TERMINAL, DataRole.LINK),
                "the terminal is a link member");
            helper.assertTrue(net.cables() == 0,
                "carriers are not cables, got " + net.cables());
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 1000)
    public static void craftThroughStack(GameTestHelper helper) {
        MiniWarehouse.under(helper, CONTROLLER);
        WarehouseFixtures.stock(helper, RACK, new ItemStack(Items.OAK_PLANKS, 10));
        HeavyRackBlockEntity planks =
            helper.getBlockEntity(RACK, HeavyRackBlockEntity.class);
        helper.setBlock(ACCESS, ServusShuttlesBlocks.PACKING_STATION.get()
            .defaultBlockState());
        TerminalWiring.railUnder(helper, ACCESS);
        TerminalWiring.dataDuct(helper, DUCT);
        row(helper);
        // The sticks pattern: four planks should make eight sticks.
        PatternStorageBlockEntity storage =
            helper.getBlockEntity(PATTERNS, PatternStorageBlockEntity.class);
        storage.set(0, StationJobs.sticks());
        cube(helper);
        // The CPU must be formed before the wait, since the wait needs exactly one CPU on the
        // terminal's network.
        helper.assertTrue(CpuBuild.form(helper, CPU).formed(), "the box should form");
        // The mock player only supplies the inventory that the terminal menu needs.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Waits.when(helper, () -> network(helper, TERMINAL).map(net ->
                CpuOrders.cpus(helper.getLevel(), net).size() == 1
                    && member(net, helper, ACCESS, DataRole.LINK)).orElse(false), 60,
            () -> "the CPU and the Packing Station should be on the terminal's network", () -> {
                StorageTerminalBlockEntity terminal =
                    helper.getBlockEntity(TERMINAL, StorageTerminalBlockEntity.class);
                StorageTerminalMenu menu =
                    new StorageTerminalMenu(1, player.getInventory(), terminal);
                menu.request(STICK, 8);
                // An empty stock message means the request was accepted, and a non-empty message
                // carries the refusal.
                helper.assertTrue(menu.stock().message().isEmpty(),
                    "the request should be accepted, got " + menu.stock().message());
                Waits.when(helper, () -> terminal.outputCount(Items.STICK) == 8, 900,
                    () -> "eight sticks should reach the terminal, had "
                        + terminal.outputCount(Items.STICK), () -> {
                        helper.assertTrue(WarehouseFixtures.count(planks,
                                Items.OAK_PLANKS) == 6, "four planks should have been used, rack has "
                                + WarehouseFixtures.count(planks, Items.OAK_PLANKS));
                        helper.succeed();
                    });
            });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void breakingMiddleSplits(GameTestHelper helper) {
        row(helper);
        Waits.when(helper, () -> network(helper, PATTERNS).isPresent()
            && network(helper, PATTERNS).equals(network(helper, STATION)), 20,
            () -> "the row should join first", () -> {
                helper.setBlock(TERMINAL, Blocks.AIR.defaultBlockState());
                helper.runAfterDelay(2, () -> {
                    helper.assertTrue(!network(helper, PATTERNS).orElseThrow()
                            .equals(network(helper, STATION).orElseThrow()),
                        "the ends should be two networks after the split");
                    helper.succeed();
                });
            });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void chestDoesNotConnect(GameTestHelper helper) {
        patterns(helper, PATTERNS);
        helper.setBlock(TERMINAL, Blocks.CHEST.defaultBlockState());
        terminal(helper, STATION);
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(!network(helper, PATTERNS).orElseThrow()
                    .equals(network(helper, STATION).orElseThrow()),
                "the chest must not link them");
            helper.assertTrue(network(helper, TERMINAL).isEmpty(),
                "the chest is not on any network");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void packingStationAndAdapterDoNotJoin(GameTestHelper helper) {
        terminal(helper, TERMINAL);
        helper.setBlock(PATTERNS, ServusShuttlesBlocks.PACKING_STATION.get()
            .defaultBlockState());
        helper.setBlock(STATION, AdapterContent.BLOCK.get().defaultBlockState());
        helper.runAfterDelay(3, () -> {
            DataNetwork net = network(helper, TERMINAL).orElseThrow();
            List<BlockPos> members = net.dataMembers().stream().map(m -> m.pos()).toList();
            helper.assertTrue(members.equals(List.of(helper.absolutePos(TERMINAL))),
                "only the terminal is a member, got " + members);
            helper.assertTrue(network(helper, PATTERNS).isEmpty()
                && network(helper, STATION).isEmpty(),
                "the Packing Station and the adapter are on no network");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void formedCpuJoinsStack(GameTestHelper helper) {
        terminal(helper, STATION);
        cube(helper);
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(CpuOrders.cpus(helper.getLevel(),
                    network(helper, STATION).orElseThrow()).isEmpty(),
                "an unformed cube carries nothing");
            helper.assertTrue(CpuBuild.form(helper, CPU).formed(), "the box should form");
            Waits.when(helper, () -> CpuOrders.cpus(helper.getLevel(),
                    network(helper, STATION).orElseThrow()).size() == 1, 20,
                () -> "the formed CPU should be on the terminal's network", () -> {
                    // Removing one block of the cube unforms it.
                    helper.setBlock(CPU.offset(2, 2, 2), Blocks.AIR.defaultBlockState());
                    helper.runAfterDelay(3, () -> {
                        helper.assertTrue(CpuOrders.cpus(helper.getLevel(),
                                network(helper, STATION).orElseThrow()).isEmpty(),
                            "the unformed rest should leave the network");
                        helper.succeed();
                    });
                });
        });
    }
}
