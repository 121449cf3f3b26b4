/*
 * Checks that the wood-aware shaped recipe serializer and the wood data component are registered
 * under servus_foundation ids. It also checks that a recipe parsed through the serializer's codec
 * stamps its result with the planks that fill most of the grid.
 */
package io.github.velvonor.mc.servus.foundation.wood;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import org.junit.jupiter.api.Test;

class WoodRecipeTest {
    static {
        // The mod is loaded, so the wood registers are joined.
        new MachineWorld();
    }

    /**
     * PLANKS is bound to oak and spruce planks directly on the item registry, so the
     * #minecraft:planks key in the recipe below has items to match.
     */
    @Test
    void woodShapedIsRegisteredAndStampsTheMajorityWood() {
        ((MappedRegistry<Item>) BuiltInRegistries.ITEM).bindTag(ItemTags.PLANKS,
                List.of(Items.OAK_PLANKS, Items.SPRUCE_PLANKS));
        assertEquals(WoodContent.WOOD_SHAPED.get(), BuiltInRegistries.RECIPE_SERIALIZER.getValue(
                Identifier.fromNamespaceAndPath("servus_foundation", "wood_shaped")));
        String json = """
                {"type": "servus_foundation:wood_shaped", "pattern": ["PPP"],
                 "key": {"P": ["#minecraft:planks"]}, "result": {"id": "minecraft:chest"}}""";
        // codec() gives a MapCodec, so the second codec() turns it into a plain Codec that can
        // parse the whole JSON object.
        WoodRecipe recipe = WoodContent.WOOD_SHAPED.get().codec().codec()
                .parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();

        ItemStack chest = recipe.assemble(CraftingInput.of(3, 1, List.of(new ItemStack(Items.OAK_PLANKS),
                new ItemStack(Items.SPRUCE_PLANKS), new ItemStack(Items.SPRUCE_PLANKS))));
        // One oak and two spruce planks make spruce the majority, 2 to 1, so the chest carries
        // spruce_planks, and Wood.of reads the same value back.
        assertEquals(Identifier.withDefaultNamespace("spruce_planks"), chest.get(WoodContent.WOOD.get()));
        assertEquals(Identifier.withDefaultNamespace("spruce_planks"), Wood.of(chest));
        assertEquals(WoodContent.WOOD.get(), BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(
                Identifier.fromNamespaceAndPath("servus_foundation", "wood")));
    }
}
