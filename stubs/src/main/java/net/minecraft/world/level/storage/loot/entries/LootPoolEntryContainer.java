// Stand-in for Minecraft's LootPoolEntryContainer: only what Servus calls.
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/** A pool entry: writes its data and, when its conditions hold, adds its items to a drop. */
public interface LootPoolEntryContainer {
    JsonObject toJson();

    boolean expand(BlockState state, @Nullable BlockEntity blockEntity, List<ItemStack> out);

    static LootPoolEntryContainer fromJson(JsonObject json) {
        if (json.get("type").getAsString().equals("minecraft:item")) {
            return LootItem.fromJson(json);
        }
        throw new IllegalStateException("Unsupported loot entry " + json);
    }

    interface Builder<T extends Builder<T>> {
        LootPoolEntryContainer build();
    }
}
