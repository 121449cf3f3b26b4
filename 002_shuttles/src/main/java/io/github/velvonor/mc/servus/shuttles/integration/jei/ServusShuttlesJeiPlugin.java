/*
 * Registers the mod with JEI, which finds it through the @JeiPlugin annotation. It adds two
 * crafting transfer handlers, one for each terminal menu. It also adds extra-area handlers for two
 * screens so that JEI's overlay avoids the rectangles those screens report. While JEI's runtime
 * exists, it links JEI's search field to JeiSearchBridge.
 */
package io.github.velvonor.mc.servus.shuttles.integration.jei;

import io.github.velvonor.mc.servus.shuttles.client.JeiSearchBridge;
import io.github.velvonor.mc.servus.shuttles.client.StorageTerminalScreen;
import io.github.velvonor.mc.servus.shuttles.client.WarehouseControllerScreen;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.Identifier;

@JeiPlugin
public final class ServusShuttlesJeiPlugin implements IModPlugin {

    /**
     * Fixed identifier that JEI uses to tell this plugin apart from others.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("servus_shuttles", "jei");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        // Both handlers take crafting recipes; JEI tells them apart by the menu each one declares.
        registration.addRecipeTransferHandler(new ProductionTerminalRecipeTransferHandler(), RecipeTypes.CRAFTING);
        registration.addRecipeTransferHandler(
                new StorageTerminalRecipeTransferHandler(registration.getTransferHelper()), RecipeTypes.CRAFTING);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGuiContainerHandler(StorageTerminalScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(StorageTerminalScreen screen) {
                // JEI treats the rectangles returned here as occupied and keeps its ingredient
                // list out of them.
                return screen.extraAreas();
            }
        });
        registration.addGuiContainerHandler(WarehouseControllerScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(WarehouseControllerScreen screen) {
                return screen.extraAreas();
            }
        });
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        var filter = runtime.getIngredientFilter();
        // Passing method references lets the bridge read and write JEI's filter text without
        // holding the runtime itself.
        JeiSearchBridge.connect(filter::setFilterText, filter::getFilterText);
    }

    @Override
    public void onRuntimeUnavailable() {
        // Called when JEI's runtime goes away, so the bridge stops using the old filter.
        JeiSearchBridge.disconnect();
    }
}
