/*
 * Game tests for warehouse controllers that trade items wirelessly between sites of one team. They
 * cover energy intake, the one-item upgrade slot, dismantling, shipments, refusals, paused and
 * resumed transfers, and what the terminal shows. Most tests build two sites through sites(),
 * which sets the global wireless cost on ShuttlesStatsManager, places a base (a) with a terminal
 * station and an outpost (b) holding 32 iron, and fits and charges both controllers. Tests first
 * wait in indexed() or listed() until the outpost's network counts its iron and the base terminal
 * offers it. Only then do they drive StorageTerminalMenu, RemoteTransfers or
 * WarehouseNetwork.shipWireless, checking each later stage inside a nested Waits.when callback
 * with its own tick budget.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorGameTests;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.controller.SiteStatusPayload;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.controller.WirelessUpgradeSlots;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.menu.WarehouseControllerMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.order.ProductionLedger;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.site.SiteChunks;
import io.github.velvonor.mc.servus.shuttles.site.SiteRecord;
import io.github.velvonor.mc.servus.shuttles.site.SiteRegistry;
import io.github.velvonor.mc.servus.shuttles.site.SiteWakes;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.terminal.RemoteTransfers;
import io.github.velvonor.mc.servus.shuttles.terminal.RequestRow;
import io.github.velvonor.mc.servus.shuttles.terminal.SiteRow;
import io.github.velvonor.mc.servus.shuttles.terminal.StockSyncPayload;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

public final class ControllerWirelessGameTests {

    /**
     * Two-site layout: the base controller sits at z=2 with its terminal station at A_PACKING, and
     * the outpost controller sits six blocks further along z at z=8 with its Packing Station at
     * B_PACKING. rackAndGarage and rails place the rest relative to each controller's z.
     */
    private static final BlockPos A_CONTROLLER = new BlockPos(2, 1, 2);
    private static final BlockPos A_PACKING = new BlockPos(3, 1, 3);
    /**
     * A second base Packing Station, placed only by receiversSpreadOverStations.
     */
    private static final BlockPos A_SECOND = new BlockPos(4, 1, 3);
    private static final BlockPos B_CONTROLLER = new BlockPos(2, 1, 8);
    private static final BlockPos B_PACKING = new BlockPos(4, 1, 9);

    /**
     * Cost pair handed to setWirelessCost in sites(). In transferMovesItemsAndCostsReceiverFe the
     * base pays 50 FE for 10 iron, which is 5 FE per item.
     */
    private static final double FE_PER_ITEM = 2;
    private static final double FE_PER_BLOCK = 0.5;
    /**
     * Equals FE_PER_ITEM plus FE_PER_BLOCK times the six blocks between A_CONTROLLER and
     * B_CONTROLLER: 2 + 0.5 × 6 = 5, the per-item price behind the 50 FE paid for 10 iron.
     */
    private static final int COST = 5;
    /**
     * Outpost's starting FE. The transfer test asserts b still holds exactly this much afterwards,
     * which shows the sending site pays nothing.
     */
    private static final int SENDER_CHARGE = 100;

    private ControllerWirelessGameTests() {}

    /**
     * Handles returned by sites(): the shared team id, both controllers (a is the base, b the
     * outpost) and the rack placed beside each.
     */
    private record Sites(UUID team, WarehouseControllerBlockEntity a,
            WarehouseControllerBlockEntity b, HeavyRackBlockEntity rackA,
            HeavyRackBlockEntity rackB) {}

    /**
     * Both controllers built by sites() get the same team UUID, which is what lets them list each
     * other. The single-controller tests pass a fresh random UUID.
     */
    private static WarehouseControllerBlockEntity controller(GameTestHelper helper, BlockPos pos, UUID team) {
        WarehouseControllerBlockEntity controller = WarehouseFixtures.controller(helper, pos);
        controller.setTeam(team);
        return controller;
    }

    /**
     * Inserts one Wireless Upgrade into slot 0 for real (simulate is false). Any leftover is
     * dropped; wirelessSlotTakesOnlyTheUpgrade shows the slot holds just one.
     */
    private static void upgrade(WarehouseControllerBlockEntity controller) {
        controller.wirelessUpgrade().insertItem(0, new ItemStack(ServusShuttlesItems.WIRELESS_UPGRADE.get()), false);
    }

    /**
     * A rack behind the controller, with an optional garage beside it.
     */
    private static HeavyRackBlockEntity rackAndGarage(GameTestHelper helper, BlockPos controller, boolean garage) {
        // The rack goes at x=3, one block north of the controller (z - 1), facing south. For the
        // base that is (3,1,1) with the garage at (4,1,1); for the outpost it is (3,1,7) and
        // (4,1,7). The garage's last argument, 1, is passed as is.
        BlockPos rack = new BlockPos(3, controller.getY(), controller.getZ() - 1);
        HeavyRackBlockEntity placed = WarehouseFixtures.rack(helper, rack, Direction.SOUTH);
        if (garage) {
            WarehouseFixtures.garage(helper, rack.east(), Direction.NORTH, 1);
        }
        return placed;
    }

    private static void rails(GameTestHelper helper, BlockPos controller) {
        // Lays rail on stone at x=3 and x=4 in the controller's own z row, e.g. (3,1,2) and
        // (4,1,2) for the base, between the controller and the rack and garage north of it.
        for (int x = 3; x <= 4; x++) {
            WarehouseFixtures.railOnStone(helper, new BlockPos(x, controller.getY(), controller.getZ()));
        }
    }

    /**
     * Default two-site layout, where the outpost gets both a garage and a Packing Station.
     */
    private static Sites sites(GameTestHelper helper) {
        return sites(helper, true, true);
    }

    /**
     * Two controllers of one team, each with a rack and rails, both with a Wireless Upgrade. The base has a
     * terminal station; the outpost holds 32 iron and optionally a garage and a Packing Station.
     */
    private static Sites sites(GameTestHelper helper, boolean outpostGarage, boolean outpostPacking) {
        // The cost lives on the global stats singleton, so every sites() call sets it again. The
        // FE figures asserted below therefore rest on FE_PER_ITEM and FE_PER_BLOCK.
        ShuttlesStatsManager.INSTANCE.setWirelessCost(FE_PER_ITEM, FE_PER_BLOCK);
        UUID team = UUID.randomUUID();
        WarehouseControllerBlockEntity a = controller(helper, A_CONTROLLER, team);
        rails(helper, A_CONTROLLER);
        HeavyRackBlockEntity rackA = rackAndGarage(helper, A_CONTROLLER, true);
        // The base's terminal station; terminal() and every RemoteTransfers call in these tests
        // read it from A_PACKING.
        TerminalWiring.place(helper, A_PACKING);
        WarehouseControllerBlockEntity b = controller(helper, B_CONTROLLER, team);
        rails(helper, B_CONTROLLER);
        // Passing false for outpostGarage leaves the outpost without a shuttle, the case
        // transferWithoutShuttleRefused expects "needs_shuttle" for.
        HeavyRackBlockEntity rackB = rackAndGarage(helper, B_CONTROLLER, outpostGarage);
        // 32 iron is the count indexed() waits for, and later counts are taken from it: 32 - 10 =
        // 22 after one transfer, 32 - 20 = 12 after another.
        WarehouseFixtures.put(rackB, new ItemStack(Items.IRON_INGOT, 32));
        if (outpostPacking) {
            helper.setBlock(B_PACKING, ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        }
        upgrade(a);
        upgrade(b);
        PowerFixtures.freeDraws(a);
        PowerFixtures.freeDraws(b);
        // 1000 FE covers the base's 50 FE in the basic transfer. Longer tests raise a() to 10000
        // themselves. The outpost starts at SENDER_CHARGE.
        a.setEnergy(1000);
        b.setEnergy(SENDER_CHARGE);
        return new Sites(team, a, b, rackA, rackB);
    }

    /**
     * Builds the site key from the dimension and the absolute position, because the test structure
     * sits at an offset in the level. The same key form selects sites in the menu and finds
     * records in SiteRegistry.
     */
    private static String key(GameTestHelper helper, BlockPos controller) {
        return SiteRecord.key(helper.getLevel().dimension(), helper.absolutePos(controller));
    }

    private static StorageTerminalBlockEntity terminal(GameTestHelper helper) {
        return TerminalWiring.at(helper, A_PACKING);
    }

    private static ItemKey iron() {
        return ItemKey.of(new ItemStack(Items.IRON_INGOT));
    }

    /**
     * True only once the outpost controller has a network whose index counts exactly 32 iron.
     * While no network exists the Optional is empty and this yields false, so waits keep polling
     * instead of throwing.
     */
    private static boolean indexed(Sites sites) {
        return sites.b().network().map(network -> network.index().count(iron()) == 32).orElse(false);
    }

    /**
     * Finds the row for one site key among the sites the base terminal is offered by
     * RemoteTransfers.sites. It is empty while that site is not listed.
     */
    private static Optional<SiteRow> row(GameTestHelper helper, String site) {
        return RemoteTransfers.sites(helper.getLevel(), terminal(helper).getBlockPos()).stream()
                .filter(row -> row.key().equals(site)).findFirst();
    }

    /**
     * Gate used by most trading tests: within 60 ticks the outpost must be fully indexed and its
     * row must report trade. The failure message shows the last row seen.
     */
    private static void listed(GameTestHelper helper, Sites sites, Runnable then) {
        String outpost = key(helper, B_CONTROLLER);
        Waits.when(helper, () -> indexed(sites) && row(helper, outpost).filter(SiteRow::trade).isPresent(),
                60, () -> "the outpost is listed, had " + row(helper, outpost), then);
    }

    /**
     * Adds up ledger-delivered counts over every tracked shipment of every open request, counting
     * 0 for a shipment id with no ledger entry. Requests that have left the terminal's list no
     * longer count, so the pause tests read this only while the transfer is open.
     */
    private static int delivered(GameTestHelper helper, StorageTerminalBlockEntity terminal) {
        int sum = 0;
        for (StorageTerminalBlockEntity.Request request : terminal.requests()) {
            for (StorageTerminalBlockEntity.Tracked tracked : request.shipments) {
                ProductionLedger.Transfer transfer =
                        ProductionLedger.get(helper.getLevel()).transfer(tracked.shipmentId());
                sum += transfer == null ? 0 : transfer.delivered();
            }
        }
        return sum;
    }

    private static EnergyHandler energyAt(GameTestHelper helper, BlockPos pos, Direction side) {
        // Queries the energy capability at the absolute position from the given side; the tests
        // assert it is non-null.
        return helper.getLevel().getCapability(Capabilities.Energy.BLOCK, helper.absolutePos(pos), side);
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void controllerTakesFeFromPowerLine(GameTestHelper helper) {
        // Generator, duct and controller stand in a row going east: (2,1,2), (3,1,2), (4,1,2). The
        // controller meets the duct on its west face, hence the WEST query below and the EAST arm
        // expected on the duct.
        BlockPos generatorPos = new BlockPos(2, 1, 2);
        BlockPos ductPos = generatorPos.east();
        BlockPos controllerPos = ductPos.east();
        WarehouseControllerBlockEntity controller =
                controller(helper, controllerPos, UUID.randomUUID());
        CoalGeneratorGameTests.place(helper, generatorPos, Direction.NORTH);
        // Four coal in slot 0 fuel the generator for the test.
        helper.getBlockEntity(generatorPos, CoalGeneratorBlockEntity.class).inventory()
                .setStackInSlot(0, new ItemStack(Items.COAL, 4));
        // The duct carries the energy line alone.
        GameTestSteps.duct(helper, ductPos, new Line[] {Line.ENERGY});
        UtilityDuctBlockEntity duct =
                helper.getBlockEntity(ductPos, UtilityDuctBlockEntity.class);
        EnergyHandler handler = energyAt(helper, controllerPos, Direction.WEST);
        helper.assertTrue(handler != null, "the controller offers an energy handler");
        // Passes as soon as any FE reaches the controller within 180 ticks. It then checks the
        // duct's arm toward it and that the buffer size equals the configured
        // controller_energy_capacity.
        Waits.when(helper, () -> controller.energyStored() > 0, 180,
                () -> "the controller's FE rises, has " + controller.energyStored(), () -> {
                    helper.assertTrue(duct.hasArm(Line.ENERGY, Direction.EAST),
                            "the duct shows a power arm toward the controller");
                    helper.assertTrue(controller.energy().capacity()
                            == ShuttlesStatsManager.INSTANCE.controllerEnergyCapacity(),
                            "the buffer holds controller_energy_capacity");
                    helper.succeed();
                });
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void controllerGivesNoFe(GameTestHelper helper) {
        WarehouseControllerBlockEntity controller =
                controller(helper, A_CONTROLLER, UUID.randomUUID());
        // With 5000 FE stored, the loop tries to pull 1000 FE (not simulated) from each of the six
        // faces. Every face must offer a handler yet give 0, and the buffer must still read 5000,
        // so the controller only takes FE in.
        controller.setEnergy(5000);
        for (Direction side : Direction.values()) {
            EnergyHandler handler = energyAt(helper, A_CONTROLLER, side);
            helper.assertTrue(handler != null, "an energy handler on " + side);
            helper.assertTrue(Transfer.extractEnergy(handler, 1000, false) == 0, "no FE leaves on " + side);
        }
        helper.assertTrue(controller.energyStored() == 5000,
                "the buffer keeps its 5000 FE, has " + controller.energyStored());
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void wirelessSlotTakesOnlyTheUpgrade(GameTestHelper helper) {
        WarehouseControllerBlockEntity controller =
                controller(helper, A_CONTROLLER, UUID.randomUUID());
        WirelessUpgradeSlots slot = controller.wirelessUpgrade();
        // isItemValid rejects the Anchor and Speed upgrades for this slot.
        helper.assertTrue(!slot.isItemValid(0, new ItemStack(MachineContent.ANCHOR_UPGRADE.get())),
                "no Anchor Upgrade");
        helper.assertTrue(!slot.isItemValid(0,
                        new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get())),
                "no Speed Upgrade");
        // A stack of two is offered and one comes back, so the slot holds one Wireless Upgrade.
        ItemStack left = slot.insertItem(0,
                new ItemStack(ServusShuttlesItems.WIRELESS_UPGRADE.get(), 2), false);
        helper.assertTrue(left.getCount() == 1,
                "one Wireless Upgrade fits, the second does not, left " + left.getCount());
        helper.assertTrue(controller.hasWirelessUpgrade(), "the controller holds a Wireless Upgrade");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void upgradeDropsWhenDismantled(GameTestHelper helper) {
        BlockPos at = new BlockPos(2, 1, 2);
        // Second spot, where the dropped controller item is placed again to inspect what it
        // carried.
        BlockPos again = new BlockPos(8, 1, 8);
        WarehouseControllerBlockEntity controller = controller(helper, at, UUID.randomUUID());
        upgrade(controller);
        controller.setEnergy(12000);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // A sneaking use with useCarrot takes the controller apart; the next assertion checks the
        // block is gone.
        player.setShiftKeyDown(true);
        GameTestSteps.useCarrot(helper, player, at, Direction.NORTH);
        BlockPos pos = helper.absolutePos(at);
        helper.assertBlockNotPresent(ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get(), at);
        // Collects item entities within one block of the old position; both the upgrade and the
        // controller item are looked for among them.
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(pos).inflate(1));
        long upgrades = drops.stream().map(ItemEntity::getItem)
                .filter(stack -> stack.is(ServusShuttlesItems.WIRELESS_UPGRADE.get()))
                .mapToInt(ItemStack::getCount).sum();
        // Exactly one Wireless Upgrade must drop as its own item.
        helper.assertTrue(upgrades == 1, "the Wireless Upgrade drops on its own, got " + upgrades);
        ItemStack item = drops.stream().map(ItemEntity::getItem)
                .filter(stack -> stack.is(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get()))
                .findFirst().orElseThrow();
        // Re-placing the dropped item must restore the 12000 FE but no upgrade, since the upgrade
        // left as a separate drop.
        WarehouseControllerBlockEntity placed = WarehouseFixtures.placeController(helper, again, player, item);
        helper.assertTrue(placed.energyStored() == 12000,
                "the item carries the FE, has " + placed.energyStored());
        helper.assertTrue(!placed.hasWirelessUpgrade(), "the item carries no Wireless Upgrade");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 600)
    public static void transferMovesItemsAndCostsReceiverFe(GameTestHelper helper) {
        Sites sites = sites(helper);
        // Skips the terminal and calls shipWireless on the outpost's network once the rack is
        // indexed (at most 40 ticks).
        Waits.when(helper, () -> indexed(sites), 40, () -> "the outpost indexes its rack", () -> {
            WarehouseNetwork outpost = sites.b().network().orElseThrow();
            // Arguments: absolute position of the receiving station, the base's site key, the
            // item, 10 of it, and a trailing 0 passed as is.
            WarehouseNetwork.Shipping shipping = outpost.shipWireless(helper.absolutePos(A_PACKING),
                    key(helper, A_CONTROLLER), iron(), 10, 0);
            helper.assertTrue(shipping.shipped(), "the outpost ships, refusal " + shipping.refusal());
            // The sender picks the outpost's own Packing Station as the dispatch point.
            helper.assertTrue(shipping.packingStation().equals(helper.absolutePos(B_PACKING)),
                    "it ships through the outpost's Packing Station");
            long id = shipping.shipment().orElseThrow().id();
            // A direct shipWireless ends in the base rack, unlike terminal requests, whose iron
            // lands in the output slots. Expected afterwards: 32 - 10 = 22 at the outpost, 1000 -
            // 10 × 5 = 950 FE at the base, and an ended ledger entry with 10 delivered.
            Waits.when(helper, () -> WarehouseFixtures.count(sites.rackA(), Items.IRON_INGOT) == 10, 440,
                    () -> "10 iron arrive in the base rack, had "
                            + WarehouseFixtures.count(sites.rackA(), Items.IRON_INGOT), () -> {
                helper.assertTrue(WarehouseFixtures.count(sites.rackB(), Items.IRON_INGOT) == 22,
                        "22 iron are left at the outpost");
                helper.assertTrue(sites.a().energyStored() == 950,
                        "the base paid 50 FE, has " + sites.a().energyStored());
                helper.assertTrue(sites.b().energyStored() == SENDER_CHARGE, "the outpost paid nothing, has "
                        + sites.b().energyStored());
                ProductionLedger.Transfer transfer =
                        ProductionLedger.get(helper.getLevel()).transfer(id);
                helper.assertTrue(transfer != null && transfer.ended() && transfer.delivered() == 10,
                        "the transfer ended with 10 delivered");
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 700)
    public static void transferThroughStationWithoutDataLine(GameTestHelper helper) {
        Sites sites = sites(helper);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        listed(helper, sites, () -> {
            PackingStationBlockEntity sender =
                    helper.getBlockEntity(B_PACKING, PackingStationBlockEntity.class);
            // The outpost's station has no data network, yet its status must not alert while its
            // controller is capable.
            helper.assertTrue(DataNetworks.networkAt(helper.getLevel(), sender.getBlockPos()).isEmpty(),
                    "the outpost's station has no data line");
            helper.assertTrue(!sender.status().alert(), "no data line is no alert while the controller"
                    + " is capable, was " + sender.status().line().getString());
            // Opens the base terminal's menu for a mock player. Selecting the outpost's key makes
            // the next request draw on the outpost's stock.
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal(helper));
            menu.selectSite(key(helper, B_CONTROLLER));
            menu.request(iron(), 20);
            // Right after the request, the synced stock must carry no error message and exactly
            // one request row for 20.
            StockSyncPayload after = menu.stock();
            helper.assertTrue(after.message().isEmpty(), "the transfer is made, message " + after.message());
            helper.assertTrue(after.requests().size() == 1
                    && after.requests().get(0).requested() == 20, "the transfer is listed");
            // Done when 20 iron sit in the terminal's output and the request has left the list.
            // The base rack stays at 0 because requested items go to the output rather than into
            // storage, and the outpost keeps 32 - 20 = 12.
            Waits.when(helper, () -> terminal(helper).outputCount(Items.IRON_INGOT) == 20
                            && terminal(helper).requests().isEmpty(), 540,
                    () -> "20 iron arrive in the output slots and the transfer leaves the list, had "
                            + terminal(helper).outputCount(Items.IRON_INGOT) + " and "
                            + terminal(helper).requests().size() + " requests", () -> {
                        helper.assertTrue(WarehouseFixtures.count(sites.rackA(), Items.IRON_INGOT) == 0,
                                "nothing is put away at the base");
                        helper.assertTrue(WarehouseFixtures.count(sites.rackB(), Items.IRON_INGOT) == 12,
                                "12 iron stay at the outpost");
                        helper.succeed();
                    });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void transferWithoutShuttleRefused(GameTestHelper helper) {
        // Outpost with a Packing Station but no garage, so no shuttle.
        Sites sites = sites(helper, false, true);
        Waits.when(helper, () -> indexed(sites), 40, () -> "the outpost indexes its rack", () -> {
            // Shipping 8 must be refused with "needs_shuttle", and all 32 iron stay in the outpost
            // rack.
            WarehouseNetwork.Shipping shipping = sites.b().network().orElseThrow()
                    .shipWireless(helper.absolutePos(A_PACKING), key(helper, A_CONTROLLER), iron(), 8, 0);
            helper.assertTrue(!shipping.shipped() && shipping.refusal().equals("needs_shuttle"),
                    "refused for a shuttle, was " + shipping.refusal());
            helper.assertTrue(WarehouseFixtures.count(sites.rackB(), Items.IRON_INGOT) == 32,
                    "the iron stays");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void noUpgradeNoSites(GameTestHelper helper) {
        Sites sites = sites(helper);
        // Takes the base's upgrade out. After 10 ticks the terminal lists no site, and the panel
        // reports not capable with hint 1 and an empty site list.
        sites.a().wirelessUpgrade().extractItem(0, 1, false);
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(RemoteTransfers.sites(helper.getLevel(), terminal(helper).getBlockPos()).isEmpty(),
                    "the terminal lists no site");
            SiteStatusPayload status = WarehouseControllerMenu.status(sites.a());
            helper.assertTrue(!status.capable() && status.hint() == 1 && status.sites().isEmpty(),
                    "the panel lists nothing and asks for the upgrade");
            upgrade(sites.a());
            // With the upgrade back but 0 FE, the panel shows hint 2 and needs 2, which is
            // FE_PER_ITEM.
            sites.a().setEnergy(0);
            SiteStatusPayload unpowered = WarehouseControllerMenu.status(sites.a());
            helper.assertTrue(unpowered.hint() == 2 && unpowered.needs() == 2 && unpowered.sites().isEmpty(),
                    "with the upgrade but no FE the panel says it needs 2 FE");
            // Restoring 1000 FE lets listed() pass. The panel must then report capable, include
            // the outpost, and show 1000 FE against the controller's capacity.
            sites.a().setEnergy(1000);
            listed(helper, sites, () -> {
                SiteStatusPayload capable = WarehouseControllerMenu.status(sites.a());
                helper.assertTrue(capable.capable()
                                && capable.sites().stream().anyMatch(row -> row.key().equals(key(helper, B_CONTROLLER))),
                        "a capable controller lists the outpost");
                helper.assertTrue(capable.energy() == 1000
                                && capable.energyCapacity() == sites.a().energy().capacity(),
                        "the GUI shows the FE");
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void unpoweredSiteRefused(GameTestHelper helper) {
        Sites sites = sites(helper);
        // THE SITUATION: the outpost's FE is gone, the upgrade stays.
        sites.b().setEnergy(0);
        String outpost = key(helper, B_CONTROLLER);
        // Waits for the outpost to be listed with trade false, i.e. visible but unable to trade.
        Waits.when(helper, () -> indexed(sites)
                        && row(helper, outpost).filter(row -> !row.trade()).isPresent(), 60,
                () -> "the outpost is listed as unable to trade, had " + row(helper, outpost), () -> {
                    ServerLevel level = helper.getLevel();
                    // WHEN: the terminal requests the outpost's iron.
                    String there = RemoteTransfers.request(level, terminal(helper), outpost, iron(), 8);
                    // THEN: the request and the direct shipment are both refused for power.
                    helper.assertTrue(there.equals("no_power_there"),
                            "refused for the outpost's power, was " + there);
                    // Shipping directly from the outpost is refused with the same "no_power_there"
                    // code as the terminal request.
                    WarehouseNetwork.Shipping direct = sites.b().network().orElseThrow()
                            .shipWireless(helper.absolutePos(A_PACKING), key(helper, A_CONTROLLER), iron(), 8, 0);
                    helper.assertTrue(direct.refusal().equals("no_power_there"),
                            "the outpost refuses to ship, was " + direct.refusal());
                    // AND WHEN: the outpost is powered but the base runs dry.
                    sites.b().setEnergy(100);
                    // Swapping the shortage to the base (outpost 100, base 0) changes the refusal
                    // to "no_power_here", and no request is left on the terminal.
                    sites.a().setEnergy(0);
                    String here = RemoteTransfers.request(level, terminal(helper), outpost, iron(), 8);
                    helper.assertTrue(here.equals("no_power_here"), "refused for the base's power, was " + here);
                    helper.assertTrue(terminal(helper).requests().isEmpty(), "nothing is listed");
                    helper.succeed();
                });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void noPackingStationRefused(GameTestHelper helper) {
        // THE SITUATION: the outpost trades and has a shuttle, but nowhere to pack.
        Sites sites = sites(helper, true, false);
        // Outpost with a garage but no Packing Station.
        String outpost = key(helper, B_CONTROLLER);
        listed(helper, sites, () -> {
            ServerLevel level = helper.getLevel();
            // The registry record built for the outpost reports no Packing Station.
            SiteRecord record = SiteRegistry.of(level).site(outpost).orElseThrow();
            helper.assertTrue(!record.hasPacking(), "the outpost's record has no Packing Station");
            // WHEN: the base wants the outpost's iron.
            String refusal = RemoteTransfers.request(level, terminal(helper), outpost, iron(), 8);
            // THEN: refused for the missing Packing Station.
            helper.assertTrue(refusal.equals("no_packing_there"),
                    "refused for the outpost's Packing Station, was " + refusal);
            // AND: the direct shipment dispatches nothing either.
            WarehouseNetwork.Shipping direct = sites.b().network().orElseThrow()
                    .shipWireless(helper.absolutePos(A_PACKING), key(helper, A_CONTROLLER), iron(), 8, 0);
            // The direct shipment is refused with "no_packing_there" like the request, and the
            // rack still holds all 32 iron.
            helper.assertTrue(direct.refusal().equals("no_packing_there"),
                    "the outpost refuses to ship, was " + direct.refusal());
            helper.assertTrue(WarehouseFixtures.count(sites.rackB(), Items.IRON_INGOT) == 32,
                    "nothing leaves the outpost");
            // AND: the base's record still has its Packing Station.
            helper.assertTrue(SiteRegistry.of(level).site(key(helper, A_CONTROLLER)).orElseThrow().hasPacking(),
                    "the base has its Packing Station");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 1000)
    public static void transferWaitsForPowerAndResumes(GameTestHelper helper) {
        Sites sites = sites(helper);
        // 10000 FE at the base, so power only fails when the test drains it.
        sites.a().setEnergy(10000);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        listed(helper, sites, () -> {
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal(helper));
            menu.selectSite(key(helper, B_CONTROLLER));
            menu.request(iron(), 24);
            helper.assertTrue(menu.stock().message().isEmpty(), "the transfer is made, was "
                    + menu.stock().message());
            // Once any iron has been delivered, the base is drained mid-transfer.
            Waits.when(helper, () -> delivered(helper, terminal(helper)) > 0, 440,
                    () -> "the first iron arrives", () -> {
                        // WHEN: the base runs dry mid-flight.
                        sites.a().setEnergy(0);
                        // Snapshot of the delivered sum. After 30 ticks it must be unchanged, and
                        // the single request row must read NO_POWER.
                        int stopped = delivered(helper, terminal(helper));
                        helper.runAfterDelay(30, () -> {
                            // THEN: the iron stays put.
                            helper.assertTrue(delivered(helper, terminal(helper)) == stopped,
                                    "nothing moves without power");
                            List<RequestRow> rows = menu.stock().requests();
                            helper.assertTrue(rows.size() == 1
                                    && rows.get(0).state().equals("NO_POWER"), "the transfer waits for power, was " + rows);
                            // AND WHEN: it recovers, the rest follows.
                            sites.a().setEnergy(10000);
                            // After FE is restored the rest arrives: all 24 iron in the output and
                            // the request gone, within 540 ticks.
                            Waits.when(helper, () -> terminal(helper).outputCount(Items.IRON_INGOT) == 24
                                            && terminal(helper).requests().isEmpty(), 540,
                                    () -> "with FE the rest arrives, had "
                                            + terminal(helper).outputCount(Items.IRON_INGOT), helper::succeed);
                        });
                    });
        });
    }

    @ServusGameTest(timeoutTicks = 1000)
    public static void upgradeRemovedPausesTransfer(GameTestHelper helper) {
        Sites sites = sites(helper);
        sites.a().setEnergy(10000);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        listed(helper, sites, () -> {
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal(helper));
            menu.selectSite(key(helper, B_CONTROLLER));
            menu.request(iron(), 24);
            helper.assertTrue(menu.stock().message().isEmpty(), "the transfer is made, was "
                    + menu.stock().message());
            Waits.when(helper, () -> delivered(helper, terminal(helper)) > 0, 440,
                    () -> "the first iron arrives", () -> {
                        // WHEN: pulling the outpost's upgrade pauses the transfer like draining the FE.
                        ItemStack taken = sites.b().wirelessUpgrade().extractItem(0, 1, false);
                        // Pulling the outpost's upgrade mid-transfer must stop deliveries and show
                        // the same NO_POWER state as a drained buffer.
                        helper.assertTrue(!taken.isEmpty(), "the upgrade comes out");
                        int stopped = delivered(helper, terminal(helper));
                        helper.runAfterDelay(30, () -> {
                            helper.assertTrue(delivered(helper, terminal(helper)) == stopped,
                                    "nothing moves without the outpost's upgrade");
                            List<RequestRow> rows = menu.stock().requests();
                            helper.assertTrue(rows.size() == 1 && rows.get(0).state().equals("NO_POWER"),
                                    "the transfer waits, was " + rows);
                            // Putting the upgrade back resumes the transfer until all 24 iron
                            // reach the output.
                            upgrade(sites.b());
                            Waits.when(helper, () -> terminal(helper).outputCount(Items.IRON_INGOT) == 24
                                            && terminal(helper).requests().isEmpty(), 540,
                                    () -> "with the upgrade back the rest arrives, had "
                                            + terminal(helper).outputCount(Items.IRON_INGOT), helper::succeed);
                        });
                    });
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void viewFallsBackWhenPowerLost(GameTestHelper helper) {
        Sites sites = sites(helper);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        String outpost = key(helper, B_CONTROLLER);
        listed(helper, sites, () -> {
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal(helper));
            menu.selectSite(outpost);
            // While the outpost is selected, the synced view carries its key.
            helper.assertTrue(menu.stock().view().equals(outpost), "the outpost is shown");
            // WHEN: the menu stays open, but the base loses its FE.
            sites.a().setEnergy(0);
            // stock() is read again after the base lost its FE. The view must be empty, meaning
            // this site; no site may be offered; and the Input row opens again.
            StockSyncPayload after = menu.stock();
            // THEN: the view falls back to this site and no site is offered.
            helper.assertTrue(after.view().isEmpty() && after.sites().isEmpty(),
                    "back on this site with no site offered");
            helper.assertTrue(menu.inputOpen(), "the Input row is open again");
            // AND: without FE the outpost cannot be picked; with FE it can.
            menu.selectSite(outpost);
            // Without FE, selecting the outpost is ignored and the view stays empty. Once 1000 FE
            // are back the same call succeeds.
            helper.assertTrue(menu.stock().view().isEmpty(), "the outpost cannot be picked without FE");
            sites.a().setEnergy(1000);
            menu.selectSite(outpost);
            helper.assertTrue(menu.stock().view().equals(outpost), "with FE the outpost can be picked again");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void inputLockedWhileViewingOtherSite(GameTestHelper helper) {
        Sites sites = sites(helper);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        listed(helper, sites, () -> {
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal(helper));
            menu.selectSite(key(helper, B_CONTROLLER));
            // Viewing another site closes the terminal's Input row.
            helper.assertTrue(!menu.inputOpen(), "the Input row is closed");
            // A click places nothing into the Input row.
            helper.assertTrue(!menu.getSlot(menu.inputStart()).mayPlace(new ItemStack(Items.OAK_LOG)),
                    "a click places nothing");
            // Shift-click: the logs stay in the inventory.
            int pocket = menu.inputStart() + terminal(helper).input().getSlots();
            menu.getSlot(pocket).set(new ItemStack(Items.OAK_LOG, 16));
            // A shift-click while another site is viewed must leave all 16 logs in place.
            menu.quickMoveStack(player, pocket);
            helper.assertTrue(menu.getSlot(pocket).getItem().getCount() == 16,
                    "shift click keeps the logs in the inventory");
            // The carried stack stays when pushed.
            menu.setCarried(new ItemStack(Items.OAK_LOG, 8));
            // pushCarried must keep the 8 carried logs, and Input slot 0 stays empty.
            menu.pushCarried();
            helper.assertTrue(menu.getCarried().getCount() == 8, "the carried stack stays");
            helper.assertTrue(terminal(helper).input().getStackInSlot(0).isEmpty(), "nothing entered the Input row");
            // Back on this site, shift-click moves the logs in again.
            menu.selectSite("");
            // Selecting "" returns the view to this site. The same shift-click then moves the logs
            // and empties the pocket slot.
            menu.quickMoveStack(player, pocket);
            helper.assertTrue(menu.getSlot(pocket).getItem().isEmpty(), "back on this site the Input row takes them");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void sleepingSiteWithoutUpgradeRefused(GameTestHelper helper) {
        Sites sites = sites(helper);
        ServerLevel level = helper.getLevel();
        // A site that exists only as a registry record, 160000 blocks east of a structure spot; no
        // blocks are placed for it.
        BlockPos camp = helper.absolutePos(new BlockPos(3, 1, 3)).offset(160000, 0, 0);
        // Stores the record by hand with the shared team, one chunk from SiteChunks.ofBlock and 12
        // coal in its stock. The remaining arguments are passed as is.
        SiteRegistry.of(level).remember(level.dimension(), camp, "Quiet Camp", sites.team(),
                Set.of(SiteChunks.ofBlock(camp.getX(), camp.getZ())), 1,
                Map.of(ItemKey.of(new ItemStack(Items.COAL)), 12L), false, true, true);
        String key = SiteRecord.key(level.dimension(), camp);
        // Waits for the real outpost to be listed first, then checks that the hand-made site has
        // no row at all.
        listed(helper, sites, () -> {
            // A sleeping site without the upgrade is not listed at all.
            helper.assertTrue(row(helper, key).isEmpty(), "the camp without the upgrade is not listed");
            // Asking it for 4 coal is refused with "no_wireless_there".
            String refusal = RemoteTransfers.request(level, terminal(helper), key,
                    ItemKey.of(new ItemStack(Items.COAL)), 4);
            helper.assertTrue(refusal.equals("no_wireless_there"), "refused, was " + refusal);
            // Removes the hand-made record so it does not stay in the level's registry after the
            // test.
            SiteRegistry.of(level).remove(level.dimension(), camp);
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 600)
    public static void wakeableSiteHeldForRequest(GameTestHelper helper) {
        // Shortens the global wake grace to 20 ticks, so the camp can fall asleep again within the
        // 80-tick wait at the end.
        ShuttlesStatsManager.INSTANCE.setWakeGraceTicks(20);
        Sites sites = sites(helper);
        ServerLevel level = helper.getLevel();
        // The camp's record sits inside the test area at relative (10,1,10), with 12 coal indexed.
        // The trailing arguments, ending in 100000, are passed as is.
        BlockPos camp = helper.absolutePos(new BlockPos(10, 1, 10));
        SiteRegistry.of(level).remember(level.dimension(), camp, "Quiet Camp", sites.team(),
                Set.of(SiteChunks.ofBlock(camp.getX(), camp.getZ())), 1,
                Map.of(ItemKey.of(new ItemStack(Items.COAL)), 12L), true, true, true, 100000);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        String key = SiteRecord.key(level.dimension(), camp);
        Waits.when(helper, () -> row(helper, key).isPresent(), 60,
                () -> "the camp is listed", () -> {
                    StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal(helper));
                    menu.selectSite(key);
                    // A request for 6 coal must be accepted silently and appear as one row in
                    // state WAKING, and SiteWakes must report the camp awake.
                    menu.request(ItemKey.of(new ItemStack(Items.COAL)), 6);
                    StockSyncPayload after = menu.stock();
                    List<RequestRow> rows = after.requests();
                    helper.assertTrue(after.message().isEmpty() && rows.size() == 1
                            && rows.get(0).state().equals("WAKING"), "the transfer waits for the camp to wake, "
                            + "was " + after.message() + " " + rows);
                    helper.assertTrue(SiteWakes.isAwake(level.dimension(), camp), "the camp is woken for it");
                    // AND: cancelling ends the hold again.
                    menu.cancel(rows.get(0).id());
                    // Cancelling by row id empties the request list. The camp's wake status must
                    // then clear within 80 ticks, after which the record is removed.
                    helper.assertTrue(terminal(helper).requests().isEmpty(), "the transfer is cancelled");
                    Waits.when(helper, () -> SiteWakes.status(level.dimension(), camp).isEmpty(), 80,
                            () -> "the camp sleeps again after the grace, was "
                                    + SiteWakes.status(level.dimension(), camp), () -> {
                                SiteRegistry.of(level).remove(level.dimension(), camp);
                                helper.succeed();
                            });
                });
    }

    @ServusGameTest(timeoutTicks = 900)
    public static void receiversSpreadOverStations(GameTestHelper helper) {
        Sites sites = sites(helper);
        // 10000 FE, enough for both requests below.
        sites.a().setEnergy(10000);
        // A second Packing Station at the base, with a data duct above it.
        helper.setBlock(A_SECOND, ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        // A data duct above the second station; the wait below demands that the base's network
        // count two Packing Stations before any request.
        TerminalWiring.dataDuct(helper, A_SECOND.above());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Waits.when(helper, () -> indexed(sites)
                        && row(helper, key(helper, B_CONTROLLER)).filter(SiteRow::trade).isPresent()
                        && sites.a().network().map(network -> network.packingStations().size() == 2).orElse(false), 60,
                () -> "the outpost is listed and the base has two Packing Stations", () -> {
                    StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal(helper));
                    menu.selectSite(key(helper, B_CONTROLLER));
                    // WHEN: two requests of the same item are placed in one pass.
                    menu.request(iron(), 8);
                    // Two requests of 8 iron are made back to back. The outpost station must then
                    // hold two shipments with two distinct target stations, one per base station.
                    menu.request(iron(), 8);
                    PackingStationBlockEntity sender = helper.getBlockEntity(B_PACKING, PackingStationBlockEntity.class);
                    List<BlockPos> targets = sender.shipments().stream().map(PackingStationBlockEntity.Shipment::target)
                            .distinct().toList();
                    helper.assertTrue(sender.shipments().size() == 2 && targets.size() == 2,
                            "each base station receives one transfer, targets " + targets);
                    // Both shipments end in the terminal's output, 8 + 8 = 16 iron, and nothing
                    // goes into the base rack.
                    Waits.when(helper, () -> terminal(helper).outputCount(Items.IRON_INGOT) == 16
                                    && terminal(helper).requests().isEmpty(), 780,
                            () -> "16 iron arrive in the output slots, had "
                                    + terminal(helper).outputCount(Items.IRON_INGOT), () -> {
                                helper.assertTrue(WarehouseFixtures.count(sites.rackA(), Items.IRON_INGOT) == 0,
                                        "nothing is put away at the base");
                                helper.succeed();
                            });
                });
    }

    @ServusGameTest(timeoutTicks = 1000)
    public static void transferWaitsWhileOutputFull(GameTestHelper helper) {
        Sites sites = sites(helper);
        sites.a().setEnergy(10000);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageTerminalBlockEntity terminal = terminal(helper);
        // WHEN: the output is full but for room for four iron in the first slot.
        terminal.output().setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 60));
        // Slots 1 and up are filled with 64 cobblestone. Slot 0 holds 60 iron, so at most 64 - 60
        // = 4 iron can land.
        for (int slot = 1; slot < terminal.output().getSlots(); slot++) {
            terminal.output().setStackInSlot(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        listed(helper, sites, () -> {
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal(helper));
            menu.selectSite(key(helper, B_CONTROLLER));
            menu.request(iron(), 16);
            helper.assertTrue(menu.stock().message().isEmpty(), "the transfer is made, was "
                    + menu.stock().message());
            // THEN: the shipment leaves the outpost completely, but lands only partially.
            Waits.when(helper, () -> terminal(helper).requests().size() == 1
                            && terminal(helper).requests().get(0).shipments.isEmpty()
                            && terminal(helper).requests().get(0).relay != null, 540,
                    () -> "the outpost sent all 16 iron to the base's Packing Station", () -> helper.runAfterDelay(20,
                            () -> {
                                // After the shipment reaches the base and 20 more ticks pass, the
                                // output holds 60 + 4 = 64 iron. The remaining 12 wait and the
                                // base rack stays empty.
                                helper.assertTrue(terminal(helper).outputCount(Items.IRON_INGOT) == 64,
                                        "only 4 iron fit into the transfer's slot");
                                helper.assertTrue(WarehouseFixtures.count(sites.rackA(), Items.IRON_INGOT) == 0,
                                        "nothing is put away at the base");
                                // AND: the transfer waits for room.
                                List<RequestRow> rows = menu.stock().requests();
                                // The open request reports WAITING_ROOM while the output is full.
                                helper.assertTrue(rows.size() == 1 && rows.get(0).state().equals("WAITING_ROOM"),
                                        "the transfer waits for room, was " + rows);
                                // AND WHEN: room opens, the rest lands and the transfer is done.
                                terminal(helper).output().setStackInSlot(0, ItemStack.EMPTY);
                                // Emptying slot 0 removes all 64 iron there, so the count only
                                // reaches 12 once the 16 - 4 = 12 waiting iron land, and the
                                // request then leaves the list.
                                Waits.when(helper, () -> terminal(helper).outputCount(Items.IRON_INGOT) == 12
                                                && terminal(helper).requests().isEmpty(), 300,
                                        () -> "with room the iron moves on, had "
                                                + terminal(helper).outputCount(Items.IRON_INGOT), () -> {
                                            helper.assertTrue(WarehouseFixtures.count(sites.rackA(), Items.IRON_INGOT) == 0,
                                                    "still nothing is put away at the base");
                                            helper.succeed();
                                        });
                            }));
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void recordKeepsTradeStateWhileAsleep(GameTestHelper helper) {
        Sites sites = sites(helper);
        ServerLevel level = helper.getLevel();
        String outpost = key(helper, B_CONTROLLER);
        // First the outpost's record must say it can trade and has a Packing Station.
        Waits.when(helper, () -> SiteRegistry.of(level).site(outpost)
                        .filter(site -> site.canTrade() && site.hasPacking()).isPresent(), 40,
                () -> "the record says the outpost trades and has a Packing Station", () -> {
                    // Draining the outpost must show up in the record as still holding the upgrade
                    // but unpowered, within 20 ticks.
                    sites.b().setEnergy(0);
                    Waits.when(helper, () -> SiteRegistry.of(level).site(outpost)
                            .filter(site -> site.hasUpgrade() && !site.powered()).isPresent(), 20,
                            () -> "the record learns the lost power", () -> {
                                // Removing the Packing Station and the upgrade must also reach the
                                // record within 20 ticks, after which canTrade is false.
                                helper.setBlock(B_PACKING, Blocks.AIR.defaultBlockState());
                                sites.b().wirelessUpgrade().extractItem(0, 1, false);
                                Waits.when(helper, () -> SiteRegistry.of(level).site(outpost)
                                                .filter(site -> !site.hasPacking() && !site.hasUpgrade()
                                                        && !site.powered()).isPresent(), 20,
                                        () -> "the record learns the lost Packing Station and upgrade", () -> {
                                            SiteRecord record = SiteRegistry.of(level).site(outpost).orElseThrow();
                                            helper.assertTrue(!record.canTrade(), "the outpost cannot trade");
                                            helper.succeed();
                                        });
                            });
                });
    }
}
