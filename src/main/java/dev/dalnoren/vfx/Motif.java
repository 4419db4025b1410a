/*
 * Defines a fixed set of palettes, each holding three packed RGB colours, a magic-circle texture
 * key and a dark flag. All fields are final and set once per constant, so there is no shared
 * mutable state. Three static lookups choose a motif: byName matches a constant name ignoring case
 * and falls back to a caller default, fromStyle maps a style word and returns null when nothing
 * matches, and forPathway maps a pathway key and returns ARCANE when nothing matches.
 */
package dev.dalnoren.vfx;

import java.util.Locale;

/**
 * Named colour palettes, each with a default magic-circle texture and a flag
 * marking the dark family.
 */
public enum Motif {
    /**
     * Colours are 0xRRGGBB with no alpha byte; for ARCANE's primary 0x9B6BFF that is red 0x9B,
     * green 0x6B, blue 0xFF. Circle keys are shared between motifs, so a key alone does not
     * identify the motif.
     */
    ARCANE  (0x9B6BFF, 0x5AC8FF, 0xF0E6FF, "arcane",   false),
    FLAME   (0xFF6A1A, 0xFFC23A, 0xFFF1C0, "solar",    false),
    BLACK_FLAME  (0x8E3BE8, 0xD0287A, 0xF0D0FF, "thorn",    true),
    SULFUR       (0x7FD8FF, 0xC02A2A, 0xE8FBFF, "thorn",    true),
    HOLY         (0xFFC93C, 0xFFF0A0, 0xFFFFF0, "solar",    false),
    STORM   (0x3D9BFF, 0xBDF2FF, 0xFFFFFF, "storm",    false),
    WIND    (0xD6F2FF, 0x8FD6FF, 0xFFFFFF, "storm",    false),
    WATER   (0x2F80ED, 0x5FE3FF, 0xDDF8FF, "storm",    false),
    FROST   (0x9FE8FF, 0xE0FBFF, 0xFFFFFF, "astral",   false),
    /**
     * The dark flag does not follow the circle key: SHADOW and FOG both use "sigil", but only
     * SHADOW is dark.
     */
    SHADOW  (0x7A55E0, 0x2B2D5C, 0xD8CCFF, "sigil",    true),
    FOG     (0xC9CDD8, 0xA8478F, 0xFFFFFF, "sigil",    false),
    PAPER   (0xF4ECD8, 0xFFB45A, 0xFFFFFF, "sigil",    false),
    SPIRIT  (0x8FE3FF, 0xB9C4FF, 0xF2FCFF, "sigil",    false),
    MIND    (0x4FC3F7, 0xF06292, 0xF2FCFF, "sigil",    false),
    FATE    (0x2EBFA5, 0xFFD45A, 0xF0FFFA, "astral",   false),
    BLOOD   (0xD0182B, 0xFF6060, 0xFFD6D6, "thorn",    true),
    PLAGUE  (0x8BC34A, 0x4E6B1E, 0xEEFFC0, "thorn",    true),
    CORRUPTION (0xC9922E, 0x6B1F2A, 0xFFE9B8, "thorn", true),
    NATURE  (0x66BB6A, 0xD4E157, 0xF4FFE0, "verdant",  false),
    SPACE   (0x7A5CFA, 0x5AD1FF, 0xF0EAFF, "astral",   false),
    DEATH   (0x7CFFB0, 0xB8BEC0, 0xE8E4D8, "thorn",    true),
    ORDER   (0xE8EEF5, 0xFFD45A, 0xFFFFFF, "arcane",   false),
    KNOWLEDGE (0xBFD4FF, 0x9B6BFF, 0xFFFFFF, "arcane", false),
    TWILIGHT (0xFF9A3C, 0xFFD27A, 0xFFF4E0, "solar",   false),
    BLADE    (0xE0E8F5, 0x9FB4D0, 0xFFFFFF, "arcane",  false),
    SONIC    (0x9FE0FF, 0xE070FF, 0xFFFFFF, "sigil",   false);

    /** Primary visual colour. */
    public final int primary;
    /** Outer / supporting colour. */
    public final int secondary;
    /** Core tint. */
    public final int core;
    /** Default magic-circle texture for the motif. */
    public final String circle;
    /** True for the dark family of motifs. */
    public final boolean dark;

    Motif(int primary, int secondary, int core, String circle, boolean dark) {
        this.primary = primary;
        this.secondary = secondary;
        this.core = core;
        this.circle = circle;
        this.dark = dark;
    }

    /** Looks up a motif by name; returns the supplied default on miss. */
    public static Motif byName(String s, Motif def) {
        // The null check must run before toUpperCase, which would throw on null.
        if (s == null || s.isEmpty()) return def;
        // Locale.ROOT keeps the upper-casing independent of the default locale, so "black_flame"
        // becomes BLACK_FLAME. valueOf throws IllegalArgumentException on an unknown name, which
        // is caught and turned into the default. Surrounding spaces are not trimmed, so " frost"
        // misses.
        try { return Motif.valueOf(s.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return def; }
    }

    /**
     * Maps a behaviour {@code style} string to a motif, or null when the
     * style is null or unknown.
     */
    public static Motif fromStyle(String style) {
        if (style == null) return null;
        // Matching is exact and case-sensitive, so "Fire" returns null. FOG, ORDER, KNOWLEDGE and
        // TWILIGHT are never returned here.
        return switch (style) {
            case "flame", "fire", "explosion" -> FLAME;
            case "black_flame" -> BLACK_FLAME;
            case "light", "holy", "sun" -> HOLY;
            case "shadow", "dark" -> SHADOW;
            case "ice", "frost" -> FROST;
            case "lightning", "thunder" -> STORM;
            case "wind", "air", "bullet" -> WIND;
            case "water", "sea" -> WATER;
            case "blade" -> BLADE;
            case "paper" -> PAPER;
            case "spirit", "ghost", "soul" -> SPIRIT;
            case "poison", "plague" -> PLAGUE;
            case "star", "fate" -> FATE;
            case "magic" -> ARCANE;
            case "portal", "door", "space" -> SPACE;
            case "corruption" -> CORRUPTION;
            case "abyss" -> SULFUR;
            case "nature", "life" -> NATURE;
            case "mind" -> MIND;
            case "sonic" -> SONIC;
            case "blood" -> BLOOD;
            case "death" -> DEATH;
            // Returning null rather than a default lets callers tell an unknown style apart from a
            // real motif, unlike byName.
            default -> null;
        };
    }

    /**
     * The signature motif of a pathway; {@link #ARCANE} for null or unknown
     * pathways.
     */
    public static Motif forPathway(String pathway) {
        // A switch on a null String throws, so null becomes "", which falls through to ARCANE.
        // Keys are case-sensitive. Several pathways share a motif: white_tower, hermit and paragon
        // give KNOWLEDGE, and hanged_man and moon give BLOOD.
        return switch (pathway == null ? "" : pathway) {
            case "fool"            -> FOG;
            case "visionary"       -> MIND;
            case "door"            -> SPACE;
            case "error"           -> MIND;
            case "sun"             -> HOLY;
            case "tyrant"          -> STORM;
            case "white_tower"     -> KNOWLEDGE;
            case "hanged_man"      -> BLOOD;
            case "darkness"        -> SHADOW;
            case "death"           -> DEATH;
            case "twilight_giant"  -> TWILIGHT;
            case "demoness"        -> BLACK_FLAME;
            case "red_priest"      -> FLAME;
            case "hermit"          -> KNOWLEDGE;
            case "paragon"         -> KNOWLEDGE;
            case "wheel_of_fortune"-> FATE;
            case "mother"          -> NATURE;
            case "moon"            -> BLOOD;
            case "abyss"           -> SULFUR;
            case "chained"         -> PLAGUE;
            case "black_emperor"   -> CORRUPTION;
            case "justiciar"       -> ORDER;
            default                -> ARCANE;
        };
    }
}
