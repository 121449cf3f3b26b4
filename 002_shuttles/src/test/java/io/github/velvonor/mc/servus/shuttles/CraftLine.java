/*
 * Test fixture that lays the production line out at fixed absolute positions in a ShuttlesWorld
 * and then hands back its pattern storage and terminal entities. build places the warehouse under
 * the controller, the optional planks, the terminal wiring, the crafting station, the ducts, the
 * pattern storage and its pattern, and finally the CPU cube; patterns and terminal cast whatever
 * block entity stands at their positions, so they are meant for use after build.
 */
package io.github.velvonor.mc.servus.shuttles;

import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlock;
import io.github.velvonor.mc.servus.shuttles.gametest.CpuBuild;
import io.github.velvonor.mc.servus.shuttles.gametest.MiniWarehouse;
import io.github.velvonor.mc.servus.shuttles.gametest.TerminalWiring;
import io.github.velvonor.mc.servus.shuttles.gametest.WarehouseFixtures;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlock;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A warehouse with a production line, as a player builds it: controller, rails, racks and a garage, a terminal
 * over a packing station, a crafting station with a pattern storage holding planks-to-sticks, data ducts
 * joining them and a formed 3x3x3 CPU.
 */
public final class CraftLine {
    public static final BlockPos CONTROLLER = new BlockPos(2, 1, 2);
    /**
     * South of the controller, at (2, 1, 3); the terminal itself sits wherever
     * TerminalWiring.terminalPos derives from this.
     */
    public static final BlockPos ACCESS = CONTROLLER.south();
    public static final BlockPos RACK = new BlockPos(1, 0, 2);
    public static final BlockPos STATION = new BlockPos(4, 1, 2);
    public static final BlockPos PATTERNS = new BlockPos(4, 3, 2);
    public static final BlockPos CPU = new BlockPos(6, 1, 1);
    /**
     * The ducts run from (3,2,3) east to (4,2,3), north to (4,2,2) between the station below and
     * the pattern storage above, then east to (5,2,2); each step moves one cell.
     */
    private static final List<BlockPos> DUCTS = List.of(new BlockPos(3, 2, 3), new BlockPos(4, 2, 3),
            new BlockPos(4, 2, 2), new BlockPos(5, 2, 2));

    private CraftLine() {
    }

    /** Two planks stacked in a column make four sticks. */
    public static EncodedPattern sticks() {
        ItemStack planks = new ItemStack(Items.OAK_PLANKS);
        // Grid slots 1 and 4 hold the planks and the list ends at slot 4, so no later slot is
        // listed at all.
        return new EncodedPattern(Identifier.fromNamespaceAndPath("servus_test", "sticks"),
                List.of(ItemStack.EMPTY, planks, ItemStack.EMPTY, ItemStack.EMPTY, planks),
                new ItemStack(Items.STICK, 4));
    }

    /** The line with {@code planks} oak planks in stock; the sticks pattern stored when asked. */
    public static void build(ShuttlesWorld world, int planks, boolean pattern) {
        var helper = world.helper;
        MiniWarehouse.under(helper, CONTROLLER);
        // A count of zero or less skips stocking, leaving the rack empty.
        if (planks > 0) {
            WarehouseFixtures.stock(helper, RACK, new ItemStack(Items.OAK_PLANKS, planks));
        }
        TerminalWiring.place(helper, ACCESS);
        helper.setBlock(STATION, ServusShuttlesBlocks.CRAFTING_STATION.get().defaultBlockState()
                .setValue(CraftingStationBlock.FACING, Direction.NORTH));
        for (BlockPos duct : DUCTS) {
            TerminalWiring.dataDuct(helper, duct);
        }
        helper.setBlock(PATTERNS, ServusShuttlesBlocks.PATTERN_STORAGE.get().defaultBlockState()
                .setValue(PatternStorageBlock.FACING, Direction.NORTH));
        if (pattern) {
            // Slot 0 is written only after the storage block is placed, since patterns() reads its
            // block entity.
            patterns(world).set(0, sticks());
        }
        CpuBuild.formCube(helper, CPU);
    }

    public static PatternStorageBlockEntity patterns(ShuttlesWorld world) {
        return (PatternStorageBlockEntity) world.level.getBlockEntity(PATTERNS);
    }

    public static StorageTerminalBlockEntity terminal(ShuttlesWorld world) {
        return (StorageTerminalBlockEntity) world.level.getBlockEntity(TerminalWiring.terminalPos(ACCESS));
    }

    public static BlockPos terminalPos() {
        return TerminalWiring.terminalPos(ACCESS);
    }
}
