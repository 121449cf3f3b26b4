package io.github.velvonor.mc.servus.foundation.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * The rule for showing the concealed parts of Servus.
 *
 * <ul>
 *   <li><b>Configuring</b> — wearing the goggles or holding a configuration carrot.</li>
 *   <li><b>Analysing</b> — wearing the goggles or holding the data potato.</li>
 * </ul>
 */
public final class Reveal {

    private Reveal() {}

    /** Goggles or configuration carrot. */
    public static boolean configuring(Player player) {
        return GogglesItem.isWearing(player) || holds(player, ConfigurationCarrotItem.class);
    }

    /** Goggles or data potato. */
    public static boolean analysing(Player player) {
        return GogglesItem.isWearing(player) || holds(player, DataPotatoItem.class);
    }

    /** Either want. */
    public static boolean seesThroughPanels(Player player) {
        // True when the goggles are worn or a carrot or potato is held in either hand.
        return configuring(player) || analysing(player);
    }

    /**
     * Checks every hand, so main or off hand both count; subclasses of the given type also match.
     */
    private static boolean holds(Player player, Class<? extends Item> type) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (type.isInstance(player.getItemInHand(hand).getItem())) {
                return true;
            }
        }
        return false;
    }
}
