/*
 * Hooks the machines into the NeoForge client through three static handlers that the event bus
 * finds by the subscriber annotation, for the servus_foundation mod on the client only. One
 * handler gives each machine menu type a screen factory, one registers the standalone models of
 * moving parts, and one gives each machine block entity its renderer. Most menus share
 * MachineScreen and differ only in the Layout constant that machineScreen captures. The sink and
 * ender anchor menus use their own screen classes instead.
 */
package io.github.velvonor.mc.servus.foundation.client;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.menu.MachineMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client registrations for the machines: menu screens, standalone models and block entity renderers. */
@EventBusSubscriber(modid = "servus_foundation", value = Dist.CLIENT)
public final class MachineClient {

   /**
    * Layouts are built from positional booleans before the texture id, six here and three or five
    * in the others. A swapped flag still compiles, so check the Layout constructor's parameter
    * order before editing any of them.
    */
   public static final MachineScreen.Layout GENERATOR = new MachineScreen.Layout(true,
         false,
         true,
         false,
         true,
         true,
         gui("coal_generator"));

   public static final MachineScreen.Layout ANCHOR = new MachineScreen.Layout(false,
         false,
         true,
         gui("ender_anchor"));

   public static final MachineScreen.Layout BURNER_PUMP = new MachineScreen.Layout(true,
         true,
         false,
         true,
         false,
         gui("burner_pump"));

   public static final MachineScreen.Layout ELECTRIC_PUMP = new MachineScreen.Layout(false,
         true,
         true,
         true,
         false,
         gui("electric_pump"));

   public static final MachineScreen.Layout MILL = new MachineScreen.Layout(false,
         true,
         false,
         gui("mill"));

   public static final MachineScreen.Layout ELECTRIC_MOTOR = new MachineScreen.Layout(false,
         false,
         true,
         false,
         false,
         gui("electric_motor"));


   /**
    * Only static members; never instantiated.
    */
   private MachineClient() {
   }


   /**
    * Every layout texture sits under the servus_foundation namespace, so only the file name
    * differs between machines.
    */
   private static Identifier gui(final String name) {
      return MachineScreen.Layout.gui("servus_foundation", name);
   }

   /**
    * The returned factory captures one Layout and builds a fresh MachineScreen each time that menu
    * opens. All screens of a machine type therefore share the same layout instance.
    */
   private static MenuScreens.ScreenConstructor<MachineMenu, MachineScreen> machineScreen(final MachineScreen.Layout layout) {
      return (menu, inventory, title) -> new MachineScreen(menu, inventory, title, layout);
   }


   /**
    * Each menu type takes exactly one screen factory. The get() calls read registered holders, so
    * this handler relies on the menu types existing by the time the event fires.
    */
   @SubscribeEvent
   public static void onRegisterScreens(final RegisterMenuScreensEvent event) {
      event.register(MachineContent.COAL_GENERATOR_MENU.get(), machineScreen(GENERATOR));
      event.register(MachineContent.BURNER_PUMP_MENU.get(), machineScreen(BURNER_PUMP));
      event.register(MachineContent.ELECTRIC_PUMP_MENU.get(), machineScreen(ELECTRIC_PUMP));
      // The sink and ender anchor screens take the menu, inventory and title directly, without a
      // Layout.
      event.register(MachineContent.SINK_MENU.get(), SinkScreen::new);
      event.register(MachineContent.MILL_MENU.get(), machineScreen(MILL));
      event.register(MachineContent.ELECTRIC_MOTOR_MENU.get(), machineScreen(ELECTRIC_MOTOR));
      event.register(MachineContent.ENDER_ANCHOR_MENU.get(), EnderAnchorScreen::new);
   }

   // standalone models for the parts drawn by the block entity renderers
   @SubscribeEvent
   public static void onRegisterStandaloneModels(final ModelEvent.RegisterStandalone event) {
      // Renderers fetch these models through the same keys. A part added to a renderer needs its
      // key registered here as well, or it has no loaded model to draw.
      ModelKeys.register(event, SinkRenderer.FAN_MODEL);
      ModelKeys.register(event, BurnerPumpRenderer.BEAM_MODEL);
      ModelKeys.register(event, BurnerPumpRenderer.ROD_MODEL);
      ModelKeys.register(event, BurnerPumpRenderer.PISTON_MODEL);
      ModelKeys.register(event, ElectricPumpRenderer.BEAM_MODEL);
      ModelKeys.register(event, ElectricPumpRenderer.ROD_MODEL);
      ModelKeys.register(event, ElectricPumpRenderer.CON_ROD_MODEL);
      ModelKeys.register(event, ElectricPumpRenderer.WHEEL_MODEL);
      ModelKeys.register(event, ElectricPumpRenderer.SPOKE_MODEL);
      ModelKeys.register(event, ElectricPumpRenderer.FAN_MODEL);
      ModelKeys.register(event, ElectricPumpRenderer.RIM_MODEL);
      ModelKeys.register(event, ElectricPumpRenderer.AXLE_MODEL);
      ModelKeys.register(event, ElectricPumpRenderer.MOTOR_PULLEY_MODEL);
      ModelKeys.register(event, ElectricPumpRenderer.BELT_MODEL);
      ModelKeys.register(event, ElectricPumpRenderer.BELT_MARK_MODEL);
      ModelKeys.register(event, MillRenderer.HUB_MODEL);
      ModelKeys.register(event, MillRenderer.SPOKE_MODEL);
      ModelKeys.register(event, MillRenderer.RIM_MODEL);
      ModelKeys.register(event, HandCrankRenderer.HANDLE_MODEL);
      ModelKeys.register(event, ElectricMotorRenderer.COUPLING_MODEL);
      ModelKeys.register(event, ElectricMotorRenderer.FAN_MODEL);
   }

   @SubscribeEvent
   public static void onRegisterRenderers(final EntityRenderersEvent.RegisterRenderers event) {
      // The coal generator gets the shared SideMarkerRenderer, while every other machine here has
      // a renderer of its own.
      event.registerBlockEntityRenderer(MachineContent.COAL_GENERATOR_ENTITY.get(), SideMarkerRenderer::new);
      event.registerBlockEntityRenderer(MachineContent.BURNER_PUMP_ENTITY.get(), BurnerPumpRenderer::new);
      event.registerBlockEntityRenderer(MachineContent.ELECTRIC_PUMP_ENTITY.get(), ElectricPumpRenderer::new);
      event.registerBlockEntityRenderer(MachineContent.SINK_ENTITY.get(), SinkRenderer::new);
      event.registerBlockEntityRenderer(MachineContent.ENDER_ANCHOR_ENTITY.get(), EnderAnchorRenderer::new);
      event.registerBlockEntityRenderer(MachineContent.MILL_ENTITY.get(), MillRenderer::new);
      event.registerBlockEntityRenderer(MachineContent.HAND_CRANK_ENTITY.get(), HandCrankRenderer::new);
      event.registerBlockEntityRenderer(MachineContent.ELECTRIC_MOTOR_ENTITY.get(), ElectricMotorRenderer::new);
   }

}
