/*
 * Game tests that place machines in a test structure and check them through the world. A side set
 * to PULL must draw the coal but leave the diamonds in a neighbouring chest. The front face must
 * stay DISABLED whatever the side config says. Both burner machines must expose an upkeep of 16
 * coal on every face, with a count that follows the fuel slot. A coal generator next to a data
 * duct must join the network with only the upkeep role. Positions are relative to the test and are
 * made absolute before world lookups.
 */
package io.github.velvonor.mc.servus.foundation.machine;

import io.github.velvonor.mc.servus.foundation.data.DataMember;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlock;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorGameTests;
import io.github.velvonor.mc.servus.foundation.machine.pump.BurnerPumpBlock;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.production.UpkeepHolder;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;

/** Game tests for the machine base: sides, upkeep and the data line. */
public final class MachineBaseGameTests {

  /**
   * Relative position. The air check in the upkeep test looks four blocks east of it, at (7, 2,
   * 3), where nothing was placed.
   */
  private static final BlockPos POS = new BlockPos(3, 2, 3);

  private MachineBaseGameTests() {
  }

  private static UpkeepHolder upkeep(GameTestHelper helper, BlockPos pos, Direction side) {
    // Queries the block capability for one side and returns null where the block offers no upkeep,
    // which the air check relies on.
    return helper.getLevel().getCapability(
        ServusFoundationCapabilities.UPKEEP, helper.absolutePos(pos), side);
  }

  /** A side set to PULL takes from the chest next to it. */
  @ServusGameTest(timeoutTicks = 100)
  public static void machinePullsFromNeighbour(GameTestHelper helper) {
    CoalGeneratorGameTests.place(helper, POS, Direction.NORTH);
    var chestPos = POS.west();
    helper.setBlock(chestPos, Blocks.CHEST.defaultBlockState());
    var chest = helper.getBlockEntity(chestPos, ChestBlockEntity.class);
    chest.setItem(0, new ItemStack(Items.COAL, 4));
    chest.setItem(1, new ItemStack(Items.DIAMOND, 3));

    var generator = helper.getBlockEntity(POS, MachineBlockEntity.class);
    // Checked before the config change, so a wrong mapping fails with this message instead of a
    // timeout.
    helper.assertTrue(generator.relativeSide(Direction.WEST) == RelativeSide.RIGHT,
        "west is the right side of a machine facing north, as the player sees it");
    // Set through the relative side, so the test also covers the mapping from RIGHT back to the
    // west face.
    generator.sideConfig().set(RelativeSide.RIGHT, SideMode.PULL);

    // Both must hold on the same tick: all coal gone and the diamonds untouched, retried each tick
    // until the 100-tick timeout.
    helper.succeedWhen(() -> {
      helper.assertTrue(chest.countItem(Items.COAL) == 0, "the coal should have been pulled in");
      helper.assertTrue(chest.countItem(Items.DIAMOND) == 3, "the diamonds stay in the chest");
    });
  }

  /** the front stays closed: it cannot be cycled or set, and nothing goes in there */
  @ServusGameTest(timeoutTicks = 60)
  public static void machineFrontIsClosed(GameTestHelper helper) {
    CoalGeneratorGameTests.place(helper, POS, Direction.NORTH);
    var generator = helper.getBlockEntity(POS, MachineBlockEntity.class);

    helper.assertTrue(generator.sideMode(Direction.NORTH) == SideMode.DISABLED, "the front starts closed");
    // cycleFace returns the resulting mode, which must still be DISABLED.
    helper.assertTrue(generator.cycleFace(Direction.NORTH) == SideMode.DISABLED, "the front cannot be cycled");

    // a front mode set directly on the config is still ignored
    generator.sideConfig().set(RelativeSide.FRONT, SideMode.INPUT);
    helper.assertTrue(generator.sideMode(Direction.NORTH) == SideMode.DISABLED, "the front cannot be set");

    var front = ItemView.of(helper.getLevel().getCapability(
        Capabilities.Item.BLOCK, helper.absolutePos(POS), Direction.NORTH));
    // Passes when there is no handler at the front, or when a real insert of 4 coal returns all 4
    // as the remainder.
    helper.assertTrue(front == null || front.insertItem(0, new ItemStack(Items.COAL, 4), false).getCount() == 4,
        "nothing goes in at the front");
    helper.succeed();
  }

  /** Every burner machine exposes its upkeep on all sides. */
  @ServusGameTest(timeoutTicks = 40)
  public static void burnerMachinesExposeUpkeep(GameTestHelper helper) {
    // two-block machines get their upper half placed as well
    List<Block> burners = List.of(MachineContent.BURNER_PUMP.get(), MachineContent.COAL_GENERATOR.get());
    for (int i = 0; i < burners.size(); i++) {
      // Machines sit two apart along x, at (2, 2, 3) and (4, 2, 3), so the index of each block
      // sets its position and each upper half at y 3 has its own space.
      var pos = new BlockPos(2 + 2 * i, 2, 3);
      helper.setBlock(pos, burners.get(i).defaultBlockState());
      if (burners.get(i) instanceof BurnerPumpBlock pump) {
        helper.setBlock(pos.above(), pump.upperOf(pump.defaultBlockState()));
      }
      if (burners.get(i) instanceof CoalGeneratorBlock generator) {
        helper.setBlock(pos.above(), generator.upperOf(generator.defaultBlockState()));
      }
      // the upkeep is exposed on every side
      for (var side : Direction.values()) {
        var holder = upkeep(helper, pos, side);
        helper.assertTrue(holder != null, burners.get(i) + " should expose upkeep on " + side);
        helper.assertTrue(holder.upkeepItem().is(Items.COAL) && holder.upkeepLevel() == 16,
            burners.get(i) + " should keep 16 coal, got " + holder.upkeepItem() + " " + holder.upkeepLevel());
        helper.assertTrue(holder.upkeepCount() == 0, "an empty fuel slot counts 0");
      }
    }

    // the count follows the fuel slot, read through the capability
    var generatorPos = new BlockPos(4, 2, 3);
    var generator = helper.getBlockEntity(generatorPos, CoalGeneratorBlockEntity.class);
    generator.inventory().setStackInSlot(0, new ItemStack(Items.COAL, 5));
    helper.assertTrue(upkeep(helper, generatorPos, Direction.NORTH).upkeepCount() == 5,
        "5 coal in the fuel slot count 5");
    // Same count but a different item brings the count to 0, since only the upkeep item is
    // counted.
    generator.inventory().setStackInSlot(0, new ItemStack(Items.CHARCOAL, 5));
    helper.assertTrue(upkeep(helper, generatorPos, Direction.NORTH).upkeepCount() == 0,
        "charcoal is not the upkeep item");

    // a block without a machine has no upkeep
    helper.assertTrue(upkeep(helper, POS.east(4), Direction.NORTH) == null, "air has no upkeep");
    helper.succeed();
  }

  private static Optional<DataMember> member(
      GameTestHelper helper, BlockPos duct, BlockPos pos) {
    // Empty when no network is found at the duct or no member sits at pos; both positions are made
    // absolute first.
    return DataNetworks.networkAt(helper.getLevel(), helper.absolutePos(duct))
        .flatMap(network -> network.dataMembers().stream()
            .filter(member -> member.pos().equals(helper.absolutePos(pos)))
            .findFirst());
  }

  /** the generator joins the data line with the upkeep role only */
  @ServusGameTest(timeoutTicks = 60)
  public static void generatorJoinsTheDataLineForUpkeep(GameTestHelper helper) {
    var generator = new BlockPos(5, 2, 3);
    var duct = new BlockPos(4, 2, 3);
    CoalGeneratorGameTests.place(helper, generator, Direction.NORTH);
    // The duct at x 4 touches the generator at x 5, so the generator can join the duct's network.
    GameTestSteps.duct(helper, duct, Line.DATA);

    helper.succeedWhen(() -> {
      var member = member(helper, duct, generator).orElse(null);
      // Compared against a one-element set, so an extra role fails the test just as a missing one
      // does.
      helper.assertTrue(member != null && member.roles().equals(Set.of(DataRole.UPKEEP)),
          "the generator should be upkeep only, got " + member);
    });
  }
}
