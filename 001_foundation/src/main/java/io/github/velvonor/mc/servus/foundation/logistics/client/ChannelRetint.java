package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctTracker;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Re-tints the channel bands after a recolour: every live duct of the client level that stores
 * one of the recoloured channels has its block marked for a mesh rebuild, which asks
 * {@link DuctBlockColor} for the new colour.
 */
public final class ChannelRetint {

    private ChannelRetint() {
    }

    public static void retint(final Set<Integer> channels) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Only client ducts are tracked, so pruning to the client level drops just stale ones.
        for (final UtilityDuctBlockEntity duct : DuctTracker.live(mc.level)) {
            if (duct.storesChannel(channels)) {
                final BlockPos at = duct.getBlockPos();
                mc.levelRenderer.setBlocksDirty(at.getX(), at.getY(), at.getZ(), at.getX(), at.getY(), at.getZ());
            }
        }
    }
}
