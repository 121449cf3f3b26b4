// Stand-in for Minecraft's DataComponents: only what Servus calls.
package net.minecraft.core.component;

import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.component.ItemContainerContents;

public final class DataComponents {
    /**
     * None of these has a save codec here and only the name syncs, so the patch codecs skip the
     * rest, while Minecraft saves and syncs all three.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            builder -> builder.networkSynchronized(ComponentSerialization.STREAM_CODEC));
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", builder -> builder);
    public static final DataComponentType<net.minecraft.world.item.component.TypedEntityData<net.minecraft.world.level.block.entity.BlockEntityType<?>>> BLOCK_ENTITY_DATA =
            register("block_entity_data", builder -> builder);

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, "minecraft:" + name,
                builder.apply(DataComponentType.builder()).build());
    }
}
