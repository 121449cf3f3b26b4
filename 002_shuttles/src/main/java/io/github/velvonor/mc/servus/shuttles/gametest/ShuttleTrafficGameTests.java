/*
 * Game tests for shuttle traffic on a warehouse rail network. Each test builds rails, a controller
 * and garages in the test structure, then, in a delayed callback, fetches the network, sends
 * shuttles along explicit block paths and arms sampling. Shuttle positions are rebuilt from each
 * ShuttleView's path, segment and progress by linear interpolation. Pair distances, leads and
 * last-seen ticks collect in a Watch record, which an onEachTick handler fills only after the test
 * sets it active. Final assertions run in the callback given to Waits.when, whose condition
 * usually includes allHome for the garages involved.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleView;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/**
 * Driving rules of the shuttles: one is never closer than a block behind
 * another moving the same way, and a follower waits a block behind a loading
 * shuttle.
 */
public final class ShuttleTrafficGameTests {

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private ShuttleTrafficGameTests() {}

    /**
     * Relative z of the main aisle row; most layouts put garages on Z - 1 or Z + 1 beside it.
     */
    private static final int Z = 6;
    /**
     * Controller on the aisle row at x 0, next to the first rail at x 1; the ring and planning
     * tests place their own controller instead.
     */
    private static final BlockPos CONTROLLER = new BlockPos(0, 1, Z);
    /**
     * Minimum centre-to-centre spacing, in blocks, expected between two shuttles in one lane.
     */
    private static final double GAP = 1.0;
    /**
     * Tolerance for comparing interpolated positions, so a gap meant to be exactly one block that
     * comes out as 0.9999999 still passes GAP - EPSILON.
     */
    private static final double EPSILON = 1.0e-6;

    /** What the checks care about, gathered one tick at a time. */
    private static final class Watch {
        /**
         * Smallest distance seen between two shuttles whose heading() matches; starts at infinity
         * so the first sample always replaces it.
         */
        double closest = Double.POSITIVE_INFINITY;
        /**
         * Smallest distance between any two shuttles whatever their heading, used to show that
         * opposing shuttles overlapped.
         */
        double closestAny = Double.POSITIVE_INFINITY;
        /**
         * Set to true for a garage once any of its shuttles reports a lead, and never set back to
         * false.
         */
        final Map<BlockPos, Boolean> led = new HashMap<>();
        /**
         * Last value of ticks at which the garage had at least one shuttle in view; stays absent
         * if it never had one.
         */
        final Map<BlockPos, Integer> lastSeen = new HashMap<>();

        /** Where each garage's shuttles stood this tick. */
        final Map<BlockPos, List<ShuttleView>> now = new HashMap<>();
        /**
         * Counts only ticks after active is set, so tests can require a few samples before
         * judging.
         */
        int ticks;

        /**
         * Stays false until the test has dispatched its shuttles, keeping the tick handler from
         * sampling the idle setup.
         */
        boolean active;

        /** Run after the positions are gathered, once armed. */
        Runnable each = () -> {};
    }

    /**
     * Looks the network up from the shared CONTROLLER position on every call rather than caching
     * it; orElseThrow throws if the controller has no network.
     */
    private static WarehouseNetwork network(GameTestHelper helper) {
        return helper.getBlockEntity(CONTROLLER, WarehouseControllerBlockEntity.class)
                .network().orElseThrow();
    }

    /**
     * Builds a stack of the given item with a ShuttleModules value whose middle field is speed;
     * the other fields stay empty and 0.
     */
    private static ItemStack shuttle(Item kind, int speed) {
        ItemStack shuttle = new ItemStack(kind);
        ShuttleModules.set(shuttle, new ShuttleModules(Optional.empty(), speed, 0));
        return shuttle;
    }

    /**
     * Places a garage through the fixtures and fills slots 0, 1, ... with the given stacks in
     * order, so the first stack is the one later sent as slot 0.
     */
    private static ShuttleGarageBlockEntity garage(GameTestHelper helper, BlockPos pos, Direction facing, ItemStack... shuttles) {
        ShuttleGarageBlockEntity garage = WarehouseFixtures.garage(helper, pos, facing, 0);
        for (int slot = 0; slot < shuttles.length; slot++) {
            garage.shuttles().insertItem(slot, shuttles[slot], false);
        }
        return garage;
    }

    /**
     * Lists absolute rail positions along relative row z from x0 to x1, both ends included and in
     * travel order; e.g. x0 11 and x1 1 give step -1 and the eleven cells 11, 10, ..., 1, while
     * equal ends give a single cell.
     */
    private static List<BlockPos> alongX(GameTestHelper helper, int x0, int x1, int z) {
        List<BlockPos> path = new ArrayList<>();
        int step = x1 >= x0 ? 1 : -1;
        // Stopping at x1 + step instead of testing x <= x1 lets one loop run in either direction.
        for (int x = x0; x != x1 + step; x += step) {
            path.add(helper.absolutePos(new BlockPos(x, 1, z)));
        }
        return path;
    }

    /**
     * Same as alongX but down a column at fixed x, inclusive and in travel order.
     */
    private static List<BlockPos> alongZ(GameTestHelper helper, int x, int z0, int z1) {
        List<BlockPos> path = new ArrayList<>();
        int step = z1 >= z0 ? 1 : -1;
        for (int z = z0; z != z1 + step; z += step) {
            path.add(helper.absolutePos(new BlockPos(x, 1, z)));
        }
        return path;
    }

    /** Joins two paths, dropping the corner they share. */
    private static List<BlockPos> join(List<BlockPos> first, List<BlockPos> second) {
        List<BlockPos> path = new ArrayList<>(first);
        path.addAll(second.subList(1, second.size()));
        return path;
    }

    /**
     * Prepends the garage's own absolute position, so the path starts inside the garage before the
     * given rails.
     */
    private static List<BlockPos> outOf(GameTestHelper helper, BlockPos garage, List<BlockPos> rails) {
        List<BlockPos> path = new ArrayList<>();
        path.add(helper.absolutePos(garage));
        path.addAll(rails);
        return path;
    }

    /**
     * Takes a relative garage position, converts it, and fails the test unless the network accepts
     * the slot and path.
     */
    private static void send(GameTestHelper helper, BlockPos garage, int slot, List<BlockPos> path) {
        helper.assertTrue(network(helper).sendShuttleAlong(helper.absolutePos(garage), slot, path),
                "the shuttle in slot " + slot + " leaves");
    }

    /**
     * Interpolates a shuttle's world position: segment indexes the cell it left and progress is
     * the fraction toward the next, so segment 2 with progress 0.25 between x 3 and x 4 gives x
     * 3.25.
     */
    private static double[] where(ShuttleView view) {
        List<BlockPos> path = view.path();
        // Once segment reaches the last index the path is finished, so the shuttle sits exactly on
        // the final cell.
        if (view.segment() >= path.size() - 1) {
            BlockPos end = path.get(path.size() - 1);
            return new double[] {end.getX(), end.getY(), end.getZ()};
        }

        BlockPos from = path.get(view.segment());
        BlockPos to = path.get(view.segment() + 1);
        double p = view.progress();
        return new double[] {
                from.getX() + (to.getX() - from.getX()) * p,
                from.getY() + (to.getY() - from.getY()) * p,
                from.getZ() + (to.getZ() - from.getZ()) * p
        };
    }

    /** The way this shuttle is heading, as a signed step, {@code {dx, dz}}. */
    private static int[] heading(ShuttleView view) {
        // Clamping to size - 2 keeps a finished shuttle reporting its last segment's direction;
        // e.g. a path from x 11 to x 1 gives {-1, 0} even at the end.
        List<BlockPos> path = view.path();
        int from = Math.min(view.segment(), path.size() - 2);
        // A path with fewer than two cells has no segment, so it reports no direction.
        if (from < 0) {
            return new int[] {0, 0};
        }

        BlockPos a = path.get(from);
        BlockPos b = path.get(from + 1);
        // signum reduces each axis to -1, 0 or 1, and y is ignored, so only the direction of
        // travel counts.
        return new int[] {Integer.signum(b.getX() - a.getX()), Integer.signum(b.getZ() - a.getZ())};
    }

    /**
     * Straight-line distance between the interpolated points, so shuttles on two sides of a corner
     * can read closer than their distance along the rails.
     */
    private static double distance(ShuttleView a, ShuttleView b) {
        double[] p = where(a);
        double[] q = where(b);
        return Math.sqrt((p[0] - q[0]) * (p[0] - q[0])
                + (p[1] - q[1]) * (p[1] - q[1])
                + (p[2] - q[2]) * (p[2] - q[2]));
    }

    /**
     * Records where the shuttles of the given garages stand.
     */
    private static Watch watch(GameTestHelper helper, BlockPos... garages) {
        // Registers one tick handler that stays installed for the whole test; setting active later
        // is what starts sampling, and each is read on every tick, so tests may replace it after
        // arming.
        Watch watch = new Watch();
        helper.onEachTick(() -> {
            if (!watch.active) {
                return;
            }

            WarehouseNetwork network = network(helper);
            // ticks is bumped before sampling, so the first armed tick records lastSeen as 1
            // rather than 0.
            watch.ticks++;
            List<ShuttleView> all = new ArrayList<>();
            for (BlockPos garage : garages) {
                List<ShuttleView> views = network.shuttleViews(helper.absolutePos(garage));
                // now is overwritten per garage every tick, so each callbacks see only current
                // positions; an empty list means the garage has nothing out.
                watch.now.put(garage, views);
                all.addAll(views);
                if (!views.isEmpty()) {
                    watch.lastSeen.put(garage, watch.ticks);
                }

                for (ShuttleView view : views) {
                    // A shuttle with a lead is following another.
                    if (view.lead().isPresent()) {
                        watch.led.put(garage, true);
                    }
                }
            }

            // closest counts only pairs heading the same way; closestAny counts every pair.
            for (int i = 0; i < all.size(); i++) {
                // Each unordered pair is compared once, n(n - 1) / 2 distances for n shuttles,
                // e.g. one for two shuttles.
                for (int j = i + 1; j < all.size(); j++) {
                    double distance = distance(all.get(i), all.get(j));
                    watch.closestAny = Math.min(watch.closestAny, distance);
                    // Headings are compared as whole arrays, so two shuttles on one path and
                    // direction count as one lane while opposite directions never feed closest.
                    if (Arrays.equals(heading(all.get(i)), heading(all.get(j)))) {
                        watch.closest = Math.min(watch.closest, distance);
                    }
                }
            }

            // each runs after now and the minima are updated, so its checks see this tick's
            // positions.
            watch.each.run();
        });

        return watch;
    }

    /**
     * A garage counts as home when garageOut reports nothing out; with no garages given the loop
     * is skipped and the answer is true.
     */
    private static boolean allHome(GameTestHelper helper, BlockPos... garages) {
        for (BlockPos garage : garages) {
            if (network(helper).garageOut(helper.absolutePos(garage)) > 0) {
                return false;
            }
        }

        return true;
    }

    @ServusGameTest(timeoutTicks = 300)
    public static void fastShuttleFollowsSlowOne(GameTestHelper helper) {
        WarehouseFixtures.controller(helper, CONTROLLER);
        WarehouseFixtures.railRow(helper, 1, 11, Z);

        // The fast garage sits north of the aisle at x 1 and the slow one south at x 2, so the
        // faster shuttle starts behind and has to close in on the slower one.
        BlockPos fast = new BlockPos(1, 1, Z - 1);
        BlockPos slow = new BlockPos(2, 1, Z + 1);
        // Speed 8 against 0 is the only difference in the two shuttles' modules; the items also
        // differ in kind.
        garage(helper, fast, Direction.NORTH, shuttle(ServusShuttlesItems.SHUTTLE_MK3.get(), 8));
        garage(helper, slow, Direction.SOUTH, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 0));

        Watch watch = watch(helper, fast, slow);

        // Everything that needs the network runs inside this delayed callback rather than during
        // setup.
        helper.runAfterDelay(5, () -> {
            send(helper, fast, 0, alongX(helper, 1, 11, Z));
            send(helper, slow, 0, alongX(helper, 2, 11, Z));
            // Arming only after both sends keeps setup ticks out of ticks and out of the distance
            // minima.
            watch.active = true;

            // The ticks > 5 guard means at least six armed samples are taken before the final
            // checks can run.
            Waits.when(helper, () -> watch.ticks > 5 && allHome(helper, fast, slow), 280,
                    () -> "both shuttles should reach the end of the aisle, closest " + watch.closest,
                    () -> {
                helper.assertTrue(watch.closest >= GAP - EPSILON,
                        "the fast shuttle stays a block behind, closest " + watch.closest);
                helper.assertTrue(watch.led.getOrDefault(fast, false),
                        "the fast shuttle follows the slow one");
                // The fast garage having a shuttle in view at least as late as the slow garage
                // shows the fast shuttle did not finish ahead of it.
                helper.assertTrue(watch.lastSeen.get(fast) >= watch.lastSeen.get(slow),
                        "the fast shuttle never passes the slow one");
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void oppositeHeadingsPass(GameTestHelper helper) {
        WarehouseFixtures.controller(helper, CONTROLLER);
        WarehouseFixtures.railRow(helper, 1, 11, Z);

        // Both garages sit north of the aisle at its two ends and the paths run x 1 to 11 and x 11
        // to 1, so the headings are {1, 0} and {-1, 0} and the pair only ever feeds closestAny.
        BlockPos west = new BlockPos(1, 1, Z - 1);
        BlockPos east = new BlockPos(11, 1, Z - 1);
        garage(helper, west, Direction.NORTH, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 0));
        garage(helper, east, Direction.NORTH, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 0));

        Watch watch = watch(helper, west, east);

        helper.runAfterDelay(5, () -> {
            send(helper, west, 0, alongX(helper, 1, 11, Z));
            send(helper, east, 0, alongX(helper, 11, 1, Z));
            watch.active = true;

            Waits.when(helper, () -> watch.ticks > 5 && allHome(helper, west, east), 180,
                    () -> "both shuttles should drive through, closest " + watch.closestAny,
                    () -> {
                // closestAny under half a block shows the two interpolated positions nearly
                // coincided, i.e. one shuttle drove through the cell the other was in.
                helper.assertTrue(watch.closestAny < GAP / 2.0,
                        "they met on the aisle, closest " + watch.closestAny);
                helper.assertFalse(watch.led.getOrDefault(west, false) || watch.led.getOrDefault(east, false),
                        "neither waited for the other");
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 400)
    public static void waitsBehindLoadingShuttle(GameTestHelper helper) {
        WarehouseFixtures.controller(helper, CONTROLLER);
        WarehouseFixtures.railRow(helper, 1, 11, Z);

        BlockPos follower = new BlockPos(1, 1, Z - 1);
        BlockPos picker = new BlockPos(2, 1, Z - 1);

        // The terminal and the rack sit south of the aisle.
        BlockPos terminalPos = new BlockPos(3, 1, Z + 1);
        BlockPos rack = new BlockPos(8, 1, Z + 1);
        TerminalWiring.place(helper, terminalPos);
        WarehouseFixtures.rack(helper, rack, Direction.NORTH);
        // Sixteen cobblestone are stocked so the request for 16 below can be met from this one
        // rack, which the Waits condition checks through outputCount.
        WarehouseFixtures.stock(helper, rack, new ItemStack(Items.COBBLESTONE, 16));

        garage(helper, follower, Direction.NORTH, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 0));
        garage(helper, picker, Direction.NORTH, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 0));
        // The mock survival player only supplies the inventory the terminal menu is built with.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        // The picker loads at the rack's x, so that is where the follower must
        // not come.
        double bayX = helper.absolutePos(rack).getX();
        // One-element arrays act as mutable cells the tick lambdas can write, since captured
        // locals must be effectively final; the maximum starts at negative infinity so any sample
        // replaces it.
        double[] furthestWhileLoading = {Double.NEGATIVE_INFINITY};
        boolean[] sawStop = {false};

        Watch watch = watch(helper, follower, picker);

        helper.runAfterDelay(10, () -> {
            // The picker garage is never passed to send; the request through the terminal menu is
            // all this test does to set it moving.
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, terminalPos);
            new StorageTerminalMenu(1, player.getInventory(), terminal)
                    .request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 16);

            // The follower leaves its garage and drives the whole aisle.
            send(helper, follower, 0, outOf(helper, follower, alongX(helper, 1, 11, Z)));

            watch.active = true;
            // each picks out ticks where the picker stands loading and records the follower's x at
            // those ticks; following.get(0) reads the follower garage's one shuttle, since only
            // slot 0 is filled.
            watch.each = () -> {
                List<ShuttleView> picking = watch.now.getOrDefault(picker, List.of());
                List<ShuttleView> following = watch.now.getOrDefault(follower, List.of());

                for (ShuttleView view : picking) {
                    // Standing still at the bay: loading.
                    boolean loading = !view.moving() && view.drive().equals(ShuttleView.Drive.STILL)
                            && Math.abs(where(view)[0] - bayX) < EPSILON;
                    // A loading picker with no follower out is ignored, so sawStop also shows the
                    // two were on the aisle together.
                    if (loading && !following.isEmpty()) {
                        sawStop[0] = true;
                        furthestWhileLoading[0] = Math.max(furthestWhileLoading[0], where(following.get(0))[0]);
                    }
                }
            };

            Waits.when(helper, () -> terminal.outputCount(Items.COBBLESTONE) == 16 && allHome(helper, follower, picker), 380,
                    () -> "the pick should arrive and both shuttles get home, output " + terminal.outputCount(Items.COBBLESTONE),
                    () -> {
                helper.assertTrue(sawStop[0], "the follower was behind the picker while it loaded");
                // With the rack at relative x 8 the follower must stay one block west of the bay,
                // i.e. no further than relative x 7, allowing EPSILON for rounding.
                helper.assertTrue(furthestWhileLoading[0] <= bayX - GAP + EPSILON,
                        "the follower stays a block behind the loading picker, got to x " + (furthestWhileLoading[0] - bayX) + " from the bay");
                helper.assertTrue(watch.closest >= GAP - EPSILON,
                        "never closer than a block in one lane, closest " + watch.closest);
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 300)
    public static void mergeGoesToCloserShuttle(GameTestHelper helper) {
        WarehouseFixtures.controller(helper, CONTROLLER);

        // A spur runs north from the aisle at x 8; the main shuttle starts
        // closer to the junction than the branch one.
        WarehouseFixtures.railRow(helper, 1, 11, Z);
        // Spur rails cover z 1 to Z - 1 at x 8 and meet the aisle row at (8, Z), the junction.
        for (int z = 1; z < Z; z++) {
            WarehouseFixtures.railOnStone(helper, new BlockPos(8, 1, z));
        }

        // The main path runs x 5 to 11, three cells before the junction at x 8, while the branch
        // path covers z 1 to 6, five cells, before reaching it.
        BlockPos main = new BlockPos(5, 1, Z - 1);
        BlockPos branch = new BlockPos(8, 1, 0);
        garage(helper, main, Direction.NORTH, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 0));
        garage(helper, branch, Direction.NORTH, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 0));

        BlockPos junction = helper.absolutePos(new BlockPos(8, 1, Z));

        // The tick each shuttle first stood on the aisle at or past the junction.
        int[] reached = {-1, -1};
        Watch watch = watch(helper, main, branch);

        helper.runAfterDelay(5, () -> {
            send(helper, main, 0, alongX(helper, 5, 11, Z));
            // join drops the repeated (8, Z), so the branch path turns from the spur onto the
            // aisle without a duplicate cell.
            send(helper, branch, 0, join(alongZ(helper, 8, 1, Z), alongX(helper, 8, 11, Z)));
            watch.active = true;
            // Index 0 tracks the main shuttle and index 1 the branch one; each keeps only its
            // first qualifying tick.
            watch.each = () -> {
                note(watch.now.getOrDefault(main, List.of()), junction, reached, 0, watch.ticks);
                note(watch.now.getOrDefault(branch, List.of()), junction, reached, 1, watch.ticks);
            };

            Waits.when(helper, () -> watch.ticks > 5 && allHome(helper, main, branch), 280,
                    () -> "both shuttles should reach the end of the aisle",
                    () -> {
                helper.assertTrue(reached[0] >= 0 && reached[1] >= 0, "both passed the junction");
                // A strict comparison is needed: both reaching the junction on the same tick fails
                // the check.
                helper.assertTrue(reached[0] < reached[1],
                        "the closer shuttle went first, ticks " + reached[0] + " and " + reached[1]);
                helper.assertTrue(watch.closest >= GAP - EPSILON,
                        "never closer than a block in one lane, closest " + watch.closest);
                helper.assertTrue(watch.led.getOrDefault(branch, false),
                        "the branch shuttle waited for the other");
                helper.succeed();
            });
        });
    }

    /**
     * Records the tick the first time any of these shuttles stands on the junction's z row at or
     * east of its x; later ticks leave reached[index] unchanged. The branch shuttle's x is 8 all
     * down the spur, so it qualifies only once its z reaches the junction row.
     */
    private static void note(List<ShuttleView> views, BlockPos junction, int[] reached, int index, int tick) {
        for (ShuttleView view : views) {
            double[] at = where(view);
            if (reached[index] < 0 && Math.abs(at[2] - junction.getZ()) < EPSILON && at[0] >= junction.getX() - EPSILON) {
                reached[index] = tick;
            }
        }
    }

    @ServusGameTest(timeoutTicks = 300)
    public static void ringOfShuttlesKeepsMoving(GameTestHelper helper) {
        // A closed loop of four cells with a garage beside each cell.
        BlockPos[] loop = {
                new BlockPos(5, 1, Z), new BlockPos(6, 1, Z),
                new BlockPos(6, 1, Z + 1), new BlockPos(5, 1, Z + 1)
        };
        for (BlockPos rail : loop) {
            WarehouseFixtures.railOnStone(helper, rail);
        }

        // This test and the planning test place their controller elsewhere, so they read the
        // network through their own controller position instead of network().
        BlockPos controller = new BlockPos(4, 1, Z);
        WarehouseFixtures.controller(helper, controller);
        BlockPos[] garages = {
                new BlockPos(5, 1, Z - 1), new BlockPos(6, 1, Z - 1),
                new BlockPos(6, 1, Z + 2), new BlockPos(5, 1, Z + 2)
        };
        // Garages on row Z - 1 face north and those on Z + 2 face south, as in the other tests'
        // north and south garages.
        Direction[] facings = {Direction.NORTH, Direction.NORTH, Direction.SOUTH, Direction.SOUTH};
        for (int i = 0; i < garages.length; i++) {
            garage(helper, garages[i], facings[i], shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 0));
        }

        // Four shuttles chasing each other round a loop must keep moving.
        int laps = 4;
        // Minimum over all pairs whatever their heading, sampled by a separate tick handler
        // because no Watch is used here.
        double[] closest = {Double.POSITIVE_INFINITY};
        boolean[] sent = {false};
        // Sampling starts once sent is set, which happens in the callback that dispatches the
        // shuttles.
        helper.onEachTick(() -> {
            if (!sent[0]) {
                return;
            }

            List<ShuttleView> all = new ArrayList<>();
            for (BlockPos garage : garages) {
                all.addAll(ringNetwork(helper, controller).shuttleViews(helper.absolutePos(garage)));
            }
            for (int i = 0; i < all.size(); i++) {
                for (int j = i + 1; j < all.size(); j++) {
                    closest[0] = Math.min(closest[0], distance(all.get(i), all.get(j)));
                }
            }
        });

        helper.runAfterDelay(5, () -> {
            WarehouseNetwork network = ringNetwork(helper, controller);
            sent[0] = true;
            // Offset so they spread over the loop instead of starting bunched.
            for (int i = 0; i < garages.length; i++) {
                // Shuttle i's path starts at loop[i] and takes laps * 4 + 1 = 17 cells through the
                // modulo, i.e. 16 segments or four full laps, so the four shuttles start one cell
                // apart on all four cells.
                List<BlockPos> path = new ArrayList<>();
                for (int step = 0; step <= laps * loop.length; step++) {
                    path.add(helper.absolutePos(loop[(i + step) % loop.length]));
                }

                helper.assertTrue(network.sendShuttleAlong(helper.absolutePos(garages[i]), 0, path),
                        "shuttle " + i + " leaves");
            }

            // By now every shuttle should be past its first lap.
            helper.runAfterDelay(100, () -> {
                // 100 ticks after dispatch each garage must still have exactly one shuttle out
                // with segment at least 4, i.e. one full lap of the four-cell loop done; an empty
                // list is reported as home.
                for (BlockPos garage : garages) {
                    List<ShuttleView> views = network.shuttleViews(helper.absolutePos(garage));
                    helper.assertTrue(views.size() == 1 && views.get(0).segment() >= loop.length,
                            "every shuttle went more than a lap, the one of " + garage + " is at "
                                    + (views.isEmpty() ? "home" : views.get(0).segment()));
                }

                Waits.when(helper, () -> {
                    for (BlockPos garage : garages) {
                        if (network.garageOut(helper.absolutePos(garage)) > 0) {
                            return false;
                        }
                    }

                    return true;
                }, 180, () -> "every shuttle should finish its laps", () -> {
                    // Shuttles one cell apart round a corner come closest when both are half-way:
                    // (5.5, Z) and (6, Z + 0.5) are sqrt(0.25 + 0.25) = sqrt(0.5), about 0.707,
                    // apart, so that is the floor here rather than GAP.
                    helper.assertTrue(closest[0] >= Math.sqrt(0.5) - EPSILON,
                            "the ring keeps its gaps, closest " + closest[0]);
                    helper.succeed();
                });
            });
        });
    }

    /**
     * Same lookup as network(), but against a controller position the caller supplies.
     */
    private static WarehouseNetwork ringNetwork(GameTestHelper helper, BlockPos controller) {
        return helper.getBlockEntity(controller, WarehouseControllerBlockEntity.class)
                .network().orElseThrow();
    }

    @ServusGameTest(timeoutTicks = 300)
    public static void twoShuttlesLeaveOneGarageInTurn(GameTestHelper helper) {
        WarehouseFixtures.controller(helper, CONTROLLER);
        WarehouseFixtures.railRow(helper, 1, 11, Z);

        BlockPos garage = new BlockPos(1, 1, Z - 1);
        // Both stacks go into one garage, in slots 0 and 1, and both are later sent down the same
        // rails.
        garage(helper, garage, Direction.NORTH, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 0),
                shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 0));

        // Stays true unless some tick shows the shuttle with the higher number ahead.
        boolean[] lowerAhead = {true};
        Watch watch = watch(helper, garage);

        helper.runAfterDelay(5, () -> {
            send(helper, garage, 0, alongX(helper, 1, 11, Z));
            send(helper, garage, 1, alongX(helper, 1, 11, Z));
            watch.active = true;
            watch.each = () -> {
                List<ShuttleView> views = watch.now.getOrDefault(garage, List.of());
                // Order is judged only while both shuttles are out; with one or none there is
                // nothing to compare.
                if (views.size() == 2) {
                    // Both paths run toward larger x, so the larger interpolated x is ahead; on
                    // equal x, views.get(1) is taken as ahead.
                    ShuttleView ahead = where(views.get(0))[0] > where(views.get(1))[0] ? views.get(0) : views.get(1);
                    ShuttleView behind = ahead == views.get(0) ? views.get(1) : views.get(0);
                    // A shuttle without a number counts as 0 on either side of the comparison.
                    if (ShuttleItem.number(ahead.shuttle()).orElse(0) > ShuttleItem.number(behind.shuttle()).orElse(0)) {
                        lowerAhead[0] = false;
                    }
                }
            };

            Waits.when(helper, () -> watch.ticks > 5 && allHome(helper, garage), 280,
                    () -> "both shuttles should reach the end", () -> {
                // Both shuttles share one path and heading, so closest here limits how soon the
                // second one left.
                helper.assertTrue(watch.closest >= GAP - EPSILON,
                        "the second leaves once the first is a block away, closest " + watch.closest);
                helper.assertTrue(lowerAhead[0], "the lower number leaves first");
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void busyAisleCostsMore(GameTestHelper helper) {
        // Both cases share one layout; only the direction of the blocking shuttle differs.
        plannedAroundTraffic(helper, true);
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void oncomingTrafficIsFree(GameTestHelper helper) {
        plannedAroundTraffic(helper, false);
    }

    /**
     * A shuttle driving an aisle the same way as the planned route makes the
     * plan avoid that aisle; oncoming traffic leaves the plan unchanged.
     */
    private static void plannedAroundTraffic(GameTestHelper helper, boolean sameWay) {
        // With Z at 6 the rows sit at z 3 and z 9 and are joined by columns at x 2 and x 9, giving
        // two ways of equal shape from (2, Z) to (9, Z).
        int north = Z - 3;
        int south = Z + 3;
        WarehouseFixtures.railRow(helper, 2, 9, north);
        WarehouseFixtures.railRow(helper, 2, 9, south);
        for (int z = north + 1; z < south; z++) {
            WarehouseFixtures.railOnStone(helper, new BlockPos(2, 1, z));
            WarehouseFixtures.railOnStone(helper, new BlockPos(9, 1, z));
        }

        // The controller stands at x 1 beside the west column instead of at CONTROLLER.
        BlockPos controller = new BlockPos(1, 1, Z);
        WarehouseFixtures.controller(helper, controller);
        BlockPos northGarage = new BlockPos(5, 1, north - 1);
        BlockPos southGarage = new BlockPos(5, 1, south + 1);
        garage(helper, northGarage, Direction.NORTH, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 0));
        garage(helper, southGarage, Direction.SOUTH, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 0));

        // from and to lie on the two columns at the middle row, so any way between them must use
        // one of the rows.
        BlockPos from = helper.absolutePos(new BlockPos(2, 1, Z));
        BlockPos to = helper.absolutePos(new BlockPos(9, 1, Z));

        helper.runAfterDelay(5, () -> {
            WarehouseNetwork network = helper.getBlockEntity(controller, WarehouseControllerBlockEntity.class)
                    .network().orElseThrow();

            List<BlockPos> before = network.plannedWay(from, to);
            // Whichever row the first plan uses becomes the busy one, so the test holds however
            // the planner breaks the tie; (6, row) is a cell only that row contains.
            boolean viaNorth = before.contains(helper.absolutePos(new BlockPos(6, 1, north)));
            int busy = viaNorth ? north : south;
            BlockPos garage = viaNorth ? northGarage : southGarage;
            helper.assertTrue(!before.isEmpty(), "a way leads round");

            // Driving x 5 to 9 on the chosen row matches the plan's eastward travel from x 2 to x
            // 9, while x 5 to 2 is oncoming.
            helper.assertTrue(network.sendShuttleAlong(helper.absolutePos(garage), 0,
                            sameWay ? alongX(helper, 5, 9, busy) : alongX(helper, 5, 2, busy)),
                    "the shuttle leaves");

            // The second plan is taken twelve ticks after dispatch and compared with before as the
            // baseline.
            helper.runAfterDelay(12, () -> {
                List<BlockPos> after = network.plannedWay(from, to);
                if (sameWay) {
                    helper.assertTrue(!after.contains(helper.absolutePos(new BlockPos(6, 1, busy))),
                            "the plan avoids the aisle with a shuttle driving the same way, got " + after);
                } else {
                    // Oncoming traffic must leave the plan identical cell for cell, not just equal
                    // in length.
                    helper.assertTrue(after.equals(before),
                            "oncoming traffic does not change the plan, got " + after);
                }
                helper.succeed();
            });
        });
    }
}
