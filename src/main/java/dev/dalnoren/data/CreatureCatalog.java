/*
 * Loads the bundled creature array once into an insertion-ordered map keyed by bare id and serves
 * read-only lookups, by id or by registered entity type. Each record bundles body stats, attack
 * timing, scripted ability uses, free-form trait objects, drops, sounds and per-dimension
 * textures. Nearly every JSON field is required; a missing one makes parsing throw, load rethrows
 * it as a RuntimeException, and the loaded flag stays false so the next call tries again. Methods
 * on the record interpret the hostility and move strings and the trait map.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/** Beyonder creature catalog loaded from creatures.json; creatures are
 * looked up by id, with or without the {@code lotm:} namespace. */
public final class CreatureCatalog {

    /**
     * One scripted ability a creature can use; at falls back to 0 when the JSON omits it.
     */
    public record AbilityUse(String ability, String trigger, int cooldown, float min, float max,
                             int windup, String anim, float chance, boolean root,
                             boolean sight, float at) {}

    /** An ingredient drop and its chance. */
    public record Drop(String ingredient, float chance) {}

    public record CreatureInfo(String id, String name, String dimension, String tier,
                               int sequence, String hostility, String move,
                               float width, float height, float health, float damage,
                               float armor, float speed, float knockbackResistance,
                               float followRange, int attackTicks, List<Integer> attackHits,
                               float reach, List<AbilityUse> abilities, Map<String, JsonObject> traits,
                               boolean structureOnly, String spawnRule, String category,
                               List<Drop> drops,
                               int artifactGrade, int eggPrimary, int eggSecondary,
                               String ambientSound, String hurtSound, String deathSound,
                               float soundPitch, float soundVolume,
                               int xp, String blurb, Map<String, String> textureByDimension) {
        public boolean hostile() { return "hostile".equals(hostility); }
        public boolean passive() { return "passive".equals(hostility); }
        /**
         * fly, hover and phase movers count as flying; swim and amphibious movers count as
         * aquatic.
         */
        public boolean flies() { return "fly".equals(move) || "hover".equals(move) || "phase".equals(move); }
        public boolean aquatic() { return "swim".equals(move) || "amphibious".equals(move); }
        public boolean hasTrait(String trait) { return traits.containsKey(trait); }
        public JsonObject trait(String trait) {
            JsonObject o = traits.get(trait);
            // An absent trait yields a new empty object on each call, so callers can read keys
            // without a null check, but anything written to it is not kept.
            return o == null ? new JsonObject() : o;
        }
        /** Elite: tier "H" or the elite trait. */
        public boolean elite() { return "H".equals(tier) || hasTrait("elite"); }

        /** Every scripted animation this creature can play. */
        public Set<String> triggeredAnimations() {
            Set<String> out = new LinkedHashSet<>();
            // attack always comes first; the LinkedHashSet keeps insertion order and collapses
            // repeats, such as two abilities sharing one animation.
            out.add("attack");
            for (AbilityUse u : abilities) if (!u.anim().isEmpty()) out.add(u.anim());
            JsonObject dormant = traits.get("dormant");
            // A dormant creature's reveal animation is whatever the trait's reveal key names; the
            // other traits add fixed names.
            if (dormant != null && dormant.has("reveal")) out.add(dormant.get("reveal").getAsString());
            if (traits.containsKey("reassemble")) out.add("rise");
            if (traits.containsKey("revive")) out.add("rebirth");
            if (traits.containsKey("mimic_ability")) out.add("cast");
            if (traits.containsKey("multi_gaze")) out.add("gaze");
            return out;
        }

        /** Idle/settle animation for a dormant creature ("" when it just stands). */
        public String dormantAnimation() {
            JsonObject dormant = traits.get("dormant");
            // Empty when there is no dormant trait or it names no anim.
            return dormant != null && dormant.has("anim") ? dormant.get("anim").getAsString() : "";
        }
    }

    /**
     * Keyed by the bare id from the file, without namespace; insertion order follows the file.
     */
    private static final Map<String, CreatureInfo> CREATURES = new LinkedHashMap<>();
    private static boolean loaded;

    private CreatureCatalog() {}

    public static synchronized void load() {
        if (loaded) return;
        try (InputStream in = CreatureCatalog.class.getResourceAsStream("/lotm_data/creatures.json")) {
            if (in == null) throw new IllegalStateException("Missing /lotm_data/creatures.json");
            JsonArray root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement element : root) {
                CreatureInfo info = parse(element.getAsJsonObject());
                CREATURES.put(info.id(), info);
            }
            // Set only after the whole array parses, so a failed load is retried on the next call.
            loaded = true;
            LotmMod.LOGGER.info("Loaded {} Beyonder creatures", CREATURES.size());
        } catch (Exception ex) {
            throw new RuntimeException("Failed to load LOTM creature data", ex);
        }
    }

    private static CreatureInfo parse(JsonObject o) {
        // attack, abilities, traits, drops, sound and egg are required; texture_by_dim and each
        // ability's at are the only optional parts.
        JsonObject atk = o.getAsJsonObject("attack");
        List<Integer> hits = new ArrayList<>();
        for (JsonElement e : atk.getAsJsonArray("hits")) hits.add(e.getAsInt());
        List<AbilityUse> uses = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("abilities")) {
            JsonObject a = e.getAsJsonObject();
            uses.add(new AbilityUse(a.get("ability").getAsString(), a.get("trigger").getAsString(),
                    a.get("cooldown").getAsInt(), a.get("min").getAsFloat(), a.get("max").getAsFloat(),
                    a.get("windup").getAsInt(), a.get("anim").getAsString(), a.get("chance").getAsFloat(),
                    a.get("root").getAsBoolean(), a.get("sight").getAsBoolean(),
                    a.has("at") ? a.get("at").getAsFloat() : 0f));
        }
        Map<String, JsonObject> traits = new LinkedHashMap<>();
        // A trait whose value is not an object, such as true, is stored as an empty object so
        // hasTrait still finds it.
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("traits").entrySet())
            traits.put(e.getKey(), e.getValue().isJsonObject() ? e.getValue().getAsJsonObject() : new JsonObject());
        List<Drop> drops = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("drops")) {
            JsonObject d = e.getAsJsonObject();
            drops.add(new Drop(d.get("ingredient").getAsString(), d.get("chance").getAsFloat()));
        }
        JsonObject s = o.getAsJsonObject("sound");
        Map<String, String> texByDim = new LinkedHashMap<>();
        if (o.has("texture_by_dim")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("texture_by_dim").entrySet())
                texByDim.put(e.getKey(), e.getValue().getAsString());
        }
        // egg is read positionally: element 0 becomes eggPrimary and element 1 eggSecondary.
        JsonArray egg = o.getAsJsonArray("egg");
        return new CreatureInfo(
                o.get("id").getAsString(), o.get("name").getAsString(),
                o.get("dimension").getAsString(), o.get("tier").getAsString(),
                o.get("sequence").getAsInt(), o.get("hostility").getAsString(), o.get("move").getAsString(),
                o.get("width").getAsFloat(), o.get("height").getAsFloat(), o.get("health").getAsFloat(),
                o.get("damage").getAsFloat(), o.get("armor").getAsFloat(), o.get("speed").getAsFloat(),
                o.get("knockback_resistance").getAsFloat(), o.get("follow_range").getAsFloat(),
                atk.get("ticks").getAsInt(), List.copyOf(hits), atk.get("reach").getAsFloat(),
                List.copyOf(uses), Collections.unmodifiableMap(traits), o.get("structure_only").getAsBoolean(),
                o.get("spawn_rule").getAsString(), o.get("category").getAsString(),
                List.copyOf(drops),
                o.get("artifact_grade").getAsInt(),
                egg.get(0).getAsInt(), egg.get(1).getAsInt(),
                s.get("ambient").getAsString(), s.get("hurt").getAsString(), s.get("death").getAsString(),
                s.get("pitch").getAsFloat(), s.get("volume").getAsFloat(),
                o.get("xp").getAsInt(), o.get("blurb").getAsString(), Collections.unmodifiableMap(texByDim));
    }

    /**
     * all() is a read-only view over the live map; ids() is a copied list in file order.
     */
    public static Collection<CreatureInfo> all() { load(); return Collections.unmodifiableCollection(CREATURES.values()); }
    public static List<String> ids() { load(); return List.copyOf(CREATURES.keySet()); }
    public static CreatureInfo get(String id) {
        load();
        if (id == null) return null;
        // Strips a leading "lotm:", the namespace plus its colon, five characters, so "lotm:foo"
        // and "foo" find the same entry; ids with any other prefix are looked up unchanged.
        return CREATURES.get(id.startsWith("lotm:") ? id.substring("lotm".length() + 1) : id);
    }

    public static CreatureInfo of(EntityType<?> type) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Only entity types whose registry key is in the lotm namespace resolve, by their path;
        // any other namespace gives null.
        return key != null && "lotm".equals(key.getNamespace()) ? get(key.getPath()) : null;
    }
}
