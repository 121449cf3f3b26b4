// Stand-in for NeoForge's SnapshotJournal: only what Servus calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

// Keeps one snapshot per open transaction depth; an abort restores it, a commit hands it to the parent.
public abstract class SnapshotJournal<T> {
    private final List<T> snapshots = new ArrayList<>();

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    // Runs once the outermost transaction commits, with the state from before it opened.
    protected void onRootCommit(T originalState) {
    }

    public void updateSnapshots(TransactionContext context) {
        Transaction tx = (Transaction) context;
        int depth = tx.depth();
        while (snapshots.size() <= depth) snapshots.add(null);
        if (snapshots.get(depth) == null) {
            snapshots.set(depth, createSnapshot());
            tx.addCloseCallback(this::onClose);
        }
    }

    private void onClose(Transaction tx, boolean committed) {
        int depth = tx.depth();
        T snapshot = snapshots.set(depth, null);
        if (!committed) {
            revertToSnapshot(snapshot);
        } else if (depth > 0) {
            if (snapshots.get(depth - 1) == null) {
                snapshots.set(depth - 1, snapshot);
                tx.parent().addCloseCallback(this::onClose);
            }
        } else {
            tx.addRootCommitCallback(() -> onRootCommit(snapshot));
        }
    }
}
