package dev.dalnoren.beyonder;

/**
 * Scaling formulas from sequence level.
 */
public final class BeyonderStats {

    private BeyonderStats() {}

    /** Max spirituality by sequence. */
    public static float maxSpirituality(int sequence) {
        // Index 10 (NONE) is in range and yields 0. Anything outside 0..10 also yields 0.
        if (sequence < 0 || sequence > BeyonderData.NONE) return 0f;
        return MAX_SPIRITUALITY[sequence];
    }

    /** Passive regen — grows with the cap so stronger beyonders recover faster. */
    public static float spiritualityRegen(int sequence) {
        // Example: Seq 9 gives 100 * 0.012 + 0.4 = 1.6, and Seq 0 gives 1500 * 0.012 + 0.4 = 18.4.
        // Non-Beyonders still get the flat 0.4.
        return maxSpirituality(sequence) * 0.012f + 0.4f;
    }

    /** Sequence distance from the non-Beyonder level (Seq 6 = 4 steps up). 0 for non-beyonders. */
    public static int steps(int sequence) {
        // Example: NONE (10) gives 0, and Seq 0 gives 10.
        return Math.max(0, 10 - sequence);
    }

    // --- Combat values ---

    /** Max-health bonus by sequence. */
    private static final double[] HEALTH_BONUS =
            {500, 300, 180, 100, 60, 34, 24, 16, 10, 6};

    public static double baseHealthBonus(int sequence) {
        // Only 0..9 index the table, so NONE (10) gets no bonus.
        return (sequence < 0 || sequence > 9) ? 0 : HEALTH_BONUS[sequence];
    }

    /** The max-health bonus: the sequence's base plus 22 per absorbed pathway, capped at +1000. */
    public static double healthBonus(int sequence, int absorbedPathways) {
        // Example: Seq 9 with 5 absorbed pathways gives 6 + 110 = 116. Seq 0 with 23 absorbed
        // gives 500 + 506 = 1006, which is capped to 1000.
        return Math.min(1000.0, baseHealthBonus(sequence) + 22 * absorbedPathways);
    }

    /** Outgoing-damage multiplier by sequence. */
    private static final float[] DAMAGE_MULTIPLIER =
            {5.5f, 4.6f, 4.0f, 3.4f, 3.0f, 2.25f, 2.0f, 1.8f, 1.65f, 1.5f};

    public static float damageMultiplier(int sequence) {
        // Outside 0..9 the multiplier is a neutral 1, not 0.
        return (sequence < 0 || sequence > 9) ? 1f : DAMAGE_MULTIPLIER[sequence];
    }

    /** Added attack damage by sequence. */
    private static final double[] ATTACK_BONUS =
            {30, 22, 15, 11, 8, 5, 4, 3, 2, 1};

    public static double attackBonus(int sequence) {
        return (sequence < 0 || sequence > 9) ? 0 : ATTACK_BONUS[sequence];
    }

    /** Max-health fraction regenerated passively. 0 = none. */
    public static float regenFraction(int sequence) {
        // The tiers run from strongest down, so the first match wins. Seq 5 and weaker, including
        // NONE, regenerate nothing.
        if (sequence <= 0) return 0.02f;
        if (sequence <= 2) return 0.01f;
        if (sequence <= 4) return 0.005f;
        return 0f;
    }

    /** Seq 4 and stronger need no food. */
    public static boolean needsNoFood(int sequence) {
        return sequence <= 4;
    }

    /** Seq 2 and stronger need no air. */
    public static boolean needsNoAir(int sequence) {
        return sequence <= 2;
    }

    /**
     * Ability power multiplier: 1.0 at-sequence, +22% per sequence the caster is above
     * the ability, then x1.25 for Seq 4 or stronger and x1.3 again for Seq 2 or stronger.
     */
    public static float power(int abilitySequence, int casterSequence) {
        // Example: ability Seq 5 cast by a Seq 3 caster is 1 + 0.44 = 1.44, then x1.25 = 1.8.
        // Casting an ability stronger than the caster gives no bonus below 1.0.
        int above = Math.max(0, abilitySequence - casterSequence); // lower sequence number = stronger
        float p = 1f + 0.22f * above;
        // The two boosts stack for Seq 2 and stronger: the total factor is 1.25 * 1.30 = 1.625.
        if (casterSequence <= 4) p *= 1.25f;
        if (casterSequence <= 2) p *= 1.30f;
        return p;
    }

    // --- Sequence advancement ---

    /** Risk by target sequence (Seq 4 = 10%, Seq 0 = 35%)... */
    public static float advancementRisk(int targetSequence, float digestion) {
        // Targets outside 0..4 have no base risk, but the undigested part below still applies.
        float base = switch (targetSequence) {
            case 4 -> 0.10f;
            case 3 -> 0.14f;
            case 2 -> 0.18f;
            case 1 -> 0.24f;
            case 0 -> 0.35f;
            default -> 0f;
        };
        // ...plus 0.85 times the undigested fraction, capped at 0.98.
        float undigested = 1f - Math.max(0f, Math.min(1f, digestion));
        // Example: target Seq 0 at 0.5 digestion gives 0.35 + 0.425 = 0.775. At 0 digestion it
        // would be 1.2, capped to 0.98, so advancement is never certain to fail.
        return Math.min(0.98f, base + undigested * 0.85f);
    }

    /**
     * Eleven entries indexed by sequence. The last one is NONE, so non-Beyonders have a zero cap.
     */
    private static final float[] MAX_SPIRITUALITY =
            {1500, 1100, 850, 650, 500, 380, 280, 200, 140, 100, 0};
}
