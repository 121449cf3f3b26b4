/*
 * Gametests that check a crafting station on its own and inside a small warehouse loop. They cover
 * which sides it pulls from and what it takes, how many crafts a bound job runs, the production
 * capability and packet inlet before and after a job is bound, and how outputs flow back to a rack
 * once the job is released. Each test builds its station through plainStation, and sticksJob
 * returns an owner object that the later release call needs. Timing comes either from
 * runAfterDelay offsets derived from workTicks or from Waits.when polling with a tick limit.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.data.packet.PacketInlets;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.production.ProductionProvider;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

/**
 * Crafting Station gametests: side configuration ({@link #craftingStationSideOff}),
 * the crafting job engine ({@link #craftingStationCraftsJob}), the production capability
 * and packet inlet ({@link #craftingStationIdleWithoutJob},
 * {@link #craftingStationRefusesUnusedItems}), and a warehouse loop in
 * {@link #outboundServesCraftingStation}.
 */
public final class CraftingStationGameTests {

    // Positions of the standalone stations.
    private static final BlockPos CS_STATION = new BlockPos(9, 1, 2);
    /**
     * CR_STATION is shared by the three single-station tests, and CS_STATION is used only by the
     * side-configuration test.
     */
    private static final BlockPos CR_STATION = new BlockPos(9, 1, 9);

    // The outbound → crafting station → inbound line next to a mini warehouse.
    private static final BlockPos DS_ORIGIN = new BlockPos(2, 1, 4);
    /**
     * DS_STATION sits one block east of DS_OUTBOUND (x 3 against x 2, same z), so the station's
     * west side faces the outbound station. DS_INBOUND is one block south of it (z 7 against z 6).
     */
    private static final BlockPos DS_STATION = new BlockPos(3, 1, 6);
    private static final BlockPos DS_OUTBOUND = new BlockPos(2, 1, 6);
    private static final BlockPos DS_INBOUND = new BlockPos(3, 1, 7);

    private CraftingStationGameTests() { }

    /** A DISABLED side is not pulled from; a PULL side takes only the recipe's inputs. */
    @ServusGameTest(timeoutTicks = 200)
    public static void craftingStationSideOff(GameTestHelper helper) {
        CraftingStationBlockEntity station = craftingStationWithSticks(helper, CS_STATION);
        // The top side is switched off before the hopper is placed above it, so the station never
        // sees that side open.
        station.sideConfig().set(RelativeSide.TOP, SideMode.DISABLED);

        helper.setBlock(CS_STATION.above(), Blocks.HOPPER.defaultBlockState());
        HopperBlockEntity hopper = helper.getBlockEntity(CS_STATION.above(), HopperBlockEntity.class);
        // The hopper keeps exactly these 4 planks only if nothing crosses the disabled top side in
        // either direction.
        hopper.setItem(0, new ItemStack(Items.OAK_PLANKS, 4));

        helper.setBlock(CS_STATION.west(), Blocks.CHEST.defaultBlockState());
        ChestBlockEntity chest = helper.getBlockEntity(CS_STATION.west(), ChestBlockEntity.class);
        // Six planks is enough for three 2-plank crafts, and the 64-craft job wants more, so every
        // plank should leave the chest.
        chest.setItem(0, new ItemStack(Items.OAK_PLANKS, 6));
        // Cobblestone is not a sticks input, so it checks that a PULL side filters by recipe.
        chest.setItem(1, new ItemStack(Items.COBBLESTONE, 2));
        // sideConfig is keyed by RelativeSide, so the absolute WEST is first turned into the
        // station's own relative side.
        station.sideConfig().set(station.relativeSide(Direction.WEST), SideMode.PULL);

        // 40 ticks gives the pull side time to empty the chest of planks.
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(hopper.getItem(0).getCount() == 4,
                    "the hopper above an off side keeps its planks");
            helper.assertTrue(chest.countItem(Items.OAK_PLANKS) == 0
                            && chest.countItem(Items.COBBLESTONE) == 2,
                    "the pull side takes planks and leaves cobblestone");
            helper.succeed();
        });
    }

    /** A crafting station with free power. */
    private static CraftingStationBlockEntity plainStation(GameTestHelper helper,
                                                            BlockPos pos) {
        CraftingStationBlockEntity station = StationJobs.craftingStation(helper, pos);
        PowerFixtures.freeStation(station);
        return station;
    }

    /** A powered crafting station with a sticks job of 64 crafts. */
    private static CraftingStationBlockEntity craftingStationWithSticks(GameTestHelper helper,
                                                                          BlockPos pos) {
        CraftingStationBlockEntity station = plainStation(helper, pos);
        // A 64-craft job outlasts the test, so the station keeps accepting sticks inputs the whole
        // time.
        StationJobs.sticksJob(station, 64);
        return station;
    }

    /** Two crafts: four sticks land after one work time, eight after two — then idle. */
    @ServusGameTest(timeoutTicks = 200)
    public static void craftingStationCraftsJob(GameTestHelper helper) {
        CraftingStationBlockEntity station = plainStation(helper, CR_STATION);
        // Six planks and two crafts: each craft uses 2 planks and yields 4 sticks, leaving 4
        // planks and then 2.
        station.inputs().setStackInSlot(0, new ItemStack(Items.OAK_PLANKS, 6));
        // The returned owner is kept for the release call at the end.
        Object owner = StationJobs.sticksJob(station, 2);
        // This is checked right after binding, before any tick has run.
        helper.assertTrue(station.working() && station.jobLeft() == 2, "the job should have 2 crafts left");
        int ticks = station.workTicks();
        // Five ticks past one work time, exactly one craft should have finished.
        helper.runAfterDelay(ticks + 5, () -> {
            helper.assertTrue(station.outputs().getStackInSlot(0).is(Items.STICK)
                            && station.outputs().getStackInSlot(0).getCount() == 4,
                    "four sticks should be in the outputs after one work time, got "
                            + station.outputs().getStackInSlot(0));
            helper.assertTrue(station.inputs().getStackInSlot(0).getCount() == 4,
                    "four planks should remain");
            // This delay starts inside the first one, so the check lands about 3 work times plus 9
            // ticks after the start. By then a third craft would have shown up if the 2 spare
            // planks could start one.
            helper.runAfterDelay(ticks * 2 + 4, () -> {
                helper.assertTrue(station.outputs().getStackInSlot(0).getCount() == 8,
                        "eight sticks after the second craft and no third, got "
                                + station.outputs().getStackInSlot(0).getCount());
                helper.assertTrue(!station.working() && station.jobLeft() == 0,
                        "no crafts left");
                helper.assertTrue(station.inputs().getStackInSlot(0).getCount() == 2,
                        "the leftover planks stay");
                // A finished job stays bound with no crafts left until its owner releases it, and
                // only then does job() become empty.
                station.release(owner);
                helper.assertTrue(station.job().isEmpty(), "released, the station is idle");
                helper.succeed();
            });
        });
    }

    /** Without a job a crafting station sits with its inputs. */
    @ServusGameTest(timeoutTicks = 100)
    public static void craftingStationIdleWithoutJob(GameTestHelper helper) {
        CraftingStationBlockEntity station = plainStation(helper, CR_STATION);
        station.inputs().setStackInSlot(0, new ItemStack(Items.OAK_PLANKS, 4));

        // The capability is looked up with a null side.
        ProductionProvider provider = helper.getLevel().getCapability(ServusFoundationCapabilities.PRODUCTION,
                helper.absolutePos(CR_STATION), null);
        helper.assertTrue(provider != null && provider.recipes().isEmpty() && provider.active().isEmpty(),
                "no recipes and nothing active");
        // insertItem with simulate false returns the remainder, so getting all 5 back means
        // nothing entered.
        var handler = new ItemView(station.packetInlet());
        helper.assertTrue(handler.insertItem(new ItemStack(Items.OAK_PLANKS, 5), false).getCount() == 5,
                "planks are refused without a job");

        // One work time plus 5 ticks is long enough that a craft would have finished had one
        // started.
        helper.runAfterDelay(station.workTicks() + 5, () -> {
            helper.assertTrue(station.outputs().getStackInSlot(0).isEmpty(), "nothing is crafted without a job");

            // A bound job turns the capability on.
            StationJobs.sticksJob(station, 1);
            // The capability is fetched again after binding. recipes stays empty while active now
            // names the stick recipe.
            ProductionProvider working = helper.getLevel().getCapability(ServusFoundationCapabilities.PRODUCTION,
                    helper.absolutePos(CR_STATION), null);
            helper.assertTrue(working.recipes().isEmpty()
                            && working.active().map(id -> id.equals(Identifier.withDefaultNamespace("stick")))
                            .orElse(false),
                    "with a job the sticks recipe is active");
            helper.succeed();
        });
    }

    /** Only the job's recipe inputs enter; inputs stay in, outputs can be extracted. */
    @ServusGameTest(timeoutTicks = 100)
    public static void craftingStationRefusesUnusedItems(GameTestHelper helper) {
        CraftingStationBlockEntity station = craftingStationWithSticks(helper, CR_STATION);
        // The inlet is fetched from the UP face, the same way a neighbour would reach it.
        ItemView handler = PacketInlets.handler(helper.getLevel(),
                helper.absolutePos(CR_STATION), Direction.UP);
        helper.assertTrue(handler != null, "the station should expose a packet inlet");

        // A remainder of 5 means the whole stack was refused.
        helper.assertTrue(handler.insertItem(new ItemStack(Items.COBBLESTONE, 5), false).getCount() == 5,
                "cobblestone is refused");
        // An empty remainder means all 5 planks were accepted into the inputs.
        helper.assertTrue(handler.insertItem(new ItemStack(Items.OAK_PLANKS, 5), false).isEmpty(),
                "planks are accepted");
        // Slot 0 of the inlet holds inputs, so an empty extraction shows inputs are locked in.
        helper.assertTrue(handler.extractItem(0, 5, false).isEmpty(), "inputs cannot be extracted");

        station.outputs().setStackInSlot(0, new ItemStack(Items.STICK, 3));
        // Output slot 0 is read through inlet slot 9, and extracting all 3 sticks shows outputs
        // are open.
        helper.assertTrue(handler.extractItem(9, 3, false).getCount() == 3, "outputs can be extracted");
        helper.succeed();
    }

    /**
     * The delivery loop: the crafting station pulls planks from the outbound station's
     * buffer and crafts two sticks jobs; once the job is released the eight sticks end
     * up in the rack and both station buffers are empty.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void outboundServesCraftingStation(GameTestHelper helper) {
        var warehouse = MiniWarehouse.build(helper, DS_ORIGIN);
        for (BlockPos rail : List.of(
                new BlockPos(2, 1, 5), new BlockPos(4, 1, 5), new BlockPos(4, 1, 6), new BlockPos(4, 1, 7))) {
            WarehouseFixtures.railOnStone(helper, rail);
        }
        // The outbound faces WEST and the inbound faces SOUTH.
        WarehouseFixtures.outbound(helper, DS_OUTBOUND, Direction.WEST);
        WarehouseFixtures.inbound(helper, DS_INBOUND, Direction.SOUTH);

        CraftingStationBlockEntity station = plainStation(helper, DS_STATION);
        // The pull side takes the planks from the outbound station to the west.
        station.sideConfig().set(station.relativeSide(Direction.WEST), SideMode.PULL);
        // Two crafts of 2 planks each use up the 4 planks placed in the outbound buffer exactly.
        Object owner = StationJobs.sticksJob(station, 2);

        OutboundStationBlockEntity outbound = helper.getBlockEntity(DS_OUTBOUND, OutboundStationBlockEntity.class);
        InboundStationBlockEntity inbound = helper.getBlockEntity(DS_INBOUND, InboundStationBlockEntity.class);
        // Planks are placed after the job is bound, so the pull side takes them for the two
        // crafts.
        outbound.buffer().setStackInSlot(0, new ItemStack(Items.OAK_PLANKS, 4));

        // Both crafts done: eight sticks wait in the outputs while the job is held.
        Waits.when(helper, () -> !station.working(), station.workTicks() * 2 + 80,
                () -> "both crafts should be done", () -> {
                    // Two crafts at 4 sticks each make 8, held in the outputs because the job is
                    // still bound.
                    helper.assertTrue(station.outputs().getStackInSlot(0).getCount() == 8,
                            "the sticks wait in the outputs while the job is held");
                    // Once released, the sticks should reach the rack.
                    station.release(owner);
                    // The sticks get 360 ticks to travel through the inbound station into the
                    // warehouse rack.
                    Waits.when(helper, () -> warehouse.rackCount(Items.STICK) == 8, 360,
                            () -> "eight sticks should have flowed into the rack, found "
                                    + warehouse.rackCount(Items.STICK), () -> {
                                // Outbound is empty because both crafts used all 4 planks, and
                                // inbound is empty because every stick passed through to the rack.
                                helper.assertTrue(outbound.isEmpty() && inbound.isEmpty(),
                                        "both station buffers should be empty");
                                helper.succeed();
                            });
                });
    }
}
