package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleDrive;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleView;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleTiers;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.List;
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
 * Shuttle corner speed, end to end: drive a shuttle, record how fast it is, fetch.
 *
 * <p>A fast shuttle must slow down through a corner while still speeding up
 * again on the straight section. A plain shuttle slows for the same turn too,
 * but only down to the configured corner speed.
 */
public final class ShuttleCornerGameTests {

	/**
	 * Test positions are relative to the structure; the garage sits next to the row at z=6, so the
	 * path leaves it with a turn.
	 */
	private static final BlockPos CONTROLLER = new BlockPos(2, 1, 6);
	private static final BlockPos TERMINAL = new BlockPos(3, 1, 7);
	private static final BlockPos GARAGE = new BlockPos(3, 1, 5);

	private static final int ROW_Z = 6;

	/**
	 * Doubles loaded from config are compared within this tolerance rather than with ==.
	 */
	private static final double EPSILON = 0.0001;

	private ShuttleCornerGameTests() {
	}

	@ServusGameTest
	public static void shuttleJsonHasCornerSpeed(GameTestHelper helper) {
		ShuttleTiers tiers = ShuttlesStatsManager.INSTANCE.shuttleTiers();

		helper.assertTrue(Math.abs(tiers.corner() - 0.1) < EPSILON
				&& Math.abs(tiers.cornerPerCount() - 0.005) < EPSILON,
				"shuttle.json gives corner 0.1 and 0.005 per upgrade, got "
						+ tiers.corner() + " and " + tiers.cornerPerCount());
		// This agrees with the numbers above: 0.1 + 8 × 0.005 = 0.14.
		helper.assertTrue(Math.abs(tiers.cornerSpeed(3, 8) - 0.14) < EPSILON,
				"a full Mk3 takes corners at 0.14, got " + tiers.cornerSpeed(3, 8));

		helper.succeed();
	}

	/**
	 * A Mk3 with every speed upgrade takes the turn at no more than its corner
	 * speed of 0.14, and is faster again going down the row.
	 */
	@ServusGameTest(timeoutTicks = 400)
	public static void fastShuttleSlowsAtCorner(GameTestHelper helper) {
		drive(helper, ServusShuttlesItems.SHUTTLE_MK3.get(), 8, true, (inCorner, elsewhere) -> {
			helper.assertTrue(inCorner > 0 && inCorner <= 0.14 + EPSILON,
					"through the corner at most 0.14, was " + inCorner);
			helper.assertTrue(elsewhere > 0.2,
					"faster than the corner speed on the straights, was " + elsewhere);
		});
	}

	/**
	 * Without the corner upgrades the same turn costs the configured default: the
	 * shuttle slows to 0.1 for it while moving at its top speed otherwise.
	 */
	@ServusGameTest(timeoutTicks = 400)
	public static void plainShuttleBarelySlows(GameTestHelper helper) {
		drive(helper, ServusShuttlesItems.SHUTTLE_MK1.get(), 0, true, (inCorner, elsewhere) -> {
			helper.assertTrue(inCorner > 0 && inCorner <= 0.10 + EPSILON,
					"through the corner at most 0.1, was " + inCorner);
			helper.assertTrue(elsewhere > 0.10 + EPSILON,
					"at its top speed of 0.15 on the straights, was " + elsewhere);
		});
	}

	/**
	 * A straight run has no corner, so a fast shuttle accelerates well past its
	 * corner speed.
	 */
	@ServusGameTest(timeoutTicks = 400)
	public static void straightRunKeepsTopSpeed(GameTestHelper helper) {
		drive(helper, ServusShuttlesItems.SHUTTLE_MK3.get(), 8, false, (inCorner, elsewhere) -> {
			// Exact zero holds because highest[0] starts at 0 and only rises when some sample is
			// counted as near a corner.
			helper.assertTrue(inCorner == 0, "a straight path has no corner");
			helper.assertTrue(elsewhere > 0.3,
					"it speeds up well past its corner speed, was " + elsewhere);
		});
	}

	/**
	 * Builds a row (optionally with a turn), fetches 16 cobblestone with the given
	 * shuttle and speed upgrades, and hands the highest corner and straight speeds to
	 * {@code speeds}.
	 */
	private static void drive(GameTestHelper helper, Item mk, int speedUpgrades, boolean turn, Speeds speeds) {
		WarehouseFixtures.controller(helper, CONTROLLER);
		TerminalWiring.place(helper, TERMINAL);

		// The row runs along z=6 from x=3; with a turn it goes on down x=7 to z=11
		// and the rack, otherwise straight to x=12 with the rack beside its end.
		WarehouseFixtures.railRow(helper, 3, turn ? 7 : 12, ROW_Z);
		BlockPos rack;
		if (turn) {
			// The turn column runs south along x=7 on stone at y=0, and the rack at x=8 faces west
			// onto its last rail.
			for (int z = 7; z <= 11; z++) {
				WarehouseFixtures.stone(helper, new BlockPos(7, 0, z));
				helper.setBlock(new BlockPos(7, 1, z), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
			}
			rack = new BlockPos(8, 1, 11);
			WarehouseFixtures.rack(helper, rack, Direction.WEST);
		} else {
			// The rack sits one block south of the row's end at x=12 and faces north onto it.
			rack = new BlockPos(12, 1, 7);
			WarehouseFixtures.rack(helper, rack, Direction.NORTH);
		}
		WarehouseFixtures.stock(helper, rack, new ItemStack(Items.COBBLESTONE, 16));

		ShuttleGarageBlockEntity garage = WarehouseFixtures.garage(helper, GARAGE, Direction.NORTH, 0);
		ItemStack shuttle = new ItemStack(mk);
		ShuttleModules.set(shuttle, new ShuttleModules(Optional.empty(), speedUpgrades, 0));
		garage.shuttles().insertItem(0, shuttle, false);
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);

		// Fastest speed seen near a corner, and fastest everywhere else.
		double[] highest = new double[]{0, 0};

		WarehouseControllerBlockEntity controller =
				helper.getBlockEntity(CONTROLLER, WarehouseControllerBlockEntity.class);
		// This runs every tick, so the maxima are per-tick samples. Ticks where the controller has
		// no network are skipped.
		helper.onEachTick(() -> controller.network().ifPresent(network -> {
			for (ShuttleView view : network.shuttleViews(helper.absolutePos(GARAGE))) {
				record(view, helper.absolutePos(GARAGE), highest);
			}
		}));

		// The 10-tick delay plus the 360-tick wait comes to 370, inside each test's 400-tick
		// timeout.
		helper.runAfterDelay(10L, () -> {
			StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, TERMINAL);
			StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
			menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 16);

			Waits.when(helper, () -> terminal.outputCount(Items.COBBLESTONE) == 16,
					360, () -> "16 cobblestone should arrive, had "
							+ terminal.outputCount(Items.COBBLESTONE),
					() -> {
						// This check runs only once all 16 items have arrived, so the maxima cover
						// the whole trip.
						speeds.check(highest[0], highest[1]);
						helper.succeed();
					});
		});
	}

	private static void record(ShuttleView view, BlockPos garage, double[] highest) {
		if (!view.moving()) {
			return;
		}

		double speed = view.drive().speed();
		// This is the position in units of path points. For example, segment 3 with progress 0.6
		// gives 3.6, which is 0.4 from point 4.
		double at = view.segment() + view.progress();

		// The shuttle is near a corner within half a block of a path point where the
		// path turns; turns next to the garage don't count.
		boolean nearCorner = false;
		List<BlockPos> path = view.path();
		// The first and last points have no neighbour on one side, so they can never be corners.
		for (int i = 1; i < path.size() - 1; i++) {
			BlockPos a = path.get(i - 1);
			BlockPos b = path.get(i);
			BlockPos c = path.get(i + 1);
			// Without this skip, the turn out of the garage would fill slot 0, and the straight
			// run could not see 0.
			if (a.equals(garage) || c.equals(garage)) {
				continue;
			}

			if (ShuttleDrive.corner(
					a.getX(), a.getY(), a.getZ(),
					b.getX(), b.getY(), b.getZ(),
					c.getX(), c.getY(), c.getZ())
					&& Math.abs(at - i) <= 0.5) {
				nearCorner = true;
			}
		}

		int slot = nearCorner ? 0 : 1;
		highest[slot] = Math.max(highest[slot], speed);
	}

	private interface Speeds {

		void check(double inCorner, double elsewhere);
	}
}
