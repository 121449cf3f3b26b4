/*
 * Holds the remembered result of each rule check and paces the checks. set and remove edit the
 * network's rule store and clear that rule's remembered state; tick counts ticks and runs check
 * once per interval; rows builds the terminal listing. check and state share the states map: check
 * writes why a rule went unserved, while state reports a live "ordering" ahead of anything
 * remembered.
 */
package io.github.velvonor.mc.servus.shuttles.network;

import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.order.OrderBook;
import io.github.velvonor.mc.servus.shuttles.order.StockRule;
import io.github.velvonor.mc.servus.shuttles.order.StockRules;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.terminal.RuleRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * Keeps the network's standing {@link StockRule}s: at a paced interval, for every
 * rule whose stock plus open orders is below {@code min}, orders up toward
 * {@code max} through the CPUs, and remembers why a rule could not be served.
 */
final class StockRuleKeeper {

    private final WarehouseNetwork network;
    /**
     * Keys with no entry count as "ok"; check stores only "no_cpu" or "no_producer".
     */
    private final Map<ItemKey, String> states = new HashMap<>();
    /**
     * Ticks since the last check; tick runs a check once it reaches the interval.
     */
    private int timer;

    StockRuleKeeper(WarehouseNetwork network) {
        this.network = network;
    }

    void set(ItemKey key, int min, int max) {
        network.stockRules().ifPresent(rules -> {
            rules.set(new StockRule(key, min, max));
            states.remove(key);
        });
        // Setting the timer to the full interval makes the next tick run a check at once: with an
        // interval of 20, the next tick raises it to 21, which is not below 20.
        timer = ShuttlesStatsManager.INSTANCE.stockRuleInterval();
    }

    boolean remove(ItemKey key) {
        states.remove(key);
        // False when the network has no rule store, so nothing was removed.
        return network.stockRules().map(rules -> rules.remove(key)).orElse(false);
    }

    /** Called every tick; rules are judged every {@code stockRuleInterval} ticks. */
    void tick(ServerLevel level) {
        if (++timer < ShuttlesStatsManager.INSTANCE.stockRuleInterval()) return;
        timer = 0;
        check(level);
    }

    private void check(ServerLevel level) {
        // Offline networks place nothing and leave the remembered states as they were.
        if (network.status() != WarehouseNetwork.Status.ONLINE) return;
        Optional<StockRules> rules = network.stockRules();
        if (rules.isEmpty()) return;
        Optional<DataNetwork> line = CpuOrders.network(level, network);
        for (StockRule rule : rules.get().all()) {
            // Amounts already ordered count as stock, so a rule with an order in flight is not
            // ordered again on every check.
            int open = line.map(data -> CpuOrders.openAmountFor(level, data, rule.key())).orElse(0);
            // Summed as a long so a large stock count plus open orders cannot overflow.
            long have = network.index().count(rule.key()) + open;
            if (have >= rule.min()) {
                states.remove(rule.key());
                continue;
            }
            if (line.isEmpty() || CpuOrders.cpus(level, line.get()).isEmpty()) {
                states.put(rule.key(), "no_cpu");
                continue;
            }
            // Orders the gap up to max, not to min: with min 10, max 64 and 4 on hand, 60 are
            // ordered; the result is clamped to the int range.
            int wanted = (int) Math.min(Integer.MAX_VALUE, (long) rule.max() - have);
            CpuOrders.Placed placed = CpuOrders.create(level, line.get(), rule.key(), wanted, OrderBook.RULE_ORIGIN);
            // Refusals other than "no_producer" leave the earlier state in place.
            if (placed.made()) states.remove(rule.key());
            else if (placed.refusal().equals("no_producer")) states.put(rule.key(), "no_producer");
        }
    }

    /** {@code ok} / {@code ordering} / {@code no_producer} / {@code no_cpu}. */
    private String state(StockRule rule) {
        // Without a level the live order check is skipped and only the remembered state is
        // reported.
        ServerLevel level = network.level();
        if (level != null) {
            Optional<DataNetwork> line = CpuOrders.network(level, network);
            // Any open order reports "ordering", even over a stored "no_cpu" or "no_producer".
            if (line.isPresent() && CpuOrders.openAmountFor(level, line.get(), rule.key()) > 0) {
                return "ordering";
            }
        }
        return states.getOrDefault(rule.key(), "ok");
    }

    List<RuleRow> rows() {
        List<RuleRow> rows = new ArrayList<>();
        network.stockRules().ifPresent(rules -> {
            for (StockRule rule : rules.all()) {
                // A one-item stack stands for the rule's item and components in the row.
                rows.add(new RuleRow(rule.key().stack(1), rule.min(), rule.max(), state(rule)));
            }
        });
        return rows;
    }
}
