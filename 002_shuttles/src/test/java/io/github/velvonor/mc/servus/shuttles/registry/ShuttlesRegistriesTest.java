/*
 * Checks three registration outcomes in one world. The shuttles items must appear in the shared
 * creative tab in the order CREATIVE_TAB_ORDER lists them. A zone label carrying a zone filter and
 * a site name must survive both the saved-data codec and the network codec unchanged. The heavy
 * rack recipe serializer must be registered under its id, and a recipe of that type must load
 * under the same key.
 */
package io.github.velvonor.mc.servus.shuttles.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationCreativeTabs;
import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackRecipe;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneFilter;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;

import org.junit.jupiter.api.Test;

class ShuttlesRegistriesTest {
    @Test
    void itemsAreListedInTabOrderTheirComponentsPersistAndSyncAndTheRackRecipeLoads() {
        ShuttlesWorld world = new ShuttlesWorld();
        // The filter keeps only the tab entries that appear in CREATIVE_TAB_ORDER, so other items
        // in the shared tab are ignored. The comparison then checks order as well as membership.
        List<Item> tab = ShuttlesWorld.LOADED.tabs().get(ServusFoundationCreativeTabs.SERVUS_KEY).getEntries().stream()
                .map(ItemStack::getItem).filter(item -> ServusShuttlesItems.CREATIVE_TAB_ORDER.stream()
                        .anyMatch(entry -> entry.get() == item)).toList();
        assertEquals(ServusShuttlesItems.CREATIVE_TAB_ORDER.stream().map(DeferredItem::get).toList(), tab);

        ItemStack label = new ItemStack(ServusShuttlesItems.ZONE_LABEL.get());
        // The filter is given one tag string and an empty first list, so the round trips below
        // carry a filter that is not empty.
        label.set(ServusShuttlesComponents.ZONE_FILTER.get(),
                new ZoneFilter(List.of(), List.of("c:ores")));
        label.set(ServusShuttlesComponents.SITE_NAME.get(), "Depot");
        // This is a JSON round trip through ItemStack.CODEC. isSameItemSameComponents fails if
        // either custom component is lost or changed on the way.
        JsonElement saved = ItemStack.CODEC.encodeStart(JsonOps.INSTANCE, label).getOrThrow();
        ItemStack loaded = ItemStack.CODEC.parse(JsonOps.INSTANCE, saved).getOrThrow();
        assertTrue(ItemStack.isSameItemSameComponents(label, loaded));
        // RegistryFriendlyByteBuf needs the level's registry access so the stream codec can write
        // registry-backed values. Decoding reads back from the same buffer that was just written.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), world.level.registryAccess());
        ItemStack.STREAM_CODEC.encode(buf, label);
        assertTrue(ItemStack.isSameItemSameComponents(label, ItemStack.STREAM_CODEC.decode(buf)));

        Identifier heavyRack = Identifier.fromNamespaceAndPath("servus_shuttles", "heavy_rack");
        // assertSame checks identity: the registry must hold this exact serializer instance, not
        // an equal copy.
        assertSame(HeavyRackRecipe.SERIALIZER, BuiltInRegistries.RECIPE_SERIALIZER.getValue(heavyRack));
        // ServusRecipes.key turns the same id into a recipe key, so the loaded recipe and the
        // serializer share one name.
        assertTrue(world.level.recipeAccess().byKey(ServusRecipes.key(heavyRack)).orElseThrow().value()
                instanceof HeavyRackRecipe);
    }
}
