/*
 * Builds a multipart blockstate json. Each part() call returns a ConfiguredModel.Builder whose
 * callback creates a PartBuilder and appends it to the list. A part holds either flat property
 * conditions or a tree of ConditionGroups; the builders throw IllegalStateException to keep these
 * two apart. Every condition property is checked against the owning block's state definition.
 * toJson writes the parts in order as objects with "when" and "apply" in a "multipart" array.
 */
package io.github.velvonor.mc.servus.foundation.datagen.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

public final class MultiPartBlockStateBuilder {

    private final Block owner;
    private final List<PartBuilder> parts = new ArrayList<>();

    MultiPartBlockStateBuilder(Block owner) {
        this.owner = owner;
    }

    public ConfiguredModel.Builder<PartBuilder> part() {
        // The part joins the output only when this callback runs with the finished model list, and
        // parts then appear in the order their callbacks ran.
        return new ConfiguredModel.Builder<>(models -> {
            PartBuilder part = new PartBuilder(models);
            parts.add(part);
            return part;
        });
    }

    JsonObject toJson() {
        JsonArray array = new JsonArray();
        parts.forEach(part -> array.add(part.toJson()));
        JsonObject root = new JsonObject();
        root.add("multipart", array);
        return root;
    }

    /**
     * The values of each property are joined by "|", so facing with north and south gives
     * "facing":"north|south". With useOr, each property moves into its own object inside an "OR"
     * array, e.g. {"OR":[{"facing":"north"},{"lit":"true"}]}. The raw Property cast lets getName
     * accept a value of the wildcard type.
     */
    private static JsonObject conditionsJson(Map<Property<?>, List<Comparable<?>>> conditions, boolean useOr) {
        JsonObject json = new JsonObject();
        conditions.forEach((property, values) -> json.addProperty(property.getName(),
                values.stream()
                        .map(value -> ((Property) property).getName(value))
                        .collect(Collectors.joining("|"))));
        if (!useOr) {
            return json;
        }
        JsonArray or = new JsonArray();
        json.entrySet().forEach(entry -> {
            JsonObject single = new JsonObject();
            single.add(entry.getKey(), entry.getValue());
            or.add(single);
        });
        JsonObject root = new JsonObject();
        root.add("OR", or);
        return root;
    }

    /**
     * Each group's json goes into one array under "OR" or "AND". With useOr false, every group
     * must match.
     */
    private static JsonObject groupsJson(List<PartBuilder.ConditionGroup> groups, boolean useOr) {
        JsonArray array = new JsonArray();
        groups.forEach(group -> array.add(group.toJson()));
        JsonObject root = new JsonObject();
        root.add(useOr ? "OR" : "AND", array);
        return root;
    }

    public final class PartBuilder {

        private final List<ConfiguredModel> models;
        private final Map<Property<?>, List<Comparable<?>>> conditions = new LinkedHashMap<>();
        private final List<ConditionGroup> groups = new ArrayList<>();
        /**
         * When set, a state matches if any one condition matches, instead of all of them.
         */
        private boolean useOr;

        PartBuilder(List<ConfiguredModel> models) {
            this.models = models;
        }

        public PartBuilder useOr() {
            this.useOr = true;
            return this;
        }

        @SafeVarargs
        public final <T extends Comparable<T>> PartBuilder condition(Property<T> property, T... values) {
            check(property, values);
            if (!groups.isEmpty()) {
                throw new IllegalStateException("A part has either conditions or nested groups");
            }
            // Calling again with the same property replaces its earlier values but keeps the
            // property's first position in the map.
            conditions.put(property, new ArrayList<>(Arrays.asList(values)));
            return this;
        }

        public ConditionGroup nestedGroup() {
            if (!conditions.isEmpty()) {
                throw new IllegalStateException("A part has either conditions or nested groups");
            }
            // A null parent marks a top-level group, which makes end() valid and endNestedGroup()
            // throw.
            ConditionGroup group = new ConditionGroup(null);
            groups.add(group);
            return group;
        }

        public MultiPartBlockStateBuilder end() {
            return MultiPartBlockStateBuilder.this;
        }

        /**
         * Rejects an empty value list and any property that the owning block's state definition
         * lacks.
         */
        private void check(Property<?> property, Object[] values) {
            if (values.length == 0) {
                throw new IllegalArgumentException("No values for " + property.getName());
            }
            if (!owner.getStateDefinition().getProperties().contains(property)) {
                throw new IllegalArgumentException(property + " is not a property of " + owner);
            }
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            // A part with neither conditions nor groups gets no "when" and so applies in every
            // state.
            if (!conditions.isEmpty()) {
                json.add("when", conditionsJson(conditions, useOr));
            } else if (!groups.isEmpty()) {
                json.add("when", groupsJson(groups, useOr));
            }
            json.add("apply", ConfiguredModel.toJson(models));
            return json;
        }

        public final class ConditionGroup {

            /**
             * Null only for a group made directly from a PartBuilder; nested groups point back to
             * their creator.
             */
            private final @Nullable ConditionGroup parent;
            private final Map<Property<?>, List<Comparable<?>>> groupConditions = new LinkedHashMap<>();
            private final List<ConditionGroup> nested = new ArrayList<>();
            private boolean groupOr;

            ConditionGroup(@Nullable ConditionGroup parent) {
                this.parent = parent;
            }

            @SafeVarargs
            public final <T extends Comparable<T>> ConditionGroup condition(Property<T> property, T... values) {
                check(property, values);
                if (!nested.isEmpty()) {
                    throw new IllegalStateException("A group has either conditions or nested groups");
                }
                groupConditions.put(property, new ArrayList<>(Arrays.asList(values)));
                return this;
            }

            public ConditionGroup nestedGroup() {
                if (!groupConditions.isEmpty()) {
                    throw new IllegalStateException("A group has either conditions or nested groups");
                }
                ConditionGroup group = new ConditionGroup(this);
                nested.add(group);
                return group;
            }

            /**
             * Nested groups go back up through here, one level per call, until the top group,
             * which must finish with end().
             */
            public ConditionGroup endNestedGroup() {
                if (parent == null) {
                    throw new IllegalStateException("Not a nested group, use end()");
                }
                return parent;
            }

            public PartBuilder end() {
                if (parent != null) {
                    throw new IllegalStateException("A nested group, use endNestedGroup()");
                }
                return PartBuilder.this;
            }

            public ConditionGroup useOr() {
                this.groupOr = true;
                return this;
            }

            JsonObject toJson() {
                if (!groupConditions.isEmpty()) {
                    return conditionsJson(groupConditions, groupOr);
                }
                if (!nested.isEmpty()) {
                    return groupsJson(nested, groupOr);
                }
                // A group left empty serializes as an empty object.
                return new JsonObject();
            }
        }
    }
}
