/*
 * Confirms that the mod's first registered config is a COMMON one, and reads its default values by
 * dotted path. It then shows that the configuration carrot honours the wrench-rotation flag: with
 * the flag on, one use on a furnace top turns the furnace east; with the flag off, a second use
 * leaves it east.
 */
package io.github.velvonor.mc.servus.foundation.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.Test;

class ServusFoundationConfigTest {
    private final MachineWorld world = new MachineWorld();

    @SuppressWarnings("unchecked")
    @Test
    void theCommonConfigIsRegisteredAndTheCarrotReadsIt() {
        ModConfig config = ModList.get().getModContainerById("servus_foundation").orElseThrow().getConfigs().getFirst();
        assertEquals(ModConfig.Type.COMMON, config.getType());
        ModConfigSpec spec = (ModConfigSpec) config.getSpec();
        // Keys join each value's path with dots, for example "wrench.wrenchRotatesBlocks".
        Map<String, Object> defaults = spec.getValues().stream().collect(Collectors.toMap(
                value -> String.join(".", value.getPath()), ModConfigSpec.ConfigValue::getDefault));
        assertEquals(true, defaults.get("wrench.wrenchRotatesBlocks"), defaults.toString());
        assertEquals(49, defaults.get("enderAnchor.maxLoadedChunksPerTeam"), defaults.toString());
        assertEquals(16, ServusFoundationConfig.placementAssistReach());

        ModConfigSpec.ConfigValue<Boolean> rotates = (ModConfigSpec.ConfigValue<Boolean>) spec.getValues().stream()
                .filter(value -> value.getPath().equals(List.of("wrench", "wrenchRotatesBlocks"))).findFirst().orElseThrow();
        BlockPos pos = new BlockPos(0, 64, 0);
        // A furnace starts facing north; one carrot use on its top leaves it facing east.
        world.level.setBlock(pos, Blocks.FURNACE.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack carrot = new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get());
        world.useOn(world.player(), carrot, pos, Direction.UP);
        assertEquals(Direction.EAST, world.level.getBlockState(pos).getValue(FurnaceBlock.FACING));
        // Switched back in finally, so a failing use cannot leave the shared config off for other
        // tests.
        rotates.set(false);
        try {
            world.useOn(world.player(), carrot, pos, Direction.UP);
        } finally {
            rotates.set(true);
        }
        assertEquals(Direction.EAST, world.level.getBlockState(pos).getValue(FurnaceBlock.FACING), "turned off, it turns nothing");
    }
}
