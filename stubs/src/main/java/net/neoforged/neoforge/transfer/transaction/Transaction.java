// Stand-in for NeoForge's Transaction: only what Servus calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

// Transactions nest as a stack; closing without commit rolls back every journal touched at this depth.
public final class Transaction implements TransactionContext, AutoCloseable {
    /**
     * One static stack is shared by every thread, while NeoForge keeps open transactions per
     * thread, so use from two threads at once mixes their depths here.
     */
    private static final List<Transaction> OPEN = new ArrayList<>();

    private final int depth;
    private final List<CloseCallback> closeCallbacks = new ArrayList<>();
    private final List<Runnable> rootCommitCallbacks = new ArrayList<>();
    private boolean closed;

    private Transaction(int depth) {
        this.depth = depth;
    }

    public static Transaction open(@Nullable TransactionContext parent) {
        Transaction current = OPEN.isEmpty() ? null : OPEN.getLast();
        if (parent != current)
            throw new IllegalStateException("A transaction must be opened on the innermost open transaction");
        Transaction tx = new Transaction(OPEN.size());
        OPEN.add(tx);
        return tx;
    }

    public static @Nullable TransactionContext getCurrentOpenedTransaction() {
        return OPEN.isEmpty() ? null : OPEN.getLast();
    }

    @Override
    public int depth() {
        return depth;
    }

    void addCloseCallback(CloseCallback callback) {
        closeCallbacks.add(callback);
    }

    void addRootCommitCallback(Runnable callback) {
        rootCommitCallbacks.add(callback);
    }

    @Nullable Transaction parent() {
        return depth == 0 ? null : OPEN.get(depth - 1);
    }

    public void commit() {
        finish(true);
    }

    @Override
    public void close() {
        if (!closed) finish(false);
    }

    private void finish(boolean committed) {
        if (closed) throw new IllegalStateException("Transaction already closed");
        if (OPEN.getLast() != this) throw new IllegalStateException("Only the innermost transaction can be closed");
        closed = true;
        for (int i = closeCallbacks.size() - 1; i >= 0; i--) closeCallbacks.get(i).onClose(this, committed);
        OPEN.removeLast();
        if (committed && depth == 0) rootCommitCallbacks.forEach(Runnable::run);
    }

    interface CloseCallback {
        void onClose(Transaction transaction, boolean committed);
    }
}
