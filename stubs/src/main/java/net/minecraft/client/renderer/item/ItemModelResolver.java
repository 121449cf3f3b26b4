// Stand-in for Minecraft's ItemModelResolver: only what Servus calls.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class ItemModelResolver {
    /** No item models are baked in the stand-in, so the state is left as it is. */
    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, ItemDisplayContext context,
            @Nullable Level level, @Nullable ItemOwner owner, int seed) {
    }
}
