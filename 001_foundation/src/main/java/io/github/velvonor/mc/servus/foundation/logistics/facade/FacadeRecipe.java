package io.github.velvonor.mc.servus.foundation.logistics.facade;

import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsRecipes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

/**
 * One nugget and one facadeable block make facades of that block.
 *
 * <p>The block comes from the host stack's {@link BlockItem}.
 */
public class FacadeRecipe extends CustomRecipe {

    /** Facades made per craft. */
    public static final int RESULT_COUNT = 6;

    /**
     * The constructor is private, so this single instance is the only one.
     */
    public static final FacadeRecipe INSTANCE = new FacadeRecipe();

    private FacadeRecipe() {}

    /** Whether {@code block} can host a facade: a solid full cube without a block entity. */
    public static boolean isFacadeable(final Block block) {
        final BlockState state = block.defaultBlockState();
        // The default state is judged against an empty world at the origin, so the test depends on
        // the block alone. Any block with a block entity is refused.
        return !state.hasBlockEntity()
                && state.isSolidRender()
                && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /**
     * The host block when the input is valid: exactly one facadeable block item plus exactly one nugget. Anything else yields null.
     */
    private static Block facadeBlock(final CraftingInput input) {
        Block block = null;
        boolean nugget = false;
        for (int i = 0; i < input.size(); i++) {
            final ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            // Only the first nugget is taken. A second nugget falls to the block check, fails it
            // unless it is a facadeable block item, and voids the recipe.
            if (stack.is(Tags.Items.NUGGETS) && !nugget) {
                nugget = true;
            } else if (block == null && stack.getItem() instanceof BlockItem blockItem && isFacadeable(blockItem.getBlock())) {
                block = blockItem.getBlock();
            } else {
                return null; // a foreign item, or a second block
            }
        }
        // Needs both parts: a block alone, a nugget alone or an empty grid yields null.
        return nugget ? block : null;
    }

    @Override
    public boolean matches(final CraftingInput input, final Level level) {
        return facadeBlock(input) != null;
    }

    @Override
    public ItemStack assemble(final CraftingInput input) {
        final Block block = facadeBlock(input);
        // The input is checked again here, so an input that does not match gives EMPTY rather than
        // a facade.
        return block == null ? ItemStack.EMPTY : FacadeItem.of(block, RESULT_COUNT);
    }

    @Override
    public RecipeSerializer<FacadeRecipe> getSerializer() {
        return ServusLogisticsRecipes.FACADE.get();
    }
}
