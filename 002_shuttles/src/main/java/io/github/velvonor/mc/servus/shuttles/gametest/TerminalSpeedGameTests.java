/*
 * Game tests for the terminal path: the storage and production terminals must send their content
 * in the same tick the menu gets a synchronizer, and the craftable list must be reused until a
 * pattern or producer on the line changes. Each test first calls setup to build one shared layout,
 * then uses Waits.when to poll until the line is formed before it asserts anything. The list test
 * then changes the line twice, once by saving a pattern and once by removing the adapter, and
 * checks that each change gives a rebuilt list.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.adapter.AdapterContent;
import io.github.velvonor.mc.servus.foundation.adapter.MachineAdapterBlock;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlock;
import io.github.velvonor.mc.servus.shuttles.menu.ProductionTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlock;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.production.ProductionTerminalBlock;
import io.github.velvonor.mc.servus.shuttles.production.ProductionTerminalBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalCraftables;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.RemoteSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;

/**
 * Performance contracts on the terminal path: opening may not wait for a tick, and the craftable
 * list may not be rebuilt while nothing it depends on has changed.
 */
public final class TerminalSpeedGameTests {
	/**
	 * Positions are relative to the test structure; the data row at y=2, z=3 runs from x=2 (the
	 * duct TerminalWiring.place puts above ACCESS) through x=5, with the production terminal,
	 * station and pattern storage sitting above it at y=3.
	 */
	private static final BlockPos CONTROLLER = new BlockPos(2, 1, 2);
	private static final BlockPos RACK = new BlockPos(1, 0, 2);
	private static final BlockPos ACCESS = new BlockPos(2, 1, 3);
	private static final BlockPos ADAPTER = new BlockPos(4, 1, 3);
	private static final BlockPos FURNACE = new BlockPos(5, 1, 3);
	private static final BlockPos CPU = new BlockPos(6, 1, 1);
	private static final BlockPos LINE = new BlockPos(4, 2, 3);
	private static final BlockPos PRODUCTION = new BlockPos(3, 3, 3);
	private static final BlockPos STATION = new BlockPos(4, 3, 3);
	private static final BlockPos PATTERNS = new BlockPos(5, 3, 3);

	/** Sends nothing; the tests only read when the menu first synced. */
	static final ContainerSynchronizer QUIET = new ContainerSynchronizer() {
		@Override public void sendInitialData(AbstractContainerMenu m, List<ItemStack> i, ItemStack c, int[] d) { }
		// The placeholder slot lets the menu track remote slots without this synchronizer keeping
		// any slot state of its own.
		@Override public RemoteSlot createSlot() { return RemoteSlot.PLACEHOLDER; }
		@Override public void sendSlotChange(AbstractContainerMenu m, int s, ItemStack i) { }
		@Override public void sendCarriedChange(AbstractContainerMenu m, ItemStack c) { }
		@Override public void sendDataChange(AbstractContainerMenu m, int i, int v) { }
	};

	private TerminalSpeedGameTests() { }

	/**
	 * Order matters: stock asserts that all 16 cobblestone fit into a heavy rack at RACK, so that
	 * block entity must already exist when it runs.
	 */
	private static void setup(GameTestHelper helper) {
		MiniWarehouse.under(helper, CONTROLLER);
		WarehouseFixtures.stock(helper, RACK, new ItemStack(Items.COBBLESTONE, 16));
		TerminalWiring.place(helper, ACCESS);
		helper.setBlock(FURNACE, Blocks.FURNACE.defaultBlockState()
				.setValue(FurnaceBlock.FACING, Direction.SOUTH));
		// Facing EAST points the adapter at the furnace one block along +X, which the list test
		// relies on for its stone entry.
		helper.setBlock(ADAPTER, AdapterContent.BLOCK.get().defaultBlockState()
				.setValue(MachineAdapterBlock.FACING, Direction.EAST));
		// LINE is the middle of these three ducts, so producers and ready both look up the network
		// through a position that joins the adapter row.
		for (BlockPos duct : List.of(new BlockPos(3, 2, 3), LINE, new BlockPos(5, 2, 3))) {
			TerminalWiring.dataDuct(helper, duct);
		}
		helper.setBlock(PRODUCTION, ServusShuttlesBlocks.PRODUCTION_TERMINAL.get().defaultBlockState()
				.setValue(ProductionTerminalBlock.FACING, Direction.NORTH));
		CpuBuild.formCube(helper, CPU);
	}

	/**
	 * Both send-on-open tests gate on this, and their failure text names the adapter and CPU
	 * joining the line.
	 */
	private static boolean ready(GameTestHelper helper) {
		return DataLines.ready(helper, LINE, 1);
	}

	// Opening the terminal must send its content in the same tick, not one later.
	@ServusGameTest(timeoutTicks = 200)
	public static void counterSendsOnOpen(GameTestHelper helper) {
		setup(helper);
		// Polling starts one tick after setup and allows 120 checks, leaving room within the
		// 200-tick timeout.
		Waits.when(helper, () -> ready(helper), 120,
				() -> "the adapter and CPU should join the line", () -> {
					ServerPlayer player = TestPlayers.quiet(helper);
					StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, ACCESS);
					StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
					// The tick is read after the menu is built and before the synchronizer is set,
					// so a send deferred by even one tick records opened + 1 and fails the
					// equality below.
					long opened = helper.getLevel().getGameTime();
					// Setting the synchronizer is what triggers the initial send. An exception
					// thrown here fails the test before the recorded sync tick is checked.
					try { menu.setSynchronizer(QUIET); } catch (RuntimeException e) { helper.fail("the initial send threw: " + e); }
					helper.assertTrue(menu.firstSyncTick() == opened,
							"the content should go out on open, sent at " + menu.firstSyncTick()
									+ " opened " + opened);
					helper.succeed();
				});
	}

	@ServusGameTest(timeoutTicks = 200)
	public static void productionSendsOnOpen(GameTestHelper helper) {
		setup(helper);
		Waits.when(helper, () -> ready(helper), 120,
				() -> "the adapter and CPU should join the line", () -> {
					ServerPlayer player = TestPlayers.quiet(helper);
					// The production terminal is fetched straight from PRODUCTION, because
					// TerminalWiring.at only resolves the storage terminal two blocks above
					// ACCESS.
					ProductionTerminalBlockEntity terminal = helper.getBlockEntity(PRODUCTION,
							ProductionTerminalBlockEntity.class);
					ProductionTerminalMenu menu = new ProductionTerminalMenu(1, player.getInventory(), terminal);
					long opened = helper.getLevel().getGameTime();
					try { menu.setSynchronizer(QUIET); } catch (RuntimeException e) { helper.fail("the initial send threw: " + e); }
					helper.assertTrue(menu.firstSyncTick() == opened,
							"the content should go out on open, sent at " + menu.firstSyncTick()
									+ " opened " + opened);
					helper.succeed();
				});
	}

	// Number of producers on the data line, 0 while there is no network.
	private static int producers(GameTestHelper helper) {
		return DataNetworks.networkAt(helper.getLevel(), helper.absolutePos(LINE))
				.map(net -> net.dataMembers(DataRole.PRODUCER).size()).orElse(0);
	}

	/**
	 * Matches by item only, ignoring counts; an empty list gives false.
	 */
	private static boolean lists(List<ItemStack> crafts, Item item) {
		return crafts.stream().anyMatch(s -> s.is(item));
	}

	@ServusGameTest(timeoutTicks = 300)
	public static void craftablesCachedOnLine(GameTestHelper helper) {
		setup(helper);
		helper.setBlock(STATION, ServusShuttlesBlocks.CRAFTING_STATION.get().defaultBlockState()
				.setValue(CraftingStationBlock.FACING, Direction.NORTH));
		helper.setBlock(PATTERNS, ServusShuttlesBlocks.PATTERN_STORAGE.get().defaultBlockState()
				.setValue(PatternStorageBlock.FACING, Direction.NORTH));

		BlockPos terminal = TerminalWiring.at(helper, ACCESS).getBlockPos();
		// Two producers means both the adapter and the station are on the line, so the first list
		// already reflects both.
		Waits.when(helper, () -> producers(helper) == 2, 120,
				() -> "the adapter and station should join the line", () -> {
					// The same 4096 is passed in every call, so successive calls differ only in
					// the state of the line.
					List<ItemStack> first = TerminalCraftables.of(helper.getLevel(), terminal, 4096);
					int builds = TerminalCraftables.builds();
					List<ItemStack> again = TerminalCraftables.of(helper.getLevel(), terminal, 4096);
					// Reference equality plus an unchanged builds counter proves the second call
					// neither rebuilt nor copied the list.
					helper.assertTrue(first == again && TerminalCraftables.builds() == builds,
							"an unchanged line should reuse its craftable list");
					// Stone comes from the furnace smelting the stocked cobblestone; sticks need a
					// pattern, and the pattern storage is still empty.
					helper.assertTrue(lists(first, Items.STONE) && !lists(first, Items.STICK),
							"stone from the furnace, no sticks without a pattern");

					// A pattern entering the line must not be answered from the cache.
					PatternStorageBlockEntity storage = helper.getBlockEntity(PATTERNS,
							PatternStorageBlockEntity.class);
					// Writing slot 0 is the only change between the cached call and the next one,
					// so any rebuild must come from the pattern.
					storage.set(0, StationJobs.sticks());
					List<ItemStack> withPattern = TerminalCraftables.of(helper.getLevel(), terminal, 4096);
					// A new list instance plus the stick entry shows the cache was dropped rather
					// than patched in place.
					helper.assertTrue(withPattern != again && lists(withPattern, Items.STICK),
							"a saved pattern should rebuild the list with sticks");

					// Removing the adapter drops the producer count from 2 to 1; the nested wait
					// allows 60 more checks, so 120 + 60 stays under the 300-tick timeout.
					helper.setBlock(ADAPTER, Blocks.AIR.defaultBlockState());
					Waits.when(helper, () -> producers(helper) == 1, 60,
							() -> "the adapter should leave the line", () -> {
						List<ItemStack> without = TerminalCraftables.of(helper.getLevel(), terminal, 4096);
						// Sticks must survive because the station and the saved pattern are still
						// on the line; only the adapter's stone should go.
						helper.assertTrue(!lists(without, Items.STONE) && lists(without, Items.STICK),
								"stone should be gone with the adapter");
						helper.succeed();
					});
				});
	}
}
