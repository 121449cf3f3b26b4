/*
 * Handles JEI's transfer button on crafting recipes while the storage terminal is open. It turns
 * the recipe's inputs into a nine-cell grid of candidate stacks and sends that grid to the server
 * as a GridFillPayload, after telling the screen to show its order grid. Unless ClientStock
 * reports the order grid, the transfer is refused with a tooltip error. The JEI helper passed in
 * is used only to build that error.
 */
package io.github.velvonor.mc.servus.shuttles.integration.jei;

import io.github.velvonor.mc.servus.shuttles.client.ClientStock;
import io.github.velvonor.mc.servus.shuttles.client.StorageTerminalScreen;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;
import io.github.velvonor.mc.servus.shuttles.terminal.GridFillPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class StorageTerminalRecipeTransferHandler
        implements IRecipeTransferHandler<StorageTerminalMenu, RecipeHolder<CraftingRecipe>> {

    /**
     * Supplied by the plugin from JEI's registration.
     */
    private final IRecipeTransferHandlerHelper helper;

    public StorageTerminalRecipeTransferHandler(IRecipeTransferHandlerHelper helper) {
        this.helper = helper;
    }

    @Override
    public Class<? extends StorageTerminalMenu> getContainerClass() {
        return StorageTerminalMenu.class;
    }

    @Override
    public Optional<MenuType<StorageTerminalMenu>> getMenuType() {
        return Optional.of(ServusShuttlesMenus.STORAGE_TERMINAL.get());
    }

    @Override
    public IRecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
        return RecipeTypes.CRAFTING;
    }

    @Override
    public IRecipeTransferError transferRecipe(StorageTerminalMenu menu, RecipeHolder<CraftingRecipe> recipe,
                                               IRecipeSlotsView slots, Player player,
                                               boolean maxTransfer, boolean doTransfer) {
        // This check runs before doTransfer is looked at, so the error and its tooltip already
        // show when JEI calls this only to decide how to display the button.
        if (!ClientStock.orderGrid()) {
            return helper.createUserErrorWithTooltip(
                    Component.translatable("gui.servus_shuttles.terminal.order_needs"));
        }
        if (doTransfer) {
            var grid = new ArrayList<List<ItemStack>>();
            for (IRecipeSlotView view : slots.getSlotViews(RecipeIngredientRole.INPUT)) {
                // Stops at nine input views, one for each cell of a 3x3 grid.
                if (grid.size() == 9) {
                    break;
                }
                // Each cell carries every stack JEI offers for that slot, copied so the payload
                // does not share JEI's stack instances.
                grid.add(view.getItemStacks().map(ItemStack::copy).toList());
            }
            // Padding keeps the payload at nine cells; a recipe with four input views gives four
            // filled lists followed by five empty ones.
            while (grid.size() < 9) {
                grid.add(List.of());
            }
            // Runs on the client before the packet is sent, so the screen switches to its order
            // grid as the fill is requested.
            StorageTerminalScreen.requestOrderGrid();
            ClientPacketDistributor.sendToServer(new GridFillPayload(grid));
        }
        // null tells JEI that there is no error.
        return null;
    }
}
