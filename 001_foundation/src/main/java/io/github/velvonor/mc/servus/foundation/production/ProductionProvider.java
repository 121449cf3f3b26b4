/*
 * Exposes a block's production recipes and an optional active recipe id through the production
 * capability.
 */
package io.github.velvonor.mc.servus.foundation.production;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ProductionProvider {
    List<ProductionRecipe> recipes();

    Optional<Identifier> active();
}
