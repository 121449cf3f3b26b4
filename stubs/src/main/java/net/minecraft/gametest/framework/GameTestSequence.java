// Stand-in for Minecraft's GameTestSequence: only what Servus calls.
// Steps run in order on the helper's ticks.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

public class GameTestSequence {
    private record Step(Runnable action, int idle) {}

    private final GameTestHelper helper;
    private final Deque<Step> steps = new ArrayDeque<>();
    private long idleUntil = -1;

    GameTestSequence(GameTestHelper helper) { this.helper = helper; }

    public GameTestSequence thenExecute(Runnable action) { steps.add(new Step(action, 0)); return this; }

    public GameTestSequence thenIdle(int ticks) { steps.add(new Step(null, ticks)); return this; }

    public void thenSucceed() { steps.add(new Step(helper::succeed, 0)); }

    void tick(long tick) {
        while (!steps.isEmpty()) {
            Step step = steps.peek();
            if (step.action() == null) {
                if (idleUntil < 0) idleUntil = tick + step.idle();
                if (tick < idleUntil) return;
                idleUntil = -1;
                steps.poll();
            } else {
                steps.poll();
                step.action().run();
            }
        }
    }
}
