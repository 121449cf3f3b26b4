package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/** Gantry gametest fixtures. */
final class GantryFixtures {

  private GantryFixtures() {}

  /** Lays a straight rail run along Z at {@code x}, from {@code fromZ} to {@code toZ}, on stone. */
  static void railAlongZ(GameTestHelper helper, int x, int fromZ, int toZ) {
    // Stone goes at y 0 and rail at y 1, so the run sits at RAIL's height only while RAIL.getY()
    // is 1.
    for (int z = fromZ; z <= toZ; z++) {
      for (int dx = -1; dx <= 1; dx++) {
        // The stone is three wide so a gantry's legs have footing on both sides.
        WarehouseFixtures.stone(helper, new BlockPos(x + dx, 0, z));
      }
      helper.setBlock(new BlockPos(x, 1, z), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
    }
    // Re-shape each rail once all of them are in place.
    for (int z = fromZ; z <= toZ; z++) {
      shape(helper, new BlockPos(x, 1, z));
    }
  }

  /** Re-runs the shape update on one block — {@code setBlock} updates neighbours, not itself. */
  static void shape(GameTestHelper helper, BlockPos pos) {
    // This recomputes the state from all neighbours of the block and writes it back.
    helper.setBlock(
        pos,
        Block.updateFromNeighbourShapes(
            helper.getBlockState(pos), helper.getLevel(), helper.absolutePos(pos)));
  }

  /** A fresh player holding {@code gantry}, clicking the rail at {@code rail}. */
  static ItemStack use(GameTestHelper helper, BlockPos rail, ItemStack gantry) {
    var player = TestPlayers.holding(helper, gantry);
    // The click consumes from this same stack.
    TestPlayers.useOnTop(helper, player, gantry, rail);
    // Callers read its count afterwards to tell placed (empty) from refused (count 1).
    return gantry; // used in place
  }

  /** Places a gantry over the rail at {@code rail} and returns its master. */
  static FluidGantryBlockEntity place(GameTestHelper helper, BlockPos rail) {
    use(helper, rail, new ItemStack(ServusShuttlesItems.FLUID_GANTRY.get()));
    return master(helper, rail);
  }

  /** The master (left-low) of the gantry whose foot is the rail at {@code rail}. */
  static FluidGantryBlockEntity master(GameTestHelper helper, BlockPos rail) {
    // The master is the left-low part, one block west of the rail.
    return helper.getBlockEntity(rail.west(), FluidGantryBlockEntity.class);
  }

  /** Loose {@link ServusShuttlesItems#FLUID_GANTRY gantry items} near {@code pos}. */
  static List<ItemStack> droppedGantries(GameTestHelper helper, BlockPos pos) {
    // This gathers gantry items within 2 blocks of pos; the test asserts only one comes from a
    // whole gantry.
    return helper
        .getLevel()
        .getEntitiesOfClass(ItemEntity.class, new AABB(helper.absolutePos(pos)).inflate(2.0))
        .stream()
        .map(ItemEntity::getItem)
        .filter(stack -> stack.is(ServusShuttlesItems.FLUID_GANTRY.get()))
        .toList();
  }
}
