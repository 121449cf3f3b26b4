// Stand-in for JEI's IRecipeSlotView: only what Servus calls.
package mezz.jei.api.gui.ingredient;

import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    Stream<ItemStack> getItemStacks();
}
