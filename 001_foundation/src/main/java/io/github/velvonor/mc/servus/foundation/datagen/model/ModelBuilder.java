package io.github.velvonor.mc.servus.foundation.datagen.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;

import org.jspecify.annotations.Nullable;

/**
 * Builds a model json ({@code parent}, {@code textures}, {@code elements}).
 *
 * @see BlockModelBuilder
 * @see ItemModelBuilder
 */
public abstract class ModelBuilder<T extends ModelBuilder<T>> extends ModelFile {

    private @Nullable ModelFile parent;
    /**
     * Insertion order fixes the order of texture keys in the JSON. Setting a key again keeps its
     * first position but stores the new value.
     */
    private final Map<String, String> textures = new LinkedHashMap<>();
    private final List<ElementBuilder> elements = new ArrayList<>();
    private @Nullable Boolean ambientOcclusion;
    private @Nullable TransformsBuilder transforms;

    protected ModelBuilder(Identifier location) {
        super(location);
    }

    /**
     * This cast holds because each subclass declares itself as T.
     */
    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    /** Set the parent model. */
    public T parent(ModelFile parent) {
        this.parent = parent;
        return self();
    }

    /** Add a texture variable, like "wheel" {@literal ->} "block/copper_gear", or "#gear" for referencing the same texture variable from the parent model. Defaults to the "minecraft" namespace if none is provided. */
    public T texture(String key, String texture) {
        // "#name" references are kept as they are. Anything else is parsed, so "block/x" becomes
        // "minecraft:block/x", and a malformed string makes Identifier.parse throw.
        this.textures.put(key, texture.startsWith("#") ? texture : Identifier.parse(texture).toString());
        return self();
    }

    /** Add a texture variable, like "wheel" {@literal ->} a texture identifier. */
    public T texture(String key, Identifier texture) {
        this.textures.put(key, texture.toString());
        return self();
    }

    public T ao(boolean ambientOcclusion) {
        this.ambientOcclusion = ambientOcclusion;
        return self();
    }

    /**
     * Create a new element for this model. Elements can be more easily configured
     * using the builder's methods, which can be returned to using {@link ElementBuilder#end()}
     */
    public ElementBuilder element() {
        // The element is added at once, so one that is never configured is still written as a full
        // 0-16 cube with no faces.
        ElementBuilder element = new ElementBuilder();
        elements.add(element);
        return element;
    }

    public TransformsBuilder transforms() {
        // Created lazily and then shared. Calling this without adding any transform writes no
        // display key, because of the isEmpty check in toJson.
        if (transforms == null) {
            transforms = new TransformsBuilder();
        }
        return transforms;
    }

    public JsonObject toJson() {
        // Keys are written in a fixed order (parent, ambientocclusion, display, textures,
        // elements), and unset parts are omitted.
        JsonObject root = new JsonObject();
        if (parent != null) {
            root.addProperty("parent", parent.getLocation().toString());
        }
        if (ambientOcclusion != null) {
            root.addProperty("ambientocclusion", ambientOcclusion);
        }
        if (transforms != null && !transforms.transforms.isEmpty()) {
            root.add("display", transforms.toJson());
        }
        if (!textures.isEmpty()) {
            JsonObject texturesJson = new JsonObject();
            textures.forEach(texturesJson::addProperty);
            root.add("textures", texturesJson);
        }
        if (!elements.isEmpty()) {
            JsonArray elementsJson = new JsonArray();
            elements.forEach(element -> elementsJson.add(element.toJson()));
            root.add("elements", elementsJson);
        }
        return root;
    }

    private static JsonArray numbers(float[] values) {
        JsonArray array = new JsonArray();
        for (float value : values) {
            array.add(num(value));
        }
        return array;
    }

    /** Integers without a trailing {@code .0}, like a model authored by hand. */
    static Number num(float value) {
        // E.g. 16f gives 16, and 0.5f stays 0.5. The cast to Number keeps the ternary from
        // widening the int branch back to float, which would restore the ".0".
        return value == (int) value ? (int) value : (Number) value;
    }

    public class ElementBuilder {

        /**
         * Defaults span the whole block, 0 to 16 on every axis.
         */
        private float[] from = {0, 0, 0};
        private float[] to = {16, 16, 16};
        private final Map<Direction, FaceBuilder> faces = new EnumMap<>(Direction.class);
        /**
         * Records the order in which faces were first requested, because the EnumMap alone would
         * always iterate in Direction order.
         */
        private final List<Direction> faceOrder = new ArrayList<>();
        private @Nullable RotationBuilder rotation;
        private int lightEmission;

        /** The start point of a cube according to the 0-16 scale. */
        public ElementBuilder from(float x, float y, float z) {
            this.from = new float[]{x, y, z};
            return this;
        }

        /** The end point of a cube according to the 0-16 scale. */
        public ElementBuilder to(float x, float y, float z) {
            this.to = new float[]{x, y, z};
            return this;
        }

        /**
         * Creates a new {@link FaceBuilder} for the specified direction.
         * The returned builder is used to customize the properties of this
         * particular face.
         */
        public FaceBuilder face(Direction dir) {
            // Repeated calls for one direction return the same builder, so a face is never
            // duplicated and keeps its first-request position.
            return faces.computeIfAbsent(dir, direction -> {
                faceOrder.add(direction);
                return new FaceBuilder(direction);
            });
        }

        /**
         * Convenience method for adding the same properties to several faces of an {@link ElementBuilder}.
         * Note that the {@link FaceBuilder#end()} method should not be called.
         */
        public ElementBuilder allFaces(BiConsumer<Direction, FaceBuilder> callback) {
            return allFacesExcept(callback, Set.of());
        }

        /**
         * Convenience method for adding the same properties to several faces of an {@link ElementBuilder}.
         * Note that the {@link FaceBuilder#end()} method should not be called.
         */
        public ElementBuilder allFacesExcept(BiConsumer<Direction, FaceBuilder> callback, Set<Direction> exceptions) {
            // Faces are visited in Direction.values() order, which fixes their order in the JSON
            // unless they were requested earlier.
            for (var dir : Direction.values()) {
                if (!exceptions.contains(dir)) {
                    callback.accept(dir, face(dir));
                }
            }
            return this;
        }

        /**
         * Configures a rotation for the cube. See {@link RotationBuilder}.
         */
        public RotationBuilder rotation() {
            if (rotation == null) {
                rotation = new RotationBuilder();
            }
            return rotation;
        }

        /**
         * Sets this element's light emission, from 0 to 15.
         */
        public ElementBuilder lightEmission(int lightEmission) {
            // The range is 0 to 15 inclusive. The default 0 is not written.
            if (lightEmission < 0 || lightEmission > 15) {
                throw new IllegalArgumentException("light emission must be 0 to 15, was " + lightEmission);
            }

            this.lightEmission = lightEmission;
            return this;
        }

        /**
         * Convenience for returning to a model builder without assigning to a variable.
         */
        @SuppressWarnings("unchecked")
        public T end() {
            // This cast holds for the same reason as self().
            return (T) ModelBuilder.this;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.add("from", numbers(from));
            json.add("to", numbers(to));
            if (rotation != null) {
                json.add("rotation", rotation.toJson());
            }
            JsonObject facesJson = new JsonObject();
            for (Direction dir : faceOrder) {
                facesJson.add(dir.getSerializedName(), faces.get(dir).toJson());
            }
            json.add("faces", facesJson);
            // Zero is the default, so it is left out.
            if (lightEmission > 0) {
                json.addProperty("light_emission", lightEmission);
            }
            return json;
        }

        public class FaceBuilder {

            private final Direction direction;
            private @Nullable String texture;
            private float @Nullable [] uvs;
            private @Nullable Direction cullface;
            /**
             * -1 means untinted and is never written, even when set explicitly.
             */
            private int tintIndex = -1;
            private FaceRotation rotation = FaceRotation.ZERO;

            FaceBuilder(Direction direction) {
                this.direction = direction;
            }

            /** The texture to use on this face. */
            public FaceBuilder texture(String texture) {
                this.texture = texture;
                return this;
            }

            /**
             * The UV coordinates of the texture source, according to the 0-16 scale.
             */
            public FaceBuilder uvs(float minU, float minV, float maxU, float maxV) {
                uvs = new float[]{minU, minV, maxU, maxV};
                return this;
            }

            /** Cull this face on the block during world rendering if there is a block on the neighboring side. */
            public FaceBuilder cullface(@Nullable Direction cullface) {
                this.cullface = cullface;
                return this;
            }

            public FaceBuilder tintindex(int tintindex) {
                this.tintIndex = tintindex;
                return this;
            }

            public FaceBuilder rotation(FaceRotation rotation) {
                this.rotation = rotation;
                return this;
            }

            public ElementBuilder end() {
                return ElementBuilder.this;
            }

            JsonObject toJson() {
                JsonObject json = new JsonObject();
                if (uvs != null) {
                    json.add("uv", numbers(uvs));
                }
                // ZERO is the default and is omitted.
                if (rotation != FaceRotation.ZERO) {
                    json.addProperty("rotation", rotation.degrees);
                }
                // a face without a texture falls back to #missing
                json.addProperty("texture", texture == null ? "#missing" : texture);
                if (cullface != null) {
                    json.addProperty("cullface", cullface.getSerializedName());
                }
                if (tintIndex != -1) {
                    json.addProperty("tintindex", tintIndex);
                }
                return json;
            }
        }

        public class RotationBuilder {

            /**
             * The default origin is the block center, turning about Y.
             */
            private float[] origin = {8, 8, 8};
            private Direction.Axis axis = Direction.Axis.Y;
            private float angle;

            /** The center of the rotation according to the 0-16 scale. */
            public RotationBuilder origin(float x, float y, float z) {
                this.origin = new float[]{x, y, z};
                return this;
            }

            public RotationBuilder axis(Direction.Axis axis) {
                this.axis = axis;
                return this;
            }

            public RotationBuilder angle(float angle) {
                this.angle = angle;
                return this;
            }

            public ElementBuilder end() {
                return ElementBuilder.this;
            }

            JsonElement toJson() {
                JsonObject json = new JsonObject();
                json.add("origin", numbers(origin));
                json.addProperty("axis", axis.getSerializedName());
                // The angle is always written, even when it is 0.
                json.addProperty("angle", num(angle));
                return json;
            }
        }
    }

    public class TransformsBuilder {

        private final Map<ItemDisplayContext, TransformVecBuilder> transforms = new LinkedHashMap<>();

        public TransformVecBuilder transform(ItemDisplayContext perspective) {
            // Repeated calls for one display context return the same builder.
            return transforms.computeIfAbsent(perspective, view -> new TransformVecBuilder());
        }

        @SuppressWarnings("unchecked")
        public T end() {
            return (T) ModelBuilder.this;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            // Keys are the context's serialized name in lower case, written in the order they were
            // first requested.
            transforms.forEach((perspective, builder) -> json.add(perspective.getSerializedName().toLowerCase(Locale.ROOT), builder.toJson()));
            return json;
        }

        public class TransformVecBuilder {

            /**
             * The defaults are the identity transform. All three arrays are always written, even
             * when left unchanged.
             */
            private float[] rotation = {0, 0, 0};
            private float[] translation = {0, 0, 0};
            private float[] scale = {1, 1, 1};

            public TransformVecBuilder rotation(float x, float y, float z) {
                rotation = new float[]{x, y, z};
                return this;
            }

            public TransformVecBuilder translation(float x, float y, float z) {
                translation = new float[]{x, y, z};
                return this;
            }

            public TransformVecBuilder scale(float s) {
                return scale(s, s, s);
            }

            public TransformVecBuilder scale(float x, float y, float z) {
                scale = new float[]{x, y, z};
                return this;
            }

            public TransformsBuilder end() {
                return TransformsBuilder.this;
            }

            JsonObject toJson() {
                JsonObject json = new JsonObject();
                json.add("rotation", numbers(rotation));
                json.add("translation", numbers(translation));
                json.add("scale", numbers(scale));
                return json;
            }
        }
    }

    /** Rotation of a face's texture, in 90 degree steps. */
    public enum FaceRotation {
        /**
         * Degrees are written directly as the face's "rotation" value.
         */
        ZERO(0),
        CLOCKWISE_90(90),
        UPSIDE_DOWN(180),
        COUNTERCLOCKWISE_90(270);

        private final int degrees;

        FaceRotation(int degrees) {
            this.degrees = degrees;
        }
    }
}
