/*
 * Generates the shuttle module's crafting recipes at data-generation time. The data generator
 * creates a Runner with the pack output and a future of registry lookups, and the base runner
 * calls createRecipeProvider to get a provider bound to the resolved registries. buildRecipes then
 * sends every recipe through a builder's save into one of three outputs: the wood material output
 * from MaterialRecipes, the plain output, or the heavyRack wrapper. That wrapper turns the shaped
 * recipe it receives into a HeavyRackRecipe before passing it on.
 */
package io.github.velvonor.mc.servus.shuttles.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.MaterialRecipes;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackRecipe;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.concurrent.CompletableFuture;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.RecipeProvider;
import net.minecraft.data.recipes.ShapedRecipeBuilder;
import net.minecraft.data.recipes.ShapelessRecipeBuilder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.conditions.ICondition;

import org.jspecify.annotations.Nullable;

/**
 * Recipes for the shuttle blocks, items and tools. Most blocks are saved through the
 * {@link MaterialKind#WOOD} material output.
 */
final class ServusShuttlesRecipeProvider extends RecipeProvider {

    /**
     * Only Runner calls this constructor, once per run with lookups that are already resolved. The
     * base class then supplies the items, output and registries fields that buildRecipes reads.
     */
    private ServusShuttlesRecipeProvider(HolderLookup.Provider registries, RecipeOutput output) {
        super(registries, output);
    }

    /**
     * Entry point given to the data generator. It holds the pack output and the registries future
     * until the base runner needs a provider.
     */
    static final class Runner extends RecipeProvider.Runner {
        /**
         * The registries arrive as a future, so building any recipe is deferred until the base
         * runner has the lookups in hand.
         */
        Runner(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
            super(output, registries);
        }

        @Override
        protected RecipeProvider createRecipeProvider(HolderLookup.Provider registries, RecipeOutput output) {
            return new ServusShuttlesRecipeProvider(registries, output);
        }

        @Override
        public String getName() {
            // The name identifies this provider among the data generator's providers in its run
            // and log output.
            return "Servus Shuttles recipes";
        }
    }

    /**
     * Each chain names a result, lays out the grid, binds symbols to items or tags and adds an
     * unlock criterion. Saving without any unlockedBy criterion makes the builder throw. With no
     * explicit id, save keys the recipe by the result item, so two chains with the same result
     * would collide. Every result here appears only once. Tag ingredients such as ItemTags.PLANKS
     * accept any member, so any plank type fills a 'P' slot. Most blocks use the wood material
     * output, while tools, upgrades, carts, the gantry and the zone label use the plain output.
     * The heavy rack goes through heavyRack.
     */
    @Override
    protected void buildRecipes() {
        // Warehouse Controller.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.WAREHOUSE_CONTROLLER.get())
                .pattern("III").pattern("RCR").pattern("PPP")
                .define('I', Items.IRON_INGOT)
                .define('R', Items.REDSTONE)
                .define('C', Items.CHEST)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_redstone", has(Items.REDSTONE))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));

        // Storage Terminal.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.STORAGE_TERMINAL.get())
                .pattern("GGG").pattern("ICI").pattern("PPP")
                .define('G', Items.GLASS)
                .define('I', Items.IRON_INGOT)
                .define('C', Items.CHEST)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_glass", has(Items.GLASS))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));

        // Production Terminal.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.PRODUCTION_TERMINAL.get())
                .pattern("GGG").pattern("CMC").pattern("PRP")
                .define('G', Items.GLASS_PANE)
                .define('C', Items.COPPER_INGOT)
                .define('M', Items.COMPARATOR)
                .define('R', Items.REDSTONE)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_comparator", has(Items.COMPARATOR))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));

        // Pattern Storage.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.PATTERN_STORAGE.get())
                .pattern("IAI").pattern("RCR").pattern("PPP")
                .define('I', Items.IRON_INGOT)
                .define('A', Items.PAPER)
                .define('R', Items.REDSTONE)
                .define('C', Items.CHEST)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_paper", has(Items.PAPER))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));

        // Crafting CPU.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.CRAFTING_CPU.get(), 4)
                .pattern("IRI").pattern("RCR").pattern("PPP")
                .define('I', Items.IRON_INGOT)
                .define('R', Items.REDSTONE)
                .define('C', Items.CRAFTING_TABLE)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_redstone", has(Items.REDSTONE))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));

        // CPU Buffer.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.CPU_BUFFER.get(), 4)
                .pattern("IRI").pattern("RCR").pattern("PPP")
                .define('I', Items.IRON_INGOT)
                .define('R', Items.REDSTONE)
                .define('C', Items.CHEST)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_redstone", has(Items.REDSTONE))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));

        // Rail + Elevator.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.RAIL.get(), 16)
                .pattern("I I").pattern("IPI").pattern("I I")
                .define('I', Items.IRON_INGOT)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_iron_ingot", has(Items.IRON_INGOT))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));
        // The ingredient is the mod's own rail item, so one rail yields 16 (6 iron and 1 plank).
        // Eight iron around one rail then makes 4 elevators.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.ELEVATOR.get(), 4)
                .pattern("III").pattern("IRI").pattern("III")
                .define('I', Items.IRON_INGOT)
                .define('R', ServusShuttlesItems.RAIL.get())
                .unlockedBy("has_rail", has(ServusShuttlesItems.RAIL.get()))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));

        // Fluid Gantry.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.FLUID_GANTRY.get())
                .pattern("ICI").pattern("T T").pattern("IRI")
                .define('I', Items.IRON_INGOT)
                .define('C', Items.COPPER_INGOT)
                .define('T', ServusLogisticsItems.FLUID_TANK.get())
                .define('R', ServusShuttlesItems.RAIL.get())
                .unlockedBy("has_fluid_tank", has(ServusLogisticsItems.FLUID_TANK.get()))
                .save(this.output);

        // Heavy Rack: authored as a shaped recipe, then re-emitted as a HeavyRackRecipe by heavyRack().
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.HEAVY_RACK.get(), 3)
                .pattern("I I").pattern("PPP").pattern("I I")
                .define('I', Items.IRON_INGOT)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_iron_ingot", has(Items.IRON_INGOT))
                .save(heavyRack(this.output, this.registries));

        // Crafting Station.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.CRAFTING_STATION.get())
                .pattern("ITI").pattern("ICI").pattern("PPP")
                .define('I', Items.IRON_INGOT)
                .define('T', Items.CRAFTING_TABLE)
                .define('C', Items.CHEST)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_crafting_table", has(Items.CRAFTING_TABLE))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));

        // Outbound Station.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.OUTBOUND_STATION.get())
                .pattern("ICI").pattern("IDI").pattern("PHP")
                .define('I', Items.IRON_INGOT)
                .define('C', Items.CHEST)
                .define('D', Items.DROPPER)
                .define('H', Items.HOPPER)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_hopper", has(Items.HOPPER))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));

        // Shuttle Garage: an iron-framed rail segment with wood accents.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.SHUTTLE_GARAGE.get())
                .pattern("IRI").pattern("PPP")
                .define('I', Items.IRON_INGOT)
                .define('R', ServusShuttlesItems.RAIL.get())
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_rail", has(ServusShuttlesItems.RAIL.get()))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));

        // Inbound Station.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.INBOUND_STATION.get())
                .pattern("III").pattern("ICI").pattern("PHP")
                .define('I', Items.IRON_INGOT)
                .define('C', Items.CHEST)
                .define('H', Items.HOPPER)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_hopper", has(Items.HOPPER))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));

        // Packing Station.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.PACKING_STATION.get())
                .pattern("IRI").pattern("OCO").pattern("PPP")
                .define('I', Items.IRON_INGOT)
                .define('R', Items.REDSTONE)
                .define('O', Items.COPPER_INGOT)
                .define('C', Items.CHEST)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_chest", has(Items.CHEST))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));

        // Zone Label: paper + any dye.
        ShapelessRecipeBuilder.shapeless(this.items, RecipeCategory.TOOLS, ServusShuttlesItems.ZONE_LABEL.get())
                .requires(Items.PAPER)
                .requires(Tags.Items.DYES)
                .unlockedBy("has_paper", has(Items.PAPER))
                .save(this.output);

        // Shuttle MK1 and its workshop.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.TOOLS, ServusShuttlesItems.SHUTTLE_MK1.get())
                .pattern("I I").pattern("RBR").pattern("III")
                .define('I', Items.IRON_INGOT)
                .define('R', Items.REDSTONE)
                .define('B', ServusShuttlesItems.RAIL.get())
                .unlockedBy("has_rail", has(ServusShuttlesItems.RAIL.get()))
                .save(this.output);
        // Unlock is keyed to owning a Shuttle MK1 rather than to any ingredient, so the workshop
        // shows in the recipe book only after a shuttle has been obtained. Five planks, three iron
        // and a crafting table give one workshop.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.SHUTTLE_WORKSHOP.get())
                .pattern("III").pattern("PCP").pattern("PPP")
                .define('I', Items.IRON_INGOT)
                .define('C', Items.CRAFTING_TABLE)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_shuttle", has(ServusShuttlesItems.SHUTTLE_MK1.get()))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));

        // Farm Rail, Field Head and Handling Upgrade.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.FARM_RAIL.get(), 16)
                .pattern("C C").pattern("CPC").pattern("C C")
                .define('C', Items.COPPER_INGOT)
                .define('P', ItemTags.PLANKS)
                .unlockedBy("has_copper_ingot", has(Items.COPPER_INGOT))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));
        // Ingredients come from two modules: the fluid tank is a logistics item and the farm rail
        // comes from the copper recipe above. Unlocking waits for a farm rail, which one craft
        // gives 16 of (6 copper and 1 plank).
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.DECORATIONS, ServusShuttlesItems.FIELD_HEAD.get())
                .pattern("IBI").pattern("PCP").pattern("PRP")
                .define('I', Items.IRON_INGOT)
                .define('B', ServusLogisticsItems.FLUID_TANK.get())
                .define('C', Items.COMPOSTER)
                .define('P', ItemTags.PLANKS)
                .define('R', ServusShuttlesItems.FARM_RAIL.get())
                .unlockedBy("has_farm_rail", has(ServusShuttlesItems.FARM_RAIL.get()))
                .save(MaterialRecipes.output(this.output, this.registries, MaterialKind.WOOD));
        // A piston ringed by four copper and four redstone gives one upgrade. It is saved to the
        // plain output like the other upgrades and carts, and it unlocks with the shuttle.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.TOOLS, ServusShuttlesItems.HANDLING_UPGRADE.get())
                .pattern("CRC").pattern("RPR").pattern("CRC")
                .define('C', Items.COPPER_INGOT)
                .define('R', Items.REDSTONE)
                .define('P', Items.PISTON)
                .unlockedBy("has_shuttle", has(ServusShuttlesItems.SHUTTLE_MK1.get()))
                .save(this.output);

        // Wireless Upgrade: copper, iron and an ender eye.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.TOOLS, ServusShuttlesItems.WIRELESS_UPGRADE.get())
                .pattern(" C ").pattern("IEI").pattern("RIR")
                .define('C', Items.COPPER_INGOT)
                .define('I', Items.IRON_INGOT)
                .define('E', Items.ENDER_EYE)
                .define('R', Items.REDSTONE)
                .unlockedBy("has_ender_eye", has(Items.ENDER_EYE))
                .save(this.output);

        // Range Upgrade: copper corners, seeds and bone meal around a composter.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.TOOLS, ServusShuttlesItems.RANGE_UPGRADE.get())
                .pattern("ISI").pattern("WCW").pattern("ISI")
                .define('I', Items.COPPER_INGOT)
                .define('S', Items.WHEAT_SEEDS)
                .define('W', Items.BONE_MEAL)
                .define('C', Items.COMPOSTER)
                .unlockedBy("has_field_head", has(ServusShuttlesItems.FIELD_HEAD.get()))
                .save(this.output);

        // Harvester, Spreader and Tanker.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.TOOLS, ServusShuttlesItems.HARVESTER.get())
                .pattern("ISI").pattern("IHI").pattern(" P ")
                .define('I', Items.IRON_INGOT)
                .define('S', Items.SHEARS)
                .define('H', Items.IRON_HOE)
                .define('P', Items.HOPPER)
                .unlockedBy("has_shuttle", has(ServusShuttlesItems.SHUTTLE_MK1.get()))
                .save(this.output);
        // The bone block fills only the bottom centre, and the two blank corners must stay empty
        // for the grid to match. Six iron, a hopper, a dispenser and a bone block give one
        // spreader.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.TOOLS, ServusShuttlesItems.SPREADER.get())
                .pattern("IHI").pattern("IDI").pattern(" B ")
                .define('I', Items.IRON_INGOT)
                .define('H', Items.HOPPER)
                .define('D', Items.DISPENSER)
                .define('B', Items.BONE_BLOCK)
                .unlockedBy("has_shuttle", has(ServusShuttlesItems.SHUTTLE_MK1.get()))
                .save(this.output);
        // Six iron frame two buckets and one logistics fluid tank. The pattern is symmetric top to
        // bottom, so there is only one way to arrange it.
        ShapedRecipeBuilder.shaped(this.items, RecipeCategory.TOOLS, ServusShuttlesItems.TANKER.get())
                .pattern("IBI").pattern("ITI").pattern("IBI")
                .define('I', Items.IRON_INGOT)
                .define('B', Items.BUCKET)
                .define('T', ServusLogisticsItems.FLUID_TANK.get())
                .unlockedBy("has_shuttle", has(ServusShuttlesItems.SHUTTLE_MK1.get()))
                .save(this.output);
    }

    /**
     * A {@link RecipeOutput} that saves each incoming shaped recipe as a {@link HeavyRackRecipe},
     * reusing its notification flag, category, group, pattern and the result of its first display.
     * Advancements are delegated to the wrapped output.
     */
    private static RecipeOutput heavyRack(RecipeOutput output, HolderLookup.Provider registries) {
        // Anonymous adapter. It converts recipes on the way in and passes everything else straight
        // to the wrapped output, so the id and advancement keep what the shaped builder produced.
        return new RecipeOutput() {
            // Precondition: the recipe must be a ShapedRecipe whose first display is a shaped
            // crafting display with an item-stack result. Any other input fails with a
            // ClassCastException, or with NoSuchElementException if the display list is empty.
            @Override
            public void accept(ResourceKey<Recipe<?>> id, Recipe<?> recipe,
                    @Nullable AdvancementHolder advancement, ICondition... conditions) {
                // The shaped recipe is used only as a carrier of fields. It is never forwarded
                // itself, so only the HeavyRackRecipe reaches the output.
                ShapedRecipe shaped = (ShapedRecipe) recipe;
                // Only the first display entry is read. Its result slot is where the built result
                // stack can be reached from here.
                ShapedCraftingRecipeDisplay display = (ShapedCraftingRecipeDisplay) shaped.display().getFirst();
                // The template carries the item and count set on the builder. For the heavy rack
                // that is 3 racks from 4 iron and 3 planks.
                ItemStackTemplate result = ((SlotDisplay.ItemStackSlotDisplay) display.result()).stack();
                // The id from save is reused unchanged, so the HeavyRackRecipe takes the key the
                // shaped recipe would have had. The notification flag, category, group and pattern
                // are copied, which keeps the grid layout and the recipe book placement identical.
                // The advancement and conditions are passed through as given.
                output.accept(id, new HeavyRackRecipe(new Recipe.CommonInfo(shaped.showNotification()),
                        new CraftingRecipe.CraftingBookInfo(shaped.category(), shaped.group()), shaped.pattern,
                        result), advancement, conditions);
            }

            // The builder asks the output for an advancement builder before calling accept.
            // Delegating means the unlock advancement is built the same way as for the wrapped
            // output.
            @Override
            public Advancement.Builder advancement() {
                return output.advancement();
            }

            // The root advancement request is forwarded as well, so the wrapper changes nothing
            // about advancements.
            @Override
            public void includeRootAdvancement() {
                output.includeRootAdvancement();
            }
        };
    }
}
