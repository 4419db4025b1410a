package dev.dalnoren.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Maps an {@link Ability} to a visual recipe. The palette derives from the ability's color, its style's
 * motif or its pathway (brightened, so it glows); the shapes from its effect kind.
 *
 * <p>Optional per-ability JSON is overlaid on top:
 * <pre>{@code { "motif":"fire", "colors":["#ffd24a","#ff8a24","#fff3c0"],
 *   "cast":"hand", "impact":"burst", "scale":1.2,
 *   "cast_sound":"minecraft:entity.blaze.shoot", "impact_sound":"minecraft:entity.generic.explode" } }</pre>
 */
public final class VfxSpec {

    /** How the moment of casting reads on the caster. */
    public enum Cast {HAND, CIRCLE, BURST, GATHER, NONE}

    /** How the payoff reads on whatever's struck. */
    public enum Impact {BURST, SHOCKWAVE, PILLAR, EXPLOSION, NONE}

    /** Raw per-ability JSON. */
    private static final Map<String, JsonObject> RAW = new HashMap<>();
    /** Built specs — invalidated when their raw entry changes. */
    private static final Map<String, VfxSpec> CACHE = new HashMap<>();

    public final Motif motif;
    public final int primary;
    public final int secondary;
    public final int core;
    public final String circle;
    public final Cast cast;
    public final Impact impact;
    public final float scale;
    public final String castSound;
    public final String impactSound;
    public final String signature;
    public final String effect;      // the ability's effect name

    private VfxSpec(Motif motif, int primary, int secondary, int core, String circle,
                    Cast cast, Impact impact, float scale, String castSound, String impactSound, String signature, String effect) {
        this.motif = motif;
        this.primary = primary;
        this.secondary = secondary;
        this.core = core;
        this.circle = circle;
        this.cast = cast;
        this.impact = impact;
        this.scale = scale;
        this.castSound = castSound;
        this.impactSound = impactSound;
        this.signature = signature;
        this.effect = effect;
    }

    /** Stores an ability's raw VFX JSON (if any) and drops its cached spec. */
    public static synchronized void register(String abilityId, JsonObject vfx) {
        // A null vfx leaves any earlier JSON in place. Only the cached spec is dropped, and the
        // next of() rebuilds from that JSON.
        if (vfx != null) RAW.put(abilityId, vfx);
        CACHE.remove(abilityId);
    }

    /** The resolved spec for an ability — memoised. */
    public static synchronized VfxSpec of(Ability ability) {
        // Runs under the class lock. build() must not touch CACHE: HashMap.computeIfAbsent throws
        // ConcurrentModificationException if the mapping function modifies the map.
        return CACHE.computeIfAbsent(ability.id(), id -> build(ability, RAW.get(id)));
    }

    /**
     * A spec from just a motif and a representative color. {@code color == 0} falls back to the motif's
     * own primary.
     */
    public static VfxSpec generic(Motif motif, int color) {
        // Pure black can't be requested. 0 means "use the motif's primary".
        int primary = color == 0 ? motif.primary : brighten(color);
        // Generic specs always cast as CIRCLE, impact as BURST, at scale 1.
        return new VfxSpec(motif, primary, motif.secondary, motif.core, motif.circle,
                Cast.CIRCLE, Impact.BURST, 1f, "", "", "", "");
    }

    /** This spec with its primary tint replaced by the brightened {@code rgb}. */
    public VfxSpec withPrimary(int rgb) {
        // Only the primary changes; secondary, core and the rest are carried over.
        return new VfxSpec(motif, brighten(rgb), secondary, core, circle, cast, impact, scale,
                castSound, impactSound, signature, effect);
    }

    private static VfxSpec build(Ability ability, JsonObject vfx) {
        String style = ability.params().s("style", "");
        Motif inferred = Motif.fromStyle(style);
        // Style motif first, then the pathway's. A JSON "motif" overrides both, with the current
        // motif as its fallback.
        Motif motif = inferred != null ? inferred : Motif.forPathway(ability.pathway());
        if (vfx != null && vfx.has("motif")) motif = Motif.byName(vfx.get("motif").getAsString(), motif);

        int core = motif.core;
        int secondary = motif.secondary;

        Optional<Integer> color = ability.params().color("color");
        int primary;
        // Primary priority: explicit color (brightened), then the style motif's primary, then the
        // pathway blend. A JSON colors[0] later overrides all of them, unbrightened.
        if (color.isPresent()) {
            primary = brighten(color.get());
        } else if (inferred != null) {
            primary = motif.primary;
        } else {
            // No explicit colour or style motif: the pathway's hue, leaning a shade toward the motif's.
            Pathway pathway = PathwayRegistry.get(ability.pathway());
            // 35% toward the motif, e.g. pathway 0xD20000 with motif 0x0000C8 gives 0x890046.
            primary = pathway == null ? motif.primary : mix(brighten(pathway.color()), motif.primary, 0.35f);
        }

        // Default shapes come from the effect kind.
        Cast cast;
        Impact impact;
        // Unknown effect names fall to the default: CIRCLE cast, BURST impact.
        switch (ability.effectName()) {
            case "projectile" -> {
                cast = Cast.HAND;
                impact = ability.params().f("explosion", 0) > 0 ? Impact.EXPLOSION : Impact.BURST;
            }
            case "beam" -> {
                cast = Cast.HAND;
                impact = ability.params().b("strike", false) ? Impact.PILLAR : Impact.BURST;
            }
            case "teleport", "dash" -> {
                cast = Cast.BURST;
                impact = Impact.BURST;
            }
            case "target" -> {
                cast = Cast.HAND;
                impact = Impact.BURST;
            }
            case "aoe" -> {
                cast = Cast.CIRCLE;
                impact = Impact.SHOCKWAVE;
            }
            case "passive" -> {
                cast = Cast.NONE;
                impact = Impact.BURST;
            }
            default -> {
                cast = Cast.CIRCLE;
                impact = Impact.BURST;
            }
        }
        String circle = motif.circle;
        float scale = 1f;
        String castSound = "";
        String impactSound = "";
        String signature = "";

        if (vfx != null) {
            // Entries override by position; absent entries and unparsable hex keep the earlier
            // value. JSON colors are not brightened.
            if (vfx.has("colors") && vfx.get("colors").isJsonArray()) {
                JsonArray arr = vfx.getAsJsonArray("colors");
                if (arr.size() > 0) primary = parse(arr.get(0).getAsString(), primary);
                if (arr.size() > 1) secondary = parse(arr.get(1).getAsString(), secondary);
                if (arr.size() > 2) core = parse(arr.get(2).getAsString(), core);
            }
            // Names match case-insensitively ("hand" selects HAND); unknown names keep the
            // default.
            cast = enumOr(Cast.class, vfx, "cast", cast);
            impact = enumOr(Impact.class, vfx, "impact", impact);
            circle = str(vfx, "circle", circle);
            if (vfx.has("scale")) scale = vfx.get("scale").getAsFloat();
            castSound = str(vfx, "cast_sound", castSound);
            impactSound = str(vfx, "impact_sound", impactSound);
            signature = str(vfx, "signature", "");
        }
        // effect always comes from the ability, never from JSON.
        return new VfxSpec(motif, primary, secondary, core, circle, cast, impact, scale, castSound, impactSound, signature, ability.effectName());
    }

    private static String str(JsonObject o, String key, String def) {
        return o.has(key) ? o.get(key).getAsString() : def;
    }

    private static <E extends Enum<E>> E enumOr(Class<E> type, JsonObject o, String key, E def) {
        if (!o.has(key)) return def;
        try {
            // ROOT keeps "circle" becoming "CIRCLE"; under a Turkish default locale the i would
            // turn into a dotted capital and match nothing.
            return Enum.valueOf(type, o.get(key).getAsString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    private static int parse(String hex, int def) {
        try {
            // The leading '#' is optional. The mask keeps 24 bits, so "-1" gives 0xffffff. Eight
            // digits above 7fffffff overflow int and fall back to def.
            return Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16) & 0xffffff;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Scales an sRGB colour up so dark colours still read as a light while glowing. */
    public static int brighten(int rgb) {
        // Every channel is scaled by the same factor, so the hue survives; an already-bright colour
        // passes through unchanged.
        final int LOTM_BRIGHT = 210;
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        int max = Math.max(r, Math.max(g, b));
        // Any channel at 200 or above counts as bright: 0xC80000 passes as is. Alpha bits are
        // always dropped.
        if (max >= 200) return rgb & 0xffffff;
        // max(1, …) avoids dividing by zero; black stays black since 0·k = 0. Example: (100, 50,
        // 0) gives k = 2.1, so (210, 105, 0).
        float k = LOTM_BRIGHT / (float) Math.max(1, max);
        r = Math.min(255, Math.round(r * k));
        g = Math.min(255, Math.round(g * k));
        b = Math.min(255, Math.round(b * k));
        return (r << 16) | (g << 8) | b;
    }

    /** Linear mix between two sRGB colours, {@code t} toward {@code to}. */
    public static int mix(int from, int to, float t) {
        // t = 0 returns from and t = 1 returns to. t is not clamped, so keep it in 0..1 or
        // channels leave 0..255 and spill into their neighbours.
        int r = Math.round(((from >> 16) & 0xff) * (1 - t) + ((to >> 16) & 0xff) * t);
        int g = Math.round(((from >> 8) & 0xff) * (1 - t) + ((to >> 8) & 0xff) * t);
        int b = Math.round((from & 0xff) * (1 - t) + (to & 0xff) * t);
        return (r << 16) | (g << 8) | b;
    }
}
