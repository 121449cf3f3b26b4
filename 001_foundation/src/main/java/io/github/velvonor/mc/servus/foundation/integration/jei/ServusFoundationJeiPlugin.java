/*
 * Registers the mod's JEI content: the milling category with the mill as its catalyst, and milling
 * recipes read from the client's current level. It also adds example crafting recipes for the
 * fluid tank and for facades, built in code, plus an info page for example facades and the ghost
 * drop handler for duct filters. Facade and hollow facade items get a subtype interpreter keyed on
 * their cladded block, so each block's facade appears as its own entry. Every example recipe
 * shares one common info and one book info.
 */
package io.github.velvonor.mc.servus.foundation.integration.jei;

import io.github.velvonor.mc.servus.foundation.logistics.client.UtilityDuctScreen;
import io.github.velvonor.mc.servus.foundation.logistics.facade.FacadeItem;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankItem;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;

/**
 * JEI integration: the milling recipe category, one subtype per facade block, example crafting recipes
 * for the fluid tank and for solid and hollow facades, facade info text, and ghost drags onto the
 * utility duct filter.
 */
@JeiPlugin
public final class ServusFoundationJeiPlugin implements IModPlugin {

    private static final Identifier UID = Identifier.fromNamespaceAndPath("servus_foundation", "jei");

    private static final Recipe.CommonInfo INFO = new Recipe.CommonInfo(false);
    /**
     * Puts every example recipe in the miscellaneous crafting book category with an empty group
     * string.
     */
    private static final CraftingRecipe.CraftingBookInfo BOOK =
            new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.MISC, "");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGhostIngredientHandler(UtilityDuctScreen.class, new DuctFilterGhostHandler());
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // One subtype per cladded block, so facades of different blocks are distinct entries in JEI.
        ISubtypeInterpreter<ItemStack> byBlock = new ISubtypeInterpreter<>() {
            @Override
            public Object getSubtypeData(ItemStack stack, UidContext context) {
                // Stacks whose FacadeItem.blockOf results are equal count as one subtype; stacks
                // with different blocks become separate entries.
                return FacadeItem.blockOf(stack);
            }
        };
        registration.registerSubtypeInterpreter(ServusLogisticsItems.FACADE.get(), byBlock);
        registration.registerSubtypeInterpreter(ServusLogisticsItems.HOLLOW_FACADE.get(), byBlock);
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new MillingRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(new ItemStack(MachineContent.MILL_ITEM.get()), MillingRecipeCategory.TYPE);
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded, no milling recipes are registered, while the example crafting
        // recipes below are still added.
        if (minecraft.level != null) {
            registration.addRecipes(MillingRecipeCategory.TYPE,
                    ServusRecipes.all(minecraft.level, MachineContent.MILLING.get()));
        }

        // An example shaped recipe for the fluid tank, shown with a stone brick floor.
        Ingredient floors = Ingredient.of(Items.STONE_BRICKS, Items.COBBLESTONE, Items.COPPER_BLOCK,
                Items.SMOOTH_STONE, Items.OAK_PLANKS, Items.BRICKS, Items.DEEPSLATE_TILES, Items.POLISHED_ANDESITE);
        // Copper goes in the four corners, glass on the top, left and right edges, and any of the
        // eight floor blocks at bottom centre, with the centre left empty. The shown result is
        // always the stone brick floor tank, whichever floor block fills the slot.
        ShapedRecipePattern tankPattern = ShapedRecipePattern.of(Map.of(
                'C', Ingredient.of(Items.COPPER_INGOT),
                'G', Ingredient.of(Items.GLASS),
                'F', floors), "CGC", "G G", "CFC");
        ShapedRecipe tank = new ShapedRecipe(INFO, BOOK, tankPattern,
                template(FluidTankItem.withFloor(Blocks.STONE_BRICKS)));

        List<RecipeHolder<CraftingRecipe>> recipes = new ArrayList<>();
        recipes.add(new RecipeHolder<>(id("fluid_tank_example"), tank));

        // Per example block: a shapeless facade recipe, and a shaped ring of facades for the hollow facade.
        for (Block block : FacadeItem.EXAMPLES) {
            // One block plus any item from the nuggets tag makes six facades of that block.
            ShapelessRecipe facade = new ShapelessRecipe(INFO, BOOK, template(FacadeItem.of(block, 6)),
                    List.of(Ingredient.of(block), Ingredient.of(BuiltInRegistries.ITEM.getOrThrow(Tags.Items.NUGGETS))));
            // The recipe id comes from the block's registry path; for example, a block with path
            // "stone" gives "servus_foundation:jei/facade_stone".
            recipes.add(new RecipeHolder<>(id("facade_" + BuiltInRegistries.BLOCK.getKey(block).getPath()), facade));

            // Eight facades ring an empty centre to make eight hollow facades. The ingredient is
            // built from a one-count facade stack of this block, so it carries that block's
            // component data.
            ShapedRecipePattern ring = ShapedRecipePattern.of(Map.of(
                    'F', DataComponentIngredient.of(false, FacadeItem.of(block, 1))), "FFF", "F F", "FFF");
            ShapedRecipe hollow = new ShapedRecipe(INFO, BOOK, ring, template(FacadeItem.of(block, 8, true)));
            recipes.add(new RecipeHolder<>(id("hollow_facade_" + BuiltInRegistries.BLOCK.getKey(block).getPath()),
                    hollow));
        }
        // All example recipes go into the vanilla crafting category in one call, after the loop
        // has built every block's pair.
        registration.addRecipes(RecipeTypes.CRAFTING, recipes);

        // The info page is attached to both the solid and the hollow example stacks.
        List<ItemStack> facades = new ArrayList<>(FacadeItem.examples());
        facades.addAll(FacadeItem.hollowExamples());
        registration.addItemStackInfo(facades,
                Component.translatable("jei.servus_foundation.facade.info"));
    }

    private static ItemStackTemplate template(ItemStack stack) {
        // Every caller passes a freshly built, non-empty result stack.
        return ItemStackTemplate.fromNonEmptyStack(stack);
    }

    private static ResourceKey<Recipe<?>> id(String path) {
        // Every example recipe id lands under the jei path of the mod's namespace; for example,
        // "fluid_tank_example" becomes "servus_foundation:jei/fluid_tank_example".
        return ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("servus_foundation",
                "jei/" + path));
    }
}
