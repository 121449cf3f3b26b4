/*
 * Collects the generated data for the foundation's machines in one static holder that cannot be
 * instantiated: block-state models, how loot is grouped, English texts, and crafting and milling
 * recipes. Each method writes into the provider or output it is handed and keeps no state of its
 * own. The model work is passed to per-machine model classes, while the texts and recipes are
 * written here directly. The two loot lists split the machine blocks between those that drop
 * themselves and the stone-casing pair of sink and chimney.
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillingRecipe;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;

import java.util.List;
import java.util.function.Function;

import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.criterion.InventoryChangeTrigger;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.ShapedRecipeBuilder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.common.data.LanguageProvider;

/** What the foundation's own machines contribute to the generated data. */
final class MachineDataParts {

	/**
	 * Private so the class stays a bag of static methods and is never instantiated.
	 */
	private MachineDataParts() {
	}

	/**
	 * Hands each machine to its own model helper; SinkModels covers the sink, the chimney and the
	 * sink fan, and DriveModels covers both drives.
	 */
	static void blockStates(BlockStateProvider provider) {
		CoalGeneratorModels.coalGenerator(provider);
		MachineModels.enderAnchor(provider);
		BurnerPumpModels.burnerPump(provider);
		ElectricPumpModels.electricPump(provider);
		SinkModels.sink(provider);
		SinkModels.chimney(provider);
		SinkModels.sinkFan(provider);
		MillModels.mill(provider);
		DriveModels.handCrank(provider);
		DriveModels.electricMotor(provider);
	}

	/** The blocks whose loot table is just themselves. */
	static List<Block> selfDropping() {
		// Calls get() on every registry holder, so this must run after the blocks are registered.
		// List.of gives an unmodifiable list and rejects nulls. None of these seven blocks appears
		// in stoneDropping, so no block lands in both loot groups.
		return List.of(MachineContent.COAL_GENERATOR.get(), MachineContent.BURNER_PUMP.get(),
				MachineContent.ELECTRIC_PUMP.get(), MachineContent.ENDER_ANCHOR.get(), MachineContent.MILL.get(),
				MachineContent.HAND_CRANK.get(), MachineContent.ELECTRIC_MOTOR.get());
	}

	/** The stone-casing blocks. */
	static List<Block> stoneDropping() {
		// Sink and chimney are kept out of selfDropping, so the two lists never overlap.
		return List.of(MachineContent.SINK.get(), MachineContent.CHIMNEY.get());
	}

	/**
	 * Block names go through the add overload that takes the block and derives its key. Every
	 * other entry is a raw key string that must match the key the screens, tooltips and messages
	 * look up; if a key goes missing, the game shows the raw key instead of the text.
	 */
	static void lang(LanguageProvider provider) {
		provider.add(MachineContent.COAL_GENERATOR.get(), "Coal Generator");
		provider.add(MachineContent.BURNER_PUMP.get(), "Burner Pump");
		provider.add(MachineContent.ELECTRIC_PUMP.get(), "Electric Pump");
		// The pump's two source texts are alternatives for one status line, one for a water source
		// below and one for none.
		provider.add("gui.servus_foundation.pump.source_ok", "Infinite water source below");
		provider.add("gui.servus_foundation.pump.source_missing", "Needs an infinite water source below");
		provider.add("gui.servus_foundation.machine.running", "Running");
		// Each %s is filled by the caller's arguments in order, so the number of placeholders must
		// match the number of arguments passed.
		provider.add("gui.servus_foundation.machine.waiting.energy", "Waiting: restarts below %s FE");
		provider.add("gui.servus_foundation.machine.waiting.fluid", "Waiting: restarts below %s mB");
		provider.add("gui.servus_foundation.machine.out_of_fuel", "Out of fuel");
		provider.add("gui.servus_foundation.machine.no_power", "No power");
		provider.add(MachineContent.ENDER_ANCHOR.get(), "Ender Anchor");
		// The ender anchor has four inactive reasons, each with its own key, so the screen picks
		// one text per cause.
		provider.add("gui.servus_foundation.ender_anchor.no_power", "Inactive: no power");
		provider.add("gui.servus_foundation.ender_anchor.team_limit", "Inactive: team limit reached");
		provider.add("gui.servus_foundation.ender_anchor.ftb_chunks", "Inactive: use FTB Chunks");
		provider.add("gui.servus_foundation.ender_anchor.no_owner", "Inactive: no owner");
		provider.add("gui.servus_foundation.ender_anchor.area", "Area");
		provider.add("gui.servus_foundation.ender_anchor.area.value", "%s x %s");
		provider.add("gui.servus_foundation.ender_anchor.upkeep", "Upkeep");
		provider.add("gui.servus_foundation.ender_anchor.upkeep.value", "%s FE/t");
		provider.add("gui.servus_foundation.ender_anchor.upkeep.tooltip",
				"Energy the area costs per tick: energy per chunk times its chunks");
		provider.add("gui.servus_foundation.ender_anchor.team", "Team");
		provider.add("gui.servus_foundation.ender_anchor.team.value", "%s / %s");
		provider.add("gui.servus_foundation.ender_anchor.team.tooltip",
				"Chunks your team keeps loaded, of the team cap");
		provider.add("gui.servus_foundation.ender_anchor.show_range", "Show range");
		provider.add("gui.servus_foundation.ender_anchor.show_range.tooltip",
				"Outline this anchor's area in the world, only for you");
		provider.add(MachineContent.ANCHOR_UPGRADE.get(), "Anchor Upgrade");
		provider.add("item.servus_foundation.anchor_upgrade.tooltip",
				"Goes into an Ender Anchor to widen its area by a ring of chunks, or into a Warehouse Controller so the site can wake for transfers");
		// Configuration keys are named after the config entries, so renaming an entry means
		// renaming its key here too.
		provider.add("servus_foundation.configuration.enderAnchor", "Ender Anchor");
		provider.add("servus_foundation.configuration.maxLoadedChunksPerTeam", "Max loaded chunks per team");
		provider.add("servus_foundation.configuration.enderAnchorRespectsFtbChunks",
				"Ender Anchor stays inactive with FTB Chunks");
		// This text is the only place that states the default, Off; it must be kept in step with
		// the config's real default.
		provider.add("servus_foundation.configuration.enderAnchorRespectsFtbChunks.tooltip",
				"On: while FTB Chunks is installed, Ender Anchors stay inactive and warehouse sites do not "
						+ "wake. Off (default): both work next to FTB Chunks");
		provider.add(MachineContent.SINK.get(), "Sink");
		provider.add(MachineContent.MILL.get(), "Mill");
		provider.add(MachineContent.HAND_CRANK.get(), "Hand Crank");
		provider.add(MachineContent.ELECTRIC_MOTOR.get(), "Electric Motor");
		provider.add("gui.servus_foundation.jei.milling", "Milling");
		provider.add("gui.servus_foundation.jei.milling.work", "%s work");
		provider.add(MachineContent.CHIMNEY.get(), "Chimney");
		provider.add("gui.servus_foundation.sink.chimney", "Chimney");
		provider.add("gui.servus_foundation.sink.height", "Chimney height: %s");
		provider.add("gui.servus_foundation.sink.items", "Items: %s");
		provider.add("gui.servus_foundation.sink.fluid", "Fluid: %s");
		provider.add("gui.servus_foundation.sink.energy", "Energy: %s");
		// Short and long unit forms share one placeholder each, so either can be used with the
		// same value.
		provider.add("gui.servus_foundation.sink.unit.items", "%s/s");
		provider.add("gui.servus_foundation.sink.unit.fluid", "%s mB/s");
		provider.add("gui.servus_foundation.sink.unit.energy", "%s FE/t");
		provider.add("gui.servus_foundation.sink.unit.items.long", "%s per second");
		provider.add("gui.servus_foundation.sink.unit.fluid.long", "%s mB per second");
		provider.add("gui.servus_foundation.sink.unit.energy.long", "%s FE per tick");
		provider.add("gui.servus_foundation.sink.unlimited", "Unlimited");
		provider.add("gui.servus_foundation.sink.all_unlimited", "Unlimited: every batch voids it all");
		provider.add("gui.servus_foundation.sink.taller", "A taller chimney voids faster");
		provider.add("gui.servus_foundation.sink.batch", "Next batch in %s s");
		provider.add("gui.servus_foundation.sink.batch.idle", "Voids once a second while it holds anything");
		provider.add("gui.servus_foundation.sink.locked", "Locked: add a Capacity Upgrade");
		provider.add("gui.servus_foundation.sink.tank", "%s / %s mB");
		provider.add("gui.servus_foundation.sink.tank.empty", "Empty");
		provider.add("gui.servus_foundation.sink.upgrade_slot", "Capacity Upgrade: opens one more row and tank");
		provider.add("gui.servus_foundation.sink.upgrade_refused", "Empty the last row and tank first");
		// The eight-block cube named here matches the eight Sink blocks that one craft of the sink
		// recipe gives.
		provider.add("message.servus_foundation.sink.casing",
				"Build a 2x2x2 cube of Sink blocks and click its front with the Configuration Carrot");
		provider.add("message.servus_foundation.sink.incomplete",
				"A Sink needs a full 2x2x2 cube of Sink blocks behind this face");
		provider.add("message.servus_foundation.sink.side_face",
				"Click a side of the cube: that side becomes the front");
		// The %s is filled with the stone types found in the cube when they don't match.
		provider.add("message.servus_foundation.sink.mixed_stone",
				"All eight Sink blocks need the same stone; found %s");
		provider.add("message.servus_foundation.chimney.sink", "The Sink controls this chimney's smoke");
		provider.add("message.servus_foundation.chimney.smoke", "Chimney: %s");
		provider.add("message.servus_foundation.chimney.smoke.off", "Off");
		provider.add("message.servus_foundation.chimney.smoke.thin", "Thin smoke");
		provider.add("message.servus_foundation.chimney.smoke.cosy", "Cosy smoke");
		provider.add("message.servus_foundation.chimney.smoke.signal", "Signal smoke");
		provider.add("message.servus_foundation.chimney.redstone", "Chimney smokes: %s");
		provider.add("message.servus_foundation.chimney.redstone.always", "Always");
		provider.add("message.servus_foundation.chimney.redstone.powered", "While powered");
		provider.add("message.servus_foundation.chimney.redstone.unpowered", "While unpowered");
	}

	/**
	 * items resolves the items used as ingredients, and has turns an item into the unlock
	 * criterion for its recipe. registries is needed only for the two stone recipes, which are
	 * saved through MaterialRecipes.output. Unless a count is given, each recipe makes one item.
	 */
	static void recipes(RecipeOutput output, HolderLookup.Provider registries, HolderGetter<Item> items,
			Function<ItemLike, Criterion<InventoryChangeTrigger.TriggerInstance>> has) {
		// Every pattern character must be defined and every defined key must be used in the
		// pattern, or the builder fails when the recipe is saved.
		ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, MachineContent.COAL_GENERATOR_ITEM.get())
				.pattern("ICI").pattern("CFC").pattern("ICI")
				.define('I', Items.IRON_INGOT).define('C', Items.COPPER_INGOT).define('F', Items.FURNACE)
				.unlockedBy("has_copper_ingot", has.apply(Items.COPPER_INGOT)).save(output);

		ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, MachineContent.BURNER_PUMP_ITEM.get())
				.pattern("IBI").pattern("IFI").pattern("CCC")
				.define('I', Items.IRON_INGOT).define('B', Items.BUCKET)
				.define('F', Items.FURNACE).define('C', Items.COBBLESTONE)
				.unlockedBy("has_bucket", has.apply(Items.BUCKET)).save(output);

		// Uses a burner pump as an ingredient and unlocks once the player holds one, so the
		// electric pump comes after the burner pump.
		ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, MachineContent.ELECTRIC_PUMP_ITEM.get())
				.pattern("CRC").pattern("IPI").pattern("CRC")
				.define('C', Items.COPPER_INGOT).define('R', Items.REDSTONE)
				.define('I', Items.IRON_INGOT).define('P', MachineContent.BURNER_PUMP_ITEM.get())
				.unlockedBy("has_burner_pump", has.apply(MachineContent.BURNER_PUMP_ITEM.get())).save(output);

		ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, MachineContent.ENDER_ANCHOR_ITEM.get())
				.pattern("ICI").pattern("RER").pattern("OCO")
				.define('I', Items.IRON_INGOT).define('C', Items.COPPER_INGOT).define('R', Items.REDSTONE)
				.define('E', Items.ENDER_PEARL).define('O', Items.OBSIDIAN)
				.unlockedBy("has_ender_pearl", has.apply(Items.ENDER_PEARL)).save(output);

		// Uses a whole Ender Anchor as an ingredient and is filed under TOOLS rather than MISC.
		ShapedRecipeBuilder.shaped(items, RecipeCategory.TOOLS, MachineContent.ANCHOR_UPGRADE.get())
				.pattern(" E ").pattern("IAI").pattern(" R ")
				.define('E', Items.ENDER_PEARL).define('I', Items.IRON_INGOT)
				.define('A', MachineContent.ENDER_ANCHOR_ITEM.get()).define('R', Items.REDSTONE)
				.unlockedBy("has_ender_anchor", has.apply(MachineContent.ENDER_ANCHOR_ITEM.get())).save(output);

		// Makes 8: one craft gives exactly the eight blocks a 2x2x2 Sink cube needs. B accepts any
		// block in MaterialKind.STONES, and the recipe goes out through MaterialRecipes.output for
		// the STONE kind rather than straight to output.
		ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, MachineContent.SINK_ITEM.get(), 8)
				.pattern("BBB").pattern("BRB").pattern("BBB")
				.define('B', MaterialKind.STONES).define('R', Items.IRON_BARS)
				.unlockedBy("has_iron_bars", has.apply(Items.IRON_BARS))
				.save(MaterialRecipes.output(output, registries, MaterialKind.STONE));

		// Six stones in two columns with an empty middle make 6 chimneys. Like the sink, it is
		// saved through the STONE material output.
		ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, MachineContent.CHIMNEY_ITEM.get(), 6)
				.pattern("B B").pattern("B B").pattern("B B")
				.define('B', MaterialKind.STONES)
				.unlockedBy("has_cobblestone", has.apply(Items.COBBLESTONE))
				.save(MaterialRecipes.output(output, registries, MaterialKind.STONE));

		// The hopper sits over the grindstone, inside an iron base.
		ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, MachineContent.MILL_ITEM.get())
				.pattern(" H ").pattern("IGI").pattern("III")
				.define('H', Items.HOPPER).define('G', Items.GRINDSTONE).define('I', Items.IRON_INGOT)
				.unlockedBy("has_grindstone", has.apply(Items.GRINDSTONE)).save(output);

		// A two-by-two pattern, so it also fits the player's inventory crafting grid.
		ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, MachineContent.HAND_CRANK_ITEM.get())
				.pattern("IS").pattern("I ")
				.define('I', Items.IRON_INGOT).define('S', Items.STICK)
				.unlockedBy("has_iron_ingot", has.apply(Items.IRON_INGOT)).save(output);

		// Needs a power cable from the logistics items, so those items must already be registered
		// when this runs.
		ShapedRecipeBuilder.shaped(items, RecipeCategory.MISC, MachineContent.ELECTRIC_MOTOR_ITEM.get())
				.pattern("ICI").pattern("CRP").pattern("ICI")
				.define('I', Items.IRON_INGOT).define('C', Items.COPPER_INGOT)
				.define('R', Items.REDSTONE).define('P', ServusLogisticsItems.POWER_CABLE.get())
				.unlockedBy("has_power_cable", has.apply(ServusLogisticsItems.POWER_CABLE.get()))
				.save(output);

		// Written straight to the output under its own key instead of through a builder. Null is
		// passed for the advancement, so this recipe has no unlock criterion. One gravel
		// (SizedIngredient count 1) gives one sand, with 200 as the recipe's third argument.
		output.accept(ServusRecipes.key(Identifier.fromNamespaceAndPath(
				"servus_foundation", "milling/sand")), new MillingRecipe(
						new SizedIngredient(Ingredient.of(Items.GRAVEL), 1), new ItemStackTemplate(Items.SAND), 200),
				null);
	}
}
