package io.github.velvonor.mc.servus.foundation.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import org.junit.jupiter.api.Test;

class ServusRecipesTest {
    private final MachineWorld world = new MachineWorld();

    @Test
    void millingIsRegisteredLoadedFromDataAndSentToClients() {
        Identifier milling = Identifier.fromNamespaceAndPath("servus_foundation", "milling");
        assertEquals(MachineContent.MILLING.get(), BuiltInRegistries.RECIPE_TYPE.getValue(milling));
        assertEquals(MachineContent.MILLING_SERIALIZER.get(), BuiltInRegistries.RECIPE_SERIALIZER.getValue(milling));

        RecipeHolder<?> sand = ServusRecipes.byId(world.level,
                Identifier.fromNamespaceAndPath("servus_foundation", "milling/sand")).orElseThrow();
        assertEquals(MachineContent.MILLING.get(), sand.value().getType());

        OnDatapackSyncEvent sync = new OnDatapackSyncEvent();
        NeoForge.EVENT_BUS.post(sync);
        assertTrue(sync.getRecipeTypes().contains(MachineContent.MILLING.get()));
    }
}
