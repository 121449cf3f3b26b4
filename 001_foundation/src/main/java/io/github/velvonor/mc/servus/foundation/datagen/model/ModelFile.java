package io.github.velvonor.mc.servus.foundation.datagen.model;

import net.minecraft.resources.Identifier;

/**
 * A model referenced by its location, as a parent or from a blockstate. The generated models are
 * {@link ModelBuilder}s; the two nested kinds name models made elsewhere.
 */
public abstract class ModelFile {

    private final Identifier location;

    protected ModelFile(Identifier location) {
        this.location = location;
    }

    public Identifier getLocation() {
        return location;
    }

    /** A model that exists outside this generator, such as a vanilla parent. */
    public static class ExistingModelFile extends ModelFile {
        public ExistingModelFile(Identifier location) {
            super(location);
        }
    }

    /** A model named without any check that it exists. */
    public static class UncheckedModelFile extends ModelFile {
        public UncheckedModelFile(String location) {
            this(Identifier.parse(location));
        }

        public UncheckedModelFile(Identifier location) {
            super(location);
        }
    }
}
