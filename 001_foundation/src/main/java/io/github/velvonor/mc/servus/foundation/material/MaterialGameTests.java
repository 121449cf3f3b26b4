/*
 * Game tests for the stone material kind. The first test resolves the kind's fallback id and
 * block. The second checks which items the stones tag admits. The third builds a MaterialRecipe by
 * hand and asserts which material its assembled result carries. Each test runs its assertions and
 * then calls succeed within a 20-tick timeout.
 */
package io.github.velvonor.mc.servus.foundation.material;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;

import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.block.Blocks;

/**
 * Game tests for the stone material: its default block, its ingredient tag,
 * and the material recipe picking the inputs' majority.
 */
public final class MaterialGameTests {

    private MaterialGameTests() {
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void stoneKindDefaultsToBricks(GameTestHelper helper) {
        // A null id skips the registry check in Material.or and returns the kind's default block
        // id, which is minecraft:bricks for STONE.
        helper.assertTrue(
                Identifier.withDefaultNamespace("bricks").equals(Material.or(null, MaterialKind.STONE)),
                "the stone default is bricks, got " + Material.or(null, MaterialKind.STONE)
        );
        // Material.block looks that id up in the block registry, so an identity comparison against
        // the vanilla Bricks block is enough.
        helper.assertTrue(
                Material.block(null, MaterialKind.STONE) == Blocks.BRICKS,
                "the stone default block is Bricks"
        );
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void stoneTagHoldsFullCubes(GameTestHelper helper) {
        // These checks depend on the stones tag data loaded in the test world: three full-block
        // stones must be members, and a slab must not be.
        helper.assertTrue(new ItemStack(Items.STONE_BRICKS).is(MaterialKind.STONES), "Stone Bricks are a stone");
        helper.assertTrue(new ItemStack(Items.POLISHED_DEEPSLATE).is(MaterialKind.STONES), "Polished Deepslate is a stone");
        helper.assertTrue(new ItemStack(Items.CUT_SANDSTONE).is(MaterialKind.STONES), "Cut Sandstone is a stone");
        helper.assertFalse(new ItemStack(Items.STONE_BRICK_SLAB).is(MaterialKind.STONES), "a Stone Brick Slab is no stone");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void stoneRecipePicksMajority(GameTestHelper helper) {
        // The ingredient is built from the tag's registry entry. getOrThrow fails the test if the
        // tag is not bound in this world.
        Ingredient stone = Ingredient.of(helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.ITEM)
                .getOrThrow(MaterialKind.STONES));
        // The pattern is a single row of three stone slots. The result is a brick wall, and STONE
        // tells assemble which tag to read unstamped inputs from.
        MaterialRecipe recipe = new MaterialRecipe(
                new Recipe.CommonInfo(true),
                new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.BUILDING, ""),
                ShapedRecipePattern.of(Map.of('S', stone), "SSS"),
                new ItemStackTemplate(Items.BRICK_WALL),
                MaterialKind.STONE
        );

        // The 3 by 1 grid holds no stamped stacks, so each block's own id counts: stone_bricks,
        // bricks, stone_bricks.
        CraftingInput input = CraftingInput.of(3, 1, List.of(
                new ItemStack(Items.STONE_BRICKS),
                new ItemStack(Items.BRICKS),
                new ItemStack(Items.STONE_BRICKS)
        ));
        helper.assertTrue(recipe.matches(input, helper.getLevel()), "the grid matches the stone recipe");

        // The three collected ids go to MaterialPick. The test expects minecraft:stone_bricks, the
        // id that appears twice out of three.
        Identifier carried = recipe.assemble(input).get(MaterialContent.MATERIAL.get());
        helper.assertTrue(
                Identifier.withDefaultNamespace("stone_bricks").equals(carried),
                "the result carries stone bricks, got " + carried
        );
        helper.succeed();
    }
}
