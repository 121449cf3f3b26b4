/*
 * Game tests check that queued and riding warehouse jobs, slot claims, held loads and shuttle
 * cargo outlast a block entity being saved and loaded again, including from tags with fields
 * removed. Each test builds a small warehouse or farm fixture, feeds items through an inbound
 * station or crop plots, and waits with Waits.when until the state to protect exists. It then
 * calls reload on the garage, controller, station or packing position and checks that nothing
 * dropped and that items still reach the rack. Several tests switch the garage off so a job stays
 * queued across the reload, then switch it back on to let delivery finish.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.lock.SlotLock;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.CounterData;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Kept jobs, claims, and cargo survive reloads and older saved tags. */
public final class FleetPersistenceGameTests {

    /**
     * Relative position handed to every MiniWarehouse.build here, so each warehouse test starts
     * from the same layout; the harvester test places its farm through FarmFixtures instead.
     */
    private static final BlockPos ORIGIN = new BlockPos(3, 1, 4);

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private FleetPersistenceGameTests() {
    }

    /**
     * Loads a block entity anew the way a chunk reload does: the old block
     * entity is saved and unloaded, and the saved tag restores a fresh one.
     *
     * @param <T> the block entity type of the position
     * @param pos the position, relative
     * @param edit changes to the saved tag — the "old version" stand-in
     * @param meanwhile what runs in the unloaded gap
     * @return the newly loaded block entity
     */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> T reload(GameTestHelper helper, BlockPos pos,
            Consumer<CompoundTag> edit, Runnable meanwhile) {
        // The level is needed both to read the old entity and to place the fresh one at the same
        // absolute position.
        ServerLevel level = helper.getLevel();
        BlockPos absolute = helper.absolutePos(pos);
        BlockEntity old = level.getBlockEntity(absolute);
        // The tag is taken before any edit and before unload, with full metadata so it carries the
        // id and position that loadStatic needs to rebuild the right block entity type.
        CompoundTag tag = old.saveWithFullMetadata(level.registryAccess());
        // The edit mutates the tag in place, so a removed key makes the fresh entity load as if
        // that field had never been written.
        edit.accept(tag);
        // The old entity goes through its chunk-unload path, not block removal, which is the case
        // under test: held items and cargo should survive this, not drop.
        old.onChunkUnloaded();
        // Runs between the old entity's unload and the fresh load, so world changes made here,
        // such as breaking a rail, happen while the position has no live entity.
        meanwhile.run();
        // A new entity is built from the current block state and the possibly edited tag,
        // independent of the old object.
        BlockEntity fresh = BlockEntity.loadStatic(absolute, level.getBlockState(absolute),
                tag, level.registryAccess());
        // Replaces the unloaded entity at that position so later lookups reach the fresh one.
        level.setBlockEntity(fresh);
        // Cached capability lookups at this position are dropped so callers such as the intake are
        // served by the fresh entity, not the unloaded one.
        level.invalidateCapabilities(absolute);
        // Reads the entity back from the level; the unchecked cast means a wrong T only fails with
        // a ClassCastException where the caller assigns the result.
        return (T) level.getBlockEntity(absolute);
    }

    /**
     * Sums stack sizes, not entity counts, over every item entity the helper sees: two entities of
     * 16 and 4 cobblestone give 20, none give 0.
     */
    private static int dropped(GameTestHelper helper, Item item) {
        int count = 0;
        for (ItemEntity entity : helper.getEntities(EntityType.ITEM)) {
            if (entity.getItem().is(item)) {
                count += entity.getItem().getCount();
            }
        }
        return count;
    }

    /**
     * Inserts for real and fails at once if any remainder comes back, so a full or refusing intake
     * shows up as a setup error rather than a later timeout.
     */
    private static void insert(InboundStationBlockEntity station, ItemStack stack) {
        ItemStack left = Transfer.insertItem(station.intake(), stack, false);
        if (!left.isEmpty()) {
            throw new IllegalStateException("the intake should take the stack");
        }
    }

    /** The job counter persists: no id is ever given twice. */
    @ServusGameTest(timeoutTicks = 100)
    public static void jobIdsCountUp(GameTestHelper helper) {
        // The garage is switched off inside the delayed action, so jobs made from both inserts
        // wait in the queue holding their ids.
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);
        InboundStationBlockEntity station = warehouse.withInbound();
        helper.runAfterDelay(10, () -> {
            // Two slots make two separate jobs; with the garage off they stay
            // queued, so every id is one the world counter handed out.
            warehouse.garage().setActive(false);
            insert(station, new ItemStack(Items.COBBLESTONE, 64));
            insert(station, new ItemStack(Items.DIRT, 64));
            // Waits up to 40 ticks for slots 0 and 1 to be claimed before reading their job ids.
            Waits.when(helper, () -> station.isClaimed(0) && station.isClaimed(1), 40,
                    () -> "both slots should be claimed", () -> {
                        int first = station.claimedBy(0);
                        int second = station.claimedBy(1);
                        // Ids must be positive and strictly rising: 5 then 6 passes, 6 then 6 or 6
                        // then 5 fails.
                        helper.assertTrue(first > 0 && second > first,
                                "ids count up, got " + first + " and " + second);
                        // The counter comes from the server, so it is shared world state; the
                        // check is >= rather than == so ids handed out elsewhere do not fail it.
                        int last = CounterData.get(helper.getLevel().getServer(),
                                CounterData.Kind.JOB_IDS).last();
                        helper.assertTrue(last >= second, "the world counter is at " + last);
                        helper.succeed();
                    });
        });
    }

    /**
     * A shuttle reloads mid-journey — the garage keeps the record — and the
     * cargo still reaches the rack, nothing dropping.
     */
    @ServusGameTest(timeoutTicks = 400)
    public static void garageReloadMidTripDelivers(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);
        InboundStationBlockEntity station = warehouse.withInbound();
        helper.runAfterDelay(10, () -> {
            insert(station, new ItemStack(Items.COBBLESTONE, 40));
            // An empty station with exactly one riding job means the shuttle has taken the 40
            // cobblestone and is under way when the garage reloads.
            Waits.when(helper, () -> station.isEmpty() && warehouse.network().ridingJobs() == 1,
                    240, () -> "the shuttle should load the cobblestone", () -> {
                        // No tag edit and nothing in the gap: a plain save and load of the garage.
                        reload(helper, warehouse.garagePos(), tag -> { }, () -> { });
                        // Checked one tick after the reload: no cobblestone on the ground, the job
                        // still riding and the garage still counting one shuttle out.
                        helper.runAfterDelay(1, () -> {
                            helper.assertTrue(dropped(helper, Items.COBBLESTONE) == 0,
                                    "nothing drops at the reload");
                            helper.assertTrue(warehouse.network().ridingJobs() == 1,
                                    "the shuttle still carries the job after the reload");
                            helper.assertTrue(warehouse.network().garageOut(
                                            helper.absolutePos(warehouse.garagePos())) == 1,
                                    "the shuttle is still out");
                        });
                        // Registered in the same tick as the one-tick check, so the delivery wait
                        // runs alongside it and needs the full 40 to land while nothing drops.
                        Waits.when(helper, () -> warehouse.rackCount(Items.COBBLESTONE) == 40,
                                240, () -> "the rack should get 40 cobblestone, has "
                                        + warehouse.rackCount(Items.COBBLESTONE)
                                        + ", dropped " + dropped(helper, Items.COBBLESTONE),
                                () -> {
                                    helper.assertTrue(
                                            dropped(helper, Items.COBBLESTONE) == 0,
                                            "nothing dropped");
                                    helper.succeed();
                                });
                    });
        });
    }

    /** The controller reloads between claim and dispatch — the job survives in the queue. */
    @ServusGameTest(timeoutTicks = 400)
    public static void controllerReloadKeepsQueue(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);
        InboundStationBlockEntity station = warehouse.withInbound();
        helper.runAfterDelay(10, () -> {
            // With the garage off, the put-away can be claimed and queued but never dispatched,
            // which pins the job in the queue for the reload.
            warehouse.garage().setActive(false);
            insert(station, new ItemStack(Items.COBBLESTONE, 40));
            Waits.when(helper, () -> warehouse.network().queuedJobs() == 1, 40,
                    () -> "the put-away should be queued", () -> {
                        // The claim id is read before the reload so it can be compared with the
                        // claim the slot holds afterwards.
                        int id = station.claimedBy(0);
                        reload(helper, warehouse.controllerPos(), tag -> { }, () -> { });
                        // Waits 30 ticks so any lost or duplicated job would show in the queue
                        // count before the checks run.
                        helper.runAfterDelay(30, () -> {
                            WarehouseNetwork network = warehouse.network();
                            helper.assertTrue(network.queuedJobs() == 1,
                                    "one job is queued after the reload, got "
                                            + network.queuedJobs());
                            helper.assertTrue(station.claimedBy(0) == id,
                                    "the slot keeps its claim");
                            // Only once the queue is shown intact is the garage switched on, and
                            // the job that survived must carry the cobblestone to the rack.
                            warehouse.garage().setActive(true);
                            Waits.when(helper,
                                    () -> warehouse.rackCount(Items.COBBLESTONE) == 40, 240,
                                    () -> "the rack should get the cobblestone", helper::succeed);
                        });
                    });
        });
    }

    /** The station reloads with a job outstanding — the claim is read back, no double job. */
    @ServusGameTest(timeoutTicks = 400)
    public static void stationReloadKeepsClaim(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);
        warehouse.withInbound();
        helper.runAfterDelay(10, () -> {
            warehouse.garage().setActive(false);
            // The station is looked up fresh through station() rather than kept from withInbound,
            // since the reload below replaces the entity and an old reference would point at the
            // unloaded one.
            insert(station(helper, warehouse), new ItemStack(Items.COBBLESTONE, 40));
            Waits.when(helper, () -> warehouse.network().queuedJobs() == 1, 40,
                    () -> "the put-away should be queued", () -> {
                        int id = station(helper, warehouse).claimedBy(0);
                        // loaded is the fresh entity from the tag; its claim must match the id
                        // read before the reload.
                        InboundStationBlockEntity loaded = reload(helper, warehouse.inboundPos(),
                                tag -> { }, () -> { });
                        helper.runAfterDelay(30, () -> {
                            helper.assertTrue(loaded.claimedBy(0) == id,
                                    "the claim survives, got " + loaded.claimedBy(0)
                                            + " for " + id);
                            // A second queued job would mean the reloaded station forgot its claim
                            // and asked for the same stack again.
                            helper.assertTrue(warehouse.network().queuedJobs() == 1,
                                    "no second job, queued " + warehouse.network().queuedJobs());
                            warehouse.garage().setActive(true);
                            // Success also needs the reloaded station emptied, so the one
                            // surviving job must take the stack from the fresh entity.
                            Waits.when(helper, () ->
                                    warehouse.rackCount(Items.COBBLESTONE) == 40
                                            && loaded.isEmpty(), 240,
                                    () -> "the rack should get the cobblestone", helper::succeed);
                        });
                    });
        });
    }

    /**
     * Looks up the entity at the inbound position each call, so it returns whichever entity the
     * last reload placed there.
     */
    private static InboundStationBlockEntity station(GameTestHelper helper,
            MiniWarehouse warehouse) {
        return helper.getBlockEntity(warehouse.inboundPos(), InboundStationBlockEntity.class);
    }

    /**
     * A slot is claimed by a job that does not exist — the orphan claim is
     * released and the stack put away, nothing waits forever.
     */
    @ServusGameTest(timeoutTicks = 700)
    public static void orphanClaimIsReleased(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);
        InboundStationBlockEntity station = warehouse.withInbound();
        helper.runAfterDelay(10, () -> {
            insert(station, new ItemStack(Items.COBBLESTONE, 40));
            // Slot 0 is locked OUT for 40 cobblestone under Integer.MAX_VALUE, a claim id that the
            // check 20 ticks later shows no queued or riding job holds; the garage stays on in
            // this test.
            station.buffer().lock(0, new SlotLock(SlotLock.Kind.OUT,
                    ItemKey.of(new ItemStack(Items.COBBLESTONE)), 40, Integer.MAX_VALUE));
            // No job ever arrives: the claim waits like a job waits.
            helper.runAfterDelay(20, () -> helper.assertTrue(
                    station.claimedBy(0) == Integer.MAX_VALUE
                            && warehouse.network().queuedJobs() == 0
                            && warehouse.network().ridingJobs() == 0,
                    "the claimed stack waits"));
            // Eventually the orphan claim is released and the stack goes to the rack.
            Waits.when(helper, () -> warehouse.rackCount(Items.COBBLESTONE) == 40, 650,
                    () -> "the orphan claim should be released and the stack put away",
                    helper::succeed);
        });
    }

    /**
     * Items held for the packing station survive its reload — they drop only
     * when the position really is gone.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void heldLoadsSurviveAndDrop(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN).withPackingStation();
        // The absolute position is used because the network's hold and count calls take it in
        // world coordinates.
        BlockPos packing = helper.absolutePos(warehouse.packingPos());
        helper.runAfterDelay(10, () -> {
            // Puts 20 planks on hold for the packing station directly, before any reload.
            warehouse.network().holdForTests(packing, new ItemStack(Items.OAK_PLANKS, 20));
            reload(helper, warehouse.packingPos(), tag -> { }, () -> { });
            helper.runAfterDelay(5, () -> {
                helper.assertTrue(warehouse.network().heldCount(packing) == 20,
                        "20 planks are held after the reload, got "
                                + warehouse.network().heldCount(packing));
                helper.assertTrue(dropped(helper, Items.OAK_PLANKS) == 0,
                        "nothing dropped at the reload");
                // Only the real loss of the position drops what is held.
                helper.setBlock(warehouse.packingPos(), Blocks.AIR.defaultBlockState());
                helper.runAfterDelay(2, () -> {
                    helper.assertTrue(dropped(helper, Items.OAK_PLANKS) == 20,
                            "the held planks drop, got "
                                    + dropped(helper, Items.OAK_PLANKS));
                    helper.succeed();
                });
            });
        });
    }

    /**
     * Old tags without the queue fields load empty — the stack is still put
     * away by a new job.
     */
    @ServusGameTest(timeoutTicks = 400)
    public static void oldTagsLoadEmpty(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);
        warehouse.withInbound();
        helper.runAfterDelay(10, () -> {
            // The garage is off so the bread job is still only queued when the three tags are cut
            // down.
            warehouse.garage().setActive(false);
            insert(station(helper, warehouse), new ItemStack(Items.BREAD, 16));
            Waits.when(helper, () -> warehouse.network().queuedJobs() == 1, 40,
                    () -> "the put-away should be queued", () -> {
                        // The "old" versions: none of these fields were written.
                        reload(helper, warehouse.controllerPos(),
                                tag -> tag.remove("Warehouse"), () -> { });
                        InboundStationBlockEntity loaded = reload(helper,
                                warehouse.inboundPos(), tag -> tag.remove("Claims"), () -> { });
                        ShuttleGarageBlockEntity garage = reload(helper, warehouse.garagePos(),
                                tag -> tag.remove("Warehouse"), () -> { });
                        helper.runAfterDelay(5, () -> {
                            // garage is the fresh entity from the reload, so switching it on acts
                            // on the one now in the level.
                            garage.setActive(true);
                            // Success needs all 16 bread in the rack and the reloaded station
                            // empty, so a new job must form from the freshly loaded state.
                            Waits.when(helper, () -> warehouse.rackCount(Items.BREAD) == 16
                                    && loaded.isEmpty(), 360,
                                    () -> "the bread should be put away by a new job", helper::succeed);
                        });
                    });
        });
    }

    /**
     * A harvester shuttle carries wheat, the garage reloads — delivery still
     * happens, nothing drops.
     */
    @ServusGameTest(timeoutTicks = 800)
    public static void harvesterReloadKeepsCargo(GameTestHelper helper) {
        // Four plots; the wait below expects the rack's wheat count to equal plots.length, 4.
        BlockPos[] plots = {
                new BlockPos(5, 1, 5), new BlockPos(6, 1, 7),
                new BlockPos(4, 1, 7), new BlockPos(7, 1, 5)};
        for (BlockPos plot : plots) {
            // Wheat at age 7, its highest growth stage, so each plot is ready to harvest at once.
            FieldFixtures.crop(helper, plot, Blocks.WHEAT, 7);
        }
        FarmFixtures.Farm farm = FarmFixtures.farm(helper,
                FarmFixtures.shuttleWith(ServusShuttlesItems.HARVESTER.get()));
        // shuttleViews is keyed by the absolute garage position, not the relative
        // FarmFixtures.GARAGE passed to reload.
        BlockPos garage = helper.absolutePos(FarmFixtures.GARAGE);
        helper.runAfterDelay(2, () -> {
            FieldFixtures.water(farm.head());
            farm.head().setCrop(new ItemStack(Items.WHEAT_SEEDS));
            // The reload waits until at least one shuttle view holds wheat as cargo, so the
            // harvester is mid-trip when the garage reloads.
            Waits.when(helper, () -> FarmFixtures.network(helper).shuttleViews(garage).stream()
                    .anyMatch(view -> view.cargo().is(Items.WHEAT)), 400,
                    () -> "the harvester should carry wheat", () -> {
                        reload(helper, FarmFixtures.GARAGE, tag -> { }, () -> { });
                        // Needs 4 wheat in the rack and no shuttle out, then noItemsLying to prove
                        // nothing spilled during the trip.
                        Waits.when(helper, () ->
                                WarehouseFixtures.count(farm.rack(), Items.WHEAT) == plots.length
                                        && FarmFixtures.out(helper) == 0, 600,
                                () -> "the four wheat should reach the rack, it holds "
                                        + WarehouseFixtures.count(farm.rack(), Items.WHEAT)
                                        + ", out " + FarmFixtures.out(helper),
                                () -> {
                                    helper.assertTrue(FarmFixtures.noItemsLying(helper),
                                            "nothing drops");
                                    helper.succeed();
                                });
                    });
        });
    }

    /**
     * The rail is broken under a returning shuttle, the garage reloads: the
     * cargo parks at the garage instead of arriving — once the rail is laid
     * again the cargo reaches the rack.
     */
    @ServusGameTest(timeoutTicks = 800)
    public static void strandedCargoEndsAtGarage(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);
        InboundStationBlockEntity station = warehouse.withInbound();
        helper.runAfterDelay(10, () -> {
            insert(station, new ItemStack(Items.COBBLESTONE, 40));
            Waits.when(helper, () -> station.isEmpty() && warehouse.network().ridingJobs() == 1,
                    240, () -> "the shuttle should load the cobblestone", () -> {
                        // Reload and break the rail at the same time: the
                        // shuttle finds no rail and parks.
                        reload(helper, warehouse.garagePos(), tag -> { },
                                () -> helper.setBlock(warehouse.railPos(0),
                                        Blocks.AIR.defaultBlockState()));
                        // Non-empty stranded cargo at the garage means the shuttle parked its load
                        // there rather than dropping it.
                        Waits.when(helper, () -> !warehouse.network()
                                .stranded(helper.absolutePos(warehouse.garagePos())).isEmpty(),
                                240, () -> "the shuttle should park with its cargo", () -> {
                                    helper.assertTrue(dropped(helper, Items.COBBLESTONE) == 0,
                                            "nothing drops");
                                    // Lays the rail back on stone at the same spot; only after
                                    // that can the parked cobblestone travel on.
                                    WarehouseFixtures.railOnStone(helper, warehouse.railPos(0));
                                    // Waits up to 480 ticks for all 40 parked cobblestone to reach
                                    // the rack over the restored rail.
                                    Waits.when(helper,
                                            () -> warehouse.rackCount(Items.COBBLESTONE) == 40,
                                            480, () -> "the parked cobblestone should reach the rack once the rail is back, rack has "
                                                    + warehouse.rackCount(Items.COBBLESTONE),
                                            helper::succeed);
                                });
                    });
        });
    }
}
