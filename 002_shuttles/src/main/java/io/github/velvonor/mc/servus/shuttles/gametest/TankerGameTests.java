package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleWorkshopMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModuleItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleProfile;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.material.Fluids;

/**
 * The Tanker as a tool module: it installs in the tool slot, keeps its shuttle
 * away from item jobs, and a shuttle without it takes no Tanker runs.
 */
public final class TankerGameTests {
    /**
     * The shuttle workshop's place and the menu index of the first hotbar slot.
     */
    private static final BlockPos WORKSHOP = new BlockPos(5, 1, 5);
    /**
     * Player inventory slot 0 maps to menu index 35, so slot 1 is HOTBAR + 1 = 36.
     */
    private static final int HOTBAR = 35;

    private TankerGameTests() {
    }

    /**
     * Installing the Tanker replaces the Harvester in the tool slot; the shuttle
     * then takes only its own jobs, still rides lifts, and at tier Mk1 carries
     * 4000 mB.
     */
    @ServusGameTest
    public static void tankerInstallsAsTool(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ShuttleWorkshopMenu menu = ShuttleModuleGameTests.menu(helper, player, WORKSHOP);
        player.getInventory().setItem(0, FarmFixtures.shuttleWith(ServusShuttlesItems.HARVESTER.get()));
        player.getInventory().setItem(1, new ItemStack(ServusShuttlesItems.TANKER.get()));
        // Shuttle into the workshop first, then the Tanker.
        menu.quickMoveStack(player, HOTBAR);
        // Quick-moving the Tanker puts it in the shuttle's tool slot, and the Harvester it
        // displaces goes back to the player, as the asserts below check.
        menu.quickMoveStack(player, HOTBAR + 1);
        helper.assertTrue(ShuttleModules.of(menu.shuttle()).tool()
                        .equals(Optional.<ShuttleModuleItem>of(ServusShuttlesItems.TANKER.get())),
                "the Tanker is the tool");
        // Exactly one Harvester: the displaced module is returned once, neither lost nor
        // duplicated.
        helper.assertTrue(player.getInventory().countItem(ServusShuttlesItems.HARVESTER.get()) == 1,
                "the Harvester is back with the player");
        // The profile is built from the configured shuttle tiers, so the 4000 mB expected below
        // depends on the Mk1 tier's stats.
        ShuttleProfile profile = ShuttleModules.profile(menu.shuttle(), ShuttlesStatsManager.INSTANCE.shuttleTiers());
        helper.assertTrue(profile.fieldOnly() && !profile.liftless(),
                "a Tanker shuttle takes only its own jobs and rides lifts");
        helper.assertTrue(profile.fluidCapacity() == 4000,
                "a Mk1 Tanker carries 4000 mB, got " + profile.fluidCapacity());
        helper.succeed();
    }

    /**
     * An item job never uses a Tanker: a feed to an Outbound Station is refused
     * for want of a shuttle, the stack waits in the Inbound Station, the rack keeps
     * every item, and the Tanker stays home.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void tankerTakesNoItemJobs(GameTestHelper helper) {
        MiniWarehouse warehouse = MiniWarehouse.build(helper, new BlockPos(1, 1, 3), false);
        ShuttleGarageBlockEntity garage = WarehouseFixtures.garage(helper, warehouse.garagePos(), Direction.NORTH, 0);
        // The Tanker is the garage's only shuttle, so a refused feed shows that item jobs never
        // pick it.
        garage.shuttles().setStackInSlot(0, TankerFixtures.tanker(ServusShuttlesItems.SHUTTLE_MK1.get()));
        warehouse.stock(new ItemStack(Items.COBBLESTONE, 32));
        InboundStationBlockEntity inbound = warehouse.withInbound();
        inbound.buffer().insertItem(new ItemStack(Items.OAK_LOG, 16), false);
        OutboundStationBlockEntity outbound = WarehouseFixtures.outbound(helper, warehouse.railPos(0).south(),
                Direction.SOUTH);
        // Waiting 120 of the 200 allowed ticks gives the network time to start, so the refusal is
        // a real one rather than a start-up state.
        helper.runAfterDelay(120, () -> {
            // feedStation returns a refusal key; "needs_shuttle" means no shuttle fit for
            // warehouse jobs was found.
            String refusal = warehouse.network().feedStation(outbound, ItemKey.of(new ItemStack(Items.COBBLESTONE)), 8);
            helper.assertTrue(refusal.equals("needs_shuttle"), "a feed needs a shuttle for warehouse jobs, got " + refusal);
            helper.assertTrue(WarehouseFixtures.count(inbound.buffer(), Items.OAK_LOG) == 16,
                    "the stack waits in the Inbound Station");
            helper.assertTrue(warehouse.rackCount(Items.COBBLESTONE) == 32, "nothing left the rack");
            // garageOut takes a world position, hence absolutePos on the warehouse's relative
            // garage position.
            helper.assertTrue(warehouse.network().garageOut(helper.absolutePos(warehouse.garagePos())) == 0,
                    "the Tanker stays home");
            helper.succeed();
        });
    }

    /**
     * A shuttle without the Tanker takes no fluid runs: an Import gantry holds
     * 2000 mB of water and a Storage gantry sits on the track, yet nothing moves
     * and the shuttle stays parked.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void toolessShuttleTakesNoTankerRun(GameTestHelper helper) {
        ShuttleGarageBlockEntity garage = TankerFixtures.warehouse(helper);
        // A bare Mk1 with no modules at all, so it has no tool.
        garage.shuttles().setStackInSlot(0, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        FluidGantryBlockEntity target = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        TankerFixtures.fill(source, 0, Fluids.WATER, 2000);
        // This is an absence check. After 150 ticks, still under the 200-tick timeout, nothing may
        // have moved.
        helper.runAfterDelay(150, () -> {
            helper.assertTrue(TankerFixtures.amount(source, 0) == 2000, "the water stays in the Import gantry");
            helper.assertTrue(TankerFixtures.total(target) == 0, "the Storage gantry gets nothing");
            helper.assertTrue(TankerFixtures.out(helper) == 0, "the shuttle stays home");
            helper.succeed();
        });
    }
}
