// Stand-in for Minecraft's LootItemFunction: only what Servus calls.
package net.minecraft.world.level.storage.loot.functions;

import com.google.gson.JsonObject;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.jspecify.annotations.Nullable;

/** A loot function: writes its data and changes a dropped stack. */
public interface LootItemFunction {
    JsonObject toJson();

    ItemStack apply(ItemStack stack, @Nullable BlockEntity blockEntity);

    static LootItemFunction fromJson(JsonObject json) {
        if (json.get("function").getAsString().equals("minecraft:copy_components")) {
            return CopyComponentsFunction.fromJson(json);
        }
        throw new IllegalStateException("Unsupported loot function " + json);
    }

    interface Builder {
        LootItemFunction build();
    }
}
