package io.github.velvonor.mc.servus.foundation.datagen.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Function;

/**
 * A {@link ModelFile} in a blockstate, optionally rotated in 90 degree steps and uv-locked.
 */
public final class ConfiguredModel {

    /**
     * Rotations are in degrees and are written as given. Zero rotations and a false uvLock are
     * left out of the JSON.
     */
    public final ModelFile model;
    public final int rotationX;
    public final int rotationY;
    public final boolean uvLock;

    public ConfiguredModel(ModelFile model, int rotationX, int rotationY, boolean uvLock) {
        this.model = model;
        this.rotationX = rotationX;
        this.rotationY = rotationY;
        this.uvLock = uvLock;
    }

    public ConfiguredModel(ModelFile model) {
        this(model, 0, 0, false);
    }

    /** Start configuring a model. */
    public static Builder<ConfiguredModel[]> builder() {
        // This builder's build() yields a one-element array holding the configured model.
        return new Builder<>(models -> models.toArray(ConfiguredModel[]::new));
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("model", model.getLocation().toString());
        // Zero rotations and a false uvlock are omitted because the blockstate format treats them
        // as the defaults.
        if (rotationX != 0) {
            json.addProperty("x", rotationX);
        }
        if (rotationY != 0) {
            json.addProperty("y", rotationY);
        }
        if (uvLock) {
            json.addProperty("uvlock", true);
        }
        return json;
    }

    /** A single model becomes the object itself, several become an array. */
    static JsonElement toJson(List<ConfiguredModel> models) {
        // An empty list falls through and yields an empty array.
        if (models.size() == 1) {
            return models.get(0).toJson();
        }
        JsonArray array = new JsonArray();
        models.forEach(configured -> array.add(configured.toJson()));
        return array;
    }

    /**
     * Mutable builder for one {@code ConfiguredModel}, produced by {@link ConfiguredModel#builder()}.
     * {@link #build()} and {@link #addModel()} hand the configured model to the builder's callback.
     * The {@link Builder} is parameterized to allow for chaining during the creation process.
     */
    public static final class Builder<T> {

        private final Function<List<ConfiguredModel>, T> callback;
        private ModelFile model;
        private int rotationX;
        private int rotationY;
        private boolean uvLock;

        Builder(Function<List<ConfiguredModel>, T> callback) {
            this.callback = callback;
        }

        public Builder<T> modelFile(ModelFile model) {
            this.model = model;
            return this;
        }

        public Builder<T> rotationX(int rotationX) {
            this.rotationX = rotationX;
            return this;
        }

        public Builder<T> rotationY(int rotationY) {
            this.rotationY = rotationY;
            return this;
        }

        public Builder<T> uvLock(boolean uvLock) {
            this.uvLock = uvLock;
            return this;
        }

        public T build() {
            // Only the model is required; rotations and uvLock default to 0 and false.
            if (model == null) {
                throw new IllegalStateException("No model set");
            }
            return callback.apply(List.of(new ConfiguredModel(model, rotationX, rotationY, uvLock)));
        }

        public T addModel() {
            // Same as build(). The builder is not reset, so each call makes a new model from the
            // current settings.
            return build();
        }
    }
}
