// Stand-in for NeoForge's ModelProperty: only what Servus calls.
package net.neoforged.neoforge.model.data;

/** A key into ModelData, compared by identity. */
public class ModelProperty<T> {
}
