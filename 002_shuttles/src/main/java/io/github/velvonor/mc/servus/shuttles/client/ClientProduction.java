/*
 * Caches production views per terminal, keyed by dimension and position. update stores each
 * payload, open and close choose which view is shown, and forgetAll drops them all. After every
 * store call, shown is refreshed from the store, so the accessors read a single cached payload.
 * When nothing is shown, the accessors return empty lists, empty text or false.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.production.ProductionPayload;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;

/**
 * The production view of whichever terminal the client has {@link ClientProduction#open opened}, kept live by the
 * sync stream and dropped on logout.
 */
public final class ClientProduction {

    private static final TerminalStore<GlobalPos, ProductionPayload> STORE = new TerminalStore<>();
    /**
     * A copy of STORE.shown(), set again after each open and update, and set to null by close and
     * forgetAll.
     */
    private static ProductionPayload shown;

    private ClientProduction() {}

    public static void open(BlockPos terminal) {
        STORE.open(key(terminal));
        shown = STORE.shown();
    }

    public static void close() {
        STORE.close();
        shown = null;
    }

    /**
     * Logout: drops every stored view.
     */
    public static void forgetAll() {
        STORE.forgetAll();
        shown = null;
    }

    public static void update(ProductionPayload payload) {
        // The key includes the current dimension, so the same position in another dimension is a
        // different entry.
        STORE.update(key(payload.terminal()), payload);
        shown = STORE.shown();
    }

    private static GlobalPos key(BlockPos pos) {
        var minecraft = Minecraft.getInstance();
        // Returns null when no level is loaded.
        return minecraft.level == null ? null : GlobalPos.of(minecraft.level.dimension(), pos);
    }

    // -- View (empty when nothing is open) --

    public static boolean loaded() {
        return shown != null;
    }

    public static boolean online() {
        // Reports false both when nothing is shown and when the shown payload says offline.
        return shown != null && shown.online();
    }

    public static String reason() {
        return shown == null ? "" : shown.reason();
    }

    public static List<ProductionRows.CpuRow> cpus() {
        return shown == null ? List.of() : shown.cpus();
    }

    public static List<ProductionRows.JobRow> jobs() {
        return shown == null ? List.of() : shown.jobs();
    }

    public static List<ProductionRows.MachineRow> machines() {
        return shown == null ? List.of() : shown.machines();
    }

    public static List<ProductionRows.PackingRow> packing() {
        return shown == null ? List.of() : shown.packing();
    }

    public static List<ProductionRows.DuctRow> busiest() {
        return shown == null ? List.of() : shown.busiest();
    }

    public static List<ProductionRows.StorageRow> storage() {
        return shown == null ? List.of() : shown.storage();
    }

    public static ProductionRows.PatternsView patterns() {
        return shown == null ? ProductionRows.PatternsView.EMPTY : shown.patterns();
    }

    /**
     * The store's version, for callers to notice new data.
     */
    public static int version() {
        // A caller can remember this number and compare it later to tell whether new data has
        // arrived.
        return STORE.version();
    }
}
