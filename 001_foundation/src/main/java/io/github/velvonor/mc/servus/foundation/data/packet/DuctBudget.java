package io.github.velvonor.mc.servus.foundation.data.packet;

/**
 * Orçamento de itens de um cabo de dados, com a carga registrada numa janela de 20 ticks numa ring buffer.
 * Em duplex cada direção tem sua própria cota; fora dele as duas direções gastam a mesma.
 */
public final class DuctBudget {

    public static final int WINDOW = 20;
    /** Nível máximo do sprite de carga. */
    public static final int FULL = 4;

    private final RateBudget forward;
    private final RateBudget backward;

    private boolean duplex;
    /**
     * Per-direction ring of items moved per tick; the sum of a row is the load over the last
     * WINDOW ticks.
     */
    private final int[][] used = new int[2][WINDOW]; // [0 = avanço, 1 = recuo][slot da ring]
    private int slot;

    public DuctBudget(final double perSecond, final boolean duplex) {
        this.duplex = duplex;
        this.forward = new RateBudget(perSecond);
        this.backward = new RateBudget(perSecond);

        // A new duct starts with a full allowance instead of ramping up from empty.
        this.forward.fill();
        this.backward.fill();
    }

    public double rate() { return this.forward.rate(); }
    public boolean duplex() { return this.duplex; }

    /** Reescala sem zerar o que já foi gasto na janela. */
    public void setRate(final double perSecond, final boolean duplex) {
        // Both budgets share one rate, so only forward's rate is compared.
        if (this.forward.rate() != perSecond) {
            this.forward.setRate(perSecond);
            this.backward.setRate(perSecond);
        }

        this.duplex = duplex;
    }

    public void tick() {
        this.forward.tick();
        this.backward.tick();

        // Advance then clear: the current slot holds only this tick, and the oldest of the 20
        // ticks drops out.
        this.slot = (this.slot + 1) % WINDOW;
        this.used[0][this.slot] = 0;
        this.used[1][this.slot] = 0;
    }

    public int allowance(final boolean forwards) {
        return budget(forwards).allowance();
    }

    public void consume(final boolean forwards, final int items) {
        if (items <= 0) {
            return;
        }

        budget(forwards).consume(items);
        // Usage is recorded per direction even without duplex, where both directions spend the
        // forward budget.
        this.used[forwards ? 0 : 1][this.slot] += items;
    }

    /** Items que o cabo carregou nesta direção na janela. */
    public int used(final boolean forwards) {
        int sum = 0;
        for (final int value : this.used[forwards ? 0 : 1]) {
            sum += value;
        }
        return sum;
    }

    /** Ocupação pro medidor: em duplex vale a maior direção; fora dele, a soma das duas. */
    public int load() {
        // Example: 30 forward and 10 backward give 30 in duplex and 40 otherwise.
        return this.duplex ? Math.max(used(true), used(false)) : used(true) + used(false);
    }

    public boolean idle() {
        return used(true) == 0 && used(false) == 0;
    }

    /**
     * Traduz carga em nível pela fração da banda: abaixo de 1/4 nível 1, até 1/2 nível 2, até 9/10 nível 3,
     * dali pra cima FULL. Banda zero ou negativa conta como cheia.
     */
    public static int level(final int load, final double bandwidth) {
        if (load <= 0) {
            return 0;
        }

        // Example: load 12 on bandwidth 40 is share 0.3, level 2. Any positive load on bandwidth
        // zero or less is FULL.
        final double share = bandwidth <= 0.0 ? 1.0 : load / bandwidth;

        if (share >= 0.9) {
            return FULL;
        } else if (share >= 0.5) {
            return 3;
        } else if (share >= 0.25) {
            return 2;
        }

        return 1;
    }

    private RateBudget budget(final boolean forwards) {
        // Without duplex both directions draw from forward, so they share one quota.
        return (this.duplex && !forwards) ? this.backward : this.forward;
    }
}
