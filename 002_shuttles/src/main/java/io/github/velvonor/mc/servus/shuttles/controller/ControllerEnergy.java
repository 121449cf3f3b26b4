package io.github.velvonor.mc.servus.shuttles.controller;

import io.github.velvonor.mc.servus.shuttles.power.PowerBudget;

import java.util.Locale;

import net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler;

public class ControllerEnergy extends SimpleEnergyHandler {

    private final Runnable onChanged;
    private final PowerBudget budget = new PowerBudget();

    public ControllerEnergy(int capacity, Runnable onChanged) {
        // A negative capacity is clamped to 0.
        super(Math.max(0, capacity), Math.max(0, capacity), 0);
        this.onChanged = onChanged;
    }

    @Override
    protected void onEnergyChanged(int previousAmount) {
        if (onChanged != null)
            onChanged.run();
    }

    // whole FE with thousands separators
    public static String format(long fe) {
        // Locale.ROOT keeps the comma separator whatever the player's locale, so 1234567 becomes
        // "1,234,567".
        return String.format(Locale.ROOT, "%,d", fe);
    }

    public int stored() {
        return energy;
    }

    public int capacity() {
        return capacity;
    }

    // returns true only when the budget allows the requested load to run this tick,
    // in which case it is taken from storage
    public boolean draw(long tick, long fe) {
        // A zero or negative load is always allowed and takes nothing.
        if (fe <= 0) return true;
        if (!budget.draw(tick, energy, fe))
            return false;
        var before = energy;
        // Clamped at 0 in case the budget allows more than is stored.
        energy = (int) Math.max(0, energy - fe);
        onEnergyChanged(before);
        return true;
    }

    /**
     * Takes no more than is stored, without asking the budget, and records only the amount
     * actually taken. For example, 300 stored and 500 asked leaves 0, with 300 recorded.
     */
    public void spend(long tick, long fe) {
        if (fe <= 0 || energy <= 0) return;
        var before = energy;
        var taken = Math.min(energy, fe);
        energy = (int) (energy - taken);
        budget.use(tick, taken);
        onEnergyChanged(before);
    }

    public void refused(long tick) {
        budget.observe(tick, false);
    }

    // true while the budget reports no power for the stored energy
    public boolean noPower(long tick) {
        return budget.state(tick, energy) == PowerBudget.State.NO_POWER;
    }

    public long usedLastSecond(long tick) {
        return budget.usedLastSecond(tick);
    }

    public void setStored(int amount) {
        var before = energy;
        energy = Math.max(0, Math.min(capacity, amount));
        // The listener runs only when the clamped amount actually differs.
        if (before != energy)
            onEnergyChanged(before);
    }

    // sets the stored energy without notifying the change listener
    void load(int amount) {
        energy = Math.max(0, Math.min(capacity, amount));
    }
}
