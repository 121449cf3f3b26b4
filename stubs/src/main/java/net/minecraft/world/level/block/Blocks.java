// Stand-in for Minecraft's Blocks: only what Servus calls.
// Created and registered into BuiltInRegistries.BLOCK here.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;

public final class Blocks {
    public static final Block AIR = register("air", Block::new, Properties.of().air().noCollision().replaceable());
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), Properties.of().noCollision().replaceable().pushReaction(PushReaction.DESTROY));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), Properties.of().noCollision().replaceable().pushReaction(PushReaction.DESTROY).lightLevel(s -> 15));
    public static final Block SHORT_GRASS = register("short_grass", Block::new, Properties.of().noCollision().replaceable().instabreak());
    public static final Block WHEAT = register("wheat", CropBlock::new, Properties.of().noCollision().instabreak());
    public static final Block CARROTS = register("carrots", CropBlock::new, Properties.of().noCollision().instabreak());
    // Beetroots are a crop with ages 0 to 3.
    public static final Block BEETROOTS = register("beetroots", p -> new CropBlock(p) {
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(BlockStateProperties.AGE_3); }
        @Override protected IntegerProperty getAgeProperty() { return BlockStateProperties.AGE_3; }
        @Override public int getMaxAge() { return 3; }
    }, Properties.of().noCollision().instabreak());
    public static final Block FARMLAND = register("farmland", FarmlandBlock::new, Properties.of().strength(0.6f));
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().strength(2.5f));
    public static final Block HOPPER = register("hopper", HopperBlock::new, Properties.of().strength(3.0f, 4.8f).noOcclusion());
    public static final Block FURNACE = register("furnace", FurnaceBlock::new, Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    public static final Block WATER_CAULDRON = register("water_cauldron", LayeredCauldronBlock::new, Properties.of().strength(2.0f).noOcclusion());
    public static final Block PISTON = register("piston", PistonBaseBlock::new, Properties.of().strength(1.5f));
    public static final Block STONE_SLAB = register("stone_slab", SlabBlock::new, Properties.of().strength(2.0f, 6.0f));
    /**
     * From here on most blocks get stone's 1.5 hardness and 6.0 resistance, while Minecraft's
     * values differ: planks are 2.0 and 3.0, and dirt is 0.5.
     */
    public static final Block ACACIA_PLANKS = register("acacia_planks", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block BIRCH_PLANKS = register("birch_planks", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block BRICKS = register("bricks", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block CAULDRON = register("cauldron", Block::new, Properties.of().strength(1.5f, 6.0f).noOcclusion());
    public static final Block COPPER_BLOCK = register("copper_block", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block DIRT = register("dirt", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", Block::new, Properties.of().strength(1.5f, 6.0f).noOcclusion());
    public static final Block MUD_BRICKS = register("mud_bricks", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block QUARTZ_BLOCK = register("quartz_block", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block REDSTONE_BLOCK = register("redstone_block", PoweredBlock::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block SANDSTONE = register("sandstone", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block STONE = register("stone", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, Properties.of().strength(1.5f, 6.0f));
    public static final Block TUFF_BRICKS = register("tuff_bricks", Block::new, Properties.of().strength(1.5f, 6.0f));

    static {
        register("potatoes", CropBlock::new, Properties.of().noCollision().instabreak());
        register("glass", Block::new, Properties.of().strength(0.3f).noOcclusion());
        // Each id here becomes a plain Block with no state properties and full collision, unlike
        // Minecraft, where torches, slabs, walls, dispensers, droppers, comparators and ender
        // chests have their own classes, properties and shapes.
        for (String id : List.of("cobblestone", "oak_log", "gravel", "iron_ore", "sand",
                "crafting_table", "copper_ore", "birch_log", "composter", "torch", "smooth_stone",
                "polished_andesite", "iron_bars", "grindstone", "granite", "diorite", "cut_sandstone",
                "comparator", "andesite", "tuff", "stone_brick_slab", "smooth_sandstone", "smooth_red_sandstone",
                "smooth_quartz", "red_sandstone", "red_nether_bricks", "quartz_pillar", "quartz_bricks", "prismarine_bricks",
                "prismarine", "polished_tuff", "polished_granite", "polished_diorite", "polished_blackstone_bricks", "polished_blackstone",
                "obsidian", "nether_bricks", "mossy_stone_bricks", "mossy_cobblestone", "glass_pane", "end_stone_bricks",
                "end_stone", "dropper", "dispenser", "deepslate", "dark_prismarine", "cut_red_sandstone",
                "cracked_stone_bricks", "cracked_polished_blackstone_bricks", "cracked_nether_bricks", "cracked_deepslate_tiles", "cracked_deepslate_bricks", "cobbled_deepslate",
                "chiseled_tuff_bricks", "chiseled_tuff", "chiseled_stone_bricks", "chiseled_sandstone", "chiseled_red_sandstone", "chiseled_quartz_block",
                "chiseled_polished_blackstone", "chiseled_nether_bricks", "chiseled_deepslate", "brick_wall", "bone_block", "blackstone",
                "redstone_wire", "gold_block", "ender_chest")) {
            register(id, Block::new, Properties.of().strength(1.5f, 6.0f));
        }
    }

    private Blocks() {}

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties));
    }
}
