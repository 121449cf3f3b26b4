// Stand-in for Minecraft's EnumProperty: only what Servus calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

public final class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    /**
     * Two values that share a serialized name are not rejected here; Minecraft's EnumProperty
     * throws for them.
     */
    private EnumProperty(String name, Class<T> clazz, List<T> values) {
        super(name, clazz);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz,
            Predicate<T> filter) {
        return new EnumProperty<>(name, clazz, Arrays.stream(clazz.getEnumConstants()).filter(filter).toList());
    }

    @SafeVarargs
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz, T... values) {
        return new EnumProperty<>(name, clazz, List.of(values));
    }

    @Override public List<T> getPossibleValues() { return values; }
    @Override public String getName(T value) { return value.getSerializedName(); }
}
