// Stand-in for Minecraft's Criterion: only what Servus calls.
// Carries its trigger id and the codec of its conditions.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.criterion.InventoryChangeTrigger;
import net.minecraft.resources.Identifier;

public record Criterion<T>(Identifier trigger, Codec<T> conditionsCodec, T triggerInstance) {
    public static final Codec<Criterion<?>> CODEC = Codec.of(new Codec.Encode<>() {
        @Override
        public <O> DataResult<O> encode(Criterion<?> criterion, DynamicOps<O> ops) {
            return criterion.encodeConditions(ops).map(conditions -> {
                Map<String, O> map = new LinkedHashMap<>();
                map.put("trigger", ops.createString(criterion.trigger().toString()));
                map.put("conditions", conditions);
                return ops.createMap(map);
            });
        }
    }, new Codec.Decode<>() {
        @Override
        public <O> DataResult<Criterion<?>> decode(DynamicOps<O> ops, O input) {
            // Only the inventory_changed trigger decodes here, and any other id ends in an error,
            // whereas the game looks every trigger up in its trigger registry.
            return ops.getMap(input).flatMap(map -> Identifier.CODEC.parse(ops, map.get("trigger")).flatMap(trigger ->
                    trigger.equals(InventoryChangeTrigger.ID)
                            ? InventoryChangeTrigger.TriggerInstance.CODEC.parse(ops, map.get("conditions"))
                                    .map(instance -> new Criterion<>(trigger, InventoryChangeTrigger.TriggerInstance.CODEC, instance))
                            : DataResult.error(() -> "Unknown criterion trigger " + trigger)));
        }
    });

    private <O> DataResult<O> encodeConditions(DynamicOps<O> ops) {
        return conditionsCodec.encodeStart(ops, triggerInstance);
    }
}
