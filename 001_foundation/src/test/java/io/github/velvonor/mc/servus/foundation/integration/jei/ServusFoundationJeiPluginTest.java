/*
 * Checks what ServusFoundationJeiPlugin registers, read back through JeiRegistrations.of, which
 * collects the plugin's categories, catalysts, ghost handlers and subtype interpreters. The mod is
 * loaded once, before any test in the class runs. The first test expects exactly one category,
 * milling, with the mill item as its only catalyst, and a duct filter ghost handler first for the
 * utility duct screen. The second checks that the facade subtype interpreter tells facades apart
 * by their block and not by their count.
 */
package io.github.velvonor.mc.servus.foundation.integration.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;
import io.github.velvonor.mc.servus.foundation.logistics.client.UtilityDuctScreen;
import io.github.velvonor.mc.servus.foundation.logistics.facade.FacadeItem;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;

import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.library.JeiRegistrations;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServusFoundationJeiPluginTest {

    /** The mod loaded, with NeoForge's nuggets tag, which the facade examples use, from its data. */
    @BeforeAll
    static void load() {
        // The Loaded result is not kept; loading is needed only for its registries and data.
        ModLoader.load(ServusFoundation.class);
    }

    @Test
    void millingCategoryHasTheMillAsCatalyst() {
        JeiRegistrations jei = JeiRegistrations.of(new ServusFoundationJeiPlugin());

        assertEquals(1, jei.categories.size());
        assertEquals(MillingRecipeCategory.TYPE, jei.categories.getFirst().getRecipeType());
        assertEquals(1, jei.catalysts.size());
        assertEquals(MillingRecipeCategory.TYPE, jei.catalysts.getFirst().recipeType());
        assertTrue(jei.catalysts.getFirst().ingredient().is(MachineContent.MILL_ITEM.get()));
        assertTrue(jei.ghostHandlers.get(UtilityDuctScreen.class).getFirst() instanceof DuctFilterGhostHandler);
    }

    @Test
    void facadesOfDifferentBlocksAreDifferentSubtypes() {
        JeiRegistrations jei = JeiRegistrations.of(new ServusFoundationJeiPlugin());
        ISubtypeInterpreter<ItemStack> facades = jei.subtypeInterpreters.get(ServusLogisticsItems.FACADE.get()).getFirst();

        // The stone facade's subtype data is the reference that the next two facades are compared
        // against.
        Object stone = facades.getSubtypeData(FacadeItem.of(Blocks.STONE, 1), UidContext.Ingredient);
        // Counts 1 and 6 give equal data, so the stack size plays no part in the subtype.
        assertEquals(stone, facades.getSubtypeData(FacadeItem.of(Blocks.STONE, 6), UidContext.Ingredient));
        assertNotEquals(stone, facades.getSubtypeData(FacadeItem.of(Blocks.OAK_PLANKS, 1), UidContext.Ingredient));
    }
}
