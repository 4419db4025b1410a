/*
 * Builds a NeoForge config spec with a "seals" and an "anchors" section and exposes getters that
 * turn seconds into ticks. Every getter reads through one helper that falls back to a built-in
 * value while the config is not yet loaded.
 */
package dev.dalnoren.world.structure;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Timers and switches for seals and creature anchors.
 */
public final class StructureConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.IntValue ELITE_RESPAWN_DAYS;
    private static final ModConfigSpec.IntValue ANCHOR_COOLDOWN_SECONDS;
    private static final ModConfigSpec.IntValue ABANDON_SECONDS;
    private static final ModConfigSpec.BooleanValue CREATIVE_WAKES_SEALS;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Each define between push and pop lands in the "seals" section; pop must come before the
        // next push, or the anchors section would nest inside seals.
        b.comment("Sealed places: sanctums (elites) and boss domains").push("seals");
        ELITE_RESPAWN_DAYS = b.comment("In-game days before a cleared sanctum's elite can wake again. 0 = only a re-sealing ritual brings it back.",
                        "Boss domains never return on a timer; they need the re-sealing ritual.")
                .defineInRange("eliteRespawnDays", 3, 0, 365);
        ABANDON_SECONDS = b.comment("Seconds an awake guardian waits with nobody near before it returns to its seal (healed).")
                .defineInRange("abandonSeconds", 60, 10, 3600);
        CREATIVE_WAKES_SEALS = b.comment("Whether players in creative mode wake seals and creature anchors by walking near them.")
                .define("creativeWakesSeals", false);
        b.pop();

        b.comment("Creature anchors: the packs that live in camps and lairs").push("anchors");
        ANCHOR_COOLDOWN_SECONDS = b.comment("Seconds after a pack is wiped out before its anchor can raise a new one.")
                .defineInRange("anchorCooldownSeconds", 480, 30, 86400);
        b.pop();

        SPEC = b.build();
    }

    private StructureConfig() {}

    /** Config may be read before its file is loaded; defaults carry the quiet path. */
    private static <T> T or(ModConfigSpec.ConfigValue<T> v, T fallback) {
        try {
            return v.get();
        } catch (IllegalStateException notLoaded) {
            return fallback;
        }
    }

    public static int eliteRespawnDays() {
        return or(ELITE_RESPAWN_DAYS, 3);
    }

    public static int anchorCooldownTicks() {
        // Seconds times 20 ticks per second: the default 480 gives 9600 ticks, and the largest
        // allowed value, 86400, gives 1,728,000, well within int range.
        return or(ANCHOR_COOLDOWN_SECONDS, 480) * 20;
    }

    public static int abandonTicks() {
        // With the default of 60 seconds this is 1200 ticks; the allowed range of 10 to 3600
        // seconds gives 200 to 72,000 ticks.
        return or(ABANDON_SECONDS, 60) * 20;
    }

    public static boolean creativeWakes() {
        return or(CREATIVE_WAKES_SEALS, false);
    }
}
