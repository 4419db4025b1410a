/*
 * Parses one bundled JSON resource into three indexes: definitions by id in file order, one site
 * grid per terrain style, and the SITE-placed definitions grouped by the style of their dimension.
 * Every public lookup calls load first, and load uses a volatile flag with a double check so the
 * file is parsed once even when several threads ask at the same moment. A missing file or a parse
 * error still marks loading as done, so it is never retried, and entries added before an error
 * stay in place.
 */
package dev.dalnoren.world.structure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dalnoren.LotmMod;
import dev.dalnoren.world.LotmDimensions;
import dev.dalnoren.world.LotmTerrain;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Loads the structure roster and the per-style site grids from
 * {@code /lotm_data/structures.json} once, on first use. Lookups by an unknown id return null.
 */
public final class StructureDefs {
    /**
     * The JSON "placement" string is upper-cased with Locale.ROOT and matched to these names; an
     * unknown value throws and ends the load at that entry.
     */
    public enum Placement { SPREAD, SITE, FIXED }

    /**
     * Defaults set during loading: name falls back to the id, siteRadius and siteWeight to 0,
     * guardian to the empty string, and fixedPos is null unless a "pos" array is given.
     */
    public record Def(String id, String name, ResourceKey<Level> dimension, int tier,
                      Placement placement, int siteRadius, int siteWeight,
                      String guardian, @Nullable BlockPos fixedPos) {
        public ResourceLocation location() {
            return ResourceLocation.fromNamespaceAndPath("lotm", id);
        }

        public Component displayName() {
            return Component.translatable("structure.lotm." + id);
        }

        /** Tier names share one lang entry per tier. */
        public Component tierName() {
            return Component.translatable("structure.lotm.tier." + tier);
        }

        @Nullable
        public BlockPos fixedPos() {
            return fixedPos;
        }
    }

    /**
     * Read exactly as written in each site_grids entry, with no range checks.
     */
    public record Grid(int cell, double chance, int top) {}

    private static final Map<String, Def> DEFS = new LinkedHashMap<>();
    private static final Map<LotmTerrain.Style, Grid> GRIDS = new EnumMap<>(LotmTerrain.Style.class);
    private static final Map<LotmTerrain.Style, List<Def>> SITE_DEFS = new EnumMap<>(LotmTerrain.Style.class);
    /**
     * Because it is volatile, a thread that reads true also sees the map writes made before the
     * flag was set.
     */
    private static volatile boolean loaded;

    private StructureDefs() {}

    public static void load() {
        // The first check skips the lock once loading is done; the second check inside the lock
        // stops a thread that waited from loading a second time.
        if (loaded) return;
        synchronized (StructureDefs.class) {
            if (loaded) return;
            try (InputStream in = StructureDefs.class.getResourceAsStream("/lotm_data/structures.json")) {
                if (in == null) {
                    LotmMod.LOGGER.warn("Missing /lotm_data/structures.json; no structure roster");
                    // Marked as loaded so the warning is logged only once and the lookups return
                    // empty results.
                    loaded = true;
                    return;
                }
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();

                // If "site_grids" is absent this is null, the loop throws, and the catch leaves
                // the whole roster empty.
                JsonObject grids = root.getAsJsonObject("site_grids");
                for (var e : grids.entrySet()) {
                    JsonObject g = e.getValue().getAsJsonObject();
                    GRIDS.put(LotmTerrain.Style.byId(e.getKey()), new Grid(
                            g.get("cell").getAsInt(), g.get("chance").getAsDouble(), g.get("top").getAsInt()));
                }

                for (JsonElement el : root.getAsJsonArray("structures")) {
                    JsonObject o = el.getAsJsonObject();
                    String id = o.get("id").getAsString();
                    ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                            ResourceLocation.parse(o.get("dimension").getAsString()));
                    Placement placement = Placement.valueOf(o.get("placement").getAsString().toUpperCase(Locale.ROOT));
                    BlockPos fixed = null;
                    if (o.has("pos")) {
                        JsonArray p = o.getAsJsonArray("pos");
                        // "pos" must be an array of at least three integers, read as x, y, z.
                        fixed = new BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt());
                    }
                    Def def = new Def(id, o.has("name") ? o.get("name").getAsString() : id, dim,
                            o.get("tier").getAsInt(), placement,
                            o.has("site_radius") ? o.get("site_radius").getAsInt() : 0,
                            o.has("site_weight") ? o.get("site_weight").getAsInt() : 0,
                            o.has("guardian") ? o.get("guardian").getAsString() : "", fixed);
                    // A repeated id replaces the earlier definition here but keeps the first one's
                    // place in the order, while the SITE list below still holds both.
                    DEFS.put(id, def);
                    if (placement == Placement.SITE) {
                        // Grouped by the dimension's style, so SITE definitions from any
                        // dimensions that map to the same style share one list.
                        SITE_DEFS.computeIfAbsent(LotmDimensions.style(dim), k -> new ArrayList<>()).add(def);
                    }
                }
                LotmMod.LOGGER.info("Loaded {} structure definitions", DEFS.size());
            } catch (Exception ex) {
                LotmMod.LOGGER.error("Failed to load structure roster", ex);
            }
            // Set even after an exception, so a broken file is not read again on later lookups.
            loaded = true;
        }
    }

    @Nullable
    public static Def get(String id) {
        load();
        return DEFS.get(id);
    }

    public static Collection<Def> all() {
        load();
        // Returns the live values view in file order, not a copy.
        return DEFS.values();
    }

    @Nullable
    public static Grid grid(LotmTerrain.Style style) {
        load();
        return GRIDS.get(style);
    }

    public static List<Def> siteDefs(LotmTerrain.Style style) {
        load();
        // Styles with no SITE definitions get an empty immutable list, not null.
        return SITE_DEFS.getOrDefault(style, List.of());
    }
}
