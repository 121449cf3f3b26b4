/*
 * Loads both mods and checks the shared Servus creative tab: its title key, that the configuration
 * carrot leads it, and that items registered by each mod appear in it.
 */
package io.github.velvonor.mc.servus.shuttles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationCreativeTabs;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.Test;

class ServusTabTest {
    @Test
    void theServusTabListsTheItemsOfBothMods() {
        ModLoader.Loaded loaded = ModLoader.load(ServusFoundation.class, ServusShuttles.class);
        CreativeModeTab tab = ServusFoundationCreativeTabs.SERVUS.get();
        assertEquals("itemGroup.servus", ((TranslatableContents) tab.getDisplayName().getContents()).getKey());

        // Copied into a mutable list since Stream.toList is unmodifiable; the loader's collected
        // entries for the tab are then appended after the display items.
        List<Item> items = new ArrayList<>(tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
        loaded.tabs().get(ServusFoundationCreativeTabs.SERVUS_KEY).getEntries().forEach(stack -> items.add(stack.getItem()));
        // The carrot must be first in the combined list, whichever source supplied it.
        assertEquals(ServusFoundationItems.CONFIGURATION_CARROT.get(), items.getFirst());
        for (Item item : List.of(ServusFoundationItems.DATA_POTATO.get(), MachineContent.COAL_GENERATOR_ITEM.get(),
                ServusShuttlesItems.HEAVY_RACK.get(), ServusShuttlesItems.RAIL.get())) {
            // The failure message names the missing item and the whole list.
            assertTrue(items.contains(item), item + " in " + items);
        }
    }
}
