// Stand-in for Minecraft's Items: only what Servus calls.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item COBBLESTONE = block("cobblestone", "cobblestone");
    public static final Item OAK_PLANKS = block("oak_planks", "oak_planks");
    public static final Item DIRT = block("dirt", "dirt");
    public static final Item OAK_LOG = block("oak_log", "oak_log");
    public static final Item STONE = block("stone", "stone");
    public static final Item GRAVEL = block("gravel", "gravel");
    public static final Item IRON_ORE = block("iron_ore", "iron_ore");
    public static final Item GLASS = block("glass", "glass");
    public static final Item CHEST = block("chest", "chest");
    public static final Item SAND = block("sand", "sand");
    public static final Item BIRCH_PLANKS = block("birch_planks", "birch_planks");
    public static final Item CRAFTING_TABLE = block("crafting_table", "crafting_table");
    public static final Item SPRUCE_PLANKS = block("spruce_planks", "spruce_planks");
    public static final Item STONE_BRICKS = block("stone_bricks", "stone_bricks");
    public static final Item HOPPER = block("hopper", "hopper");
    public static final Item ACACIA_PLANKS = block("acacia_planks", "acacia_planks");
    public static final Item COPPER_ORE = block("copper_ore", "copper_ore");
    public static final Item BIRCH_LOG = block("birch_log", "birch_log");
    public static final Item FURNACE = block("furnace", "furnace");
    public static final Item COMPOSTER = block("composter", "composter");
    public static final Item BRICKS = block("bricks", "bricks");
    public static final Item TORCH = block("torch", "torch");
    public static final Item SMOOTH_STONE = block("smooth_stone", "smooth_stone");
    public static final Item POLISHED_DEEPSLATE = block("polished_deepslate", "polished_deepslate");
    public static final Item POLISHED_ANDESITE = block("polished_andesite", "polished_andesite");
    public static final Item IRON_BARS = block("iron_bars", "iron_bars");
    public static final Item GRINDSTONE = block("grindstone", "grindstone");
    public static final Item GRANITE = block("granite", "granite");
    public static final Item DIORITE = block("diorite", "diorite");
    public static final Item DEEPSLATE_TILES = block("deepslate_tiles", "deepslate_tiles");
    public static final Item CUT_SANDSTONE = block("cut_sandstone", "cut_sandstone");
    public static final Item COMPARATOR = block("comparator", "comparator");
    public static final Item ANDESITE = block("andesite", "andesite");
    public static final Item TUFF_BRICKS = block("tuff_bricks", "tuff_bricks");
    public static final Item TUFF = block("tuff", "tuff");
    public static final Item STONE_SLAB = block("stone_slab", "stone_slab");
    public static final Item STONE_BRICK_SLAB = block("stone_brick_slab", "stone_brick_slab");
    public static final Item SMOOTH_SANDSTONE = block("smooth_sandstone", "smooth_sandstone");
    public static final Item SMOOTH_RED_SANDSTONE = block("smooth_red_sandstone", "smooth_red_sandstone");
    public static final Item SMOOTH_QUARTZ = block("smooth_quartz", "smooth_quartz");
    public static final Item SANDSTONE = block("sandstone", "sandstone");
    public static final Item RED_SANDSTONE = block("red_sandstone", "red_sandstone");
    public static final Item RED_NETHER_BRICKS = block("red_nether_bricks", "red_nether_bricks");
    public static final Item QUARTZ_PILLAR = block("quartz_pillar", "quartz_pillar");
    public static final Item QUARTZ_BRICKS = block("quartz_bricks", "quartz_bricks");
    public static final Item QUARTZ_BLOCK = block("quartz_block", "quartz_block");
    public static final Item PRISMARINE_BRICKS = block("prismarine_bricks", "prismarine_bricks");
    public static final Item PRISMARINE = block("prismarine", "prismarine");
    public static final Item POLISHED_TUFF = block("polished_tuff", "polished_tuff");
    public static final Item POLISHED_GRANITE = block("polished_granite", "polished_granite");
    public static final Item POLISHED_DIORITE = block("polished_diorite", "polished_diorite");
    public static final Item POLISHED_BLACKSTONE_BRICKS = block("polished_blackstone_bricks", "polished_blackstone_bricks");
    public static final Item POLISHED_BLACKSTONE = block("polished_blackstone", "polished_blackstone");
    public static final Item PISTON = block("piston", "piston");
    public static final Item OBSIDIAN = block("obsidian", "obsidian");
    public static final Item NETHER_BRICKS = block("nether_bricks", "nether_bricks");
    public static final Item MUD_BRICKS = block("mud_bricks", "mud_bricks");
    public static final Item MOSSY_STONE_BRICKS = block("mossy_stone_bricks", "mossy_stone_bricks");
    public static final Item MOSSY_COBBLESTONE = block("mossy_cobblestone", "mossy_cobblestone");
    public static final Item GLASS_PANE = block("glass_pane", "glass_pane");
    public static final Item END_STONE_BRICKS = block("end_stone_bricks", "end_stone_bricks");
    public static final Item END_STONE = block("end_stone", "end_stone");
    public static final Item DROPPER = block("dropper", "dropper");
    public static final Item DISPENSER = block("dispenser", "dispenser");
    public static final Item DEEPSLATE_BRICKS = block("deepslate_bricks", "deepslate_bricks");
    public static final Item DEEPSLATE = block("deepslate", "deepslate");
    public static final Item DARK_PRISMARINE = block("dark_prismarine", "dark_prismarine");
    public static final Item CUT_RED_SANDSTONE = block("cut_red_sandstone", "cut_red_sandstone");
    public static final Item CRACKED_STONE_BRICKS = block("cracked_stone_bricks", "cracked_stone_bricks");
    public static final Item CRACKED_POLISHED_BLACKSTONE_BRICKS = block("cracked_polished_blackstone_bricks", "cracked_polished_blackstone_bricks");
    public static final Item CRACKED_NETHER_BRICKS = block("cracked_nether_bricks", "cracked_nether_bricks");
    public static final Item CRACKED_DEEPSLATE_TILES = block("cracked_deepslate_tiles", "cracked_deepslate_tiles");
    public static final Item CRACKED_DEEPSLATE_BRICKS = block("cracked_deepslate_bricks", "cracked_deepslate_bricks");
    public static final Item COPPER_BLOCK = block("copper_block", "copper_block");
    public static final Item COBBLED_DEEPSLATE = block("cobbled_deepslate", "cobbled_deepslate");
    public static final Item CHISELED_TUFF_BRICKS = block("chiseled_tuff_bricks", "chiseled_tuff_bricks");
    public static final Item CHISELED_TUFF = block("chiseled_tuff", "chiseled_tuff");
    public static final Item CHISELED_STONE_BRICKS = block("chiseled_stone_bricks", "chiseled_stone_bricks");
    public static final Item CHISELED_SANDSTONE = block("chiseled_sandstone", "chiseled_sandstone");
    public static final Item CHISELED_RED_SANDSTONE = block("chiseled_red_sandstone", "chiseled_red_sandstone");
    public static final Item CHISELED_QUARTZ_BLOCK = block("chiseled_quartz_block", "chiseled_quartz_block");
    public static final Item CHISELED_POLISHED_BLACKSTONE = block("chiseled_polished_blackstone", "chiseled_polished_blackstone");
    public static final Item CHISELED_NETHER_BRICKS = block("chiseled_nether_bricks", "chiseled_nether_bricks");
    public static final Item CHISELED_DEEPSLATE = block("chiseled_deepslate", "chiseled_deepslate");
    public static final Item BRICK_WALL = block("brick_wall", "brick_wall");
    public static final Item BONE_BLOCK = block("bone_block", "bone_block");
    public static final Item BLACKSTONE = block("blackstone", "blackstone");
    /**
     * These seed and crop items, and redstone below, get the block. description prefix here,
     * giving for example block.minecraft.wheat_seeds, where Minecraft gives them item. ids such as
     * item.minecraft.wheat_seeds.
     */
    public static final Item WHEAT_SEEDS = block("wheat_seeds", "wheat");
    public static final Item CARROT = block("carrot", "carrots");
    public static final Item POTATO = block("potato", "potatoes");
    public static final Item BEETROOT_SEEDS = block("beetroot_seeds", "beetroots");
    public static final Item REDSTONE = block("redstone", "redstone_wire");
    public static final Item IRON_INGOT = register("iron_ingot", Item::new, new Item.Properties());
    /**
     * Bread is a plain item here with no food data, as are the apple and beetroot below, where
     * Minecraft gives them food components.
     */
    public static final Item BREAD = register("bread", Item::new, new Item.Properties());
    public static final Item STICK = register("stick", Item::new, new Item.Properties());
    public static final Item WHEAT = register("wheat", Item::new, new Item.Properties());
    public static final Item COAL = register("coal", Item::new, new Item.Properties());
    public static final Item COPPER_INGOT = register("copper_ingot", Item::new, new Item.Properties());
    public static final Item BUCKET = register("bucket", Item::new, new Item.Properties().stacksTo(16));
    public static final Item APPLE = register("apple", Item::new, new Item.Properties());
    public static final Item HONEYCOMB = register("honeycomb", Item::new, new Item.Properties());
    public static final Item DIAMOND = register("diamond", Item::new, new Item.Properties());
    public static final Item WATER_BUCKET = register("water_bucket", Item::new, new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    public static final Item LAVA_BUCKET = register("lava_bucket", Item::new, new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    public static final Item PAPER = register("paper", Item::new, new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", Item::new, new Item.Properties());
    /**
     * Only durability is set here. Minecraft's iron pickaxe also carries tool and attack data, so
     * mining speed and damage do not exist in this stub; the same holds for the diamond pickaxe.
     */
    public static final Item IRON_PICKAXE = register("iron_pickaxe", Item::new, new Item.Properties().durability(250));
    public static final Item COMPASS = register("compass", Item::new, new Item.Properties());
    public static final Item IRON_NUGGET = register("iron_nugget", Item::new, new Item.Properties());
    public static final Item IRON_AXE = register("iron_axe", AxeItem::new, new Item.Properties().durability(250));
    /**
     * The ender pearl, ender eye and compass are plain items here, whose use passes. Minecraft
     * gives them their own item classes, which throw the pearl, launch the eye or point the
     * compass.
     */
    public static final Item ENDER_PEARL = register("ender_pearl", Item::new, new Item.Properties().stacksTo(16));
    public static final Item QUARTZ = register("quartz", Item::new, new Item.Properties());
    public static final Item IRON_HOE = register("iron_hoe", HoeItem::new, new Item.Properties().durability(250));
    public static final Item ENDER_EYE = register("ender_eye", Item::new, new Item.Properties());
    public static final Item EMERALD = register("emerald", Item::new, new Item.Properties());
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", Item::new, new Item.Properties().durability(1561));
    public static final Item CHARCOAL = register("charcoal", Item::new, new Item.Properties());
    public static final Item BEETROOT = register("beetroot", Item::new, new Item.Properties());
    public static final Item SHEARS = register("shears", Item::new, new Item.Properties().durability(238));
    public static final Item LEATHER = register("leather", Item::new, new Item.Properties());
    public static final Item GOLD_NUGGET = register("gold_nugget", Item::new, new Item.Properties());
    public static final Item BONE_MEAL = register("bone_meal", BoneMealItem::new, new Item.Properties());

    static {
        // Gold block and ender chest are registered but get no field here, unlike Minecraft's
        // Items, so they can only be reached through the registry.
        block("gold_block", "gold_block");
        block("ender_chest", "ender_chest");
    }

    private Items() {
    }

    // A block item when the stand-in has the block, a plain item otherwise.
    private static Item block(String name, String blockName) {
        Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace(blockName)).orElse(Blocks.AIR);
        if (block == Blocks.AIR) return register(name, Item::new, new Item.Properties());
        return register(name, props -> new BlockItem(block, props), new Item.Properties().useBlockDescriptionPrefix());
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
