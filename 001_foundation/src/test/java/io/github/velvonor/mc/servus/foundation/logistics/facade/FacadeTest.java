/*
 * Crafts facades and hollow facades through the server's crafting recipes, then checks their
 * effect on a duct. A solid facade closes a face, removing its arm and its item capability, while
 * a hollow one leaves the face open. The second test checks that the recipe refuses a block that
 * has a block entity, and refuses a grid with two nuggets.
 */
package io.github.velvonor.mc.servus.foundation.logistics.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

class FacadeTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();

    /**
     * Finds the first crafting recipe matching a 3 by 3 grid and assembles it; ItemStack.EMPTY
     * means no recipe matched.
     */
    private ItemStack craft(List<ItemStack> grid) {
        CraftingInput input = CraftingInput.of(3, 3, grid);
        return world.level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, world.level)
                .map(holder -> holder.value().assemble(input)).orElse(ItemStack.EMPTY);
    }

    @Test
    void craftedFacadesCoverDuctFacesSolidOrHollow() {
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        // Stone bricks in the centre slot with an iron nugget to their right are expected to yield
        // six facades.
        grid.set(4, new ItemStack(Items.STONE_BRICKS));
        grid.set(5, new ItemStack(Items.IRON_NUGGET));
        ItemStack facades = craft(grid);
        // Eight single facades around an empty centre make eight hollow facades that still name
        // stone bricks as their block.
        List<ItemStack> ring = new ArrayList<>(Collections.nCopies(9, facades.copyWithCount(1)));
        ring.set(4, ItemStack.EMPTY);
        ItemStack hollow = craft(ring);

        assertTrue(facades.is(ServusLogisticsItems.FACADE.get()) && facades.getCount() == 6);
        assertTrue(hollow.is(ServusLogisticsItems.HOLLOW_FACADE.get()) && hollow.getCount() == 8);
        assertEquals(Blocks.STONE_BRICKS, FacadeItem.blockOf(hollow));

        world.chest(A.north());
        world.chest(A.south());
        UtilityDuctBlockEntity duct = world.duct(A, Line.ITEM);
        LogisticsWorld.Tester player = world.player();
        world.useOn(player, facades, A, Direction.NORTH);
        world.useOn(player, hollow, A, Direction.SOUTH);

        // Only the solid stack is counted: six crafted, one placed on the north face.
        assertEquals(5, facades.getCount());
        assertTrue(duct.closed(Direction.NORTH) && !duct.closed(Direction.SOUTH));
        assertFalse(duct.hasArm(Line.ITEM, Direction.NORTH));
        // With the north face closed, the duct offers no item handler on that side. The hollow
        // south face still offers one and keeps its arm to the south chest.
        assertNull(world.level.getCapability(Capabilities.Item.BLOCK, A, Direction.NORTH));
        assertNotNull(world.level.getCapability(Capabilities.Item.BLOCK, A, Direction.SOUTH));
        assertTrue(duct.hasArm(Line.ITEM, Direction.SOUTH));
    }

    @Test
    void onlyAFullBlockWithoutAnEntityAndOneNuggetMakeFacades() {
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        grid.set(0, new ItemStack(Items.CHEST));
        grid.set(1, new ItemStack(Items.IRON_NUGGET));
        assertTrue(craft(grid).isEmpty(), "a block with an entity");
        // Slot 1 still holds the iron nugget, so the grid becomes stone plus an iron and a gold
        // nugget.
        grid.set(0, new ItemStack(Items.STONE));
        grid.set(2, new ItemStack(Items.GOLD_NUGGET));
        assertTrue(craft(grid).isEmpty(), "two nuggets");
    }
}
