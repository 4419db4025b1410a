package dev.dalnoren.ability;

/**
 * One execution path covering ordinary casts and both ends of a toggle.
 * {@link #cast} is a cast/toggle-on; {@link #toggleTick} is a sustained toggle heartbeat
 * (defaults to {@link #cast}); {@link #toggleOff} ends sustained effects.
 * {@code boolean} return = activation succeeded.
 */
public interface AbilityEffect {

    /** @return true if the ability fired. */
    boolean cast(AbilityContext ctx);

    /** Begin a sustained toggle. Defaults to {@link #cast}. */
    default boolean toggleOn(AbilityContext ctx) {
        // An effect that overrides only cast turns on by casting once.
        return cast(ctx);
    }

    /** Sustained heartbeat while the toggle is on. Defaults to repeated {@link #cast}. */
    default void toggleTick(AbilityContext ctx) {
        // Unless overridden, every heartbeat of an active toggle fires the full cast again.
        cast(ctx);
    }

    /** End a sustained toggle. Default no-op. */
    default void toggleOff(AbilityContext ctx) {
    }

    /** Whether mobs may use this effect; false by default. */
    default boolean usableByMobs() {
        // Mobs must opt in explicitly.
        return false;
    }

    /** Range at which mobs use this effect. */
    default double mobRange() {
        return 16.0;
    }
}
