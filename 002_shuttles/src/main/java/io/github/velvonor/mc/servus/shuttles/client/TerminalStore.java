package io.github.velvonor.mc.servus.shuttles.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's view of the open terminal. Content is cached per
 * terminal and kept after closing, so a terminal reopens showing its
 * last known content.
 */
public final class TerminalStore<K, P> {
    private final Map<K, P> cache = new HashMap<>();
    private K open;
    private P shown;
    private int version;

    /** Whether the open terminal changed. */
    public boolean open(K terminal) {
        // A null terminal always reports a change, even when nothing was open.
        boolean changed = terminal == null || !terminal.equals(open);
        open = terminal;
        shown = terminal == null ? null : cache.get(terminal);
        // Bumped even when the same terminal is reopened, so viewers always redraw.
        version++;
        return changed;
    }

    public void close() {
        open = null;
        shown = null;
        version++;
    }

    /**
     * close() runs after clearing so the version is bumped too.
     */
    public void forgetAll() {
        cache.clear();
        close();
    }

    /**
     * New content for a terminal, cached under its key whether or not
     * it is the open one; displayed only while it is open.
     */
    public void update(K terminal, P payload) {
        if (terminal == null) {
            return;
        }
        // Cached even when it is not the open terminal, so a later open() shows it at once.
        cache.put(terminal, payload);
        // A payload for another terminal leaves the version alone.
        if (terminal.equals(open)) {
            shown = payload;
            version++;
        }
    }

    public P shown() {
        return shown;
    }

    /** Bumped whenever what is shown, or is not, changes. */
    public int version() {
        return version;
    }
}
