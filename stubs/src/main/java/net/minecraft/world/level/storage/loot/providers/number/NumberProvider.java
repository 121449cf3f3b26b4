// Stand-in for Minecraft's NumberProvider: only what Servus calls.
package net.minecraft.world.level.storage.loot.providers.number;

import com.google.gson.JsonElement;

public interface NumberProvider {
    JsonElement toJson();

    float value();

    static NumberProvider fromJson(JsonElement json) {
        // Reads bare numbers only, unlike Minecraft, which also reads typed providers such as
        // uniform.
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            return ConstantValue.exactly(json.getAsFloat());
        }
        throw new IllegalStateException("Unsupported number provider " + json);
    }
}
