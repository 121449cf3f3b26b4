// Stand-in for Minecraft's AxeItem: only what Servus calls.
package net.minecraft.world.item;

import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

public class AxeItem extends Item {
    public AxeItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) {
        // NeoForge axes also strip and wax off, but this stub allows only scrape.
        return ability == ItemAbilities.AXE_SCRAPE;
    }
}
