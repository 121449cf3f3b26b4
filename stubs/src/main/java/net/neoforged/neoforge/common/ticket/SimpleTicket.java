// Stand-in for NeoForge's SimpleTicket: only what Servus calls.
package net.neoforged.neoforge.common.ticket;

/** A ticket stays valid until invalidated. */
public abstract class SimpleTicket<T> {
    private boolean valid = true;

    public abstract boolean matches(T toMatch);

    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
    }
}
