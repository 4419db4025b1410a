/*
 * Loads the sealed-artifact list once from a bundled JSON array into an ordered map keyed by id,
 * then serves lookups and derives scaling numbers from each artifact's grade. Every public lookup
 * calls load() first, so the first caller parses the file and later calls return at once. Load
 * failures are rethrown as a RuntimeException. The grade helpers read no other state.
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

import net.minecraft.util.RandomSource;

/** Sealed artifacts catalog. Stats are data-driven from artifacts.json. */
public final class ArtifactCatalog {
    public record ArtifactInfo(String id, String code, String name, int grade, String pathway,
                               String appearance, String function, String downside,
                               String power, String drawback, String category) {
        /**
         * Only an explicit "worn" counts; parse fills a missing category with "handheld", so an
         * absent value reads as not worn.
         */
        public boolean worn() { return "worn".equals(category); }
    }

    /**
     * Insertion-ordered, so all() and ids() follow the file's order; a repeated id replaces the
     * earlier entry's value.
     */
    private static final Map<String, ArtifactInfo> ARTIFACTS = new LinkedHashMap<>();
    private static boolean loaded;

    private ArtifactCatalog() {}

    public static synchronized void load() {
        if (loaded) return;
        try (InputStream in = ArtifactCatalog.class.getResourceAsStream("/lotm_data/artifacts.json")) {
            if (in == null) throw new IllegalStateException("Missing /lotm_data/artifacts.json");
            JsonArray root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement element : root) {
                ArtifactInfo info = parse(element.getAsJsonObject());
                ARTIFACTS.put(info.id(), info);
            }
            // Set only after every element parses, so a load that throws leaves the flag false and
            // the next call parses again.
            loaded = true;
            LotmMod.LOGGER.info("Loaded {} sealed artifacts", ARTIFACTS.size());
        } catch (Exception ex) {
            throw new RuntimeException("Failed to load LOTM artifact data", ex);
        }
    }

    private static ArtifactInfo parse(JsonObject o) {
        // Every field except category is required; a missing key makes o.get return null, the call
        // throws, and load wraps the error.
        return new ArtifactInfo(
                o.get("id").getAsString(), o.get("code").getAsString(), o.get("name").getAsString(),
                o.get("grade").getAsInt(), o.get("pathway").getAsString(), o.get("appearance").getAsString(),
                o.get("function").getAsString(), o.get("downside").getAsString(), o.get("power").getAsString(),
                o.get("drawback").getAsString(),
                o.has("category") ? o.get("category").getAsString() : "handheld");
    }

    /**
     * all() is a read-only view of the live map, ids() a copy of its keys, and get returns null
     * for a null or unknown id.
     */
    public static Collection<ArtifactInfo> all() { load(); return Collections.unmodifiableCollection(ARTIFACTS.values()); }
    public static List<String> ids() { load(); return List.copyOf(ARTIFACTS.keySet()); }
    public static ArtifactInfo get(String id) { load(); return id == null ? null : ARTIFACTS.get(id); }

    /** Random artifact of a given grade, or null when none has that grade. */
    public static ArtifactInfo randomOfGrade(int grade, RandomSource random) {
        load();
        List<ArtifactInfo> pool = new ArrayList<>();
        for (ArtifactInfo artifactInfo : ARTIFACTS.values()) if (artifactInfo.grade() == grade) pool.add(artifactInfo);
        if (pool.isEmpty()) return null;
        // The pool is rebuilt on every call in file order, and one entry is picked uniformly.
        return pool.get(random.nextInt(pool.size()));
    }

    /** Scale everything from grade (lower grade numbers are stronger). */
    public static int potency(ArtifactInfo info) { return Math.max(1, 4 - info.grade()); }
    /**
     * Grade 0 gives (8 + 18) * 20 = 520 ticks and grade 3 gives 160; each grade step changes the
     * result by 120 ticks.
     */
    public static int cooldownTicks(ArtifactInfo info) { return (8 + (3 - info.grade()) * 6) * 20; }

    /** Maximum recharge capacity. */
    public static int maxCharges(ArtifactInfo info) {
        // Any grade other than 0, 1 or 2 falls to the default of 16 charges.
        return switch (info.grade()) {
            case 0 -> 4;
            case 1 -> 6;
            case 2 -> 10;
            default -> 16;
        };
    }

    /** Beyonder sequence an artifact must be unsealed for. */
    public static int unsealSequence(ArtifactInfo info) {
        return switch (info.grade()) {
            case 0 -> 1;
            case 1 -> 3;
            case 2 -> 5;
            default -> 8;
        };
    }

    /** Unsealing kit level an artifact needs. */
    public static int unsealKit(ArtifactInfo info) {
        return switch (info.grade()) {
            case 0 -> 3;
            case 1 -> 2;
            case 2 -> 1;
            default -> 0;
        };
    }

    /**
     * Unclamped, unlike potency: grade 0 costs 4 and grade 3 costs 1.
     */
    public static int rechargeCost(ArtifactInfo info) { return 4 - info.grade(); }
}
