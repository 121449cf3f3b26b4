/*
 * Registers the logistics client pieces on the mod's client event bus: the utility duct and
 * adapter menu screens, the fluid tank block entity renderer, the utility duct's block tint
 * sources, and a listener for channel recolours. The duct's detail parts are handled in two stages
 * that share PART_KEYS. First, each part name is registered as a standalone model under a cached
 * key. Then, after baking, the same keys fetch the baked parts, which are handed to a
 * UtilityDuctModel wrapped around each duct block state's model.
 */
package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.adapter.AdapterContent;
import io.github.velvonor.mc.servus.foundation.adapter.AdapterScreen;
import io.github.velvonor.mc.servus.foundation.logistics.channel.ClientChannels;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctParts;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlockEntities;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsMenus;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

/**
 * Client-side registration of the logistics screens and renderers.
 */
@EventBusSubscriber(modid = "servus_foundation", value = Dist.CLIENT)
public final class ServusLogisticsClient {

    private ServusLogisticsClient() {
    }

    /** Re-tint channel bands when a channel is recoloured. */
    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        // Hooked up at client setup so that each later channel recolour reported by ClientChannels
        // calls ChannelRetint.retint.
        ClientChannels.onRecolour(ChannelRetint::retint);
    }

    @SubscribeEvent
    public static void onRegisterScreens(final RegisterMenuScreensEvent event) {
        event.register(
                ServusLogisticsMenus.UTILITY_DUCT.get(),
                (menu, inventory, title) -> new UtilityDuctScreen(menu, inventory, title));

        event.register(
                AdapterContent.MENU.get(),
                (menu, inventory, title) -> new AdapterScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void onRegisterRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference satisfies the provider, and FluidTankRenderer ignores the
        // context it is given.
        event.registerBlockEntityRenderer(
                ServusLogisticsBlockEntities.FLUID_TANK.get(), FluidTankRenderer::new);
    }

    /**
     * The duct's tint sources, registered for the utility duct block.
     */
    @SubscribeEvent
    public static void onRegisterBlockTints(final RegisterColorHandlersEvent.BlockTintSources event) {
        event.register(
                DuctBlockColor.sources(),
                ServusLogisticsBlocks.UTILITY_DUCT.get());
    }

    /**
     * The standalone model keys of the duct's detail parts, one per part name.
     */
    private static final Map<String, StandaloneModelKey<BlockStateModelPart>> PART_KEYS = new HashMap<>();

    private static StandaloneModelKey<BlockStateModelPart> partKey(final String name) {
        // computeIfAbsent hands back the same key instance for a name on every call, so the key
        // registered in onRegisterStandalone is the very one looked up in onModifyBakingResult;
        // the key's supplier gives the part's identifier as a string.
        return PART_KEYS.computeIfAbsent(
                name,
                n -> new StandaloneModelKey<>(() -> DuctParts.id(n).toString()));
    }

    @SubscribeEvent
    public static void onRegisterStandalone(final ModelEvent.RegisterStandalone event) {
        for (final String name : DuctParts.allNames()) {
            // Each part becomes a simple model wrapper around the model at the part's own
            // identifier.
            event.register(
                    partKey(name),
                    SimpleUnbakedStandaloneModel.simpleModelWrapper(DuctParts.id(name)));
        }
    }

    /**
     * Wrap every duct block state's model in a {@link UtilityDuctModel},
     * handing it the baked detail parts.
     */
    @SubscribeEvent
    public static void onModifyBakingResult(final ModelEvent.ModifyBakingResult event) {
        final ModelBakery.BakingResult bakingResult = event.getBakingResult();

        // Parts that did not bake are left out.
        final Map<String, BlockStateModelPart> parts = new HashMap<>();
        for (final String name : DuctParts.allNames()) {
            final BlockStateModelPart part =
                    bakingResult.standaloneModels().get(partKey(name));
            // A part that did not bake leaves its name absent from the map, not mapped to null.
            if (part != null) {
                parts.put(name, part);
            }
        }

        final Map<BlockState, BlockStateModel> models = bakingResult.blockStateModels();
        // Visits every possible state of the utility duct block, so each variant that has a baked
        // model gets wrapped.
        for (final BlockState state : ServusLogisticsBlocks.UTILITY_DUCT.get()
                .getStateDefinition()
                .getPossibleStates()) {
            final BlockStateModel inner = models.get(state);
            // A state with no baked model is skipped, and the instanceof check keeps an already
            // wrapped model from being wrapped a second time.
            if (inner != null && !(inner instanceof UtilityDuctModel)) {
                // All wrappers share the single parts map built above, so each one sees the same
                // set of baked detail parts.
                models.put(state, new UtilityDuctModel(inner, parts));
            }
        }
    }

}
