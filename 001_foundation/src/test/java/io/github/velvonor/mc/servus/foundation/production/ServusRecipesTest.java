/*
 * Tests that the milling recipe type and serializer are registered under
 * servus_foundation:milling, that the milling/sand recipe loads from data on the server level, and
 * that a client joining the integrated server can find the same recipe by its id through
 * ServusRecipes.byId.
 */
package io.github.velvonor.mc.servus.foundation.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeHolder;
import org.junit.jupiter.api.Test;

class ServusRecipesTest {
    private final MachineWorld world = new MachineWorld();

    @Test
    void millingIsRegisteredLoadedFromDataAndSentToJoiningClients() {
        Identifier milling = Identifier.fromNamespaceAndPath("servus_foundation", "milling");
        // The recipe type and the serializer share the same id.
        assertEquals(MachineContent.MILLING.get(), BuiltInRegistries.RECIPE_TYPE.getValue(milling));
        assertEquals(MachineContent.MILLING_SERIALIZER.get(), BuiltInRegistries.RECIPE_SERIALIZER.getValue(milling));

        // orElseThrow fails the test if the data recipe was not loaded.
        RecipeHolder<?> sand = ServusRecipes.byId(world.level,
                Identifier.fromNamespaceAndPath("servus_foundation", "milling/sand")).orElseThrow();
        assertEquals(MachineContent.MILLING.get(), sand.value().getType());

        // A player joining gets the milling recipes on the client.
        Minecraft minecraft = Minecraft.getInstance();
        // Connects the client to the world's own server under a random profile, which sends the
        // recipes to it.
        minecraft.connect(world.level.getServer(), new GameProfile(UUID.randomUUID(), "dev"));
        // The lookup now uses the client level rather than the server one.
        assertTrue(ServusRecipes.byId(minecraft.level, sand.id().identifier()).isPresent());
        minecraft.disconnect();
    }
}
