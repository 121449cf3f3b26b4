// Stand-in for JEI's IRecipeSlotBuilder: only what Servus calls.
package mezz.jei.api.gui.builder;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder setStandardSlotBackground();

    IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks);

    IRecipeSlotBuilder addItemStack(ItemStack itemStack);
}
