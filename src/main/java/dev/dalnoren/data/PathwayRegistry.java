/*
 * Parses the bundled pathways JSON once into pathways, groups and an ingredient index, and serves
 * lookups from them. Every public accessor calls load first, so callers need no setup order. load
 * reads the groups, then each pathway; while a pathway's sequences are parsed, their first two
 * main ingredients are added to the ingredient index. The helper parsers treat a missing array as
 * empty and return immutable lists.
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
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads and indexes all pathway/sequence data shipped in
 * {@code lotm_data/pathways.json}. Everything here is immutable once loaded.
 */
public final class PathwayRegistry {
    private PathwayRegistry() {
    }

    /**
     * LinkedHashMaps keep JSON order, which is the order of all(), ids(), ingredients() and
     * groupNames().
     */
    private static final Map<String, Pathway> PATHWAYS = new LinkedHashMap<>();
    private static final Map<String, IngredientInfo> INGREDIENTS = new LinkedHashMap<>();
    private static final Map<String, List<String>> GROUPS = new LinkedHashMap<>();
    private static final Map<String, String> GROUP_NAMES = new LinkedHashMap<>();
    /**
     * Set only after both arrays are parsed, so a failed load is attempted again on the next call.
     */
    private static boolean loaded;

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        try (InputStream in = PathwayRegistry.class.getResourceAsStream("/lotm_data/pathways.json")) {
            if (in == null) {
                // Unlike the ingredient sources file, this resource is required; any failure is
                // rethrown as a RuntimeException.
                throw new IllegalStateException("Missing /lotm_data/pathways.json");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();

            for (JsonElement g : root.getAsJsonArray("groups")) {
                JsonObject go = g.getAsJsonObject();
                GROUP_NAMES.put(go.get("id").getAsString(), go.get("name").getAsString());
                // Group membership is taken from the groups array as written and is not checked
                // against the pathways that follow.
                GROUPS.put(go.get("id").getAsString(), strings(go.getAsJsonArray("pathways")));
            }

            for (JsonElement e : root.getAsJsonArray("pathways")) {
                Pathway p = parsePathway(e.getAsJsonObject());
                PATHWAYS.put(p.id(), p);
            }
            loaded = true;
            LotmMod.LOGGER.info("Loaded {} pathways and {} mystical ingredients", PATHWAYS.size(), INGREDIENTS.size());
        } catch (Exception ex) {
            throw new RuntimeException("Failed to load LOTM pathway data", ex);
        }
    }

    private static Pathway parsePathway(JsonObject o) {
        Pathway p = new Pathway(
                o.get("id").getAsString(),
                o.get("name").getAsString(),
                o.get("group").getAsString(),
                o.get("group_name").getAsString(),
                o.get("tarot").getAsString(),
                parseColor(o.get("color").getAsString()),
                strings(o.getAsJsonArray("domains")));

        for (JsonElement se : o.getAsJsonArray("sequences")) {
            JsonObject s = se.getAsJsonObject();
            // setSequence uses the rank as an array index, so a rank outside 0 to 9 throws and
            // aborts the whole load.
            int rank = s.get("rank").getAsInt();
            List<IngredientRef> mains = refs(s.getAsJsonArray("main_ingredient_items"));
            List<IngredientRef> supps = refs(s.getAsJsonArray("supplementary_ingredient_items"));
            Sequence seq = new Sequence(p, rank,
                    s.get("id").getAsString(),
                    s.get("name").getAsString(),
                    strings(s.getAsJsonArray("potion")),
                    parseColor(s.get("potion_color").getAsString()),
                    s.get("characteristic").getAsString(),
                    strings(s.getAsJsonArray("main_ingredients")),
                    strings(s.getAsJsonArray("supplementary_ingredients")),
                    mains,
                    supps,
                    strings(s.getAsJsonArray("ritual")),
                    strings(s.getAsJsonArray("acting_method")),
                    lore(s.getAsJsonArray("traits")),
                    lore(s.getAsJsonArray("abilities")));
            p.setSequence(seq);

            // Only the brewing pair is indexed, so a third or later main ingredient never becomes
            // an IngredientInfo.
            for (IngredientRef r : seq.brewingMainIngredients()) {
                if (r.isCharacteristic() || r.isUniqueness()) {
                    continue;
                }
                // putIfAbsent lets the first pathway and rank that list an id own it; later
                // mentions keep that pathway and rank.
                INGREDIENTS.putIfAbsent(r.id(), new IngredientInfo(r.id(), r.name(), p.id(), rank, IngredientInfo.iconFor(r.id(), r.name())));
            }
        }
        return p;
    }

    private static List<IngredientRef> refs(JsonArray arr) {
        List<IngredientRef> out = new ArrayList<>();
        // A missing array gives an empty list instead of failing, so optional sections can be left
        // out.
        if (arr != null) {
            for (JsonElement e : arr) {
                JsonObject o = e.getAsJsonObject();
                out.add(new IngredientRef(o.get("id").getAsString(), o.get("name").getAsString()));
            }
        }
        return List.copyOf(out);
    }

    private static List<LoreEntry> lore(JsonArray arr) {
        List<LoreEntry> out = new ArrayList<>();
        if (arr != null) {
            for (JsonElement e : arr) {
                JsonObject o = e.getAsJsonObject();
                out.add(new LoreEntry(o.get("name").getAsString(), o.get("desc").getAsString(),
                        strings(o.getAsJsonArray("details"))));
            }
        }
        return List.copyOf(out);
    }

    private static List<String> strings(JsonArray arr) {
        List<String> out = new ArrayList<>();
        if (arr != null) {
            for (JsonElement e : arr) {
                out.add(e.getAsString());
            }
        }
        return List.copyOf(out);
    }

    private static int parseColor(String hex) {
        // The first character is dropped and the rest is read as base 16, so "#ff8800" gives
        // 16746496.
        return Integer.parseInt(hex.substring(1), 16);
    }

    public static Collection<Pathway> all() {
        load();
        return Collections.unmodifiableCollection(PATHWAYS.values());
    }

    public static List<String> ids() {
        load();
        return List.copyOf(PATHWAYS.keySet());
    }

    public static Pathway get(String id) {
        load();
        // A null id returns null instead of being passed to the map.
        return id == null ? null : PATHWAYS.get(id);
    }

    public static Sequence sequence(String pathway, int rank) {
        Pathway p = get(pathway);
        // Returns null for an unknown pathway and, through Pathway.sequence, for a rank outside 0
        // to 9.
        return p == null ? null : p.sequence(rank);
    }

    public static IngredientInfo ingredient(String id) {
        load();
        return INGREDIENTS.get(id);
    }

    public static Collection<IngredientInfo> ingredients() {
        load();
        return Collections.unmodifiableCollection(INGREDIENTS.values());
    }

    public static Map<String, String> groupNames() {
        load();
        return Collections.unmodifiableMap(GROUP_NAMES);
    }

    public static List<String> group(String groupId) {
        load();
        // An unknown group id gives an empty immutable list.
        return GROUPS.getOrDefault(groupId, List.of());
    }
}
