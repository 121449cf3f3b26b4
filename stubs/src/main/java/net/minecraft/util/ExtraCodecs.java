// Stand-in for Minecraft's ExtraCodecs: only what Servus calls.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.StreamSupport;

public final class ExtraCodecs {
    public static final Codec<JsonElement> JSON = Codec.of(new Codec.Encode<>() {
        @Override
        public <T> DataResult<T> encode(JsonElement input, DynamicOps<T> ops) {
            return DataResult.success(toOps(input, ops));
        }
    }, new Codec.Decode<>() {
        @Override
        public <T> DataResult<JsonElement> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(fromOps(ops, input));
        }
    });

    private ExtraCodecs() {}

    @SuppressWarnings("unchecked")
    private static <T> T toOps(JsonElement json, DynamicOps<T> ops) {
        if (ops == JsonOps.INSTANCE) return (T) json;
        if (json == null || json.isJsonNull()) return ops.empty();
        if (json.isJsonObject()) {
            Map<String, T> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toOps(e.getValue(), ops)));
            return ops.createMap(map);
        }
        if (json.isJsonArray())
            return ops.createList(StreamSupport.stream(json.getAsJsonArray().spliterator(), false).map(e -> toOps(e, ops)));
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) return ops.createBoolean(primitive.getAsBoolean());
        if (primitive.isString()) return ops.createString(primitive.getAsString());
        Number number = primitive.getAsNumber();
        // Any whole number, even one that fits a byte or int, goes out through createLong, so 3.0
        // becomes long 3. Vanilla's JSON conversion picks the narrowest numeric type instead.
        return number.doubleValue() == number.longValue() ? ops.createLong(number.longValue()) : ops.createDouble(number.doubleValue());
    }

    private static <T> JsonElement fromOps(DynamicOps<T> ops, T input) {
        if (ops == JsonOps.INSTANCE) return (JsonElement) input;
        if (input == null || input.equals(ops.empty())) return JsonNull.INSTANCE;
        DataResult<Map<String, T>> map = ops.getMap(input);
        if (map.isSuccess()) {
            JsonObject object = new JsonObject();
            map.getOrThrow().forEach((key, value) -> object.add(key, fromOps(ops, value)));
            return object;
        }
        DataResult<String> string = ops.getStringValue(input);
        if (string.isSuccess()) return new JsonPrimitive(string.getOrThrow());
        DataResult<Number> number = ops.getNumberValue(input);
        if (number.isSuccess()) return new JsonPrimitive(number.getOrThrow());
        JsonArray array = new JsonArray();
        ops.getStream(input).result().ifPresent(stream -> stream.forEach(e -> array.add(fromOps(ops, e))));
        return array;
    }
}
