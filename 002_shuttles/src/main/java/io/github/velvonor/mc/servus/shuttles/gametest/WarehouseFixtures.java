package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlock;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlock;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlock;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlock;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlock;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Warehouse blocks placed directly for game tests.
 */
public final class WarehouseFixtures {
	private WarehouseFixtures() { }

	/** A controller facing north, its power filled. */
	public static WarehouseControllerBlockEntity controller(GameTestHelper helper, BlockPos rel) {
		helper.setBlock(rel, ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get().defaultBlockState()
				.setValue(WarehouseControllerBlock.FACING, Direction.NORTH));
		WarehouseControllerBlockEntity controller = helper.getBlockEntity(rel,
				WarehouseControllerBlockEntity.class);
		// Power is filled only after the block entity exists at [rel].
		PowerFixtures.fill(controller);
		return controller;
	}

	/**
	 * Places a controller the way an item placement does, the item's components landing before
	 * [setPlacedBy]. Returns the placed controller.
	 */
	public static WarehouseControllerBlockEntity placeController(GameTestHelper helper, BlockPos rel,
			Player player, ItemStack stack) {
		helper.setBlock(rel, ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get().defaultBlockState()
				.setValue(WarehouseControllerBlock.FACING, Direction.NORTH));
		BlockPos absolute = helper.absolutePos(rel);
		WarehouseControllerBlockEntity controller = helper.getBlockEntity(rel,
				WarehouseControllerBlockEntity.class);
		// The order follows item placement: block entity tag, then components, then setPlacedBy.
		// This way setPlacedBy sees the components already applied.
		BlockItem.updateCustomBlockEntityTag(helper.getLevel(), player, absolute, stack);
		controller.applyComponentsFromItemStack(stack);
		BlockState state = helper.getBlockState(rel);
		state.getBlock().setPlacedBy(helper.getLevel(), absolute, state, player, stack);
		return controller;
	}

	public static HeavyRackBlockEntity rack(GameTestHelper helper, BlockPos rel, Direction facing) {
		helper.setBlock(rel, ServusShuttlesBlocks.HEAVY_RACK.get().defaultBlockState()
				.setValue(HeavyRackBlock.FACING, facing));
		return helper.getBlockEntity(rel, HeavyRackBlockEntity.class);
	}

	public static ShuttleGarageBlockEntity garage(GameTestHelper helper, BlockPos rel, Direction facing,
			int shuttles) {
		helper.setBlock(rel, ServusShuttlesBlocks.SHUTTLE_GARAGE.get().defaultBlockState()
				.setValue(ShuttleGarageBlock.FACING, facing));
		ShuttleGarageBlockEntity garage = helper.getBlockEntity(rel, ShuttleGarageBlockEntity.class);
		for (int i = 0; i < shuttles; i++) {
			// Each shuttle must be accepted. A count of 0 adds none and asserts nothing.
			helper.assertTrue(garage.addShuttle(), "the garage takes a shuttle");
		}
		return garage;
	}

	/** An inbound station facing [facing]. */
	public static InboundStationBlockEntity inbound(GameTestHelper helper, BlockPos rel, Direction facing) {
		helper.setBlock(rel, ServusShuttlesBlocks.INBOUND_STATION.get().defaultBlockState()
				.setValue(InboundStationBlock.FACING, facing));
		return helper.getBlockEntity(rel, InboundStationBlockEntity.class);
	}

	/** An outbound station facing [facing]. */
	public static OutboundStationBlockEntity outbound(GameTestHelper helper, BlockPos rel, Direction facing) {
		helper.setBlock(rel, ServusShuttlesBlocks.OUTBOUND_STATION.get().defaultBlockState()
				.setValue(OutboundStationBlock.FACING, facing));
		return helper.getBlockEntity(rel, OutboundStationBlockEntity.class);
	}

	/** A rail shaped for its neighbours, the way a survival placement shapes it. */
	public static void rail(GameTestHelper helper, BlockPos rel) {
		// The shape is worked out from the neighbours present at this call. Rails placed next to
		// it afterwards were not part of that calculation.
		BlockState state = Block.updateFromNeighbourShapes(
				ServusShuttlesBlocks.RAIL.get().defaultBlockState(), helper.getLevel(),
				helper.absolutePos(rel));
		helper.setBlock(rel, state);
	}

	/**
	 * A shaped rail on a stone block.
	 */
	public static void railOnStone(GameTestHelper helper, BlockPos rel) {
		// The stone goes in before the rail, so the rail is shaped with its support already
		// placed.
		stone(helper, rel.below());
		rail(helper, rel);
	}

	/** A dense rail row along +X at [z], from [fromX] to [toX], each block on its own stone. */
	public static void railRow(GameTestHelper helper, int fromX, int toX, int z) {
		for (int x = fromX; x <= toX; x++) {
			stone(helper, new BlockPos(x, 0, z));
			// Default rail state, unshaped, unlike rail().
			helper.setBlock(new BlockPos(x, 1, z), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
		}
	}

	public static void stone(GameTestHelper helper, BlockPos rel) {
		helper.setBlock(rel, Blocks.STONE.defaultBlockState());
	}

	/** Puts stacks straight into the rack's grid, asserting that all of them fit. */
	public static void stock(GameTestHelper helper, BlockPos rack, ItemStack... stacks) {
		helper.assertTrue(put(helper.getBlockEntity(rack, HeavyRackBlockEntity.class), stacks),
				"the rack takes the test stock");
	}

	/** Inserts stacks into a rack's grid, true when everything fit. */
	public static boolean put(HeavyRackBlockEntity rack, ItemStack... stacks) {
		boolean all = true;
		for (ItemStack stack : stacks) {
			// Inserts from a copy, so the caller's stacks are only read.
			ItemStack left = stack.copy();
			// Slots are tried in order until nothing is left. A stack that does not fit still lets
			// later stacks be tried, but the result turns false. With no stacks the result is
			// true.
			for (int slot = 0; slot < rack.items().getSlots() && !left.isEmpty(); slot++) {
				left = rack.items().insertItem(slot, left, false);
			}
			all &= left.isEmpty();
		}
		return all;
	}

	/** Fills every slot of a rack: empty ones with full stacks of [item], others up to their maximum. */
	public static void fill(HeavyRackBlockEntity rack, Item item) {
		for (int slot = 0; slot < rack.items().getSlots(); slot++) {
			ItemStack held = rack.items().getStackInSlot(slot);
			// An empty slot is offered a full default stack, for example 64 cobblestone. A filled
			// slot is offered its own item at max count, and whatever the slot refuses is
			// discarded.
			rack.items().insertItem(slot, held.isEmpty()
					? new ItemStack(item, item.getDefaultMaxStackSize())
					: held.copyWithCount(held.getMaxStackSize()), false);
		}
	}

	public static int count(HeavyRackBlockEntity rack, Item item) {
		return count(rack.items(), item);
	}

	public static int count(ItemSlots slots, Item item) {
		int total = 0;
		for (int slot = 0; slot < slots.getSlots(); slot++) {
			ItemStack stack = slots.getStackInSlot(slot);
			if (stack.is(item)) {
				total += stack.getCount();
			}
		}
		return total;
	}

	/** The ONLINE state the node's block shows. */
	public static boolean lit(GameTestHelper helper, BlockPos rel) {
		// getValue throws if the block at [rel] has no ONLINE property, so [rel] must hold a
		// storage node.
		return helper.getBlockState(rel).getValue(StorageNodeBlocks.ONLINE);
	}

	/** The ACTIVITY state the node's block shows. */
	public static StorageNodeBlocks.Activity activity(GameTestHelper helper, BlockPos rel) {
		return helper.getBlockState(rel).getValue(StorageNodeBlocks.ACTIVITY);
	}

	/**
	 * Whether the node shows BLOCKED.
	 */
	public static boolean blocked(GameTestHelper helper, BlockPos rel) {
		return activity(helper, rel) == StorageNodeBlocks.Activity.BLOCKED;
	}
}
