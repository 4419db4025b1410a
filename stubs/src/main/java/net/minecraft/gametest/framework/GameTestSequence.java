package net.minecraft.gametest.framework;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import java.util.ArrayDeque;
import java.util.Deque;

/** Steps run one after another as the test ticks: waits, polls that must stop throwing, then actions. */
public class GameTestSequence {
    private final GameTestHelper helper;
    private final Deque<Step> steps = new ArrayDeque<>();
    private long waitUntilTick = -1;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) {
        steps.add(new Step(ticks, action, false));
        return this;
    }

    public GameTestSequence thenWaitUntil(Runnable assertion) {
        steps.add(new Step(0, assertion, true));
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        steps.add(new Step(0, action, false));
        return this;
    }

    public void thenSucceed() {
        steps.add(new Step(0, helper::succeed, false));
    }

    /** Runs the steps that are due this tick; a polling step that still throws keeps its place. */
    void tick(long tick) {
        while (!steps.isEmpty()) {
            Step step = steps.peek();
            if (step.delay > 0) {
                if (waitUntilTick < 0) waitUntilTick = tick + step.delay;
                if (tick < waitUntilTick) return;
                waitUntilTick = -1;
            }
            if (step.poll) {
                try {
                    step.action.run();
                } catch (GameTestAssertException e) {
                    return;
                }
            } else {
                step.action.run();
            }
            steps.poll();
        }
    }

    boolean isDone() {
        return steps.isEmpty();
    }

    private record Step(int delay, Runnable action, boolean poll) {
    }
}
