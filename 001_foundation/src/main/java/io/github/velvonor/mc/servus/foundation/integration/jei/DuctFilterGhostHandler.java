/*
 * Turns an item dragged from JEI into nine drop targets, one for each filter slot of a utility
 * duct screen. Dropping onto a slot sends the dragged item's registry id to that slot through the
 * screen. No targets are offered when the drag carries no item stack or an empty one, when the
 * screen is not showing its filter, or while its picker is open.
 */
package io.github.velvonor.mc.servus.foundation.integration.jei;

import io.github.velvonor.mc.servus.foundation.logistics.client.UtilityDuctScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Lets an item dragged from JEI be dropped onto any of a utility duct's nine filter slots. */
final class DuctFilterGhostHandler implements IGhostIngredientHandler<UtilityDuctScreen> {

    @Override
    public <I> List<Target<I>> getTargetsTyped(UtilityDuctScreen screen, ITypedIngredient<I> ingredient,
            boolean doStart) {
        Optional<ItemStack> stack = ingredient.getItemStack();
        if (stack.isEmpty() || stack.get().isEmpty() || !screen.showsFilter() || screen.isPickerOpen()) {
            return List.of();
        }

        // The id is looked up once per drag and shared by all nine targets, so every target sends
        // the same item, whichever slot receives the drop.
        Optional<Identifier> id = Optional.of(BuiltInRegistries.ITEM.getKey(stack.get().getItem()));
        List<Target<I>> targets = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            // Each target captures its own copy of the slot index, because the loop variable keeps
            // changing and cannot be captured by the anonymous class.
            int target = slot;
            targets.add(new Target<>() {
                @Override
                public Rect2i getArea() {
                    return screen.filterSlotArea(target);
                }

                @Override
                public void accept(I dropped) {
                    screen.sendFilter(target, id);
                }
            });
        }
        return targets;
    }

    @Override
    public void onComplete() {
    }
}
