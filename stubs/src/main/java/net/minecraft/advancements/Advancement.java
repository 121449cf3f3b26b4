// Stand-in for Minecraft's Advancement: only what Servus calls.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/**
 * Only the parent and criteria are kept; the game's Advancement also carries display, rewards and
 * requirements, which this stub neither stores nor encodes.
 */
public record Advancement(Optional<Identifier> parent, Map<String, Criterion<?>> criteria) {
    public static final Identifier RECIPES_ROOT = Identifier.withDefaultNamespace("recipes/root");
    public static final Codec<Advancement> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.optionalFieldOf("parent").forGetter(Advancement::parent),
            Codec.unboundedMap(Codec.STRING, Criterion.CODEC).fieldOf("criteria").forGetter(Advancement::criteria))
            .apply(instance, Advancement::new));

    public static final class Builder {
        private Identifier parent;
        private final Map<String, Criterion<?>> criteria = new LinkedHashMap<>();

        public static Builder advancement() {
            return new Builder();
        }

        public Builder parent(Identifier parent) {
            this.parent = parent;
            return this;
        }

        public Builder addCriterion(String name, Criterion<?> criterion) {
            criteria.put(name, criterion);
            return this;
        }

        public AdvancementHolder build(Identifier id) {
            return new AdvancementHolder(id, new Advancement(Optional.ofNullable(parent), java.util.Collections.unmodifiableMap(new LinkedHashMap<>(criteria))));
        }
    }
}
