/*
 * Generates the crafting recipes for the foundation module during data generation. The nested
 * Runner is the entry point: its base class supplies the registry lookup and recipe output and
 * then calls createRecipeProvider, which builds a provider bound to them. buildRecipes writes
 * shaped recipes for the core foundation items directly to that output. It hands the logistics and
 * machine recipes to their own helper classes, passing the same output, item lookup and
 * unlock-criterion factory. The adapter recipe is saved through a wrapper that MaterialRecipes
 * builds for the wood material.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.adapter.AdapterContent;
import io.github.velvonor.mc.servus.foundation.logistics.datagen.LogisticsDataParts;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.RecipeProvider;
import net.minecraft.data.recipes.ShapedRecipeBuilder;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Items;

/**
 * The constructor is private, so instances come only from Runner.createRecipeProvider, which
 * receives the registries and output from the data generator.
 */
final class ServusFoundationRecipeProvider extends RecipeProvider {
    private ServusFoundationRecipeProvider(HolderLookup.Provider registries, RecipeOutput output) {
        super(registries, output);
    }

    static final class Runner extends RecipeProvider.Runner {
        Runner(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
            super(output, registries);
        }

        @Override
        protected RecipeProvider createRecipeProvider(HolderLookup.Provider registries, RecipeOutput output) {
            return new ServusFoundationRecipeProvider(registries, output);
        }

        @Override
        public String getName() {
            // Name under which the data generator reports this provider's run.
            return "Servus Foundation recipes";
        }
    }

    @Override
    protected void buildRecipes() {
        // A single-column pattern three rows tall: redstone over iron over carrot. Because the
        // pattern is one slot wide, it can sit in any column of the crafting grid. The recipe
        // unlocks once the player holds a carrot.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.TOOLS, ServusFoundationItems.CONFIGURATION_CARROT.get())
                .pattern("R")
                .pattern("I")
                .pattern("C")
                .define('R', Items.REDSTONE)
                .define('I', Items.IRON_INGOT)
                .define('C', Items.CARROT)
                .unlockedBy("has_carrot", this.has(Items.CARROT))
                .save(this.output);
        // Uses the data cable from the logistics registry as an ingredient, so this recipe ties
        // the foundation items to the logistics content. It also unlocks on the cable rather than
        // on the potato.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.TOOLS, ServusFoundationItems.DATA_POTATO.get())
                .pattern("R")
                .pattern("D")
                .pattern("P")
                .define('R', Items.REDSTONE)
                .define('D', ServusLogisticsItems.DATA_CABLE.get())
                .define('P', Items.POTATO)
                .unlockedBy("has_data_cable", this.has(ServusLogisticsItems.DATA_CABLE.get()))
                .save(this.output);
        // Symmetric 3x3 pattern: redstone in the four corners, gold on the four edges and copper
        // in the centre.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.MISC, ServusFoundationItems.SPEED_UPGRADE.get())
                .pattern("RGR")
                .pattern("GCG")
                .pattern("RGR")
                .define('R', Items.REDSTONE)
                .define('G', Items.GOLD_INGOT)
                .define('C', Items.COPPER_INGOT)
                .unlockedBy("has_gold", this.has(Items.GOLD_INGOT))
                .save(this.output);
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.MISC, ServusFoundationItems.CAPACITY_UPGRADE.get())
                .pattern("IGI")
                .pattern("GBG")
                .pattern("IGI")
                .define('I', Items.IRON_INGOT)
                .define('G', Items.GLASS)
                .define('B', Items.BUCKET)
                .unlockedBy("has_bucket", this.has(Items.BUCKET))
                .save(this.output);
        // Two full rows of copper enclose a middle row of redstone, iron, redstone, so the recipe
        // takes six copper in total.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.MISC, ServusFoundationItems.HEATING_ELEMENT.get())
                .pattern("CCC")
                .pattern("RIR")
                .pattern("CCC")
                .define('C', Items.COPPER_INGOT)
                .define('R', Items.REDSTONE)
                .define('I', Items.IRON_INGOT)
                .unlockedBy("has_copper", this.has(Items.COPPER_INGOT))
                .save(this.output);
        // Only two rows are used. The space in "G G" is an empty slot that must stay empty when
        // crafting.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.TOOLS, ServusFoundationItems.GOGGLES.get())
                .pattern("LIL")
                .pattern("G G")
                .define('L', Items.LEATHER)
                .define('I', Items.IRON_INGOT)
                .define('G', Items.GLASS)
                .unlockedBy("has_glass", this.has(Items.GLASS))
                .save(this.output);
        // Passing this::has lets the helpers build unlock criteria the same way as the recipes
        // above. The machine helper also receives the registries.
        LogisticsDataParts.recipes(this.output, this.items, this::has);
        MachineDataParts.recipes(this.output, this.registries, this.items, this::has);
        // The bottom row takes the planks tag, so any plank type fits. The recipe is saved through
        // the output that MaterialRecipes.output returns for MaterialKind.WOOD, rather than
        // directly to this.output.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.REDSTONE, AdapterContent.ITEM.get())
                .pattern("CHC")
                .pattern("RDR")
                .pattern("PPP")
                .define('C', Items.COPPER_INGOT)
                .define('H', Items.HOPPER)
                .define('R', Items.REDSTONE)
                .define('D', ServusLogisticsItems.DATA_CABLE.get())
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_data_cable", this.has(ServusLogisticsItems.DATA_CABLE.get()))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));
    }
}
