package dev.dalnoren.ability;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * A single ability of a pathway. Display texts are looked up under the lang key
 * {@code ability.lotm.<pathway>.<localId>} (with {@code .tell}, {@code .counter} and
 * {@code .variant.<id>} suffixes), falling back to the values held in this record.
 */
public record Ability(
        String id,
        String pathway,
        String localId,
        String name,
        String description,
        int sequence,
        AbilityType type,
        String effectName,
        float cost,
        int cooldownTicks,
        String wikiName,
        String tell,
        String counter,
        Params params,
        AbilityEffect effect) {

    /** Display name, via lang key {@code ability.lotm.<pathway>.<localId>}, falling back to {@code name}. */
    public Component displayName() {
        return Component.translatableWithFallback("ability.lotm." + pathway + "." + localId, name);
    }

    /** Cast-time tell description — lang ({@code .tell}) overrides the record's {@code tell}. */
    public Component tellText() {
        return Component.translatableWithFallback("ability.lotm." + pathway + "." + localId + ".tell", tell);
    }

    /** Response description — lang ({@code .counter}) overrides the record's {@code counter}. */
    public Component counterText() {
        return Component.translatableWithFallback("ability.lotm." + pathway + "." + localId + ".counter", counter);
    }

    /** True when either the tell or the counter text is non-empty. */
    public boolean hasTellAndCounter() {
        // One non-empty text is enough. Both tell and counter must be non-null or this throws.
        return !tell.isEmpty() || !counter.isEmpty();
    }

    /** True for {@link AbilityType#PASSIVE} effects - never cast. */
    public boolean isPassive() {
        return type == AbilityType.PASSIVE;
    }

    /** True when the effect toggles on/off. */
    public boolean isToggle() {
        return type == AbilityType.TOGGLE;
    }

    /** True when the ability can be cast (anything but a passive). */
    public boolean isCastable() {
        return type != AbilityType.PASSIVE;
    }

    /** The variant ids in declaration order (empty if the ability has no variants). */
    public List<String> variants() {
        return params.variantIds();
    }

    /** Whether the ability defines any selectable variants. */
    public boolean hasVariants() {
        return !variants().isEmpty();
    }

    /** The default variant id — {@code default_variant} if valid, else the first variant; null without variants. */
    public String defaultVariant() {
        List<String> ids = variants();
        if (ids.isEmpty()) {
            return null;
        }
        // If default_variant is missing or names no declared variant, the first variant is used.
        // For example, ids [a, b] with default_variant "c" gives "a".
        String def = params.s("default_variant", ids.get(0));
        return ids.contains(def) ? def : ids.get(0);
    }

    /** Resolve a requested variant id to a valid one, falling back to the default. */
    public String resolveVariant(String variant) {
        // A null or undeclared request falls back to the default, which is itself null when there
        // are no variants.
        return variant != null && variants().contains(variant) ? variant : defaultVariant();
    }

    /**
     * Variants unlocked at the given sequence: those whose {@code variants.<id>.unlock}
     * (default 9) is at or above it.
     */
    public List<String> variants(int sequence) {
        // Lower sequence numbers open more variants. With unlock 7, a caster at sequence 9 is
        // locked out, and one at 7 or below has it. The default of 9 opens the variant at every
        // sequence up to 9.
        return variants().stream()
                .filter(v -> params.sub("variants").sub(v).i("unlock", 9) >= sequence)
                .toList();
    }

    /** {@link #resolveVariant(String)} further gated by unlock: a locked request falls to the first open variant. */
    public String resolveVariant(String variant, int sequence) {
        String v = resolveVariant(variant);
        List<String> open = variants(sequence);
        // When no variant is open at this sequence, the resolved but locked variant is kept rather
        // than replaced. A null result stays null.
        return v != null && !open.contains(v) && !open.isEmpty() ? open.get(0) : v;
    }

    /** The effect for a (resolved) variant (delegates to {@link AbilityRegistry}). */
    public AbilityEffect effectFor(String variant) {
        return AbilityRegistry.variantEffect(this, variant);
    }

    /** The ability's form at the given sequence (delegates to {@link AbilityRegistry#stageAt}). */
    public Ability at(int sequence) {
        return AbilityRegistry.stageAt(this, sequence);
    }

    /**
     * Equality and hash use only id, so two records that differ in any other field still count as
     * the same key in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Ability a && a.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /** Display name of a variant, via lang key {@code ability.lotm.<pathway>.<localId>.variant.<id>}. */
    public Component variantName(String variant) {
        // The fallback turns underscores into spaces, so "fire_ball" displays as "fire ball".
        return Component.translatableWithFallback(
                "ability.lotm." + pathway + "." + localId + ".variant." + variant,
                variant.replace('_', ' '));
    }
}
