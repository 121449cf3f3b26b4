/*
 * Supplies the logistics module's generated data through static hooks that the data providers
 * call: block-state and item models, a fixed block list, crafting recipes and English text. No
 * state is kept between calls, so the hooks can run in any order. Each one reads registered
 * objects through `.get()`, so registration must be complete before any of them runs. `recipes`
 * depends on its caller for the recipe sink, the item lookup and a function that turns an item
 * into an inventory-change unlock criterion. Inside `blockStates`, the duct's base model has to be
 * produced first because the duct block is assigned that result.
 */
package io.github.velvonor.mc.servus.foundation.logistics.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ItemModelProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.logistics.facade.FacadeRecipe;
import io.github.velvonor.mc.servus.foundation.logistics.facade.HollowFacadeRecipe;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankRecipe;

import java.util.List;
import java.util.function.Function;

import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.criterion.InventoryChangeTrigger;
import net.minecraft.core.HolderGetter;
import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.ShapedRecipeBuilder;
import net.minecraft.data.recipes.SpecialRecipeBuilder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.LanguageProvider;

/**
 * The logistics blocks' data-generation content, exposed as statics.
 */
public final class LogisticsDataParts {

    /**
     * No instances are needed, because every member is static.
     */
    private LogisticsDataParts() {}

    public static void blockStates(BlockStateProvider provider) {
        // The base model returned here is the only model given to the duct block, so the block
        // gets that single model through `simpleBlock`. The tank's models are generated separately
        // afterwards.
        ModelFile base = DuctPartModels.generate(provider);
        provider.simpleBlock(ServusLogisticsBlocks.UTILITY_DUCT.get(), base);
        FluidTankModels.generate(provider);
    }

    /**
     * Each of the eight items gets one `basicItem` call. The duct and tank blocks get no item
     * entry in this method.
     */
    public static void itemModels(ItemModelProvider provider) {
        provider.basicItem(ServusLogisticsItems.ITEM_PIPE.get());
        provider.basicItem(ServusLogisticsItems.POWER_CABLE.get());
        provider.basicItem(ServusLogisticsItems.FLUID_PIPE.get());
        provider.basicItem(ServusLogisticsItems.DATA_CABLE.get());
        provider.basicItem(ServusLogisticsItems.DUPLEX_DATA_CABLE.get());
        provider.basicItem(ServusLogisticsItems.FAST_DATA_CABLE.get());
        provider.basicItem(ServusLogisticsItems.FACADE.get());
        provider.basicItem(ServusLogisticsItems.HOLLOW_FACADE.get());
    }

    /**
     * Returns an immutable list of the duct and the tank, fetched from the registry at call time.
     * Adding a block to it changes only this list, not the loot or model output.
     */
    public static List<Block> pickaxeBlocks() {
        return List.of(ServusLogisticsBlocks.UTILITY_DUCT.get(), ServusLogisticsBlocks.FLUID_TANK.get());
    }

    /** Item pipe at {@code [8]}, power cable at {@code [8]}, fluid pipe at {@code [8]}. */
    public static void recipes(
            final RecipeOutput output,
            final HolderGetter<Item> items,
            final Function<ItemLike, Criterion<InventoryChangeTrigger.TriggerInstance>> has
    ) {
        // Copper sits in the corners, iron in the top and bottom middle, glass on the left and
        // right, and a chest in the centre. The craft yields eight pipes and unlocks once the
        // player holds iron.
        ShapedRecipeBuilder.shaped(items, RecipeCategory.REDSTONE, ServusLogisticsItems.ITEM_PIPE.get(), 8)
                .pattern("CIC")
                .pattern("GHG")
                .pattern("CIC")
                .define('C', Items.COPPER_INGOT)
                .define('I', Items.IRON_INGOT)
                .define('G', Items.GLASS)
                .define('H', Items.CHEST)
                .unlockedBy("has_iron", has.apply(Items.IRON_INGOT))
                .save(output);

        // Two rows of three copper frame a middle row of redstone, glass and redstone, giving
        // eight cables. The recipe unlocks on copper.
        ShapedRecipeBuilder.shaped(items, RecipeCategory.REDSTONE, ServusLogisticsItems.POWER_CABLE.get(), 8)
                .pattern("CCC")
                .pattern("RGR")
                .pattern("CCC")
                .define('C', Items.COPPER_INGOT)
                .define('R', Items.REDSTONE)
                .define('G', Items.GLASS)
                .unlockedBy("has_copper", has.apply(Items.COPPER_INGOT))
                .save(output);

        // The frame matches the item pipe, but a bucket takes the chest's place in the centre. The
        // unlock also keys on the bucket, so this recipe does not collide with the item pipe's
        // iron trigger.
        ShapedRecipeBuilder.shaped(items, RecipeCategory.REDSTONE, ServusLogisticsItems.FLUID_PIPE.get(), 8)
                .pattern("CIC")
                .pattern("GBG")
                .pattern("CIC")
                .define('C', Items.COPPER_INGOT)
                .define('I', Items.IRON_INGOT)
                .define('G', Items.GLASS)
                .define('B', Items.BUCKET)
                .unlockedBy("has_bucket", has.apply(Items.BUCKET))
                .save(output);

        // data cables: simplex, duplex, fast, each tier crafted from the one before
        ShapedRecipeBuilder.shaped(items, RecipeCategory.REDSTONE, ServusLogisticsItems.DATA_CABLE.get(), 4)
                .pattern("CRC")
                .define('C', Items.COPPER_INGOT)
                .define('R', Items.REDSTONE)
                .unlockedBy("has_copper", has.apply(Items.COPPER_INGOT))
                .save(output);

        // A single-row pattern can be placed in any row of the grid. Two data cables around quartz
        // give two duplex cables, so each tier up costs one lower-tier cable plus a share of
        // quartz. For example, two fast cables take two duplex cables, which take two data cables,
        // which is half of one four-cable data craft.
        ShapedRecipeBuilder.shaped(items, RecipeCategory.REDSTONE, ServusLogisticsItems.DUPLEX_DATA_CABLE.get(), 2)
                .pattern("DQD")
                .define('D', ServusLogisticsItems.DATA_CABLE.get())
                .define('Q', Items.QUARTZ)
                .unlockedBy("has_data_cable", has.apply(ServusLogisticsItems.DATA_CABLE.get()))
                .save(output);

        // Uses the same duplex-quartz-duplex row as the duplex recipe, with gold above and below
        // the quartz. It yields two cables and unlocks once a duplex cable is held.
        ShapedRecipeBuilder.shaped(items, RecipeCategory.REDSTONE, ServusLogisticsItems.FAST_DATA_CABLE.get(), 2)
                .pattern(" G ")
                .pattern("DQD")
                .pattern(" G ")
                .define('D', ServusLogisticsItems.DUPLEX_DATA_CABLE.get())
                .define('G', Items.GOLD_INGOT)
                .define('Q', Items.QUARTZ)
                .unlockedBy("has_duplex_data_cable", has.apply(ServusLogisticsItems.DUPLEX_DATA_CABLE.get()))
                .save(output);

        // facades: craftable from any full block with no block entity
        SpecialRecipeBuilder.special(() -> FacadeRecipe.INSTANCE)
                .save(output, "servus_foundation:facade");
        // Special recipes carry no pattern or result here. What gets written is only the recipe
        // type under the id given, and the matching logic lives in the recipe class. The id has to
        // be passed explicitly because there is no result item to derive a name from.
        SpecialRecipeBuilder.special(() -> HollowFacadeRecipe.INSTANCE)
                .save(output, "servus_foundation:hollow_facade");

        // The tank recipe works the same way: whatever it accepts is decided entirely by
        // `FluidTankRecipe`.
        SpecialRecipeBuilder.special(() -> FluidTankRecipe.INSTANCE)
                .save(output, "servus_foundation:fluid_tank");
    }

    /**
     * Blocks and items are keyed by their registered object, while the other entries use raw keys
     * that the display code must use verbatim. Each `%s` is filled positionally by that code, so
     * the order of arguments there must match the order of the placeholders here.
     */
    public static void language(LanguageProvider lang) {
        lang.add(ServusLogisticsBlocks.UTILITY_DUCT.get(), "Utility Duct");
        lang.add(ServusLogisticsItems.ITEM_PIPE.get(), "Item Pipe");
        lang.add(ServusLogisticsItems.POWER_CABLE.get(), "Power Cable");
        lang.add(ServusLogisticsItems.FLUID_PIPE.get(), "Fluid Pipe");
        lang.add(ServusLogisticsItems.DATA_CABLE.get(), "Data Cable");
        lang.add(ServusLogisticsItems.DUPLEX_DATA_CABLE.get(), "Duplex Data Cable");
        lang.add(ServusLogisticsItems.FAST_DATA_CABLE.get(), "Fast Data Cable");
        // Both tooltips take one argument, the rate. The simplex text states that one rate is
        // shared by both directions, while the duplex text applies it to each direction.
        lang.add("tooltip.servus_foundation.data_cable.simplex", "%s items/s, shared by both directions");
        lang.add("tooltip.servus_foundation.data_cable.duplex", "%s items/s in each direction");

        lang.add(ServusLogisticsItems.FACADE.get(), "Facade");
        // The named variants take one argument, shown in the parentheses after the facade name.
        lang.add("item.servus_foundation.facade.named", "Facade (%s)");
        lang.add("item.servus_foundation.facade.hint",
                "Use on a face of a utility duct to cover it");
        lang.add(ServusLogisticsItems.HOLLOW_FACADE.get(), "Hollow Facade");
        lang.add("item.servus_foundation.hollow_facade.named", "Hollow Facade (%s)");
        // One JEI information page, built by string concatenation. The text describes crafting,
        // hollow facades, how solid and hollow facades differ, and removal.
        lang.add("jei.servus_foundation.facade.info",
                "Craft any full block without a block entity with one nugget, iron, gold or any"
                        + " other, to get six facades of that block. Eight facades of one block"
                        + " around an empty centre give eight hollow facades. Use a facade on a"
                        + " face of a Utility Duct to cover that face: a solid facade also closes"
                        + " the face, so nothing connects through it, while a hollow facade lets"
                        + " the duct pass through its hole. Sneak with the Configuration Carrot on"
                        + " a facade to take it off.");

        lang.add(ServusLogisticsBlocks.FLUID_TANK.get(), "Fluid Tank");
        lang.add("tooltip.servus_foundation.fluid_tank.empty", "Empty");
        // The fluid line takes the fluid name first, then the amount in millibuckets. The floor
        // line takes one value.
        lang.add("tooltip.servus_foundation.fluid_tank.fluid", "%s: %s mB");
        lang.add("tooltip.servus_foundation.fluid_tank.floor", "Floor: %s");
        lang.add("message.servus_foundation.fluid_tank.empty", "Empty, capacity %s mB");
        // The arguments go in this order: fluid, current amount, capacity.
        lang.add("message.servus_foundation.fluid_tank.content", "%s: %s / %s mB");
        lang.add("message.servus_foundation.fluid_tank.mixed",
                "The tanks hold different fluids");

        lang.add("gui.servus_foundation.utility_duct", "Utility Duct");
        // The title takes two arguments, shown as "Utility Duct, first: second".
        lang.add("gui.servus_foundation.utility_duct.title", "Utility Duct, %s: %s");
        lang.add("gui.servus_foundation.remove.item", "Remove Item Pipe");
        lang.add("gui.servus_foundation.remove.energy", "Remove Power Cable");
        lang.add("gui.servus_foundation.remove.fluid", "Remove Fluid Pipe");
        lang.add("gui.servus_foundation.remove.data", "Remove Data Cable");
        lang.add("gui.servus_foundation.data.on", "Data: on");
        lang.add("gui.servus_foundation.data.off", "Data: off");
        // An empty filter passes everything, and this label says so to the player.
        lang.add("gui.servus_foundation.filter", "Filter (empty = everything)");
        lang.add("gui.servus_foundation.filter_picker", "Filter item");
        lang.add("gui.servus_foundation.filter_none", "None, clear the slot");
        lang.add("gui.servus_foundation.priority", "Priority %s");
        lang.add("gui.servus_foundation.no_lines", "No lines");
        lang.add("gui.servus_foundation.channel.default", "Default");
        lang.add("gui.servus_foundation.channel.button", "Channel: %s");
        lang.add("gui.servus_foundation.channel.popup", "Channel, %s");
        lang.add("gui.servus_foundation.channel.this_cable", "This cable");
        lang.add("gui.servus_foundation.channel.all", "All");
        lang.add("gui.servus_foundation.channel.add", "+ New");
        lang.add("gui.servus_foundation.channel.new", "New channel");
        lang.add("gui.servus_foundation.channel.edit", "Edit channel");
        lang.add("gui.servus_foundation.channel.delete", "Delete channel");
        // The argument is a count of loaded sides, so sides in unloaded chunks are not included in
        // the number shown.
        lang.add("gui.servus_foundation.channel.in_use", "Used on %s loaded sides");
        lang.add("gui.servus_foundation.channel.name", "Name");
        lang.add("gui.servus_foundation.channel.icon", "Icon: %s");
        lang.add("gui.servus_foundation.channel.no_icon", "No icon");
        lang.add("gui.servus_foundation.channel.icon_picker", "Channel icon");
        lang.add("gui.servus_foundation.channel.save", "Save");
        lang.add("gui.servus_foundation.channel.cancel", "Cancel");
        lang.add("gui.servus_foundation.channel.problem.empty", "Enter a name");
        // The argument is the maximum allowed length of a channel name.
        lang.add("gui.servus_foundation.channel.problem.too_long", "At most %s characters");
        lang.add("gui.servus_foundation.channel.problem.taken", "Your team already has this name");
        lang.add("gui.servus_foundation.line.item", "Items");
        lang.add("gui.servus_foundation.line.energy", "Energy");
        lang.add("gui.servus_foundation.line.fluid", "Fluids");
        lang.add("gui.servus_foundation.line.data", "Data");
        // The `both` and `auto` modes share the same display text.
        lang.add("gui.servus_foundation.mode.both", "In and out");
        lang.add("gui.servus_foundation.mode.auto", "In and out");
        lang.add("gui.servus_foundation.mode.input", "Pull in");
        lang.add("gui.servus_foundation.mode.output", "Push out");
        lang.add("gui.servus_foundation.mode.disabled", "Disabled");

        // The `potato` messages carry a "loaded ducts only" note, because the counts they report
        // cover only loaded ducts.
        lang.add("message.servus_foundation.potato.duct_side",
                "Utility Duct, %s side (loaded ducts only)");
        lang.add("message.servus_foundation.potato.duct_centre",
                "Utility Duct, centre (loaded ducts only)");
        // The item-side message takes six arguments and includes a priority. The plain side
        // message below takes five and has no priority.
        lang.add("message.servus_foundation.potato.item_side",
                "%s: %s, %s, priority %s, %s ducts, %s in / %s out");
        lang.add("message.servus_foundation.potato.side",
                "%s: %s, %s, %s ducts, %s in / %s out");
        lang.add("message.servus_foundation.potato.run", "%s: %s ducts");
        lang.add("message.servus_foundation.potato.data", "%s: %s, %s items/s, %s used");
        // The three arguments are the tank's dimensions in blocks.
        lang.add("message.servus_foundation.potato.tank_size", "Size: %s x %s x %s blocks");

        // There is one key per direction, named after it in lowercase.
        lang.add("gui.servus_foundation.side.down", "Down");
        lang.add("gui.servus_foundation.side.up", "Up");
        lang.add("gui.servus_foundation.side.north", "North");
        lang.add("gui.servus_foundation.side.south", "South");
        lang.add("gui.servus_foundation.side.west", "West");
        lang.add("gui.servus_foundation.side.east", "East");
    }
}
