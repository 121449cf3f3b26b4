package io.github.velvonor.mc.servus.shuttles.field;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PlotReachTest {
    private static final FieldPos WEST = new FieldPos(0, 1, 0);
    private static final FieldPos EAST = new FieldPos(4, 1, 0);

    /** Each plot goes to its nearest rail once; a tie goes to the rail listed first, and plots out of reach or on
     *  another level go to none. */
    @Test
    void everyPlotInReachGoesToItsNearestRail() {
        FieldPos nearWest = new FieldPos(1, 1, 1);
        FieldPos middle = new FieldPos(2, 1, 0);
        FieldPos nearEast = new FieldPos(4, 1, 2);
        FieldPos tooFar = new FieldPos(4, 1, 3);
        FieldPos below = new FieldPos(0, 0, 1);
        Map<FieldPos, List<FieldPos>> reach = PlotReach.assign(List.of(WEST, EAST),
                List.of(nearWest, middle, nearEast, tooFar, below), 2);
        assertEquals(Map.of(WEST, List.of(nearWest, middle), EAST, List.of(nearEast)), reach);
    }
}
