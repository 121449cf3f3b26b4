package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseConnectionRule;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.terminal.StockEntry;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlock;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The terminal's line and player path, shared by tests whose subject is not the terminal.
 */
public final class TerminalWiring {
	private TerminalWiring() { }

	/** A station at [access] and a terminal above it, both railed onto the player path. */
	public static void place(GameTestHelper helper, BlockPos access) {
		helper.setBlock(access, ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
		dataDuct(helper, access.above());
		helper.setBlock(terminalPos(access), ServusShuttlesBlocks.STORAGE_TERMINAL.get().defaultBlockState()
				.setValue(StorageTerminalBlock.FACING, Direction.NORTH));
		// Rails now and once more a tick later.
		railUnder(helper, access);
		// railUnder checks before placing anything, so this second pass only adds rails that are
		// still missing.
		helper.runAfterDelay(1, () -> railUnder(helper, access));
	}

	public static void railUnder(GameTestHelper helper, BlockPos access) {
		// A rail beside the access already serves it.
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			// Any rail beside the access ends the method early. Then no rail is placed under the
			// access or under stock nodes either.
			if (helper.getBlockState(access.relative(dir)).is(ServusShuttlesBlocks.RAIL.get())) {
				return;
			}
		}
		// Stock nodes beside the access get a rail under them as well.
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos neighbor = access.relative(dir);
			// Only STOCK nodes get a rail. It goes below them, and is skipped if one is already
			// there.
			if (helper.getLevel().getBlockEntity(helper.absolutePos(neighbor))
					instanceof StorageNodeBlockEntity node
					&& node.kind() == WarehouseConnectionRule.NodeKind.STOCK
					&& !helper.getBlockState(neighbor.below()).is(ServusShuttlesBlocks.RAIL.get())) {
				WarehouseFixtures.rail(helper, neighbor.below());
			}
		}
		if (!helper.getBlockState(access.below()).is(ServusShuttlesBlocks.RAIL.get())) {
			WarehouseFixtures.rail(helper, access.below());
		}
	}

	public static BlockPos terminalPos(BlockPos access) {
		// Two above the access, leaving access.above() for the data duct placed in place().
		return access.above(2);
	}

	public static StorageTerminalBlockEntity at(GameTestHelper helper, BlockPos access) {
		return helper.getBlockEntity(terminalPos(access), StorageTerminalBlockEntity.class);
	}

	public static StorageTerminalMenu menu(GameTestHelper helper, Player player, BlockPos access) {
		// Container id 1, the same as the menus built directly in the speed tests.
		return new StorageTerminalMenu(1, player.getInventory(), at(helper, access));
	}

	/** Total of an item across the menu's stock entries. */
	public static long stockOf(StorageTerminalMenu menu, Item item) {
		long total = 0;
		// Every entry of the item is added, so an item split across entries reports its full
		// total.
		for (StockEntry entry : menu.stock().entries()) {
			if (entry.stack().is(item)) {
				total += entry.count();
			}
		}
		return total;
	}

	/** Empties the output slots holding [item] and returns how many were taken. */
	public static int takeOutput(StorageTerminalBlockEntity terminal, Item item) {
		int taken = 0;
		// Matching slots are counted first and then cleared. The result is 0 when no slot holds
		// the item.
		for (int slot = 0; slot < terminal.output().getSlots(); slot++) {
			ItemStack stack = terminal.output().getStackInSlot(slot);
			if (stack.is(item)) {
				taken += stack.getCount();
				terminal.output().setStackInSlot(slot, ItemStack.EMPTY);
			}
		}
		return taken;
	}

	/**
	 * A duct on the data line only.
	 */
	public static UtilityDuctBlockEntity dataDuct(GameTestHelper helper, BlockPos relative) {
		GameTestSteps.duct(helper, relative, new Line[] { Line.DATA });
		// The duct block entity at the same relative position, read back after GameTestSteps
		// placed it.
		return helper.getBlockEntity(relative, UtilityDuctBlockEntity.class);
	}
}
