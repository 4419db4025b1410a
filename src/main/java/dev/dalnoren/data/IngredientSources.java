/*
 * Works out where each mystical ingredient is obtained and how its drops are gated. On first use,
 * build fills two indexes: per vanilla entity type, the drops listed in the sources JSON, and per
 * ingredient id, the entity types that can drop it, with mod creatures from CreatureCatalog placed
 * at the front. Crafting recipes come from a second JSON file that recipeFor loads lazily and on
 * its own. Ingredient ids are checked against PathwayRegistry, so using this class also triggers
 * pathway loading. The rank-band helpers read PathwayRegistry directly and do not depend on build.
 */
package dev.dalnoren.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dalnoren.LotmMod;
import dev.dalnoren.registry.ModCreatures;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * Resolves where each mystical ingredient comes from.
 * {@code lotm_data/ingredient_sources.json} carries the vanilla-mob drop
 * tables, {@code lotm_data/crafted_ingredients.json} the crafting recipes.
 */
public final class IngredientSources {
    private IngredientSources() {
    }

    /** Where an ingredient comes from by rank. */
    public enum Kind {CRAFTED, MOB, BOSS, CHARACTERISTIC}

    /**
     * One vanilla drop entry; chance is kept exactly as read from the JSON.
     */
    public record Drop(String ingredient, float chance) {
    }

    /**
     * Ingredient id to the entity types that drop it; mod creatures come first, then vanilla types
     * in JSON order.
     */
    private static final Map<String, List<EntityType<?>>> SOURCES = new HashMap<>();
    private static final Map<EntityType<?>, List<Drop>> VANILLA = new HashMap<>();
    /**
     * Defaults that apply unless the sources JSON has "pity" or "killer_gate" keys.
     */
    private static int pity = 40;
    private static int killerGate = 1;
    /**
     * Set before parsing starts, so a failed or partial parse is never retried and whatever was
     * loaded stays.
     */
    private static boolean built;
    private static Map<String, List<Item>> RECIPES;

    /**
     * Ranks 9 and above are crafted, 0 and 1 are boss drops, and 2 through 8 are mob drops; this
     * method never returns CHARACTERISTIC.
     */
    public static Kind kind(IngredientInfo info) {
        if (info.rank() >= 9) {
            return Kind.CRAFTED;
        }
        return info.rank() <= 1 ? Kind.BOSS : Kind.MOB;
    }

    private static synchronized void build() {
        if (built) {
            return;
        }
        // Setting the flag first also keeps a re-entrant call on the same thread from parsing
        // twice.
        built = true;
        try (InputStream in = IngredientSources.class.getResourceAsStream("/lotm_data/ingredient_sources.json")) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                pity = root.has("pity") ? root.get("pity").getAsInt() : pity;
                killerGate = root.has("killer_gate") ? root.get("killer_gate").getAsInt() : killerGate;
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("vanilla").entrySet()) {
                    // Keys are plain entity paths resolved in the default namespace; unknown types
                    // are skipped together with all their drops.
                    EntityType<?> type = type(e.getKey());
                    if (type == null) {
                        continue;
                    }
                    List<Drop> drops = new ArrayList<>();
                    for (JsonElement el : e.getValue().getAsJsonArray()) {
                        JsonObject d = el.getAsJsonObject();
                        String id = d.get("ingredient").getAsString();
                        // skip ids that do not resolve to a real ingredient
                        if (PathwayRegistry.ingredient(id) == null) {
                            continue;
                        }
                        drops.add(new Drop(id, d.get("chance").getAsFloat()));
                        // A type is appended once per matching drop entry, so a type that lists
                        // the same ingredient twice appears twice.
                        SOURCES.computeIfAbsent(id, k -> new ArrayList<>()).add(type);
                    }
                    // The stored list is an immutable copy and may be empty if every entry was
                    // rejected.
                    VANILLA.put(type, List.copyOf(drops));
                }
            }
        } catch (Exception ex) {
            LotmMod.LOGGER.error("Failed to load ingredient_sources.json", ex);
        }
        // Mod creatures that drop an ingredient are listed first among its sources.
        for (CreatureCatalog.CreatureInfo c : CreatureCatalog.all()) {
            EntityType<?> type = ModCreatures.type(c.id());
            if (type == null) {
                continue;
            }
            for (CreatureCatalog.Drop d : c.drops()) {
                List<EntityType<?>> list = SOURCES.computeIfAbsent(d.ingredient(), k -> new ArrayList<>());
                if (!list.contains(type)) {
                    // Inserting at index 0 puts each later catalog creature ahead of earlier ones,
                    // and the contains check stops duplicates.
                    list.add(0, type);
                }
            }
        }
    }

    private static EntityType<?> type(String id) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.withDefaultNamespace(id)).orElse(null);
    }

    public static int pity() {
        build();
        return pity;
    }

    /** {@code killerSequence}: sequence of the killer. */
    public static boolean killerMayGet(int killerSequence, IngredientInfo info) {
        build();
        // Sequence numbers fall as power rises, so a killer at Sequence 7 may get a rank 6
        // ingredient (7 − 6 = 1 ≤ 1) but not rank 5 (2 > 1); a stronger killer at Sequence 3 gets
        // rank 6 too (−3).
        return killerSequence - info.rank() <= killerGate;
    }

    public static synchronized List<Item> recipeFor(String ingredientId) {
        if (RECIPES == null) {
            // The map is assigned before loading, so a load failure leaves it empty for good and
            // every lookup returns an empty list.
            RECIPES = new HashMap<>();
            try (InputStream in = IngredientSources.class.getResourceAsStream("/lotm_data/crafted_ingredients.json")) {
                if (in != null) {
                    JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                        List<Item> items = new ArrayList<>();
                        for (JsonElement el : e.getValue().getAsJsonArray()) {
                            // Entries use full namespaced ids; ids not in the item registry are
                            // dropped silently.
                            BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(el.getAsString())).ifPresent(items::add);
                        }
                        RECIPES.put(e.getKey(), List.copyOf(items));
                    }
                }
            } catch (Exception ex) {
                LotmMod.LOGGER.error("Failed to load crafted_ingredients.json", ex);
            }
        }
        return RECIPES.getOrDefault(ingredientId, List.of());
    }

    public static List<EntityType<?>> mobsFor(String ingredientId) {
        build();
        // Ids with no known source give an empty immutable list.
        return SOURCES.getOrDefault(ingredientId, List.of());
    }

    public static List<Drop> vanillaDrops(EntityType<?> type) {
        build();
        return VANILLA.getOrDefault(type, Collections.emptyList());
    }

    /** Brewing main ingredients of a pathway, in ascending rank order. */
    public static List<IngredientInfo> forPathway(String pathway, int minRank, int maxRank) {
        List<IngredientInfo> out = new ArrayList<>();
        Pathway p = PathwayRegistry.get(pathway);
        if (p == null) {
            return out;
        }
        // Ranks outside 0 to 9 make Pathway.sequence return null and are skipped; characteristic
        // and uniqueness refs are never indexed as ingredients, so they are skipped too.
        for (int r = minRank; r <= maxRank; r++) {
            Sequence s = p.sequence(r);
            if (s == null) {
                continue;
            }
            for (IngredientRef ref : s.brewingMainIngredients()) {
                IngredientInfo info = PathwayRegistry.ingredient(ref.id());
                if (info != null) {
                    out.add(info);
                }
            }
        }
        return out;
    }

    /** Ingredients of a rank band, across every pathway. */
    public static List<IngredientInfo> byRank(int minRank, int maxRank) {
        List<IngredientInfo> out = new ArrayList<>();
        // Results follow the registry's insertion order: pathways as listed in the JSON, then
        // their sequences in file order.
        for (IngredientInfo info : PathwayRegistry.ingredients()) {
            if (info.rank() >= minRank && info.rank() <= maxRank) {
                out.add(info);
            }
        }
        return out;
    }
}
