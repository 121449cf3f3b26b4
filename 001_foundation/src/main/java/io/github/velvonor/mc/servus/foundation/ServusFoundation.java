/*
 * Sets up the Foundation mod when the loader constructs it. It attaches the deferred registers of
 * items, data components, creative tabs and each content group to the mod event bus, and registers
 * the data network type and the common config. It also hands the game test classes to the shared
 * test registrar and passes the milling recipe type to the client recipe sync. All of this runs
 * once, in the constructor, before registry events fire, so entries declared in the registers are
 * only created later, when the bus dispatches those events.
 */
package io.github.velvonor.mc.servus.foundation;

import io.github.velvonor.mc.servus.foundation.adapter.AdapterContent;
import io.github.velvonor.mc.servus.foundation.adapter.AdapterGameTests;
import io.github.velvonor.mc.servus.foundation.config.ServusFoundationConfig;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTests;
import io.github.velvonor.mc.servus.foundation.logistics.ServusLogisticsContent;
import io.github.velvonor.mc.servus.foundation.logistics.gametest.DataCableTierGameTests;
import io.github.velvonor.mc.servus.foundation.logistics.gametest.DataPotatoGameTests;
import io.github.velvonor.mc.servus.foundation.logistics.gametest.FluidTankGameTests;
import io.github.velvonor.mc.servus.foundation.logistics.gametest.ServusLogisticsGameTests;
import io.github.velvonor.mc.servus.foundation.logistics.gametest.UpgradeGameTests;
import io.github.velvonor.mc.servus.foundation.machine.MachineBaseGameTests;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineGameTests;
import io.github.velvonor.mc.servus.foundation.machine.anchor.AnchorGameTests;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorGameTests;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillGameTests;
import io.github.velvonor.mc.servus.foundation.machine.pump.PumpGameTests;
import io.github.velvonor.mc.servus.foundation.machine.sink.ChimneyGameTests;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkGameTests;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialGameTests;
import io.github.velvonor.mc.servus.foundation.network.NetworkTypes;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationComponents;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationCreativeTabs;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.wood.WoodContent;

import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loader finds this class by the mod id and calls its constructor, supplying the mod event bus
 * and the mod's container.
 */
@Mod(ServusFoundationIds.MOD_ID)
public final class ServusFoundation {
    public static final Logger LOGGER = LoggerFactory.getLogger(ServusFoundation.class);

    public ServusFoundation(IEventBus modEventBus, ModContainer container) {
        // Attaching a deferred register to the bus is what makes its entries get created; a
        // register left unattached never registers anything.
        ServusFoundationItems.ITEMS.register(modEventBus);
        ServusFoundationComponents.COMPONENTS.register(modEventBus);
        ServusFoundationCreativeTabs.TABS.register(modEventBus);
        // Unlike the calls around it, this one takes no bus, so the data network type is
        // registered directly during construction.
        NetworkTypes.register(DataNetwork.TYPE);
        // Each content group attaches its own registers; the adapter group, for one, also records
        // its block as a wood material first.
        ServusLogisticsContent.register(modEventBus);
        AdapterContent.register(modEventBus);
        MachineContent.register(modEventBus);
        MaterialContent.register(modEventBus);
        WoodContent.register(modEventBus);

        container.registerConfig(ModConfig.Type.COMMON, ServusFoundationConfig.SPEC);

        // Only the classes in this list are passed on, so a new test class is not registered by
        // this call until it is added here.
        ServusGameTests.register(modEventBus, ServusFoundationIds.MOD_ID, List.of(
                AdapterGameTests.class,
                DataCableTierGameTests.class,
                DataPotatoGameTests.class,
                FluidTankGameTests.class,
                ServusLogisticsGameTests.class,
                UpgradeGameTests.class,
                MachineBaseGameTests.class,
                MachineGameTests.class,
                AnchorGameTests.class,
                PumpGameTests.class,
                SinkGameTests.class,
                ChimneyGameTests.class,
                CoalGeneratorGameTests.class,
                MillGameTests.class,
                MaterialGameTests.class));

        ServusRecipes.syncToClients(MachineContent.MILLING);

        LOGGER.info("Servus: Foundation loaded");
    }
}
