package io.github.velvonor.mc.servus.foundation.datagen.model;

import net.minecraft.resources.Identifier;

/**
 * A builder for block models ({@code assets/<modid>/models/block/...}).
 */
public class BlockModelBuilder extends ModelBuilder<BlockModelBuilder> {

    /**
     * Adds nothing to ModelBuilder; it only fixes the self type so chained calls return a
     * BlockModelBuilder.
     */
    public BlockModelBuilder(Identifier location) {
        super(location);
    }
}
