/*
 * Parses a bundled JSON object of boss definitions, keyed by boss id, into immutable records
 * holding phase thresholds and phase-gated moves, kept in a lazily built static map. Each public
 * lookup calls the synchronized load() first. Load assigns the map before reading the file, so a
 * missing file or a parse error is logged and leaves an empty or partly filled map that is not
 * reloaded. BossDef converts health ratios to phases and back, and Move carries per-move tuning,
 * with defaults applied by the i, f, s and b readers.
 */
package dev.dalnoren.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dalnoren.LotmMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Loads bosses.json: the data-driven move sets for boss mobs, gated by phase. */
public final class BossMoveset {
    private BossMoveset() {}

    public record Move(String id, List<String> abilities, Set<Integer> phases, int cooldown,
                       float min, float max, int windup, String anim, float weight,
                       boolean root, String aim, String telegraph, float radius,
                       int repeat, int interval, float spread, @Nullable String capEntity, int capMax,
                       boolean ultimate, float interrupt, float safe, String special, int count, float turn,
                       String trigger, float chance) {
        /** A 'cast' move is voiced through a boss ability. */
        public boolean castByAi() { return "cast".equals(trigger); }
        /**
         * Null when the move's JSON has no cap array.
         */
        public @Nullable String capEntity() { return capEntity; }
    }

    public record BossDef(String id, int sequence, String pathway, float arena,
                          Map<Integer, String> onPhase, List<Move> moves,
                          String group, List<String> claims, List<Float> thresholds,
                          float damageScale, String mechanic) {
        /** Phase count: one phase per threshold crossed. */
        public int maxPhase() { return thresholds.size() + 1; }

        /**
         * Counts the thresholds the ratio is at or below: with [0.5, 0.25], ratio 0.6 gives phase
         * 1, 0.5 gives phase 2 and 0.2 gives phase 3.
         */
        public int phaseFor(float ratio) {
            int phase = 1;
            for (float t : thresholds) if (ratio <= t) phase++;
            return phase;
        }

        /** A health ratio inside the given phase. */
        public float healthFor(int phase) {
            // Phase 1 and bosses without thresholds map to full health.
            if (phase <= 1 || thresholds.isEmpty()) return 1.0f;
            // Phases past the last threshold clamp to the last band; the result sits 60% of the
            // way up from the band's lower bound.
            int index = Math.min(phase - 2, thresholds.size() - 1);
            float hi = thresholds.get(index);
            float lo = index + 1 < thresholds.size() ? thresholds.get(index + 1) : 0.0f;
            // With [0.5, 0.25], phase 2 gives 0.25 + 0.25 * 0.6 = 0.4 and phase 3 gives 0 + 0.25 *
            // 0.6 = 0.15, and phaseFor maps each back to the same phase while thresholds descend.
            return lo + (hi - lo) * 0.6f;
        }

        public @Nullable Move move(String moveId) {
            // Returns the first move with that id, or null when none matches.
            for (Move m : moves) if (m.id().equals(moveId)) return m;
            return null;
        }
    }

    /**
     * Null until the first load; afterwards it holds whatever load managed to parse, even nothing.
     */
    private static Map<String, BossDef> defs;

    public static @Nullable BossDef get(String bossId) { load(); return defs.get(bossId); }
    public static @Nullable BossDef forGroup(String group) {
        load();
        // The first match in file order wins, because the map is insertion-ordered and Gson keeps
        // member order.
        for (BossDef d : defs.values()) if (d.group().equals(group)) return d;
        return null;
    }
    public static @Nullable BossDef forClaim(String pathway) {
        load();
        for (BossDef d : defs.values()) if (d.claims().contains(pathway)) return d;
        return null;
    }
    /**
     * Returns the internal map itself, not a copy.
     */
    public static Map<String, BossDef> all() { load(); return defs; }

    private static synchronized void load() {
        if (defs != null) return;
        // Assigned before reading, so once load runs, even with a missing or broken file, later
        // calls return at the null check.
        defs = new LinkedHashMap<>();
        try (InputStream in = BossMoveset.class.getResourceAsStream("/lotm_data/bosses.json")) {
            if (in == null) {
                LotmMod.LOGGER.warn("No bosses.json; bosses will only melee");
                return;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                JsonObject b = e.getValue().getAsJsonObject();
                Map<Integer, String> onPhase = new HashMap<>();
                if (b.has("on_phase")) {
                    // Keys are phase numbers written as strings; a non-numeric key throws and ends
                    // the load at this boss.
                    for (Map.Entry<String, JsonElement> p : b.getAsJsonObject("on_phase").entrySet())
                        onPhase.put(Integer.parseInt(p.getKey()), p.getValue().getAsString());
                }
                List<Move> moves = new ArrayList<>();
                // Each boss needs a moves array; without one the loop throws and the error is
                // logged.
                for (JsonElement me : b.getAsJsonArray("moves")) moves.add(parseMove(me.getAsJsonObject()));
                List<String> claims = new ArrayList<>();
                if (b.has("claims")) for (JsonElement c : b.getAsJsonArray("claims")) claims.add(c.getAsString());
                List<Float> thresholds = new ArrayList<>();
                // A boss without thresholds gets [0.5, 0.25], which gives three phases.
                if (b.has("thresholds")) for (JsonElement t : b.getAsJsonArray("thresholds")) thresholds.add(t.getAsFloat());
                else { thresholds.add(0.5f); thresholds.add(0.25f); }
                defs.put(e.getKey(), new BossDef(e.getKey(), i(b, "sequence", 4),
                        s(b, "pathway", ""), f(b, "arena", 24f), Map.copyOf(onPhase), List.copyOf(moves),
                        s(b, "group", ""), List.copyOf(claims), List.copyOf(thresholds),
                        f(b, "damage_scale", 1f), s(b, "mechanic", "")));
            }
            LotmMod.LOGGER.info("Loaded {} boss movesets", defs.size());
        } catch (Exception ex) {
            LotmMod.LOGGER.error("Failed to load bosses.json", ex);
        }
    }

    private static Move parseMove(JsonObject o) {
        List<String> abilities = new ArrayList<>();
        for (JsonElement a : o.getAsJsonArray("abilities")) abilities.add(a.getAsString());
        Set<Integer> phases = new HashSet<>();
        // abilities and phases are both required arrays; Set.copyOf below drops repeated phase
        // numbers.
        for (JsonElement p : o.getAsJsonArray("phases")) phases.add(p.getAsInt());
        String capEntity = null;
        int capMax = 0;
        // cap is read positionally, entity id then maximum count; without it capMax stays 0.
        if (o.has("cap")) {
            JsonArray cap = o.getAsJsonArray("cap");
            capEntity = cap.get(0).getAsString();
            capMax = cap.get(1).getAsInt();
        }
        // repeat is clamped to at least 1, and trigger defaults to "cast", so a move counts as
        // AI-cast unless its JSON names another trigger.
        return new Move(s(o, "id", "?"), List.copyOf(abilities), Set.copyOf(phases),
                i(o, "cd", 160), f(o, "min", 0f), f(o, "max", 32f), i(o, "windup", 12),
                s(o, "anim", ""), f(o, "weight", 2f), b(o, "root"), s(o, "aim", "target"),
                s(o, "telegraph", ""), f(o, "radius", 0f), Math.max(1, i(o, "repeat", 1)),
                i(o, "interval", 0), f(o, "spread", 0f), capEntity, capMax, b(o, "ultimate"),
                f(o, "interrupt", 0f), f(o, "safe", 0f), s(o, "special", ""), i(o, "count", 1),
                f(o, "turn", 0f), s(o, "trigger", "cast"), f(o, "chance", 1f));
    }

    /**
     * Each reader returns its default only when the key is absent; b gives false for an absent
     * key.
     */
    private static int i(JsonObject o, String k, int d) { return o.has(k) ? o.get(k).getAsInt() : d; }
    private static float f(JsonObject o, String k, float d) { return o.has(k) ? o.get(k).getAsFloat() : d; }
    private static String s(JsonObject o, String k, String d) { return o.has(k) ? o.get(k).getAsString() : d; }
    private static boolean b(JsonObject o, String k) { return o.has(k) && o.get(k).getAsBoolean(); }
}
