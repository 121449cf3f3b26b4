package io.github.velvonor.mc.servus.foundation.production;

import net.minecraft.world.item.ItemStack;

/**
 * A holder whose upkeep is paid in real items: it names the item, how many can
 * be stocked and how many are stocked right now.
 */
public interface UpkeepHolder {

    /** The item consumed as upkeep. */
    ItemStack upkeepItem();

    /** How many items can be stocked at most. */
    int upkeepLevel();

    /** How many items are stocked right now. */
    int upkeepCount();

    /** Notifies the holder of a requested upkeep amount; does nothing by default. */
    default void upkeepRequested(int amount, long until) {
    }
}
