/*
 * A shuttle's module loadout, an optional seated tool item plus speed and handling counters,
 * stored as a data component on the shuttle stack. CODEC persists it and STREAM_CODEC syncs it; of
 * and set read and write the component, and set removes it when the loadout is empty, so EMPTY and
 * an absent component read the same. profile turns the loadout and the stack's tier into a
 * ShuttleProfile under the given tiers.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ShuttleModules(Optional<Item> tool, int speed, int handling) {

    /**
     * Only a lower bound of zero applies here; tier ceilings are applied later by
     * ShuttleTiers.clamp.
     */
    public ShuttleModules {
        speed = Math.max(0, speed);
        handling = Math.max(0, handling);
    }

    public static final ShuttleModules EMPTY =
            new ShuttleModules(Optional.empty(), 0, 0);

    /**
     * Missing fields decode as no tool and zero counters, so an empty object decodes to a value
     * equal to EMPTY.
     */
    public static final Codec<ShuttleModules> CODEC =
            RecordCodecBuilder.create(
                    instance ->
                            instance.group(
                                            BuiltInRegistries.ITEM
                                                    .byNameCodec()
                                                    .optionalFieldOf("tool")
                                                    .forGetter(ShuttleModules::tool),
                                            Codec.INT.optionalFieldOf("speed", 0)
                                                    .forGetter(ShuttleModules::speed),
                                            Codec.INT.optionalFieldOf("handling", 0)
                                                    .forGetter(ShuttleModules::handling))
                                    .apply(instance, ShuttleModules::new));

    /**
     * Wire order is the optional item, then speed, then handling as var-ints; decoding goes
     * through the canonical constructor, so negative counters become 0.
     */
    public static final net.minecraft.network.codec.StreamCodec<
                    net.minecraft.network.RegistryFriendlyByteBuf, ShuttleModules>
            STREAM_CODEC =
                    net.minecraft.network.codec.StreamCodec.composite(
                            net.minecraft.network.codec.ByteBufCodecs.optional(
                                    net.minecraft.network.codec.ByteBufCodecs.registry(
                                            net.minecraft.core.registries.Registries.ITEM)),
                            ShuttleModules::tool,
                            net.minecraft.network.codec.ByteBufCodecs.VAR_INT,
                            ShuttleModules::speed,
                            net.minecraft.network.codec.ByteBufCodecs.VAR_INT,
                            ShuttleModules::handling,
                            ShuttleModules::new);

    public int count(ShuttleTiers.Kind kind) {
        // Every kind other than SPEED reads the handling counter.
        return kind == ShuttleTiers.Kind.SPEED ? speed : handling;
    }

    public ShuttleModules withCount(ShuttleTiers.Kind kind, int count) {
        // Returns a new record; the count is only floored at zero, e.g. withCount(SPEED, -3) gives
        // speed 0, and is not capped to the tier.
        return kind == ShuttleTiers.Kind.SPEED
                ? new ShuttleModules(tool, count, handling)
                : new ShuttleModules(tool, speed, count);
    }

    public ShuttleModules withTool(Optional<Item> next) {
        return new ShuttleModules(next, speed, handling);
    }

    public boolean isEmpty() {
        return tool.isEmpty() && speed == 0 && handling == 0;
    }

    /** The spec of the seated tool, if that item is a module item. */
    public Optional<ModuleSpec> toolSpec() {
        // A seated item that is not a ShuttleModuleItem yields no spec, so profile treats the
        // shuttle as toolless although isEmpty is false.
        return tool
                .filter(item -> item instanceof ShuttleModuleItem)
                .map(item -> ((ShuttleModuleItem) item).spec());
    }

    public static ShuttleModules of(ItemStack shuttle) {
        // Stacks without the component read as EMPTY.
        return shuttle.getOrDefault(ServusShuttlesComponents.SHUTTLE_MODULES.get(), EMPTY);
    }

    public static void set(ItemStack shuttle, ShuttleModules modules) {
        // Removing instead of storing an empty loadout leaves a cleared shuttle with the same
        // components as one that never had modules.
        if (modules.isEmpty()) {
            shuttle.remove(ServusShuttlesComponents.SHUTTLE_MODULES.get());
        } else {
            shuttle.set(ServusShuttlesComponents.SHUTTLE_MODULES.get(), modules);
        }
    }

    /** The profile of a shuttle stack under the given tiers. */
    public static ShuttleProfile profile(ItemStack shuttle, ShuttleTiers tiers) {
        ShuttleModules modules = of(shuttle);
        // Raw counters are passed on; ShuttleTiers clamps them to the tier's ceilings when it
        // computes speed, acceleration, corner speed and handling.
        return ShuttleProfile.of(tiers, ShuttleItem.tier(shuttle), modules.toolSpec(),
                modules.speed, modules.handling);
    }
}
