/*
 * Declares the logistics items as deferred registrations under servus_foundation, along with the
 * creative tab list and a mapping from duct line to its placing item. The three line items and the
 * three data cables all place the same utility duct block; line items differ by their Line value,
 * and data cables by the two middle constructor arguments. Every block reference is resolved
 * inside the factory lambda, so it is read only when the registry runs, after the blocks exist.
 */
package io.github.velvonor.mc.servus.foundation.logistics.registry;

import io.github.velvonor.mc.servus.foundation.logistics.duct.DataCableItem;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.LineItem;
import io.github.velvonor.mc.servus.foundation.logistics.facade.FacadeItem;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankItem;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ServusLogisticsItems {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("servus_foundation");

    public static final DeferredItem<LineItem> ITEM_PIPE =
            ITEMS.registerItem(
                    "item_pipe",
                    properties -> new LineItem(ServusLogisticsBlocks.UTILITY_DUCT.get(), Line.ITEM, properties));

    public static final DeferredItem<LineItem> POWER_CABLE =
            ITEMS.registerItem(
                    "power_cable",
                    properties -> new LineItem(ServusLogisticsBlocks.UTILITY_DUCT.get(), Line.ENERGY, properties));

    public static final DeferredItem<LineItem> FLUID_PIPE =
            ITEMS.registerItem(
                    "fluid_pipe",
                    properties -> new LineItem(ServusLogisticsBlocks.UTILITY_DUCT.get(), Line.FLUID, properties));

    public static final DeferredItem<DataCableItem> DATA_CABLE =
            ITEMS.registerItem(
                    "data_cable",
                    properties -> new DataCableItem(
                            ServusLogisticsBlocks.UTILITY_DUCT.get(), 0xF4F4F4, "", properties));

    public static final DeferredItem<DataCableItem> DUPLEX_DATA_CABLE =
            ITEMS.registerItem(
                    "duplex_data_cable",
                    properties -> new DataCableItem(
                            ServusLogisticsBlocks.UTILITY_DUCT.get(), 0x8C8E92, "duplex", properties));

    public static final DeferredItem<DataCableItem> FAST_DATA_CABLE =
            ITEMS.registerItem(
                    "fast_data_cable",
                    properties -> new DataCableItem(
                            ServusLogisticsBlocks.UTILITY_DUCT.get(), 0x3C3E44, "fast", properties));

    public static final DeferredItem<FluidTankItem> FLUID_TANK =
            ITEMS.registerItem(
                    "fluid_tank",
                    properties -> new FluidTankItem(ServusLogisticsBlocks.FLUID_TANK.get(), properties),
                    (UnaryOperator<Item.Properties>) Item.Properties::useBlockDescriptionPrefix);

    /**
     * The boolean passed to FacadeItem is false here and true for the hollow variant.
     */
    public static final DeferredItem<FacadeItem> FACADE =
            ITEMS.registerItem(
                    "facade", properties -> new FacadeItem(properties, false));

    public static final DeferredItem<FacadeItem> HOLLOW_FACADE =
            ITEMS.registerItem(
                    "hollow_facade", properties -> new FacadeItem(properties, true));

    /**
     * Creative-tab membership and order.
     */
    public static final List<DeferredItem<? extends Item>> CREATIVE_TAB_ORDER =
            List.of(
                    ITEM_PIPE,
                    POWER_CABLE,
                    FLUID_PIPE,
                    DATA_CABLE,
                    DUPLEX_DATA_CABLE,
                    FAST_DATA_CABLE,
                    FLUID_TANK);

    private ServusLogisticsItems() {}

    /** The item belonging to the given line. */
    public static Item lineItem(Line line) {
        // The switch expression has no default, so adding a Line constant fails compilation until
        // it is mapped here; each get call needs the items to be registered.
        return switch (line) {
            case ITEM -> ITEM_PIPE.get();
            case ENERGY -> POWER_CABLE.get();
            case FLUID -> FLUID_PIPE.get();
            case DATA -> DATA_CABLE.get();
        };
    }
}
