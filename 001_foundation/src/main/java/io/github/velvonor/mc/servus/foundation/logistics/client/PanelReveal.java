package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.item.Reveal;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctTracker;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The panel see-through toggle: while the player sees through panels, the
 * panelled ducts are drawn see-through.
 *
 * <p>A change of the flag dirties the blocks the panelled ducts stand in, so
 * their meshes are rebuilt - tracked instances only, never a level scan, and
 * only once per toggle.</p>
 */
@EventBusSubscriber(modid = "servus_foundation", value = Dist.CLIENT)
public final class PanelReveal {

    /** Written here, read where the panel layer is decided. */
    private static volatile boolean revealing;

    private PanelReveal() {
    }

    public static boolean revealing() {
        return revealing;
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        final boolean next = mc.player != null && Reveal.seesThroughPanels(mc.player);
        // Runs every tick, but does work only when the flag changes.
        if (next == revealing) {
            return;
        }
        // The flag changes even with no level or player; that toggle dirties nothing.
        revealing = next;

        /*
         * The tracked ducts, not a level scan: only ducts with panels in the
         * current level are re-rendered.
         */
        if (mc.level == null || mc.player == null) {
            return;
        }
        for (final UtilityDuctBlockEntity duct : DuctTracker.ducts()) {
            if (!duct.isRemoved()
                    && duct.getLevel() == mc.level
                    && duct.hasPanels()) {
                final BlockPos at = duct.getBlockPos();
                // A one-block range marks only the section holding this duct for a mesh rebuild.
                mc.levelRenderer.setBlocksDirty(
                        at.getX(), at.getY(), at.getZ(), at.getX(), at.getY(), at.getZ());
            }
        }
    }

}
