package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.menu.PackingStationMenu;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.CraftPreviewPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.CraftPreviewRequestPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.StockEntry;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

/**
 * The CPU's craftables, the Storage Terminal's craft requests, and the packing station's own
 * screen. The scenes are built with {@link StationHandsGameTests#setup}.
 */
public final class TerminalCraftGameTests {
    /** The packing station's spot; the terminal sits at {@link TerminalWiring#terminalPos} of it. */
    private static final BlockPos ACCESS = new BlockPos(2, 1, 3);

    /** The CPU's spot in {@link StationHandsGameTests#setup}. */
    private static final BlockPos CPU = new BlockPos(6, 1, 1);

    /** The key for sticks, the item the crafts here ask for. */
    private static final ItemKey STICK = ItemKey.of(new ItemStack(Items.STICK));

    private TerminalCraftGameTests() {
    }

    /** Stations and CPU are known on the line. */
    private static boolean ready(GameTestHelper helper) {
        // The second argument, 2, is passed to DataLines.ready as it stands.
        return DataLines.ready(helper, TerminalWiring.terminalPos(ACCESS), 2);
    }

    /** The line is ready and planks are in stock &mdash; everything a plan needs. */
    private static boolean stocked(GameTestHelper helper, Player player) {
        // Builds a fresh menu on each poll, so the stock list is read again every time.
        return ready(helper) && menu(helper, player).stock().entries().stream()
                .anyMatch(entry -> entry.stack().is(Items.OAK_PLANKS));
    }

    private static StorageTerminalMenu menu(GameTestHelper helper, Player player) {
        StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, ACCESS);
        return new StorageTerminalMenu(1, player.getInventory(), terminal);
    }

    /** How many of {@code item} a list carries in total. */
    private static int count(List<StockEntry> rows, Item item) {
        // Sums over every row of the item, because one item can span several rows. Each row count
        // is cast to int; the counts in these tests are small.
        return rows.stream().filter(row -> row.stack().is(item)).mapToInt(row -> (int) row.count()).sum();
    }

    /**
     * The stock channel carries the CPU's recipes, and so the terminal's list.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void craftablesListSticks(GameTestHelper helper) {
        // Only the line has to form here; what can be crafted does not depend on stock.
        StationHandsGameTests.setup(helper, 0);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Waits.when(helper, () -> ready(helper), 100, () -> "stations and CPU should join the line", () -> {
            List<ItemStack> craftables = menu(helper, player).stock().craftables();
            helper.assertTrue(craftables.stream().anyMatch(stack -> stack.is(Items.STICK)),
                    "sticks should be craftable, got " + craftables);
            helper.succeed();
        });
    }

    /**
     * The preview for 8 sticks plans all of them as crafts and takes 4 planks from stock, with
     * nothing missing.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void craftPreviewFromStock(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 16);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Waits.when(helper, () -> stocked(helper, player), 160, () -> "stations and CPU should join the line", () -> {
            // With the usual recipe, 2 planks make 4 sticks. So 8 sticks take 2 crafts and 2 × 2 =
            // 4 planks.
            CraftPreviewPayload preview = menu(helper, player).preview(STICK, 8);
            helper.assertTrue(preview.refusal().isEmpty(), "no refusal, got " + preview.refusal());
            helper.assertTrue(count(preview.toCraft(), Items.STICK) == 8, "8 sticks to craft, got " + preview.toCraft());
            helper.assertTrue(count(preview.fromStock(), Items.OAK_PLANKS) == 4,
                    "4 planks from stock, got " + preview.fromStock());
            helper.assertTrue(preview.missing().isEmpty() && preview.startable(),
                    "nothing missing, got " + preview.missing());
            helper.succeed();
        });
    }

    /**
     * With an empty line the planks are missing and the start is refused.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void craftPreviewMissing(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 0);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Waits.when(helper, () -> ready(helper), 100, () -> "stations and CPU should join the line", () -> {
            CraftPreviewPayload preview = menu(helper, player).preview(STICK, 8);
            helper.assertTrue(count(preview.missing(), Items.OAK_PLANKS) > 0, "planks should be missing, got " + preview.missing());
            // A preview that is not startable must also stop the real craft call that follows.
            helper.assertFalse(preview.startable(), "a preview with missing material cannot start");

            StorageTerminalMenu menu = menu(helper, player);
            menu.craft(STICK, 8);
            // Reads the terminal's own list, not the menu, so the check does not depend on the
            // menu's view.
            helper.assertTrue(TerminalWiring.at(helper, ACCESS).requests().isEmpty(),
                    "no request is made while planks are missing");
            helper.succeed();
        });
    }

    /**
     * Without a CPU there is no preview, no matter what sits in stock.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void craftPreviewNoCpu(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 16);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Waits.when(helper, () -> stocked(helper, player), 160, () -> "stations and CPU should join the line", () -> {
            // The CPU is removed only after the line and stock are up, so the refusal can only
            // come from the missing CPU.
            helper.setBlock(CPU, Blocks.AIR.defaultBlockState());
            // Waits until no CPU is found from the terminal's absolute position before asking for
            // the preview.
            Waits.when(helper, () -> CpuOrders.cpus(helper.getLevel(),
                            helper.absolutePos(TerminalWiring.terminalPos(ACCESS))).isEmpty(), 40,
                    () -> "the CPU should unform", () -> {
                        CraftPreviewPayload preview = menu(helper, player).preview(STICK, 8);
                        helper.assertTrue(preview.refusal().equals("no_cpu"), "refusal no_cpu, got " + preview.refusal());
                        helper.assertFalse(preview.startable(), "cannot start without a CPU");
                        helper.succeed();
                    });
        });
    }

    /**
     * Starting the craft hands it to a CPU, which crafts sticks from the planks delivered through
     * the line; the stacks land in the terminal's output slots.
     */
    @ServusGameTest(timeoutTicks = 1400)
    public static void craftStartDeliversSticks(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 16);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Waits.when(helper, () -> stocked(helper, player), 160, () -> "stations and CPU should join the line", () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, ACCESS);
            menu(helper, player).craft(STICK, 8);
            // The request has to appear right when craft returns, before any crafting has
            // happened.
            helper.assertTrue(terminal.requests().size() == 1, "one request should be listed");
            // The 1200-tick wait fits inside the 1400-tick timeout, leaving room for the setup
            // wait.
            Waits.when(helper, () -> terminal.outputCount(Items.STICK) >= 8, 1200,
                    () -> "8 sticks should land in the output slots, got " + terminal.outputCount(Items.STICK),
                    helper::succeed);
        });
    }

    /**
     * The whole flow: stock already holds 2 sticks, the preview promises 2 from stock and 8
     * crafted, requesting 10 makes one open request with a work order, and 10 land in the output
     * slots.
     */
    @ServusGameTest(timeoutTicks = 1400)
    public static void requestBeyondStockCraftsRest(GameTestHelper helper) {
        HeavyRackBlockEntity rack = StationHandsGameTests.setup(helper, 16);
        // Two sticks go straight into the rack, so part of the request can be served from stock.
        WarehouseFixtures.put(rack, new ItemStack(Items.STICK, 2));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Waiting for the terminal to list exactly 2 sticks makes sure the preview sees them.
        Waits.when(helper, () -> stocked(helper, player)
                        && TerminalWiring.stockOf(menu(helper, player), Items.STICK) == 2, 160,
                () -> "stations and CPU should join the line", () -> {
                    StorageTerminalMenu menu = menu(helper, player);
                    CraftPreviewPayload preview = menu.preview(new ItemStack(Items.STICK), 10,
                            CraftPreviewRequestPayload.Mode.REQUEST);
                    // 10 requested - 2 in stock = 8 to craft, which needs 4 planks of the 16 set
                    // up.
                    helper.assertTrue(preview.inStock() == 2 && count(preview.toCraft(), Items.STICK) == 8
                                    && preview.requestable(),
                            "2 from stock and 8 crafted, got " + preview);
                    StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, ACCESS);
                    menu.request(STICK, 10);
                    helper.assertTrue(menu.stock().message().isEmpty() && terminal.requests().size() == 1,
                            "one request, message " + menu.stock().message());
                    // The row keeps the full 10 requested, not just the 8 crafted, and carries a
                    // work order through orderCpu.
                    helper.assertTrue(terminal.requests().get(0).requested == 10
                                    && terminal.requests().get(0).orderCpu != null,
                            "the request is for 10 with a work order");
                    Waits.when(helper, () -> terminal.outputCount(Items.STICK) >= 10, 1200,
                            () -> "10 sticks should land in the output slots, got " + terminal.outputCount(Items.STICK),
                            helper::succeed);
                });
    }

    /**
     * The full content goes out the moment the menu is opened.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void terminalSendsOnOpen(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 16);
        Waits.when(helper, () -> ready(helper), 100, () -> "stations and CPU should join the line", () -> {
            ServerPlayer player = TestPlayers.quiet(helper);
            StorageTerminalMenu menu = menu(helper, player);
            // The time is read before the synchronizer is attached, so a match proves the content
            // went out on the opening tick.
            long now = helper.getLevel().getGameTime();
            try {
                menu.setSynchronizer(TerminalSpeedGameTests.QUIET);
            } catch (RuntimeException ignored) {
                // Only the recorded sync tick matters here.
            }
            helper.assertTrue(menu.firstSyncTick() == now,
                    "the content should go out on open, sent at " + menu.firstSyncTick() + " opened " + now);
            helper.succeed();
        });
    }

    /**
     * Opening the packing station's own screen must not close it again.
     */
    @ServusGameTest(timeoutTicks = 40)
    public static void packingStationMenuStaysValid(GameTestHelper helper) {
        TerminalWiring.place(helper, ACCESS);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos absolute = helper.absolutePos(ACCESS);
        // The player is put just beside the station, so a reach check in stillValid has no cause
        // to close the menu.
        player.snapTo(absolute.getX() + 0.5, absolute.getY() + 1, absolute.getZ() + 1.5);
        PackingStationBlockEntity point = helper.getBlockEntity(ACCESS,
                PackingStationBlockEntity.class);
        PackingStationMenu menu = new PackingStationMenu(1, player.getInventory(), point);
        helper.assertTrue(menu.stillValid(player), "the Packing Station GUI should stay open");
        helper.succeed();
    }
}
