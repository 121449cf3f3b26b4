// Stand-in for Minecraft's InventoryChangeTrigger: only what Servus calls.
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;
import java.util.Arrays;
import java.util.List;
import net.minecraft.advancements.Criterion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class InventoryChangeTrigger {
    public static final Identifier ID = Identifier.withDefaultNamespace("inventory_changed");

    /** The items to hold, written as {"items": [{"items": "ns:item"}, ...]}. */
    public record TriggerInstance(List<Item> items) {
        /**
         * Conditions hold only a plain item list matched by id; the game's instance uses item
         * predicates plus player and slot conditions.
         */
        public static final Codec<TriggerInstance> CODEC = BuiltInRegistries.ITEM.byNameCodec().fieldOf("items").codec()
                .listOf().fieldOf("items").codec().xmap(TriggerInstance::new, TriggerInstance::items);

        public static Criterion<TriggerInstance> hasItems(ItemLike... items) {
            return new Criterion<>(ID, CODEC, new TriggerInstance(Arrays.stream(items).map(ItemLike::asItem).toList()));
        }
    }
}
