// Stand-in for NeoForge's own capabilities of vanilla blocks: chests, hoppers and furnaces hold items, cauldrons water or lava.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.neoforged.neoforge.transfer.fluid.CauldronFluidHandler;
import net.neoforged.neoforge.transfer.item.ContainerItemHandler;

// Registered once, after the mods, so a mod's own provider for a vanilla block is asked first.
public final class VanillaCapabilities {
    private static final FuelValues FUEL = FuelValues.vanillaBurnTimes();
    private static boolean registered;

    private VanillaCapabilities() {
    }

    public static void register(RegisterCapabilitiesEvent event) {
        if (registered) return;
        registered = true;
        event.registerBlockEntity(Capabilities.Item.BLOCK, ChestBlockEntity.TYPE, (chest, side) -> ContainerItemHandler.of(chest));
        event.registerBlockEntity(Capabilities.Item.BLOCK, HopperBlockEntity.TYPE, (hopper, side) -> ContainerItemHandler.of(hopper));
        event.registerBlockEntity(Capabilities.Item.BLOCK, FurnaceBlockEntity.TYPE, VanillaCapabilities::furnace);
        event.registerBlock(Capabilities.Fluid.BLOCK, (level, pos, state, entity, side) -> new CauldronFluidHandler(level, pos),
                Blocks.CAULDRON, Blocks.WATER_CAULDRON, Blocks.LAVA_CAULDRON);
    }

    // Input from above, fuel from the sides, the result from below; no side puts anything into the result slot.
    private static ContainerItemHandler furnace(Container furnace, Direction side) {
        int[] slots = side == null ? new int[] {0, 1, 2} : side == Direction.UP ? new int[] {0} : side == Direction.DOWN ? new int[] {2} : new int[] {1};
        return new ContainerItemHandler(furnace, slots, (slot, item) -> slot == 0 || slot == 1 && FUEL.burnDuration(item.toStack(1)) > 0, true);
    }
}
