// Stand-in for JEI's ISubtypeRegistration: only what Servus calls.
package mezz.jei.api.registration;

import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface ISubtypeRegistration {
    void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter);
}
