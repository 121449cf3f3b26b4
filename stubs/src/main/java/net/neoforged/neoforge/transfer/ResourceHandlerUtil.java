// Stand-in for NeoForge's ResourceHandlerUtil: only what Servus calls.
package net.neoforged.neoforge.transfer;

import java.util.function.Predicate;

import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.resource.ResourceStack;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

public final class ResourceHandlerUtil {
    private ResourceHandlerUtil() {
    }

    // Indices already holding the resource are filled first, then any index.
    public static <T extends Resource> int insertStacking(ResourceHandler<T> handler, T resource, int amount,
                                                         TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0) return 0;
        int inserted = 0;
        for (int i = 0; i < handler.size() && inserted < amount; i++) {
            if (resource.equals(handler.getResource(i)))
                inserted += handler.insert(i, resource, amount - inserted, transaction);
        }
        for (int i = 0; i < handler.size() && inserted < amount; i++) {
            inserted += handler.insert(i, resource, amount - inserted, transaction);
        }
        return inserted;
    }

    // Moves up to amount of the first resource that passes the filter and that the target takes;
    // runs in a transaction nested in the given one (a root one when null) and commits it.
    public static <T extends Resource> @Nullable ResourceStack<T> moveFirst(ResourceHandler<T> from, ResourceHandler<T> to,
            Predicate<T> filter, int amount, @Nullable TransactionContext transaction) {
        for (int i = 0; i < from.size(); i++) {
            T resource = from.getResource(i);
            if (resource.isEmpty() || !filter.test(resource)) continue;
            int accepted;
            try (Transaction probe = Transaction.open(transaction)) {
                accepted = to.insert(resource, from.extract(resource, amount, probe), probe);
            }
            if (accepted <= 0) continue;
            try (Transaction move = Transaction.open(transaction)) {
                int extracted = from.extract(resource, accepted, move);
                if (extracted > 0 && to.insert(resource, extracted, move) == extracted) {
                    move.commit();
                    return new ResourceStack<>(resource, extracted);
                }
            }
        }
        return null;
    }
}
