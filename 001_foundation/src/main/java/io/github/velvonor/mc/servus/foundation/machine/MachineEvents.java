/*
 * Hooks the machine content into NeoForge events. On a server reload it adds the datapack
 * listeners that load machine, sink and drive stats. The nested ModBus class fills the servus
 * creative tab and registers block capabilities for each machine block entity type. Each
 * capability lambda passes the queried side, which may be null for an unsided query, to the block
 * entity, which returns the handler or null. Only the coal generator and the electric pump also
 * filter faces here, before asking their block entity.
 */
package io.github.velvonor.mc.servus.foundation.machine;

import io.github.velvonor.mc.servus.foundation.drive.Drivable;
import io.github.velvonor.mc.servus.foundation.drive.DriveStatsManager;
import io.github.velvonor.mc.servus.foundation.drive.ElectricMotorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.pump.BurnerPumpBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.pump.ElectricPumpBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.pump.PumpBlock;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkStatsManager;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.production.UpkeepHolder;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationCreativeTabs;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

/** Bus wiring for {@link MachineContent}. */
@EventBusSubscriber(modid = "servus_foundation")
public final class MachineEvents {

    private MachineEvents() {
    }

    /** Registers the datapack reload listeners for machine, sink and drive stats. */
    @SubscribeEvent
    public static void onAddReloadListeners(AddServerReloadListenersEvent event) {
        // Each listener is the manager's shared INSTANCE under its own LISTENER_ID, so a reload
        // refills that same object rather than creating a new one.
        event.addListener(MachineStatsManager.LISTENER_ID, MachineStatsManager.INSTANCE);
        event.addListener(SinkStatsManager.LISTENER_ID, SinkStatsManager.INSTANCE);
        event.addListener(DriveStatsManager.LISTENER_ID, DriveStatsManager.INSTANCE);
    }

    @EventBusSubscriber(modid = "servus_foundation")
    public static final class ModBus {

        private ModBus() {
        }

        @SubscribeEvent
        public static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
            // The event fires once for every creative tab, so the key check keeps the machine
            // items out of every tab but the servus one. Items are added in the order that
            // creativeTabOrder yields them.
            if (event.getTabKey().equals(ServusFoundationCreativeTabs.SERVUS_KEY)) {
                MachineContent.creativeTabOrder().forEach(event::accept);
            }
        }

        /** Exposes the item, fluid, energy, upkeep and drive capabilities of the content. */
        @SubscribeEvent
        public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
            // The registered types are resolved with get() at this point, so they must already be
            // registered when capabilities are collected. A null return from a lambda means that
            // face offers no capability.
            event.registerBlockEntity(
                    Capabilities.Item.BLOCK,
                    MachineContent.COAL_GENERATOR_ENTITY.get(),
                    (machine, side) -> machine.itemCapability(side));
            // no energy is offered on the top face
            event.registerBlockEntity(
                    Capabilities.Energy.BLOCK,
                    MachineContent.COAL_GENERATOR_ENTITY.get(),
                    (machine, side) -> side == Direction.UP
                            ? null
                            : machine.energyStorage());
            // Upkeep ignores the side, so every face and unsided queries all reach the same upkeep
            // holder.
            event.registerBlockEntity(
                    ServusFoundationCapabilities.UPKEEP,
                    MachineContent.COAL_GENERATOR_ENTITY.get(),
                    (machine, side) -> machine.upkeep());
            event.registerBlockEntity(
                    ServusFoundationCapabilities.UPKEEP,
                    MachineContent.BURNER_PUMP_ENTITY.get(),
                    (machine, side) -> machine.upkeep());

            // The burner pump leaves item and fluid siding to its own methods and offers no energy
            // capability at all.
            event.registerBlockEntity(
                    Capabilities.Item.BLOCK,
                    MachineContent.BURNER_PUMP_ENTITY.get(),
                    (machine, side) -> machine.itemCapability(side));
            event.registerBlockEntity(
                    Capabilities.Fluid.BLOCK,
                    MachineContent.BURNER_PUMP_ENTITY.get(),
                    (machine, side) -> machine.fluidHandler(side));

            // energy is offered to unsided queries and on the sides that give water
            event.registerBlockEntity(
                    Capabilities.Energy.BLOCK,
                    MachineContent.ELECTRIC_PUMP_ENTITY.get(),
                    (machine, side) -> side != null
                                    && !PumpBlock.givesWater(machine.getBlockState(), side)
                            ? null
                            : machine.energyStorage());
            // Fluid siding is left to the pump; only its energy is filtered by the water-giving
            // sides above.
            event.registerBlockEntity(
                    Capabilities.Fluid.BLOCK,
                    MachineContent.ELECTRIC_PUMP_ENTITY.get(),
                    (machine, side) -> machine.fluidHandler(side));

            // the anchor only exposes its battery
            event.registerBlockEntity(
                    Capabilities.Energy.BLOCK,
                    MachineContent.ENDER_ANCHOR_ENTITY.get(),
                    (machine, side) -> machine.energyStorage());

            // The mill takes items and offers a drive capability, and drive(side) decides which
            // faces accept it.
            event.registerBlockEntity(
                    Capabilities.Item.BLOCK,
                    MachineContent.MILL_ENTITY.get(),
                    (machine, side) -> machine.itemCapability(side));
            event.registerBlockEntity(
                    ServusFoundationCapabilities.DRIVE,
                    MachineContent.MILL_ENTITY.get(),
                    (machine, side) -> machine.drive(side));

            // The motor chooses per side which faces expose its energy, unlike the anchor, which
            // ignores the side.
            event.registerBlockEntity(
                    Capabilities.Energy.BLOCK,
                    MachineContent.ELECTRIC_MOTOR_ENTITY.get(),
                    (machine, side) -> machine.energyStorage(side));

            // The sink is the only entity here that registers item, fluid and energy together,
            // each sided by its own method.
            event.registerBlockEntity(
                    Capabilities.Item.BLOCK,
                    MachineContent.SINK_ENTITY.get(),
                    (machine, side) -> machine.itemHandler(side));
            event.registerBlockEntity(
                    Capabilities.Fluid.BLOCK,
                    MachineContent.SINK_ENTITY.get(),
                    (machine, side) -> machine.fluidHandler(side));
            event.registerBlockEntity(
                    Capabilities.Energy.BLOCK,
                    MachineContent.SINK_ENTITY.get(),
                    (machine, side) -> machine.energyStorage(side));
        }
    }
}
