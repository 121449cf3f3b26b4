// Stand-in for NeoForge's ModConfigSpec: only what Servus calls.
package net.neoforged.neoforge.common;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import net.neoforged.fml.config.IConfigSpec;

/** Values start at their defaults; set() stores a value that passes the value's check. */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final Deque<String> path = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> comment = List.of();

        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        public Builder push(String section) {
            path.addLast(section);
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("pop() without push()");
            path.removeLast();
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), comment, defaultValue, min, max));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Unclosed sections: " + path);
            return new ModConfigSpec(values);
        }

        private List<String> path(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = List.of();
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final List<String> comment;
        private final T defaultValue;
        private final Predicate<T> check;
        private T value;

        ConfigValue(List<String> path, List<String> comment, T defaultValue, Predicate<T> check) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.check = check;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /**
         * Returns the stored value at once, starting from the default, whereas NeoForge's value
         * throws until its config is loaded.
         */
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /**
         * Throws when the value fails the range or null check, whereas NeoForge's set writes into
         * the loaded config without that check.
         */
        public void set(T value) {
            if (!check.test(value)) throw new IllegalArgumentException(value + " is not valid for " + path);
            this.value = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, List<String> comment, boolean defaultValue) {
            super(path, comment, defaultValue, v -> v != null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, List<String> comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, v -> v != null && v >= min && v <= max);
        }
    }
}
