/*
 * Game tests that build a small warehouse (controller, terminal, rail row, one garage and a rack
 * stocked with cobblestone), request items through a terminal menu and watch the shuttle through
 * the network's shuttle views of the garage. Observers registered with onEachTick write into
 * one-element arrays, because lambdas can only capture effectively final locals. Final assertions
 * run once Waits.when sees its goal condition. Requests are delayed 10 ticks so the controller has
 * a network, since network() throws when it is absent. The last test builds its own layout, with a
 * second garage sitting on the rail line between the home garage and the rack.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleView;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/// A garage is where its shuttle parks: the way out starts inside it, the
/// way home ends inside it through the doorway from the home rail, the
/// shuttle waits the door time before it leaves, and no shuttle drives
/// through another garage.
public final class GarageDoorwayGameTests {

    /**
     * Structure-relative positions; HOME is the rail cell directly north of GARAGE, so every path
     * into or out of the garage is expected to pass it, as the assertions below check.
     */
    private static final BlockPos CONTROLLER = new BlockPos(1, 1, 3);
    private static final BlockPos TERMINAL = new BlockPos(1, 1, 4);
    private static final BlockPos GARAGE = new BlockPos(2, 1, 5);
    private static final BlockPos HOME = new BlockPos(2, 1, 4);
    private static final BlockPos RACK = new BlockPos(8, 1, 5);

    private GarageDoorwayGameTests() {}

    /**
     * Stocks the rack with exactly 16 cobblestone: the amount the first two tests request at once
     * and the third requests in two halves of 8.
     */
    private static void warehouse(GameTestHelper helper) {
        WarehouseFixtures.controller(helper, CONTROLLER);
        TerminalWiring.place(helper, TERMINAL);
        WarehouseFixtures.railRow(helper, 2, 8, 4);
        WarehouseFixtures.garage(helper, GARAGE, Direction.SOUTH, 1);
        WarehouseFixtures.rack(helper, RACK, Direction.NORTH);
        WarehouseFixtures.stock(helper, RACK, new ItemStack(Items.COBBLESTONE, 16));
    }

    /**
     * Throws through orElseThrow if the controller has no network, so it is only called from
     * conditions that run after the delayed request.
     */
    private static WarehouseNetwork network(GameTestHelper helper) {
        return helper.getBlockEntity(CONTROLLER, WarehouseControllerBlockEntity.class).network().orElseThrow();
    }

    /**
     * Each call makes a fresh mock player and a menu with window id 1 on the terminal; the
     * terminal is returned so callers can poll outputCount.
     */
    private static StorageTerminalBlockEntity request(GameTestHelper helper, int amount) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, TERMINAL);
        new StorageTerminalMenu(1, player.getInventory(), terminal)
                .request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), amount);
        return terminal;
    }

    /// The way out starts inside the garage and passes the home rail; the
    /// way home comes back from the home rail and ends inside the garage.
    @ServusGameTest(timeoutTicks = 400)
    public static void shuttleParksInsideItsGarage(GameTestHelper helper) {
        warehouse(helper);
        BlockPos garage = helper.absolutePos(GARAGE);
        // first keeps the earliest view seen for the garage's shuttle, the way out; last is
        // overwritten on every tick a view exists, so once the views empty it holds the final
        // trip, the way home.
        ShuttleView[] first = new ShuttleView[1];
        ShuttleView[] last = new ShuttleView[1];
        helper.onEachTick(() -> helper.getBlockEntity(CONTROLLER, WarehouseControllerBlockEntity.class)
                .network().ifPresent(network -> {
                    List<ShuttleView> views = network.shuttleViews(garage);
                    if (!views.isEmpty()) {
                        first[0] = first[0] == null ? views.get(0) : first[0];
                        last[0] = views.get(0);
                    }
                }));
        // The 10-tick delay lets the network form before the request; with a 360-tick wait the
        // whole run stays inside the 400-tick timeout.
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = request(helper, 16);
            // Done means all 16 arrived, the garage counts no shuttle out and no view is left for
            // it, that is, the shuttle has parked again.
            Waits.when(helper,
                    () -> terminal.outputCount(Items.COBBLESTONE) == 16
                            && network(helper).garageOut(garage) == 0
                            && network(helper).shuttleViews(garage).isEmpty(),
                    360,
                    () -> "the cobblestone arrives and the shuttle parks, output "
                            + terminal.outputCount(Items.COBBLESTONE),
                    () -> {
                        helper.assertTrue(first[0] != null && first[0].path().get(0).equals(garage)
                                        && first[0].path().get(1).equals(helper.absolutePos(HOME)),
                                "the way out starts inside the garage and passes the home rail, got "
                                        + (first[0] == null ? "none" : first[0].path()));
                        // The doorway check reads the last two path entries: for a path ending
                        // [..., HOME, garage], the second to last must be the home rail.
                        List<BlockPos> home = last[0].path();
                        helper.assertTrue(home.getLast().equals(garage)
                                        && home.get(home.size() - 2).equals(helper.absolutePos(HOME)),
                                "the way home ends inside the garage, through the doorway from the home rail, got "
                                        + home);
                        helper.succeed();
                    });
        });
    }

    /// The shuttle stands still inside its garage for the configured door
    /// time before it leaves.
    @ServusGameTest(timeoutTicks = 200)
    public static void shuttleWaitsTheDoorTimeBeforeLeaving(GameTestHelper helper) {
        warehouse(helper);
        BlockPos garage = helper.absolutePos(GARAGE);
        // shown holds the tick the shuttle first appears and moved the first tick it has left the
        // start of its path, both -1 until set; stillInside is ANDed on every tick before the
        // move.
        long[] shown = {-1};
        long[] moved = {-1};
        boolean[] stillInside = {true};
        helper.onEachTick(() -> helper.getBlockEntity(CONTROLLER, WarehouseControllerBlockEntity.class)
                .network().ifPresent(network -> {
                    List<ShuttleView> views = network.shuttleViews(garage);
                    // Once moved is set the observer returns early, so later ticks on the road
                    // cannot clear stillInside or move the recorded ticks.
                    if (views.isEmpty() || moved[0] >= 0) {
                        return;
                    }
                    ShuttleView view = views.get(0);
                    if (shown[0] < 0) {
                        shown[0] = helper.getTick();
                    }
                    // Any segment past the first or any progress within it counts as leaving; for
                    // example, segment 0 with progress 0.05 already sets moved.
                    if (view.segment() > 0 || view.progress() > 0) {
                        moved[0] = helper.getTick();
                    } else {
                        stillInside[0] &= view.path().get(0).equals(garage)
                                && view.drive() == ShuttleView.Drive.STILL;
                    }
                }));
        helper.runAfterDelay(10, () -> {
            request(helper, 16);
            int door = ShuttlesStatsManager.INSTANCE.doorTicks();
            Waits.when(helper, () -> moved[0] >= 0, 100, () -> "the shuttle drives out", () -> {
                // Two ticks of slack are allowed: with a door time of 20, shown at tick 50 and
                // moved at 71 gives 21, inside the range 20 to 22.
                long waited = moved[0] - shown[0];
                helper.assertTrue(stillInside[0], "while it waits the shuttle stands still inside its garage");
                helper.assertTrue(waited >= door && waited <= door + 2,
                        "it waits the door time of " + door + " ticks, waited " + waited);
                helper.succeed();
            });
        });
    }

    /// A job that arrives while the shuttle pulls into its garage waits
    /// until it has parked: the next way out starts inside the garage.
    @ServusGameTest(timeoutTicks = 600)
    public static void jobWhilePullingInWaitsForParking(GameTestHelper helper) {
        warehouse(helper);
        BlockPos garage = helper.absolutePos(GARAGE);
        StorageTerminalBlockEntity[] terminal = new StorageTerminalBlockEntity[1];
        // Arrays of a generic type cannot be created, so these holders use List<?>; homePath is
        // the way home during which the second job was sent, nextPath the first different path
        // seen afterwards.
        List<?>[] homePath = new List<?>[1];
        List<?>[] nextPath = new List<?>[1];
        helper.onEachTick(() -> helper.getBlockEntity(CONTROLLER, WarehouseControllerBlockEntity.class)
                .network().ifPresent(network -> {
                    List<ShuttleView> views = network.shuttleViews(garage);
                    // The observer stops once nextPath is found, so only the first path after the
                    // way home is checked.
                    if (views.isEmpty() || nextPath[0] != null) {
                        return;
                    }
                    ShuttleView view = views.get(0);
                    List<BlockPos> path = view.path();
                    if (homePath[0] == null) {
                        // second job lands in the 1.5 segments before the
                        // parking step, while the shuttle still pulls in
                        double left = path.size() - 1 - view.segment() - view.progress();
                        // left is the distance still to go, in segments: a five-cell path at
                        // segment 2 with progress 0.6 gives 4 - 2.6 = 1.4, so the second request
                        // fires. terminal[0] stays null until the first request, which keeps this
                        // from firing earlier.
                        if (terminal[0] != null && path.getLast().equals(garage)
                                && !path.getFirst().equals(garage) && left > 0 && left <= 1.5) {
                            homePath[0] = path;
                            request(helper, 8);
                        }
                    } else if (!path.equals(homePath[0])) {
                        nextPath[0] = path;
                    }
                }));
        helper.runAfterDelay(10, () -> {
            // Both requests ask for 8, so 16 at the output means both jobs were served.
            terminal[0] = request(helper, 8);
            Waits.when(helper,
                    () -> terminal[0].outputCount(Items.COBBLESTONE) == 16
                            && network(helper).garageOut(garage) == 0,
                    560,
                    () -> "both requests arrive, output " + terminal[0].outputCount(Items.COBBLESTONE),
                    () -> {
                        helper.assertTrue(homePath[0] != null,
                                "the second request came in while the shuttle pulled in");
                        helper.assertTrue(nextPath[0] != null && nextPath[0].getFirst().equals(garage),
                                "the shuttle parks before the next job and leaves from inside, got "
                                        + nextPath[0]);
                        helper.succeed();
                    });
        });
    }

    /// A shuttle must not drive through another garage to reach a rack: the
    /// rack behind the middle garage is unreachable and the request is
    /// refused.
    @ServusGameTest(timeoutTicks = 150)
    public static void noShortcutThroughAGarage(GameTestHelper helper) {
        // This layout puts a second garage on the rail line between GARAGE and the rack, with its
        // controller at (5,1,3) and single rails on either side of that controller.
        BlockPos middleGarage = new BlockPos(5, 1, 4);
        WarehouseFixtures.controller(helper, new BlockPos(5, 1, 3));
        TerminalWiring.place(helper, TERMINAL);
        WarehouseFixtures.railRow(helper, 2, 4, 4);
        WarehouseFixtures.railOnStone(helper, new BlockPos(5, 1, 3).west());
        WarehouseFixtures.garage(helper, middleGarage, Direction.WEST, 0);
        WarehouseFixtures.railRow(helper, 6, 8, 4);
        WarehouseFixtures.railOnStone(helper, new BlockPos(5, 1, 3).east());
        WarehouseFixtures.garage(helper, GARAGE, Direction.SOUTH, 1);
        WarehouseFixtures.rack(helper, RACK, Direction.NORTH);
        WarehouseFixtures.stock(helper, RACK, new ItemStack(Items.COBBLESTONE, 16));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The wait first confirms the rack's 16 cobblestone are in the network index, so the
        // refusal below cannot come from the rack lying outside the warehouse.
        Waits.when(helper, () -> helper
                        .getBlockEntity(new BlockPos(5, 1, 3), WarehouseControllerBlockEntity.class)
                        .network()
                        .map(network -> network.index().count(ItemKey.of(new ItemStack(Items.COBBLESTONE))) == 16)
                        .orElse(false),
                60, () -> "the rack behind the middle garage belongs to the warehouse", () -> {
                    StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(),
                            TerminalWiring.at(helper, TERMINAL));
                    menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 16);
                    // The refusal is read straight after request, through the stock message
                    // needs_shuttle.
                    helper.assertTrue(menu.stock().message().equals("needs_shuttle"),
                            "no shuttle gets to the rack, got " + menu.stock().message());
                    // After 30 more ticks, no view may exist for the shuttle at GARAGE and the
                    // rack must still hold all 16, so no shuttle set out by another route.
                    helper.runAfterDelay(30, () -> {
                        WarehouseNetwork messy = helper
                                .getBlockEntity(new BlockPos(5, 1, 3), WarehouseControllerBlockEntity.class)
                                .network().orElseThrow();
                        helper.assertTrue(messy.shuttleViews(helper.absolutePos(GARAGE)).isEmpty(),
                                "the west shuttle stays inside");
                        helper.assertTrue(WarehouseFixtures.count(
                                helper.getBlockEntity(RACK, HeavyRackBlockEntity.class),
                                Items.COBBLESTONE) == 16, "the rack keeps its cobblestone");
                        helper.succeed();
                    });
                });
    }
}
