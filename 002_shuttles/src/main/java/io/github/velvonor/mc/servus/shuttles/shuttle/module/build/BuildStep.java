package io.github.velvonor.mc.servus.shuttles.shuttle.module.build;

import java.util.List;

/** One step of the row plan: a kind and how many of its picks in a row. */
public record BuildStep(StepKind kind, int count) {
    /** The default plan: BOLTS 4, WIRES 4, WELD 1, BOLTS 3. */
    public static final List<BuildStep> DEFAULTS = List.of(
            new BuildStep(StepKind.BOLTS, 4),
            new BuildStep(StepKind.WIRES, 4),
            new BuildStep(StepKind.WELD, 1),
            new BuildStep(StepKind.BOLTS, 3));

    public BuildStep {
        // Compact constructor: the count is clamped by the kind, so WELD 5 becomes WELD 3 and
        // BOLTS 0 becomes BOLTS 1.
        count = kind.clamp(count);
    }
}
