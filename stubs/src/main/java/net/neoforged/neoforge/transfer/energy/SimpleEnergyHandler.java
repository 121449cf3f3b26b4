// Stand-in for NeoForge's SimpleEnergyHandler: only what Servus calls.
package net.neoforged.neoforge.transfer.energy;

import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public class SimpleEnergyHandler implements EnergyHandler {
    protected int energy;
    protected int capacity;
    protected int maxInsert;
    protected int maxExtract;

    private final SnapshotJournal<Integer> journal = new SnapshotJournal<>() {
        @Override
        protected Integer createSnapshot() {
            return energy;
        }

        @Override
        protected void revertToSnapshot(Integer snapshot) {
            energy = snapshot;
        }

        @Override
        protected void onRootCommit(Integer originalState) {
            if (originalState != energy) onEnergyChanged(originalState);
        }
    };

    public SimpleEnergyHandler(int capacity, int maxInsert, int maxExtract) {
        this.capacity = capacity;
        this.maxInsert = maxInsert;
        this.maxExtract = maxExtract;
    }

    protected void onEnergyChanged(int previousAmount) {
    }

    @Override
    public long getAmountAsLong() {
        return energy;
    }

    @Override
    public long getCapacityAsLong() {
        return capacity;
    }

    @Override
    public int insert(int amount, TransactionContext transaction) {
        // A negative amount is clamped to 0 here and the call returns 0, where NeoForge's energy
        // handler rejects a negative amount with an exception.
        int accepted = Math.max(0, Math.min(amount, Math.min(maxInsert, capacity - energy)));
        if (accepted > 0) {
            journal.updateSnapshots(transaction);
            energy += accepted;
        }
        return accepted;
    }

    @Override
    public int extract(int amount, TransactionContext transaction) {
        int taken = Math.max(0, Math.min(amount, Math.min(maxExtract, energy)));
        if (taken > 0) {
            journal.updateSnapshots(transaction);
            energy -= taken;
        }
        return taken;
    }
}
