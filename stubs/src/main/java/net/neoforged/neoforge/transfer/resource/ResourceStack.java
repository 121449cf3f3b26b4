// Stand-in for NeoForge's ResourceStack: only what Servus calls.
package net.neoforged.neoforge.transfer.resource;

public record ResourceStack<T extends Resource>(T resource, int amount) {
}
