package io.github.velvonor.mc.servus.foundation.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Pedidos abertos por membro: enquanto um pedido ainda espera itens e não venceu, o membro não pede de novo.
 * Cada subida na contagem do membro desconta do que falta chegar no pedido aberto.
 */
public final class UpkeepBook<K> {

    /**
     * remaining counts items still expected and can go negative on overshoot; lastCount is the
     * count last seen; until is the inclusive deadline.
     */
    private static final class Request {
        int remaining;
        int lastCount;
        long until;
    }

    private final Map<K, Request> open = new HashMap<>();

    /**
     * Quanto pedir agora pra levar 'count' até 'level'. Devolve 0 enquanto o pedido aberto ainda espera itens
     * e não venceu; senão fecha o pedido. Chame a cada vez, não só ao abrir, pra que a contagem seja medida.
     */
    public int ask(final K member, final int count, final int level, final long now) {
        Request request = this.open.get(member);
        if (request != null) {
            // Only rises count as arrivals; a drop from use refunds nothing. Example: asked 10 at
            // count 3, then 8 gives remaining 5, then 6 keeps 5, then 9 gives 2.
            if (count > request.lastCount) {
                request.remaining -= count - request.lastCount;
            }
            request.lastCount = count;
            // The deadline is inclusive, so at now == until the request still blocks.
            if (request.remaining > 0 && now <= request.until) {
                return 0;
            }
            // A filled or expired request closes here and a fresh amount is computed on this same
            // call.
            this.open.remove(member);
        }
        // A count already at or above level yields 0, never a negative.
        return Math.max(0, level - count);
    }

    /**
     * Registra que o membro pediu 'amount' items pela rede. A contagem atual é a base pra medir o que chegou;
     * o pedido vence depois de 'timeout'.
     */
    public void asked(final K member, final int amount, final int count, final long now, final long timeout) {
        Request request = new Request();
        request.remaining = amount;
        request.lastCount = count;
        request.until = now + timeout;
        this.open.put(member, request);
    }

    public boolean isOpen(final K member) {
        return this.open.containsKey(member);
    }

    /** Descarta os pedidos de membros que não estão mais em 'members'. */
    public void retain(final Collection<K> members) {
        this.open.keySet().retainAll(members);
    }
}
