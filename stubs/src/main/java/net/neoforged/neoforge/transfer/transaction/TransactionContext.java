// Stand-in for NeoForge's TransactionContext: only what Servus calls.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {
    int depth();
}
