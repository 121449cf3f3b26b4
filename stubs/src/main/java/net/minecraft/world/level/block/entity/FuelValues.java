// Stand-in for Minecraft's FuelValues: only what Servus calls.
// Burn ticks per item.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FuelValues {
    private final Map<Item, Integer> values;

    private FuelValues(Map<Item, Integer> values) { this.values = values; }

    /**
     * Only five fuels are listed; Minecraft's table covers many more items and tags.
     */
    public static FuelValues vanillaBurnTimes() {
        Map<Item, Integer> values = new HashMap<>();
        values.put(Items.COAL, 1600);
        values.put(Items.CHARCOAL, 1600);
        values.put(Items.LAVA_BUCKET, 20000);
        values.put(Items.OAK_PLANKS, 300);
        values.put(Items.STICK, 100);
        return new FuelValues(values);
    }

    public int burnDuration(ItemStack stack) { return stack.isEmpty() ? 0 : values.getOrDefault(stack.getItem(), 0); }
}
