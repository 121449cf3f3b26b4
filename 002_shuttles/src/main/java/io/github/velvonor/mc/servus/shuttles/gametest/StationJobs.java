/*
 * Static helpers for the Crafting Station tests: encoded patterns for sticks, planks and a
 * crafting table, block placement for stations and pattern storage facing north, and a quick job
 * assignment that hands back its owner token. Each pattern is an id, a list of five stacks where
 * EMPTY leaves a position unused, and the result stack. Each placement helper sets the block state
 * and then returns its block entity.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlock;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlock;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Crafting Station setups for the hands tests: jobs, patterns, quick assignments. */
final class StationJobs {

  private StationJobs() {}

  /** Planks to sticks, four per craft. */
  static EncodedPattern sticks() {
    // Oak planks sit at list positions 1 and 4, so one craft takes two planks and gives four
    // sticks.
    return new EncodedPattern(
        Identifier.withDefaultNamespace("stick"),
        List.of(
            ItemStack.EMPTY,
            new ItemStack(Items.OAK_PLANKS),
            ItemStack.EMPTY,
            ItemStack.EMPTY,
            new ItemStack(Items.OAK_PLANKS)),
        new ItemStack(Items.STICK, 4));
  }

  /** Log to planks, four per craft. */
  static EncodedPattern planks() {
    return new EncodedPattern(
        Identifier.withDefaultNamespace("oak_planks"),
        List.of(
            ItemStack.EMPTY,
            ItemStack.EMPTY,
            ItemStack.EMPTY,
            ItemStack.EMPTY,
            new ItemStack(Items.OAK_LOG)),
        new ItemStack(Items.OAK_PLANKS, 4));
  }

  /** Four planks to a crafting table. */
  static EncodedPattern craftingTable() {
    ItemStack planks = new ItemStack(Items.OAK_PLANKS);
    // The same one-plank stack is placed at four positions, so one craft takes four planks and
    // gives one crafting table.
    return new EncodedPattern(
        Identifier.withDefaultNamespace("crafting_table"),
        List.of(planks, planks, ItemStack.EMPTY, planks, planks),
        new ItemStack(Items.CRAFTING_TABLE));
  }

  /**
   * Places a north-facing Crafting Station and returns its block entity so callers can assign jobs
   * or read its slots.
   */
  static CraftingStationBlockEntity craftingStation(GameTestHelper helper, BlockPos pos) {
    helper.setBlock(
        pos,
        ServusShuttlesBlocks.CRAFTING_STATION.get().defaultBlockState().setValue(CraftingStationBlock.FACING, Direction.NORTH));
    return helper.getBlockEntity(pos, CraftingStationBlockEntity.class);
  }

  /**
   * Same as craftingStation but for pattern storage; setup fills slot 0 of the returned entity
   * with the sticks pattern.
   */
  static PatternStorageBlockEntity patternStorage(GameTestHelper helper, BlockPos pos) {
    helper.setBlock(
        pos,
        ServusShuttlesBlocks.PATTERN_STORAGE.get().defaultBlockState().setValue(PatternStorageBlock.FACING, Direction.NORTH));
    return helper.getBlockEntity(pos, PatternStorageBlockEntity.class);
  }

  /** Assigns a sticks job and returns its owner. */
  static Object sticksJob(CraftingStationBlockEntity station, int crafts) {
    // A fresh Object is the owner identity; the token is returned even though assign's result is
    // not checked, so callers compare job state themselves.
    Object owner = new Object();
    station.assign(sticks(), crafts, owner);
    return owner;
  }
}
