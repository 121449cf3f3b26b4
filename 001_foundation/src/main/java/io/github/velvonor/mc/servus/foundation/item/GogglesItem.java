package io.github.velvonor.mc.servus.foundation.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * Goggles worn in the head slot. Wearing them counts as both configuring and analysing (see
 * {@link Reveal}), so no configuration carrot or data potato has to be held.
 */
public class GogglesItem extends Item {

    public GogglesItem(Properties properties) {
        // One per stack and equippable only in the head slot, which is the only slot isWearing
        // checks.
        super(properties.stacksTo(1).equippable(EquipmentSlot.HEAD));
    }

    /** Whether the player is wearing the goggles. */
    public static boolean isWearing(Player player) {
        // Subclasses of GogglesItem count too; goggles held in a hand do not.
        return player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof GogglesItem;
    }
}
