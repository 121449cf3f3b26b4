// Stand-in for NeoForge's Resource: only what Servus calls.
package net.neoforged.neoforge.transfer.resource;

public interface Resource {
    boolean isEmpty();
}
