package io.github.velvonor.mc.servus.foundation.machine;

import io.github.velvonor.mc.servus.foundation.transfer.Transfer;

import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A machine's energy buffer. It is the machine's energy capability, with per-call receive and
 * extract limits, and it also offers the simulate-flag calls the machines use themselves. Every
 * committed change runs {@code onChanged}.
 */
public class MachineEnergyStorage implements EnergyHandler {

    private int energy;
    private int capacity;
    private final int maxReceive;
    private final int maxExtract;
    private final Runnable onChanged;

    /** Rolls the stored amount back when a transaction is aborted. */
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
            if (originalState != energy) {
                onChanged.run();
            }
        }
    };

    public MachineEnergyStorage(int capacity, int maxReceive, int maxExtract, Runnable onChanged) {
        this.capacity = capacity;
        this.maxReceive = maxReceive;
        this.maxExtract = maxExtract;
        this.onChanged = onChanged;
    }

    public int getEnergyStored() {
        return energy;
    }

    public int getMaxEnergyStored() {
        return capacity;
    }

    /** Takes energy in through the receive limit; returns the amount accepted. */
    public int receiveEnergy(int amount, boolean simulate) {
        return Transfer.receiveEnergy(this, amount, simulate);
    }

    /** Lets energy out through the extract limit; returns the amount taken. */
    public int extractEnergy(int amount, boolean simulate) {
        return Transfer.extractEnergy(this, amount, simulate);
    }

    /** Sets the stored amount directly, kept within 0 and the capacity. */
    public void setEnergy(int amount) {
        int clamped = Math.max(0, Math.min(amount, capacity));
        if (clamped != energy) {
            energy = clamped;
            onChanged.run();
        }
    }

    /** Changes the capacity; a buffer above the new capacity is cut down to it. */
    public void setCapacity(int capacity) {
        this.capacity = Math.max(0, capacity);
        if (energy > this.capacity) {
            setEnergy(this.capacity);
        }
    }

    /** The machine's own production: adds up to the free room, ignoring the receive limit. */
    public void add(int amount) {
        setEnergy((int) Math.min((long) energy + Math.max(0, amount), capacity));
    }

    /** The machine's own use: takes {@code amount} when all of it is there, else nothing. */
    public boolean consume(int amount) {
        if (amount > energy) {
            return false;
        }
        setEnergy(energy - amount);
        return true;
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
        int accepted = Math.max(0, Math.min(amount, Math.min(maxReceive, capacity - energy)));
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
