/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    /**
     * The transition length is stored but never used for blending in this stub; GeckoLib eases
     * between animations over that many ticks.
     */
    protected final int transitionLength;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    @Nullable
    private RawAnimation currentRawAnimation;
    @Nullable
    private RawAnimation triggeredAnimation;
    private PlayState lastState = PlayState.STOP;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = stateHandler;
    }

    public String getName() { return name; }

    public int transitionLength() { return transitionLength; }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    /** Starts a declared triggerable animation; false when none is declared under that name. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        // A triggered animation stays in place here until stopTriggeredAnimation is called, while
        // GeckoLib clears it by itself once the animation finishes.
        triggeredAnimation = anim;
        currentRawAnimation = anim;
        return true;
    }

    public void stopTriggeredAnimation() {
        triggeredAnimation = null;
    }

    @Nullable
    public RawAnimation getTriggeredAnimation() { return triggeredAnimation; }

    public void setAnimation(RawAnimation animation) {
        if (triggeredAnimation == null) currentRawAnimation = animation;
    }

    @Nullable
    public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }

    public PlayState getLastState() { return lastState; }

    /** Runs the state handler for this frame (a triggered animation keeps playing over it). */
    public PlayState process(AnimationState<T> state) {
        state.withController(this);
        lastState = triggeredAnimation != null ? PlayState.CONTINUE : stateHandler.handle(state);
        if (lastState == PlayState.STOP && triggeredAnimation == null) currentRawAnimation = null;
        return lastState;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
