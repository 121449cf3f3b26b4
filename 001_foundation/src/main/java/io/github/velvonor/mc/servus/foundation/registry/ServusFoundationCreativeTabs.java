/*
 * Declares the mod's single creative tab through a deferred register, and separately builds a
 * resource key for the same tab id for code that needs a key rather than the holder. The tab's
 * icon and contents are read from the item holders in ServusFoundationItems.
 */
package io.github.velvonor.mc.servus.foundation.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ServusFoundationCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "servus_foundation");
    /**
     * Built by hand from the same namespace and path that the register call below uses, so both
     * must change together or the key will name a tab that does not exist.
     */
    public static final ResourceKey<CreativeModeTab> SERVUS_KEY = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB,
            Identifier.fromNamespaceAndPath("servus_foundation", "servus")
    );

    /**
     * Both the icon supplier and the display callback call get() on item holders, so they only
     * work once the items have been registered.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SERVUS = TABS.register(
            "servus",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.servus"))
                    .icon(() -> new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get()))
                    .displayItems((parameters, output) -> {
                        // Items are listed in the tab in this order; an item registered elsewhere
                        // but not accepted here does not appear in the tab.
                        output.accept(ServusFoundationItems.CONFIGURATION_CARROT.get());
                        output.accept(ServusFoundationItems.DATA_POTATO.get());
                        output.accept(ServusFoundationItems.GOGGLES.get());
                        output.accept(ServusFoundationItems.SPEED_UPGRADE.get());
                        output.accept(ServusFoundationItems.CAPACITY_UPGRADE.get());
                        output.accept(ServusFoundationItems.HEATING_ELEMENT.get());
                    })
                    .build()
    );

    private ServusFoundationCreativeTabs() {
    }
}
