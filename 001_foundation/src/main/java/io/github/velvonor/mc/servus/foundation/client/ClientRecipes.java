package io.github.velvonor.mc.servus.foundation.client;

import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;

/**
 * Carries the recipes the server sent into the client's {@link ServusRecipes}
 * snapshot, so client-side logic sees what the server would run.
 */
@EventBusSubscriber(modid = "servus_foundation", value = Dist.CLIENT)
public final class ClientRecipes {

    private ClientRecipes() {}

    @SubscribeEvent
    public static void onRecipesReceived(RecipesReceivedEvent event) {
        // Runs each time the server sends recipes, so the client snapshot follows every sync.
        ServusRecipes.setClientRecipes(event.getRecipeMap());
    }
}
