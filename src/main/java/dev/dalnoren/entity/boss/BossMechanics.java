/*
 * Maps a mechanic id string to a new mechanic bound to the given boss. Ids match exactly and
 * case-sensitively, and an unrecognised id yields null, which callers must check before use.
 */
package dev.dalnoren.entity.boss;

import dev.dalnoren.entity.BossCreature;

import org.jetbrains.annotations.Nullable;

/** Factory mapping a mechanic id to a mechanic instance; null for unknown ids. */
public final class BossMechanics {
    private BossMechanics() {}

    @Nullable
    public static BossMechanic create(String id, BossCreature boss) {
        // Each call builds a new instance, so two bosses never share mechanic state.
        return switch (id) {
            case "rising_sea" -> new RisingSea(boss);
            case "despair" -> new Despair(boss);
            case "identity_layers" -> new IdentityLayers(boss);
            case "lights_out" -> new LightsOut(boss);
            case "adaptive_study" -> new AdaptiveStudy(boss);
            case "fate_wheel" -> new FateWheel(boss);
            case "heartroots" -> new Heartroots(boss);
            case "pacts" -> new Pacts(boss);
            case "decrees" -> new Decrees(boss);
            default -> null;
        };
    }
}
