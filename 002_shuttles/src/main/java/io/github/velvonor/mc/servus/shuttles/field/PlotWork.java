package io.github.velvonor.mc.servus.shuttles.field;

/**
 * Which chores get done on a plot: harvesting the crop, tilling the ground, planting a seed. Tilling and planting only happen in plant
 * mode.
 */
public final class PlotWork {

    /**
     * The chores the plot asks for.
     */
    public record Action(boolean harvest, boolean till, boolean plant) {

        public static final Action NONE = new Action(false, false, false);

        /**
         * False means the plot can be skipped.
         */
        public boolean any() {
            return harvest || till || plant;
        }
    }

    private PlotWork() {
    }

    /**
     * Asks the plot: a ripe crop is harvested when harvesting (and replanted in plant mode), tillable ground is tilled in plant mode
     * (and planted if there is a seed), a plantable plot gets a seed in plant mode; growing and blocked plots need nothing.
     */
    public static Action plan(PlotState state, boolean plantMode, boolean haveSeed, boolean harvest) {
        return switch (state) {
            // Replanting follows plant mode alone, not haveSeed.
            case RIPE -> harvest ? new Action(true, false, plantMode) : Action.NONE;
            // A tillable plot is tilled even without a seed. The seed only decides whether it is
            // planted too.
            case TILLABLE -> plantMode ? new Action(false, true, haveSeed) : Action.NONE;
            case PLANTABLE -> plantMode && haveSeed ? new Action(false, false, true) : Action.NONE;
            case GROWING, BLOCKED -> Action.NONE;
        };
    }
}
