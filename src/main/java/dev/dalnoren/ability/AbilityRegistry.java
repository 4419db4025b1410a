/*
 * Builds a one-time, in-memory catalogue of abilities from JSON resources. It reads one file per
 * pathway, then the creature, boss and artifact files, then an authority file. Each entry's
 * `effect` name selects a factory that builds the effect from the entry's params. Entries with
 * `stages` become several per-sequence abilities, and variants naming their own effect get extra
 * effect instances. The results sit in static maps read by the lookup methods; most of these call
 * `load()` first, so the first lookup triggers parsing. The sequence queries include every ability
 * whose sequence is at or above the holder's, so a lower sequence number unlocks more.
 */
package dev.dalnoren.ability;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dalnoren.LotmMod;
import dev.dalnoren.ability.effect.AoeEffect;
import dev.dalnoren.ability.effect.BeamEffect;
import dev.dalnoren.ability.effect.BoulderEffect;
import dev.dalnoren.ability.effect.CreateItemEffect;
import dev.dalnoren.ability.effect.DashEffect;
import dev.dalnoren.ability.effect.DisguiseEffect;
import dev.dalnoren.ability.effect.FlightEffect;
import dev.dalnoren.ability.effect.HandEffect;
import dev.dalnoren.ability.effect.HealEffect;
import dev.dalnoren.ability.effect.InvisibilityEffect;
import dev.dalnoren.ability.effect.PassiveEffect;
import dev.dalnoren.ability.effect.ProjectileEffect;
import dev.dalnoren.ability.effect.ReplayEffect;
import dev.dalnoren.ability.effect.SeamEffect;
import dev.dalnoren.ability.effect.SelfBuffEffect;
import dev.dalnoren.ability.effect.SpiritVisionEffect;
import dev.dalnoren.ability.effect.SummonEffect;
import dev.dalnoren.ability.effect.TargetEffect;
import dev.dalnoren.ability.effect.TeleportEffect;
import dev.dalnoren.ability.effect.TerrainEffect;
import dev.dalnoren.ability.effect.WardEffect;
import dev.dalnoren.ability.effect.WeatherEffect;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.vfx.VfxSpec;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Loads /lotm_data/abilities/&lt;pathway&gt;.json. Pathways without a content file have no abilities. */
public final class AbilityRegistry {
    /**
     * Maps effect name to a factory over `Params`. It is filled in the static block, and any entry
     * or variant whose `effect` is not a key here gets no effect from it.
     */
    private static final Map<String, Function<Params, AbilityEffect>> EFFECTS = new HashMap<>();
    /**
     * Maps the full id `pathway:local` to its ability, in load order for `all()`. The first
     * registration of an id wins, through `putIfAbsent`.
     */
    private static final Map<String, Ability> ABILITIES = new LinkedHashMap<>();
    /**
     * Holds immutable lists sorted by sequence, highest first, built only from pathway files; mob
     * and authority abilities never appear here.
     */
    private static final Map<String, List<Ability>> BY_PATHWAY = new HashMap<>();

    /** Great Old One authority abilities by pathway group; they live outside the sequence ladder. */
    private static final Map<String, List<Ability>> AUTHORITIES = new LinkedHashMap<>();

    /** Per-sequence stages of each base ability, keyed by the base id, highest sequence number first. */
    private static final Map<String, List<Ability>> STAGES = new HashMap<>();

    /** Per-ability sub-effects keyed by variant id, for variants that override `effect`. */
    private static final Map<Ability, Map<String, AbilityEffect>> VARIANT_EFFECTS = new IdentityHashMap<>();

    /**
     * Set before any parsing, so a load that fails partway is never retried and later calls return
     * at once.
     */
    private static boolean loaded;

    static {
        // These keys are the strings matched against an entry's `effect` field and against a
        // variant's `effect` override.
        EFFECTS.put("projectile", ProjectileEffect::new);
        EFFECTS.put("beam", BeamEffect::new);
        EFFECTS.put("aoe", AoeEffect::new);
        EFFECTS.put("target", TargetEffect::new);
        EFFECTS.put("self_buff", SelfBuffEffect::new);
        EFFECTS.put("heal", HealEffect::new);
        EFFECTS.put("teleport", TeleportEffect::new);
        EFFECTS.put("dash", DashEffect::new);
        EFFECTS.put("summon", SummonEffect::new);
        EFFECTS.put("terrain", TerrainEffect::new);
        EFFECTS.put("weather", WeatherEffect::new);
        EFFECTS.put("divination", Divination::new);
        EFFECTS.put("spirit_vision", SpiritVisionEffect::new);
        EFFECTS.put("invisibility", InvisibilityEffect::new);
        EFFECTS.put("flight", FlightEffect::new);
        EFFECTS.put("ward", WardEffect::new);
        EFFECTS.put("disguise", DisguiseEffect::new);
        EFFECTS.put("create_item", CreateItemEffect::new);
        EFFECTS.put("passive", PassiveEffect::new);
        EFFECTS.put("boulder", BoulderEffect::new);
        EFFECTS.put("hand", HandEffect::new);
        EFFECTS.put("seam", SeamEffect::new);
        EFFECTS.put("replay", ReplayEffect::new);
    }

    private AbilityRegistry() {
    }

    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        int count = 0;
        for (String pathway : PathwayRegistry.ids()) {
            String path = "/lotm_data/abilities/" + pathway + ".json";
            try (InputStream in = AbilityRegistry.class.getResourceAsStream(path)) {
                // A missing file leaves the pathway out of `BY_PATHWAY`, so `forPathway` returns
                // an empty list for it.
                if (in == null) {
                    LotmMod.LOGGER.warn("No ability file for pathway {}", pathway);
                    continue;
                }
                // The root must be an object holding an `abilities` array. Any exception while
                // reading a file is logged by the catch below and skips the rest of that file, but
                // abilities already put into `ABILITIES` from it stay registered.
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (root.has("flight")) FlightManager.define(pathway, root.getAsJsonObject("flight"));
                List<Ability> list = new ArrayList<>();
                for (JsonElement e : root.getAsJsonArray("abilities")) {
                    Ability a = parse(pathway, e.getAsJsonObject());
                    if (a == null) continue;
                    // A later entry with an existing id is dropped from `ABILITIES`, from this
                    // pathway's list and from the count.
                    if (ABILITIES.putIfAbsent(a.id(), a) != null) {
                        LotmMod.LOGGER.warn("Duplicate ability id {}", a.id());
                        continue;
                    }
                    list.add(a);
                    count++;
                }
                // Sequences 9, 7 and 8 become 9, 8 and 7; the sort is stable, so equal sequences
                // keep their file order.
                list.sort(java.util.Comparator.comparingInt(Ability::sequence).reversed());
                BY_PATHWAY.put(pathway, List.copyOf(list));
            } catch (Exception ex) {
                LotmMod.LOGGER.error("Failed to load abilities for {}", pathway, ex);
            }
        }
        count += loadCreatureAbilities();
        count += loadAuthorities();
        LotmMod.LOGGER.info("Loaded {} Beyonder abilities", count);
    }

    /** Mob abilities from the creature, boss and artifact files. */
    private static int loadCreatureAbilities() {
        // The group name stands in as the pathway when parsing, giving ids such as
        // `creature:<local>`. These abilities are reachable only through `get` and `all`.
        return loadMobAbilities("creature") + loadMobAbilities("boss") + loadMobAbilities("artifact");
    }

    private static int loadMobAbilities(String group) {
        int n = 0;
        try (InputStream in = AbilityRegistry.class.getResourceAsStream("/lotm_data/abilities/" + group + ".json")) {
            // A missing group file contributes zero without a warning.
            if (in == null) return 0;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("abilities")) {
                Ability a = parse(group, e.getAsJsonObject());
                // Unlike the pathway files, a duplicate id here is skipped silently.
                if (a != null && ABILITIES.putIfAbsent(a.id(), a) == null) n++;
            }
        } catch (Exception ex) {
            LotmMod.LOGGER.error("Failed to load {} abilities", group, ex);
        }
        return n;
    }

    /** Authority abilities: same parser, grouped by pathway group instead of the sequence ladder. */
    private static int loadAuthorities() {
        int n = 0;
        try (InputStream in = AbilityRegistry.class.getResourceAsStream("/lotm_data/abilities/authority.json")) {
            if (in == null) return 0;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("abilities")) {
                JsonObject o = e.getAsJsonObject();
                // An entry without `group` throws here, and the catch below then abandons the
                // remaining authority entries.
                String group = o.get("group").getAsString();
                List<String> members = PathwayRegistry.group(group);
                if (members.isEmpty()) {
                    LotmMod.LOGGER.warn("Authority {} names unknown group {}", o.get("id"), group);
                    continue;
                }
                // parsed against the group's first member pathway
                Ability a = parse(members.get(0), o);
                // Parsed against the first member, the authority gets that pathway in its id
                // (`<firstMember>:<local>`). A duplicate id is skipped silently.
                if (a == null || ABILITIES.putIfAbsent(a.id(), a) != null) continue;
                AUTHORITIES.computeIfAbsent(group, k -> new ArrayList<>()).add(a);
                n++;
            }
        } catch (Exception ex) {
            LotmMod.LOGGER.error("Failed to load Great Old One authorities", ex);
        }
        return n;
    }

    /** Authority abilities of one pathway group. Not part of the sequence ladder. */
    public static List<Ability> authorities(String group) {
        load();
        // Returns the stored list itself rather than a copy.
        return AUTHORITIES.getOrDefault(group, List.of());
    }

    public static boolean isAuthority(Ability a) {
        load();
        // Scans every group's list in turn, so the cost grows with the total number of
        // authorities.
        for (List<Ability> list : AUTHORITIES.values()) if (list.contains(a)) return true;
        return false;
    }

    /** Parses an entry, expanding an optional `stages` array into per-sequence stage abilities. */
    private static Ability parse(String pathway, JsonObject o) {
        // Only the base registers VFX. Stages are parsed with `false`, and a stage keeps the base
        // `id` unless it overrides it.
        Ability base = parseOne(pathway, o, true);
        if (base == null || !o.has("stages")) return base;

        List<Ability> stages = new ArrayList<>();
        stages.add(base);
        for (JsonElement e : o.getAsJsonArray("stages")) {
            JsonObject st = e.getAsJsonObject();
            // Each stage starts as a full copy of the base entry without `stages`, and its
            // top-level fields replace the base's. Params are merged key by key, so base params
            // {damage:4, radius:3} with stage {sequence:7, params:{damage:8}} give a stage at
            // sequence 7 with damage 8 and radius 3. A nested object inside params is replaced
            // whole.
            JsonObject merged = o.deepCopy();
            merged.remove("stages");
            for (Map.Entry<String, JsonElement> f : st.entrySet()) {
                if (!f.getKey().equals("params")) merged.add(f.getKey(), f.getValue().deepCopy());
            }
            JsonObject params = o.has("params") ? o.getAsJsonObject("params").deepCopy() : new JsonObject();
            if (st.has("params")) {
                for (Map.Entry<String, JsonElement> f : st.getAsJsonObject("params").entrySet()) params.add(f.getKey(), f.getValue().deepCopy());
            }
            merged.add("params", params);
            Ability stage = parseOne(pathway, merged, false);
            // A stage that `parseOne` rejects is logged there and left out, and the remaining
            // stages are still kept.
            if (stage != null) stages.add(stage);
        }
        // The highest-sequence-first order is what lets `stageAt` take its last match.
        stages.sort(java.util.Comparator.comparingInt(Ability::sequence).reversed());
        // Stages are kept only here, keyed by the base id; they never enter `ABILITIES` or
        // `BY_PATHWAY`.
        STAGES.put(base.id(), List.copyOf(stages));
        return base;
    }

    /** The stage to cast at {@code sequence}: the lowest-sequence stage whose sequence is &ge; it. */
    public static Ability stageAt(Ability a, int sequence) {
        // This method does not call `load()`, so before loading, or for an ability without stages,
        // it returns `a` unchanged.
        List<Ability> stages = STAGES.get(a.id());
        if (stages == null) return a;
        Ability out = stages.get(0);
        // The walk starts at the highest stage and lets each stage with sequence ≥ the target
        // overwrite `out`. With stages 9, 7 and 5, target 6 gives 7, target 3 gives 5, and target
        // 10 matches none and keeps 9.
        for (Ability s : stages) if (s.sequence() >= sequence) out = s;
        return out;
    }

    /** A base ability's stages, highest sequence first (just itself when it has no stages). */
    public static List<Ability> stages(Ability a) {
        load();
        return STAGES.getOrDefault(a.id(), List.of(a));
    }

    /** @return the ability at the holder's sequence in its pathway, or null. */
    public static Ability get(String id, BeyonderData d) {
        Ability a = get(id);
        // The call goes to `Ability.at` with the holder's sequence in the ability's own pathway,
        // and an unknown id gives null.
        return a == null ? null : a.at(d.sequenceIn(a.pathway()));
    }

    /** Parses one ability entry into an Ability at its own sequence. */
    private static Ability parseOne(String pathway, JsonObject o, boolean registerVfx) {
        // `id`, `effect`, `name` and `sequence` are required. When one is missing, the exception
        // is not caught here but in the loader, which then drops the rest of that file.
        String local = o.get("id").getAsString();
        String effectName = o.get("effect").getAsString();
        Function<Params, AbilityEffect> factory = EFFECTS.get(effectName);
        if (factory == null) {
            LotmMod.LOGGER.error("Unknown effect '{}' for ability {}:{}", effectName, pathway, local);
            return null;
        }
        // Without a `params` object the factory receives an empty one.
        Params params = new Params(o.has("params") ? o.getAsJsonObject("params") : new JsonObject());
        AbilityEffect effect;
        try {
            // Any exception from the factory counts as invalid params; the entry is logged and
            // skipped by returning null.
            effect = factory.apply(params);
        } catch (Exception ex) {
            LotmMod.LOGGER.error("Invalid params for ability {}:{}", pathway, local, ex);
            return null;
        }

        // A `vfx` value that is not an object registers null for this id.
        if (registerVfx) VfxSpec.register(pathway + ":" + local, o.has("vfx") && o.get("vfx").isJsonObject() ? o.getAsJsonObject("vfx") : null);
        // A variant carrying an `effect` override runs that effect with the variant's params while keeping the
        // base ability's identity (sequence/pathway/cooldown).
        Map<String, AbilityEffect> variantEffects = new HashMap<>();
        for (String v : params.variantIds()) {
            Params vp = params.forVariant(v);
            // The override name is read from the variant's own `effect` key in `params.variants`,
            // while the effect itself is built from `forVariant(v)`.
            String ve = params.sub("variants").sub(v).s("effect", null);
            // A variant naming an unknown effect, or whose factory rejects its params, gets no
            // override and runs the base effect.
            if (ve != null && EFFECTS.containsKey(ve)) {
                try {
                    variantEffects.put(v, EFFECTS.get(ve).apply(vp));
                } catch (Exception ex) {
                    LotmMod.LOGGER.error("Invalid params for variant {} of ability {}:{}", v, pathway, local, ex);
                }
            }
        }

        AbilityType type = AbilityType.parse(o.has("type") ? o.get("type").getAsString() : null);
        // A passive effect forces the PASSIVE type whatever the entry's `type` says.
        if (effect instanceof PassiveEffect) type = AbilityType.PASSIVE;
        // Cost defaults to 10, and cooldown is given in seconds and turned into ticks at 20 per
        // second, rounded. 1.25 gives 25 ticks, and the default of 3 gives 60. The wiki text
        // defaults to the name; the description, tell and counter default to empty.
        Ability made = new Ability(pathway + ":" + local, pathway, local, o.get("name").getAsString(),
                o.has("description") ? o.get("description").getAsString() : "",
                o.get("sequence").getAsInt(), type, effectName,
                o.has("cost") ? o.get("cost").getAsFloat() : 10f,
                Math.round((o.has("cooldown") ? o.get("cooldown").getAsFloat() : 3f) * 20f),
                o.has("wiki") ? o.get("wiki").getAsString() : o.get("name").getAsString(),
                o.has("tell") ? o.get("tell").getAsString() : "",
                o.has("counter") ? o.get("counter").getAsString() : "",
                params, effect);
        // `VARIANT_EFFECTS` is identity-keyed, so only this exact `Ability` instance finds these
        // overrides; an equal but distinct instance finds none.
        if (!variantEffects.isEmpty()) VARIANT_EFFECTS.put(made, variantEffects);
        return made;
    }

    /** The effect to run when {@code a} is cast with {@code variant}: the variant's bound sub-effect, or the base effect. */
    public static AbilityEffect variantEffect(Ability a, String variant) {
        // A null variant, an ability without overrides, or a variant without its own effect all
        // fall back to the base effect.
        Map<String, AbilityEffect> m = variant == null ? null : VARIANT_EFFECTS.get(a);
        AbilityEffect e = m == null ? null : m.get(variant);
        return e == null ? a.effect() : e;
    }

    public static Ability get(String id) { load(); return ABILITIES.get(id); }
    /**
     * Returns the live values view of the registry map.
     */
    public static Collection<Ability> all() { load(); return ABILITIES.values(); }
    public static List<Ability> forPathway(String pathway) { load(); return BY_PATHWAY.getOrDefault(pathway, List.of()); }

    /** Abilities a Beyonder of this sequence has access to: every ability whose sequence is at or above theirs. */
    public static List<Ability> available(String pathway, int sequence) {
        List<Ability> out = new ArrayList<>();
        // Keeps the pathway's descending order. With sequences 9, 8, 7 and 5 at sequence 7, the
        // result is 9, 8 and 7, each adjusted through `at(7)`.
        for (Ability a : forPathway(pathway)) if (a.sequence() >= sequence) out.add(a.at(sequence));
        return out;
    }

    /** Castable abilities at this pathway/sequence. */
    public static List<Ability> castable(String pathway, int sequence) {
        List<Ability> out = new ArrayList<>();
        // The filter runs on the adjusted instances returned by `available`, not on the stored
        // ones.
        for (Ability a : available(pathway, sequence)) if (a.isCastable()) out.add(a);
        return out;
    }

    /** Passive abilities at this pathway/sequence. */
    public static List<Ability> passives(String pathway, int sequence) {
        List<Ability> out = new ArrayList<>();
        for (Ability a : available(pathway, sequence)) if (a.isPassive()) out.add(a);
        return out;
    }

    /** Everything unlocked across all of a holder's pathways, each at their sequence within that pathway. */
    public static List<Ability> available(BeyonderData d) {
        List<Ability> out = new ArrayList<>();
        // Each pathway is filtered at the holder's own sequence in it, and group authorities are
        // appended afterwards without any sequence check.
        for (String pw : d.pathways()) out.addAll(available(pw, d.sequenceIn(pw)));
        // plus the authorities of every held group
        for (String group : d.heldGroups()) out.addAll(authorities(group));
        return out;
    }

    /** Castable abilities across all of a holder's pathways. */
    public static List<Ability> castable(BeyonderData d) {
        // `toList()` yields an unmodifiable list, whereas the per-pathway overloads return a fresh
        // `ArrayList`.
        return available(d).stream().filter(Ability::isCastable).toList();
    }

    /** Passive abilities across all of a holder's pathways. */
    public static List<Ability> passives(BeyonderData d) {
        return available(d).stream().filter(Ability::isPassive).toList();
    }

    /**
     * No `load()` is needed here, since the table is filled during static initialization.
     */
    public static boolean isKnownEffect(String name) { return EFFECTS.containsKey(name); }
}
