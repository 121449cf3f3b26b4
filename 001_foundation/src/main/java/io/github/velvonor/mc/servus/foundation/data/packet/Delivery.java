/*
 * Tracks one send: how many items were requested, how many callers report as delivered, and a
 * state that leaves RUNNING only once, for DONE or FAILED. The first of done() or fail() wins, and
 * its reason sticks. Listeners registered with onEnd run exactly once, either when the end happens
 * or right away if it already has.
 */
package io.github.velvonor.mc.servus.foundation.data.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Pedido rastreado de um envio: quantos o solicitante pediu, quantos chegaram e como terminou.
 */
public final class Delivery {

    public enum State { RUNNING, DONE, FAILED }

    private final long id;
    private final int requested;

    /**
     * Grows only through addDelivered, which adds without checking against requested.
     */
    private int delivered;
    private State state = State.RUNNING;
    /**
     * Stays null unless the delivery ended through fail().
     */
    private DeliveryReason reason;
    private final List<Consumer<Delivery>> listeners = new ArrayList<>();

    public Delivery(final long id, final int requested) {
        this.id = id;
        this.requested = requested;
    }

    public long id() { return this.id; }
    public int requested() { return this.requested; }
    public int delivered() { return this.delivered; }
    public State state() { return this.state; }
    public DeliveryReason reason() { return this.reason; }
    public boolean ended() { return this.state != State.RUNNING; }

    public void addDelivered(final int count) {
        this.delivered += count;
    }

    public void done() {
        end(State.DONE, null);
    }

    public void fail(final DeliveryReason why) {
        end(State.FAILED, why);
    }

    /** Dispara quando termina; já terminado, dispara no ato, não fica esperando quem chega tarde. */
    public void onEnd(final Consumer<Delivery> listener) {
        if (ended()) {
            listener.accept(this);
        } else {
            this.listeners.add(listener);
        }
    }

    private void end(final State to, final DeliveryReason why) {
        // Later calls are ignored, so a delivery marked DONE cannot be turned into FAILED.
        if (ended()) {
            return;
        }

        this.state = to;
        this.reason = why;

        // The list is copied and cleared before anything runs. Listeners added during the run see
        // ended() true, so they fire at once instead of joining this list.
        final List<Consumer<Delivery>> run = new ArrayList<>(this.listeners);
        this.listeners.clear();

        run.forEach(listener -> listener.accept(this));
    }

    @Override
    public String toString() {
        // Example: a failed send of 64 with nothing delivered prints Delivery[5 FAILED NO_ROUTE
        // 0/64].
        return "Delivery[" + this.id + " " + this.state + (this.reason == null ? "" : " " + this.reason)
                + " " + this.delivered + "/" + this.requested + "]";
    }
}
