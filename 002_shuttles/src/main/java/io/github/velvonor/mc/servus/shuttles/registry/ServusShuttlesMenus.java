/*
 * Registers one menu type per screen of the mod, each built with IMenuTypeExtension.create so that
 * its client side receives the extra data buffer written by the server when the menu opens. The
 * client then rebuilds the matching menu through that class's fromNetwork method, using the buffer
 * contents. The holder paths mirror the item and block names they serve, but they live in the menu
 * registry, so the ids do not clash with those entries.
 */
package io.github.velvonor.mc.servus.shuttles.registry;

import io.github.velvonor.mc.servus.shuttles.menu.CraftingStationMenu;
import io.github.velvonor.mc.servus.shuttles.menu.ElevatorMenu;
import io.github.velvonor.mc.servus.shuttles.menu.FieldHeadMenu;
import io.github.velvonor.mc.servus.shuttles.menu.FluidGantryMenu;
import io.github.velvonor.mc.servus.shuttles.menu.HeavyRackMenu;
import io.github.velvonor.mc.servus.shuttles.menu.InboundStationMenu;
import io.github.velvonor.mc.servus.shuttles.menu.OutboundStationMenu;
import io.github.velvonor.mc.servus.shuttles.menu.PackingStationMenu;
import io.github.velvonor.mc.servus.shuttles.menu.ProductionTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleGarageMenu;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleWorkshopMenu;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.menu.WarehouseControllerMenu;
import io.github.velvonor.mc.servus.shuttles.menu.ZoneLabelMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ServusShuttlesMenus {
    /**
     * As with the item register, these holders are usable only after this register has been
     * attached to the mod event bus and the menu registry event has run.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "servus_shuttles");

    /**
     * fromNetwork runs on the client and must read the buffer in the same order and format in
     * which the server wrote it when opening this menu. Any change to one side has to be matched
     * on the other.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<StorageTerminalMenu>> STORAGE_TERMINAL =
        MENUS.register("storage_terminal", () -> IMenuTypeExtension.create(StorageTerminalMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<ProductionTerminalMenu>> PRODUCTION_TERMINAL =
        MENUS.register("production_terminal", () -> IMenuTypeExtension.create(ProductionTerminalMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<HeavyRackMenu>> HEAVY_RACK =
        MENUS.register("heavy_rack", () -> IMenuTypeExtension.create(HeavyRackMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<InboundStationMenu>> INBOUND_STATION =
            MENUS.register("inbound_station", () -> IMenuTypeExtension.create(InboundStationMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<PackingStationMenu>> PACKING_STATION =
            MENUS.register("packing_station", () -> IMenuTypeExtension.create(PackingStationMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<WarehouseControllerMenu>> WAREHOUSE_CONTROLLER =
            MENUS.register("warehouse_controller", () -> IMenuTypeExtension.create(WarehouseControllerMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<ElevatorMenu>> ELEVATOR =
            MENUS.register("elevator", () -> IMenuTypeExtension.create(ElevatorMenu::fromNetwork));
    /**
     * This is the only menu here whose name matches a standalone item in ServusShuttlesItems
     * rather than a block item.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ZoneLabelMenu>> ZONE_LABEL =
            MENUS.register("zone_label", () -> IMenuTypeExtension.create(ZoneLabelMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<ShuttleGarageMenu>> SHUTTLE_GARAGE =
            MENUS.register("shuttle_garage", () -> IMenuTypeExtension.create(ShuttleGarageMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<OutboundStationMenu>> OUTBOUND_STATION =
            MENUS.register("outbound_station", () -> IMenuTypeExtension.create(OutboundStationMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<CraftingStationMenu>> CRAFTING_STATION =
            MENUS.register("crafting_station", () -> IMenuTypeExtension.create(CraftingStationMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<ShuttleWorkshopMenu>> SHUTTLE_WORKSHOP =
            MENUS.register("shuttle_workshop", () -> IMenuTypeExtension.create(ShuttleWorkshopMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<FieldHeadMenu>> FIELD_HEAD =
            MENUS.register("field_head", () -> IMenuTypeExtension.create(FieldHeadMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<FluidGantryMenu>> FLUID_GANTRY =
            MENUS.register("fluid_gantry", () -> IMenuTypeExtension.create(FluidGantryMenu::fromNetwork));

    /**
     * The private constructor means the class only holds static registrations.
     */
    private ServusShuttlesMenus() {
    }
}
