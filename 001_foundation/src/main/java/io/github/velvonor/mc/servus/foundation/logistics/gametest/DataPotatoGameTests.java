package io.github.velvonor.mc.servus.foundation.logistics.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.PlayerClicks;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctReport;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.tank.TankReport;
import io.github.velvonor.mc.servus.foundation.logistics.tank.TankStatsManager;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.FluidView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The report the Data Potato prints for a block, assembled from translation keys so the text
 * follows the client's language.
 *
 * <p>What is asserted is not only the words but the data behind them – the duct's mode, channel,
 * bandwidth and fill, the fluid and capacity – so the report cannot drift from the state it
 * describes.
 */
@SuppressWarnings("unused")
public final class DataPotatoGameTests {

    /**
     * assertKey prepends this prefix to any key not starting with "message.", so "duct_side" is
     * checked as "message.servus_foundation.potato.duct_side".
     */
    private static final String KEY = "message.servus_foundation.potato.";

    /**
     * Three neighbouring positions along X in the same row; chestRow puts a chest one block north
     * of each, so the ducts form a run of 3.
     */
    private static final BlockPos DUCT_A = new BlockPos(2, 1, 6);
    private static final BlockPos DUCT_B = new BlockPos(3, 1, 6);
    private static final BlockPos DUCT_C = new BlockPos(4, 1, 6);

    private DataPotatoGameTests() {
    }

    /** A duct at the side prints its role, the item line, its priority and its reach into the run. */
    @ServusGameTest(timeoutTicks = 40)
    public static void potatoReportsItemArm(GameTestHelper h) {
        // Three ducts along X, each with a chest on the north side, the middle one the Output.
        var ducts = chestRow(h);
        int ore = GameTestSteps.channel(h, "Iron ore");
        for (var d : ducts)
            d.setChannel(Line.ITEM, Direction.NORTH, ore);
        ducts[0].setMode(Line.ITEM, Direction.NORTH, SideMode.INPUT);
        ducts[1].setMode(Line.ITEM, Direction.NORTH, SideMode.OUTPUT);
        ducts[1].setPriority(Direction.NORTH, 2);
        // The up side of the middle duct shares the channel too.
        ducts[1].setChannel(Line.ITEM, Direction.UP, ore);

        // The report is read 5 ticks after setup, well inside the 40-tick timeout.
        h.runAfterDelay(5, () -> {
            var lines = DuctReport.of(ducts[1], Direction.NORTH);
            // A side with only the item line gives exactly a header and one line; a data line
            // would make it three.
            h.assertTrue(lines.size() == 2, "a header and the item line, got " + lines);
            assertKey(h, lines.get(0), "duct_side");

            var item = assertKey(h, lines.get(1), "item_side");
            h.assertTrue(text(item[1]).equals("gui.servus_foundation.mode.output"),
                    "the mode is Push out, got " + text(item[1]));
            h.assertTrue(text(item[2]).equals("\"Iron ore\""),
                    "the channel is \"Iron ore\", got " + text(item[2]));
            // text() drops styling, so the colour of the channel argument is checked on the
            // Component itself.
            h.assertTrue(((Component) item[2]).getStyle().getColor() != null,
                    "the channel name is coloured");
            // Arguments 3 to 6 are, in order, priority, ducts in the run, inputs and outputs;
            // subList's end index is exclusive, so 3..7 takes four values.
            h.assertTrue(Arrays.asList(item).subList(3, 7).equals(List.of(2, 3, 2, 2)),
                    "priority 2, 3 ducts, 2 in, 2 out, got " + Arrays.asList(item).subList(3, 7));

            // Without a side: the centre at a glance, and the run it describes.
            var centre = DuctReport.of(ducts[1], null);
            assertKey(h, centre.get(0), "duct_centre");
            var run = assertKey(h, centre.get(1), "run");
            // Argument 1 of the run line is the number of ducts in the run.
            h.assertTrue(run[1].equals(3), "the centre names the run of 3 ducts, got " + run[1]);
            h.succeed();
        });
    }

    /** The data line reports its tier and bandwidth; the bandwidth is queried, not duplicated. */
    @ServusGameTest(timeoutTicks = 40)
    public static void potatoReportsDataLine(GameTestHelper h) {
        // The cast gives access to tierId() and the item's description key, which the report is
        // compared against.
        var cable = ServusLogisticsItems.FAST_DATA_CABLE.get();
        var duct = GameTestSteps.duct(h, DUCT_B, d -> {
            d.addLine(Line.ITEM);
            d.addDataLine(cable.tierId());
        });

        h.runAfterDelay(5, () -> {
            // Both the side-specific and the centre report carry the data line.
            for (var side : new Direction[] {Direction.NORTH, null}) {
                var lines = DuctReport.of(duct, side);
                h.assertTrue(lines.size() == 3, "a header, the item and the data line, got " + lines);
                var data = assertKey(h, lines.get(2), "data");
                h.assertTrue(text(data[1]).equals(cable.getDescriptionId()),
                        "the tier is the Fast Data Cable, got " + text(data[1]));
                // The bandwidth is read from the tier.
                int perSecond = (int) Math.round(duct.dataTier().itemsPerSecond());
                h.assertTrue(data[2].equals(perSecond),
                        "the bandwidth is " + perSecond + ", got " + data[2]);
                // Argument 3 is the bandwidth in use, zero while nothing has moved.
                h.assertTrue(data[3].equals(0), "nothing used yet, got " + data[3]);
            }
            h.succeed();
        });
    }

    /** The click prints and changes nothing – the mode, channel and line survive it. */
    @ServusGameTest(timeoutTicks = 40)
    public static void potatoChangesNothing(GameTestHelper h) {
        var duct = chestRow(h)[1];
        int ore = GameTestSteps.channel(h, "Iron ore");
        duct.setChannel(Line.ITEM, Direction.NORTH, ore);
        duct.setMode(Line.ITEM, Direction.NORTH, SideMode.OUTPUT);

        h.runAfterDelay(5, () -> {
            var fromChat = new ArrayList<Component>();
            // Chat messages sent to this player are collected in fromChat.
            var player = PlayerClicks.player(h, DUCT_B, new ItemStack(ServusFoundationItems.DATA_POTATO.get()), fromChat);
            PlayerClicks.use(h, player, DUCT_B);

            // Only the first line is checked, and the "duct_" prefix accepts both the side and the
            // centre header.
            h.assertTrue(!fromChat.isEmpty() && fromChat.get(0).getContents()
                            instanceof TranslatableContents t
                            && t.getKey().startsWith(KEY + "duct_"),
                    "the click prints the duct report, got " + fromChat);
            // The container menu still being the inventory menu means the click opened no screen.
            h.assertTrue(player.containerMenu == player.inventoryMenu, "no GUI opens");

            // Sneaking does not dismantle it, and the click changes nothing.
            player.setShiftKeyDown(true);
            PlayerClicks.use(h, player, DUCT_B);
            h.assertTrue(h.getBlockState(DUCT_B).is(ServusLogisticsBlocks.UTILITY_DUCT.get()),
                    "sneaking does not dismantle");
            h.assertTrue(duct.mode(Line.ITEM, Direction.NORTH) == SideMode.OUTPUT,
                    "the mode is unchanged");
            h.assertTrue(duct.channel(Line.ITEM, Direction.NORTH) == ore,
                    "the channel is unchanged");
            h.assertTrue(duct.has(Line.ITEM), "the line stays");
            h.succeed();
        });
    }

    /**
     * A tank reports its fluid, its fill against the capacity and its size – and a lone block is
     * told apart from a tank of any size. The capacity is read from the manager, not duplicated.
     */
    @ServusGameTest(timeoutTicks = 40)
    public static void potatoReportsTank(GameTestHelper h) {
        // One 3x2x3 tank and one lone block.
        var north = new BlockPos(2, 1, 2);
        // betweenClosed includes both corners, so the offset (2, 1, 2) covers 3 x 2 x 3 = 18
        // blocks. The positions it yields are a reused mutable cursor, hence immutable().
        for (var pos : BlockPos.betweenClosed(north, north.offset(2, 1, 2)))
            h.setBlock(pos.immutable(), ServusLogisticsBlocks.FLUID_TANK.get().defaultBlockState());
        // The lone block sits well clear of the large tank, which spans x 2..4 and z 2..4, so it
        // cannot join it.
        var alone = new BlockPos(8, 1, 8);
        h.setBlock(alone, ServusLogisticsBlocks.FLUID_TANK.get().defaultBlockState());

        // The capacity is taken from the manager, so the expected numbers follow whatever the data
        // sets.
        int capacityPerBlock = TankStatsManager.INSTANCE.capacityPerBlock();
        h.runAfterDelay(2, () -> {
            // 12,000 mB of water goes into the large tank.
            var tank = FluidView.of(h.getLevel().getCapability(Capabilities.Fluid.BLOCK,
                    h.absolutePos(north), Direction.UP));
            // Filling through the corner block has to accept all 12,000 mB, which needs 12,000 to
            // fit within the tank's 18 blocks.
            h.assertTrue(tank != null && tank.fill(new FluidStack(Fluids.WATER, 12_000), false) == 12_000,
                    "the tank takes 12,000 mB");

            // The report is taken from the corner block, yet it must describe the whole tank.
            var lines = TankReport.of(h.getBlockEntity(north, FluidTankBlockEntity.class));
            // Keys starting with "message." pass through assertKey unprefixed.
            var content = assertKey(h, lines.get(0), "message.servus_foundation.fluid_tank.content");
            h.assertTrue(text(content[0]).equals(Fluids.WATER.getFluidType().getDescriptionId()),
                    "the fluid is water, got " + text(content[0]));
            // The capacity is the whole tank, 18 x capacityPerBlock, for example 18 x 8,000 =
            // 144,000 mB if one block held 8,000.
            h.assertTrue(content[1].equals(12_000) && content[2].equals(18 * capacityPerBlock),
                    "12,000 of " + (18 * capacityPerBlock) + " mB, got " + content[1] + " of " + content[2]);
            var size = assertKey(h, lines.get(1), "message.servus_foundation.potato.tank_size");
            h.assertTrue(Arrays.asList(size).equals(List.of(3, 2, 3)),
                    "the size is 3 x 2 x 3, got " + Arrays.asList(size));

            // The lone block is told apart from the large tank, and reports itself empty.
            var single = new ArrayList<Component>();
            PlayerClicks.use(h, PlayerClicks.player(h, alone, new ItemStack(ServusFoundationItems.DATA_POTATO.get()), single), alone);
            // A lone empty block prints only the empty line and its size.
            h.assertTrue(single.size() == 2, "the click prints two lines, got " + single);
            var empty = assertKey(h, single.get(0), "message.servus_foundation.fluid_tank.empty");
            // An empty tank reports just its capacity, here one block's worth.
            h.assertTrue(empty[0].equals(capacityPerBlock), "the capacity is " + capacityPerBlock + ", got " + empty[0]);
            var aloneSize = assertKey(h, single.get(1), "message.servus_foundation.potato.tank_size");
            h.assertTrue(Arrays.asList(aloneSize).equals(List.of(1, 1, 1)), "the size is 1 x 1 x 1");
            h.succeed();
        });
    }

    // -- Helpers ---------------------------------------------------------------------------------

    /** A row of three ducts along X, each with a chest on the north side. */
    private static UtilityDuctBlockEntity[] chestRow(GameTestHelper h) {
        var at = new BlockPos[] {DUCT_A, DUCT_B, DUCT_C};
        var ducts = new UtilityDuctBlockEntity[at.length];
        for (int i = 0; i < at.length; i++) {
            h.setBlock(at[i].north(), Blocks.CHEST.defaultBlockState());
            ducts[i] = GameTestSteps.duct(h, at[i], Line.ITEM);
        }
        return ducts;
    }

    /** Expect {@code line} to be the key, and hand back its arguments. */
    private static Object[] assertKey(GameTestHelper h, Component line, String key) {
        // Full keys from other reports are used as given; short keys belong to the potato
        // namespace.
        var full = key.startsWith("message.") ? key : KEY + key;
        h.assertTrue(line.getContents() instanceof TranslatableContents t && t.getKey().equals(full),
                "expected " + full + ", got " + line);
        // The pattern variable from the assertion is out of scope here, so the contents are cast
        // again. The arguments come back in the order of the translation.
        return ((TranslatableContents) line.getContents()).getArgs();
    }

    /**
     * A report argument, compared by its key rather than its text so the assertion does not depend
     * on the language of the machine that runs the game tests.
     */
    private static String text(Object argument) {
        var c = (Component) argument;
        // Translatable arguments compare by key, anything else by its literal text. A channel name
        // arrives with its quotes, as in "\"Iron ore\"".
        return c.getContents() instanceof TranslatableContents t ? t.getKey() : c.getString();
    }
}
