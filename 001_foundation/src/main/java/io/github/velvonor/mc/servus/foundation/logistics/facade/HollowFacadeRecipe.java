package io.github.velvonor.mc.servus.foundation.logistics.facade;

import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsRecipes;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Eight facades of the same block around an empty centre of a 3x3 grid become hollow facades of that block.
 */
public class HollowFacadeRecipe extends CustomRecipe {

    /** Hollow facades made per craft, one per facade in the ring. */
    public static final int RESULT_COUNT = 8;

    /** Slot index of the grid's centre. */
    private static final int CENTRE = 4;

    public static final HollowFacadeRecipe INSTANCE = new HollowFacadeRecipe();

    private HollowFacadeRecipe() {}

    /** The host block when the grid holds eight of the same facade around an empty centre. */
    private static Block ringBlock(final CraftingInput input) {
        // Only a 3x3 input can hold a full ring. Slots are row-major, so the centre is row 1,
        // column 1, index 1*3+1 = 4.
        if (input.width() != 3 || input.height() != 3 || !input.getItem(CENTRE).isEmpty()) {
            return null;
        }
        Block block = null;
        for (int i = 0; i < input.size(); i++) {
            if (i == CENTRE) {
                continue;
            }
            final ItemStack stack = input.getItem(i);
            // Only full facades count; a hollow facade in the ring voids the recipe.
            if (!stack.is(ServusLogisticsItems.FACADE.get())) {
                return null;
            }
            // A facade without a block reads as stone, so it matches a ring of stone facades.
            final Block slot = FacadeItem.blockOf(stack);
            if (block == null) {
                block = slot;
            } else if (block != slot) {
                return null; // mixed rings read as no ring at all
            }
        }
        // Never null here: all eight ring slots passed, and the first one set the block.
        return block;
    }

    @Override
    public boolean matches(final CraftingInput input, final Level level) {
        return ringBlock(input) != null;
    }

    @Override
    public ItemStack assemble(final CraftingInput input) {
        final Block block = ringBlock(input);
        return block == null ? ItemStack.EMPTY : FacadeItem.of(block, RESULT_COUNT, true);
    }

    @Override
    public RecipeSerializer<HollowFacadeRecipe> getSerializer() {
        return ServusLogisticsRecipes.HOLLOW_FACADE.get();
    }
}
