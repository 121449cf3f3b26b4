/*
 * Builds small warehouses, changes what they hold, then polls the network's storage fill report
 * until it matches. Once it does, the test checks the per-zone rows, the controller menu's storage
 * row and the gantry count. Each test hands Waits.when a condition, a tick budget, a failure
 * message and a final check, and the final check runs only after the condition holds. The private
 * fill helper calls network.storageFill() each time it is used, so every poll and assertion takes
 * a new reading instead of holding an old report.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.lock.SlotLock;
import io.github.velvonor.mc.servus.shuttles.menu.WarehouseControllerMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.storage.StorageFill;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneDefinition;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneFilter;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The warehouse storage fill and its storage rows: slots and fluid measured over the network's
 * Heavy Racks and Storage gantries.
 */
public final class StorageFillGameTests {
    /**
     * Position the mini warehouse is built from in the two rack tests.
     */
    private static final BlockPos ORIGIN = new BlockPos(3, 1, 4);
    /**
     * The controller block of the gantry test, whose network both gantries join.
     */
    private static final BlockPos CONTROLLER = new BlockPos(4, 1, 1);
    private static final BlockPos RAIL = new BlockPos(4, 1, 4);
    /**
     * The Import gantry's spot, on the same rail line as RAIL.
     */
    private static final BlockPos SECOND = new BlockPos(4, 1, 7);
    /**
     * Job value given to the slot lock, taken as the largest int.
     */
    private static final int FOREIGN_JOB = Integer.MAX_VALUE;

    private StorageFillGameTests() {}

    /** Locked rack slots count as in use, station buffers never do. */
    @ServusGameTest(timeoutTicks = 100)
    public static void rackSlotsInUseCountLocksNotStations(GameTestHelper helper) {
        // The test expects used == 4: the three stocked stacks plus the locked slot. The 64 gravel
        // handed to the station adds nothing.
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN, false)
                .stock(
                        new ItemStack(Items.COBBLESTONE, 64),
                        new ItemStack(Items.DIRT, 10),
                        new ItemStack(Items.BREAD, 5));
        var rack = warehouse.rack();
        // Read before locking, so slots - 1 names the rack's last slot.
        int slots = rack.items().getSlots();
        // The locked last slot counts as in use.
        rack.items()
                .lock(slots - 1, new SlotLock(SlotLock.Kind.IN, ItemKey.of(new ItemStack(Items.STONE)), 64, FOREIGN_JOB));
        // Zoning the rack makes the report give a named row, not an unzoned one.
        rack.setZone(new ZoneDefinition("Ores", ZoneFilter.EMPTY));
        // The station's intake must take all the gravel, so gravel missing from the count comes
        // from the counting rule and not from a refusal.
        InboundStationBlockEntity station = warehouse.withInbound();
        helper.assertTrue(
                Transfer.insertItem(station.intake(), new ItemStack(Items.GRAVEL, 64), false).isEmpty(), "the station takes gravel");
        // Polls for up to 60 ticks, because the fill updates only after the network has seen the
        // stock and the lock.
        Waits.when(
                helper, () -> fill(warehouse.network()).items().used() == 4L, 60,
                () -> "four slots should be in use, got " + fill(warehouse.network()).items(), () -> {
                    StorageFill.Report report = fill(warehouse.network());
                    // total equals every rack slot and bays is 1, so the station's buffer adds
                    // neither capacity nor a bay.
                    helper.assertTrue(
                            report.items().total() == slots && report.bays() == 1,
                            "only the rack's slots count, got " + report.items());
                    // A zone with an empty filter still gets its own row.
                    helper.assertTrue(
                            report.zones().size() == 1 && report.zones().get(0).name().equals("Ores")
                                    && report.zones().get(0).used() == 4L,
                            "one Ores row with 4 slots, got " + report.zones());
                    // The controller GUI's storage row must show the same used, total and bays
                    // figures as the network report.
                    ProductionRows.StorageRow row = WarehouseControllerMenu.status(warehouse.controller()).storage();
                    helper.assertTrue(
                            row.used() == 4L && row.total() == slots && row.bays() == 1,
                            "the controller GUI shows " + "4 of " + slots + ", got " + row);
                    helper.succeed();
                });
    }

    /** A full rack reports full, and so does its unzoned row. */
    @ServusGameTest(timeoutTicks = 100)
    public static void fullRackIsFull(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN, false);
        // Fills every rack slot, so used reaches total and full() can turn true.
        WarehouseFixtures.fill(warehouse.rack(), Items.COBBLESTONE);
        Waits.when(
                helper, () -> fill(warehouse.network()).items().full(), 60,
                () -> "the rack should be full, got " + fill(warehouse.network()).items(),
                () -> {
                    // With no zone set, the only row is the unzoned one, and it must report full
                    // just like the whole fill.
                    helper.assertTrue(
                            fill(warehouse.network()).zones().get(0).full()
                                    && fill(warehouse.network()).zones().get(0).unzoned(),
                            "the unzoned row is full, got " + fill(warehouse.network()).zones());
                    helper.succeed();
                });
    }

    /** Only Storage gantries count toward stored fluid; an Import gantry does not. */
    @ServusGameTest(timeoutTicks = 100)
    public static void storageGantriesCountImportDoesNot(GameTestHelper helper) {
        WarehouseControllerBlockEntity controller = WarehouseFixtures.controller(helper, CONTROLLER);
        // Lays the rail that both gantries are placed on.
        GantryFixtures.railAlongZ(helper, RAIL.getX(), 2, 9);
        // Left in its default mode, which this test expects to count as a Storage gantry.
        FluidGantryBlockEntity storage = GantryFixtures.place(helper, RAIL);
        // Upgrade first so the capacity read below is final.
        storage.upgrades()
                .setStackInSlot(
                        0,
                        new ItemStack(ServusFoundationItems.CAPACITY_UPGRADE.get()));
        // 3000 mB is the only fluid that should count. The Import gantry's 5000 mB below must not
        // appear in report.fluid().
        storage.tank(0).fill(new FluidStack(Fluids.WATER, 3_000), false);
        FluidGantryBlockEntity imports = GantryFixtures.place(helper, SECOND);
        // Switching to IMPORT is the only change from the Storage gantry, and it is enough to drop
        // this gantry from the fill.
        imports.setMode(GantryMode.IMPORT);
        imports.tank(0).fill(new FluidStack(Fluids.WATER, 5_000), false);
        // Adds the upgraded gantry's two tanks in long arithmetic. The report's fluidCapacity must
        // equal exactly this sum, so the Import gantry's tanks add nothing.
        long capacity = (long) storage.tank(0).getCapacity() + storage.tank(1).getCapacity();
        Waits.when(
                helper,
                () -> {
                    StorageFill.Report report = fill(controller.network().orElseThrow());
                    return report.fluid() == 3_000L && report.fluidCapacity() == capacity;
                },
                60,
                () -> "3000 of " + capacity + " mB should count, got " + fill(controller.network().orElseThrow()),
                () -> {
                    WarehouseNetwork network = controller.network().orElseThrow();
                    helper.assertTrue(
                            network.storageGantries().size() == 1, "only the Storage gantry counts, got " + network.storageGantries());
                    // The Import gantry has no upgrade, so its first tank shows the base size. Two
                    // upgraded tanks that together exceed twice that size prove the upgrade took
                    // effect before capacity was read.
                    helper.assertTrue(
                            capacity > 2L * imports.tank(0).getCapacity(),
                            "the Capacity Upgrade raises the Storage gantry's tanks");
                    helper.assertTrue(
                            WarehouseControllerMenu.status(controller).storage().gantries() == 1, "the controller GUI counts one gantry");
                    helper.succeed();
                });
    }

    /**
     * Reads the fill fresh from the network on every call.
     */
    private static StorageFill.Report fill(WarehouseNetwork network) {
        return network.storageFill();
    }
}
