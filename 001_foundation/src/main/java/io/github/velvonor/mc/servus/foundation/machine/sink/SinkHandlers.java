package io.github.velvonor.mc.servus.foundation.machine.sink;

import net.neoforged.neoforge.transfer.DelegatingResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** The handlers the Sink's capabilities hand out: everything goes in, nothing comes out. */
final class SinkHandlers {

    private SinkHandlers() {
    }

    /** A view of a buffer that takes insertions and refuses every extraction. */
    static final class InsertOnly<T extends Resource> extends DelegatingResourceHandler<T> {
        InsertOnly(ResourceHandler<T> buffer) {
            super(buffer);
        }

        @Override
        public int extract(int index, T resource, int amount, TransactionContext transaction) {
            // Both extract overloads refuse, so the buffer only empties through the Sink's batches.
            return 0;
        }

        @Override
        public int extract(T resource, int amount, TransactionContext transaction) {
            return 0;
        }
    }

    /**
     * The Sink's energy input: voids what the Sink's energy budget grants and stores nothing. The
     * budget is only peeked while a transaction is open and spent once the outermost one commits,
     * so a simulation or an aborted transfer spends nothing.
     */
    static final class Energy implements EnergyHandler {
        private final SinkBlockEntity sink;
        /** Energy granted in the open transactions, not yet spent from the budget. */
        private long pending;

        private final SnapshotJournal<Long> journal = new SnapshotJournal<>() {
            @Override
            protected Long createSnapshot() {
                return pending;
            }

            @Override
            protected void revertToSnapshot(Long snapshot) {
                pending = snapshot;
            }

            @Override
            protected void onRootCommit(Long originalState) {
                long spent = pending - originalState;
                pending = originalState;
                if (spent > 0) {
                    sink.grantEnergy(spent, false);
                }
            }
        };

        Energy(SinkBlockEntity sink) {
            this.sink = sink;
        }

        @Override
        public long getAmountAsLong() {
            return 0L;
        }

        @Override
        public long getCapacityAsLong() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int insert(int amount, TransactionContext transaction) {
            if (amount <= 0) {
                return 0;
            }
            // What the budget still grants on top of the energy already granted in this transaction.
            long granted = Math.min(amount, sink.grantEnergy(pending + amount, true) - pending);
            if (granted <= 0) {
                return 0;
            }
            journal.updateSnapshots(transaction);
            pending += granted;
            return (int) granted;
        }

        @Override
        public int extract(int amount, TransactionContext transaction) {
            return 0;
        }
    }
}
