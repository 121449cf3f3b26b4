/*
 * Registers the foundation's six items under the servus_foundation namespace through one deferred
 * register. Each entry pairs a constructor taking item properties with a supplier that builds
 * those properties. The stack limits set in the properties apply to every stack of that item.
 */
package io.github.velvonor.mc.servus.foundation.registry;

import io.github.velvonor.mc.servus.foundation.item.ConfigurationCarrotItem;
import io.github.velvonor.mc.servus.foundation.item.DataPotatoItem;
import io.github.velvonor.mc.servus.foundation.item.GogglesItem;
import io.github.velvonor.mc.servus.foundation.upgrade.CapacityUpgradeItem;
import io.github.velvonor.mc.servus.foundation.upgrade.HeatingElementItem;
import io.github.velvonor.mc.servus.foundation.upgrade.UpgradeItem;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ServusFoundationItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("servus_foundation");

    /**
     * Limited to one item per stack.
     */
    public static final DeferredItem<ConfigurationCarrotItem> CONFIGURATION_CARROT = ITEMS.registerItem(
            "configuration_carrot",
            ConfigurationCarrotItem::new,
            () -> new Item.Properties().stacksTo(1)
    );

    /**
     * The registry path is engineer_goggles, not goggles, so that path forms the item's id in
     * saves and commands.
     */
    public static final DeferredItem<GogglesItem> GOGGLES = ITEMS.registerItem(
            "engineer_goggles",
            GogglesItem::new,
            () -> new Item.Properties()
    );

    public static final DeferredItem<DataPotatoItem> DATA_POTATO = ITEMS.registerItem(
            "data_potato",
            DataPotatoItem::new,
            () -> new Item.Properties()
    );

    /**
     * Unlike the other upgrades, this one has no subclass of its own: it is a plain UpgradeItem
     * built with the value 2.0, which that constructor interprets.
     */
    public static final DeferredItem<UpgradeItem> SPEED_UPGRADE = ITEMS.registerItem(
            "speed_upgrade",
            properties -> new UpgradeItem(2.0, properties),
            () -> new Item.Properties().stacksTo(16)
    );

    /**
     * This item and the heating element share the speed upgrade's stack limit of 16.
     */
    public static final DeferredItem<CapacityUpgradeItem> CAPACITY_UPGRADE = ITEMS.registerItem(
            "capacity_upgrade",
            CapacityUpgradeItem::new,
            () -> new Item.Properties().stacksTo(16)
    );

    public static final DeferredItem<HeatingElementItem> HEATING_ELEMENT = ITEMS.registerItem(
            "heating_element",
            HeatingElementItem::new,
            () -> new Item.Properties().stacksTo(16)
    );

    private ServusFoundationItems() {
    }
}
