package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * The farm rig for the gametests: the controller at {@code (0,1,6)}, a row of rails at {@code y=1 z=6} and a field
 * head at {@code (8,1,6)}. The rack sits at {@code (2,1,5)}, the garage at {@code (1,1,7)} keeps the farm shuttles.
 * Stone lies under every rail.
 */
final class FarmFixtures {
  static final int RAIL_Z = 6;
  static final BlockPos CONTROLLER = new BlockPos(0, 1, 6);
  static final BlockPos GARAGE = new BlockPos(1, 1, 7);
  static final BlockPos RACK = new BlockPos(2, 1, 5);
  static final BlockPos HEAD = new BlockPos(8, 1, 6);

  record Farm(FieldHeadBlockEntity head, ShuttleGarageBlockEntity garage, HeavyRackBlockEntity rack) {
  }

  private FarmFixtures() {
  }

  /**
   * A farm shuttle carrying the tool module of the given kind.
   */
  static ItemStack shuttleWith(Item tool) {
    ItemStack shuttle = new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get());
    ShuttleModules.set(shuttle, ShuttleModules.EMPTY.withTool(Optional.of(tool)));
    return shuttle;
  }

  /**
   * Rails, garage with {@code shuttle} in slot 0, rack, the head and fast timing.
   */
  static Farm farm(GameTestHelper helper, ItemStack shuttle) {
    // These set the shared stats manager instance, so the short timings outlive the test that sets
    // them.
    ShuttlesStatsManager.INSTANCE.setFieldWorkTicks(2);
    ShuttlesStatsManager.INSTANCE.setFieldCheckInterval(5);

    WarehouseFixtures.controller(helper, CONTROLLER);
    // warehouse rails up to x=3, farm rails beyond (the head sits at x=8)
    for (int x = 1; x <= 7; x++)
      FieldFixtures.rail(helper, new BlockPos(x, 1, RAIL_Z),
          x <= 3 ? (Block) ServusShuttlesBlocks.RAIL.get() : (Block) ServusShuttlesBlocks.FARM_RAIL.get());

    ShuttleGarageBlockEntity garage = WarehouseFixtures.garage(helper, GARAGE, Direction.SOUTH, 0);
    HeavyRackBlockEntity rack = WarehouseFixtures.rack(helper, RACK, Direction.SOUTH);
    FieldHeadBlockEntity head = FieldFixtures.head(helper, HEAD);
    // Slot 0 takes the working shuttle; carrier fills slot 1.
    garage.shuttles().setStackInSlot(0, shuttle);
    return new Farm(head, garage, rack);
  }

  /**
   * Puts a spare shuttle into the second slot of the farm garage.
   */
  static void carrier(Farm farm) {
    farm.garage().shuttles().setStackInSlot(1, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
  }

  static WarehouseNetwork network(GameTestHelper helper) {
    // Throws if the controller has not formed a network yet.
    return helper.getBlockEntity(CONTROLLER, WarehouseControllerBlockEntity.class).network().orElseThrow();
  }

  /**
   * The out-slot stock of the farm garage.
   */
  static int out(GameTestHelper helper) {
    return network(helper).garageOut(helper.absolutePos(GARAGE));
  }

  /**
   * Nothing dropped into the level.
   */
  static boolean noItemsLying(GameTestHelper helper) {
    return helper.getEntities(EntityType.ITEM).isEmpty();
  }
}
