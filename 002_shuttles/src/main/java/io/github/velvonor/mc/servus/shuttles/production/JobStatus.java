package io.github.velvonor.mc.servus.shuttles.production;

import java.util.List;

/**
 * Turns an order's state and the step in flight into what the order list says.
 */
public final class JobStatus {

    private JobStatus() {}

    /** The step in flight. */
    public record Step(String machine, String state, String reason, String verb,
                       int done, int total, boolean outOfFuel, String sending,
                       String sendingTo, boolean noPower) {

        /** A step with power. */
        public Step(String machine, String state, String reason, String verb,
                    int done, int total, boolean outOfFuel, String sending, String sendingTo) {
            this(machine, state, reason, verb, done, total, outOfFuel, sending, sendingTo, false);
        }

        /** A step with no transfer in progress. */
        public Step(String machine, String state, String reason, String verb,
                    int done, int total, boolean outOfFuel) {
            this(machine, state, reason, verb, done, total, outOfFuel, "", "");
        }
    }

    /** What an order says: a key for the client to translate, and its arguments. */
    public record Status(String key, List<String> args) {}

    /**
     * The status of an order. Finished and waiting orders say so; a blocked order
     * with a known shortfall names it; otherwise the step in flight decides.
     */
    public static Status of(String state, String reason,
                            String missingName, int missingCount, Step step) {
        // These three states win before reason, shortfall or step are looked at.
        return switch (state) {
            case "waiting" -> new Status("waiting_cpu", List.of());
            case "done" -> new Status("done", List.of());
            case "cancelled" -> new Status("cancelled", List.of());
            default -> {
                // Needs the blocked state, a positive count and a name. Without a name, a blocked
                // order falls through to the step.
                if (state.equals("blocked") && missingCount > 0 && !missingName.isEmpty()) {
                    yield new Status("missing",
                            List.of(Integer.toString(missingCount), missingName));
                }
                if (step == null) {
                    yield running(reason);
                }
                // The check order sets priority: fuel, then power, then step reason, then
                // transfer, then step state.
                if (step.outOfFuel()) {
                    yield new Status("out_of_fuel", List.of(step.machine()));
                }
                if (step.noPower()) {
                    yield new Status("no_power", List.of(step.machine()));
                }
                if (!step.reason().isEmpty()) {
                    yield new Status("blocked", List.of(step.reason()));
                }
                if (!step.sending().isEmpty()) {
                    yield new Status("sending",
                            List.of(step.machine(), step.sending(), step.sendingTo()));
                }
                yield switch (step.state()) {
                    case "waiting_station" ->
                            new Status("waiting_machine", List.of(step.machine()));
                    case "delivering" -> new Status("delivering", List.of(step.machine()));
                    case "producing" -> new Status("working", List.of(
                            step.machine(), step.verb(),
                            Integer.toString(step.done()), Integer.toString(step.total())));
                    // An unknown step state falls back to the order's own reason.
                    default -> running(reason);
                };
            }
        };
    }

    /** Nothing in flight: running, or blocked if the order has a reason. */
    private static Status running(String reason) {
        // reason must be non-null; an empty string means nothing is blocking.
        return reason.isEmpty() ? new Status("running", List.of())
                : new Status("blocked", List.of(reason));
    }

    /**
     * Whole crafts already produced, clamped to {@code [0, wanted]}; a recipe
     * that yields nothing has produced none.
     */
    public static int craftsDone(int onHand, int perCraft, int wanted) {
        // This also avoids dividing by zero.
        if (perCraft <= 0) {
            return 0;
        }
        // With 10 on hand, 3 per craft and 2 wanted: 10 / 3 = 3, clamped to 2. A negative stock
        // gives 0.
        return Math.max(0, Math.min(wanted, onHand / perCraft));
    }
}
