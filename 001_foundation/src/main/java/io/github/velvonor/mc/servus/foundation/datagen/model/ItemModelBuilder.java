package io.github.velvonor.mc.servus.foundation.datagen.model;

import net.minecraft.resources.Identifier;

/**
 * A builder for item models ({@code assets/<modid>/models/item/...}).
 */
public class ItemModelBuilder extends ModelBuilder<ItemModelBuilder> {

    /**
     * Adds nothing to ModelBuilder; it only fixes the self type so chained calls return an
     * ItemModelBuilder.
     */
    public ItemModelBuilder(Identifier location) {
        super(location);
    }
}
