/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.neoforged.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.Tags;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataPackLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("DataPackLoader");

    private DataPackLoader() {
    }

    /**
     * Reads every data/<namespace>/**.json on the classpath into the world's registries
     * (RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)), the tags, the server's recipes, loot tables and advancements.
     * The vanilla entries and tags the mod names are seeded first, as no vanilla datapack is here. Entries already
     * registered are kept, so it can run after a partial registration.
     */
    public static void loadAll(MinecraftServer server) {
        RegistryAccess access = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        Map<String, JsonElement> files = readClasspath();

        seedVanillaEntries(access);
        // Only message_id and exhaustion are read, with exhaustion defaulting to 0; the game's
        // damage type codec requires exhaustion and also reads scaling, effects and death message
        // type, which are dropped here.
        int damageTypes = register(access, Registries.DAMAGE_TYPE, under(files, "damage_type"),
                json -> new DamageType(json.get("message_id").getAsString(), floatOr(json, "exhaustion", 0F)));
        int dimensionTypes = register(access, Registries.DIMENSION_TYPE, under(files, "dimension_type"), DataPackLoader::dimensionType);
        // Only temperature and has_precipitation are read; the game's biome format also requires
        // downfall, effects, spawners, features and carvers, none of which reach this biome.
        int biomes = register(access, Registries.BIOME, under(files, "worldgen/biome"),
                json -> new Biome(floatOr(json, "temperature", 0.8F), !json.has("has_precipitation") || json.get("has_precipitation").getAsBoolean()));
        // Only the biomes field is read; the game's structures also carry a type, a generation
        // step and spawn overrides.
        int structures = register(access, Registries.STRUCTURE, under(files, "worldgen/structure"),
                json -> new Structure(biomes(access, json.get("biomes").getAsString())) {
                });
        int sets = register(access, Registries.STRUCTURE_SET, under(files, "worldgen/structure_set"), json -> structureSet(access, json));

        seedVanillaTags(access);
        int tags = loadTags(access, files);
        int recipes = loadRecipes(server.getRecipeManager(), under(files, "recipe"));
        int loot = 0;
        for (Map.Entry<ResourceLocation, JsonElement> e : under(files, "loot_table").entrySet()) {
            server.reloadableRegistries().put(ResourceKey.create(Registries.LOOT_TABLE, e.getKey()), lootTable(e.getValue().getAsJsonObject()));
            loot++;
        }
        int spawners = net.minecraft.world.level.NaturalSpawner.load(under(files, "neoforge/biome_modifier"));
        Map<ResourceLocation, JsonElement> advancements = under(files, "advancement");
        for (Map.Entry<ResourceLocation, JsonElement> e : advancements.entrySet()) {
            JsonObject json = e.getValue().getAsJsonObject();
            JsonElement title = json.has("display") ? json.getAsJsonObject("display").get("title") : null;
            // Only the criteria names and the display title are kept; the game's advancements also
            // read parent, rewards, requirements and the rest of the display block.
            server.getAdvancements().add(new AdvancementHolder(e.getKey(), json.getAsJsonObject("criteria").keySet(), title == null ? null : text(title)));
        }
        LOGGER.info("Data loaded: {} recipes, {} tags, {} damage types, {} dimension types, {} biomes, {} structures, {} structure sets, {} loot tables, {} natural spawners, {} advancements",
                recipes, tags, damageTypes, dimensionTypes, biomes, structures, sets, loot, spawners, advancements.size());
    }

    /** A text component as data writes it: a plain string, {"translate": key} or {"text": text}. */
    private static Component text(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        JsonObject o = json.getAsJsonObject();
        // Only translate and text are read; the game's components also take with arguments, extra
        // siblings and styling.
        return o.has("translate") ? Component.translatable(o.get("translate").getAsString()) : Component.literal(o.get("text").getAsString());
    }

    // ---------------------------------------------------------------- reading

    /** Every data/**.json on the classpath by its path after "data/"; the first classpath entry holding a path wins. */
    private static Map<String, JsonElement> readClasspath() {
        Map<String, JsonElement> out = new LinkedHashMap<>();
        // The first classpath entry holding a given path keeps it, whereas among the game's
        // datapacks a later, higher-priority pack overrides earlier ones.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Path.of(entry);
            try {
                if (Files.isDirectory(root.resolve("data"))) {
                    List<Path> found;
                    try (Stream<Path> walk = Files.walk(root.resolve("data"))) {
                        found = walk.filter(p -> p.toString().endsWith(".json") && Files.isRegularFile(p)).sorted().toList();
                    }
                    for (Path p : found) {
                        String name = root.resolve("data").relativize(p).toString().replace(File.separatorChar, '/');
                        if (!out.containsKey(name)) {
                            try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                                out.put(name, JsonParser.parseReader(r));
                            }
                        }
                    }
                } else if (Files.isRegularFile(root) && entry.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (JarEntry je : jar.stream().toList()) {
                            String name = je.getName();
                            if (!name.startsWith("data/") || !name.endsWith(".json") || out.containsKey(name.substring(5))) continue;
                            try (Reader r = new InputStreamReader(jar.getInputStream(je), StandardCharsets.UTF_8)) {
                                out.put(name.substring(5), JsonParser.parseReader(r));
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Skipping data in {}: {}", entry, e.toString());
            }
        }
        return out;
    }

    /** The files of one kind (e.g. "recipe", "worldgen/biome") by id: namespace + the path below that folder, no ".json". */
    private static Map<ResourceLocation, JsonElement> under(Map<String, JsonElement> files, String folder) {
        Map<ResourceLocation, JsonElement> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : files.entrySet()) {
            int slash = e.getKey().indexOf('/');
            String rest = e.getKey().substring(slash + 1);
            if (slash < 0 || !rest.startsWith(folder + "/")) continue;
            String path = rest.substring(folder.length() + 1, rest.length() - ".json".length());
            out.put(ResourceLocation.fromNamespaceAndPath(e.getKey().substring(0, slash), path), e.getValue());
        }
        return out;
    }

    private static float floatOr(JsonObject json, String key, float fallback) {
        return json.has(key) ? json.get(key).getAsFloat() : fallback;
    }

    private static boolean boolOr(JsonObject json, String key, boolean fallback) {
        return json.has(key) ? json.get(key).getAsBoolean() : fallback;
    }

    private static int intOr(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    // ---------------------------------------------------------------- data registries

    /** Enters each file's value under its id, unless that id is already there; a file that does not read is logged and skipped. */
    private static <T> int register(RegistryAccess access, ResourceKey<? extends Registry<T>> registryKey,
                                    Map<ResourceLocation, JsonElement> files, Function<JsonObject, T> reader) {
        Registry<T> registry = access.registryOrThrow(registryKey);
        int n = 0;
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            ResourceKey<T> key = ResourceKey.create(registryKey, e.getKey());
            if (registry.containsKey(key)) {
                n++;
                continue;
            }
            try {
                registry.register(key, reader.apply(e.getValue().getAsJsonObject()));
                n++;
            } catch (RuntimeException ex) {
                LOGGER.warn("Skipping {} {}: {}", registryKey.location(), e.getKey(), ex.toString());
            }
        }
        return n;
    }

    private static DimensionType dimensionType(JsonObject json) {
        DimensionType d = DimensionType.DEFAULT_OVERWORLD;
        return new DimensionType(
                json.has("fixed_time") ? java.util.OptionalLong.of(json.get("fixed_time").getAsLong()) : java.util.OptionalLong.empty(),
                boolOr(json, "has_skylight", d.hasSkyLight()), boolOr(json, "has_ceiling", d.hasCeiling()),
                boolOr(json, "ultrawarm", d.ultraWarm()), boolOr(json, "natural", d.natural()),
                json.has("coordinate_scale") ? json.get("coordinate_scale").getAsDouble() : d.coordinateScale(),
                boolOr(json, "bed_works", d.bedWorks()), boolOr(json, "respawn_anchor_works", d.respawnAnchorWorks()),
                intOr(json, "min_y", d.minY()), intOr(json, "height", d.height()), intOr(json, "logical_height", d.logicalHeight()),
                floatOr(json, "ambient_light", d.ambientLight()));
    }

    /** A structure's "biomes": a "#tag" of the biome registry (its members as the tags load) or one biome id. */
    private static HolderSet<Biome> biomes(RegistryAccess access, String id) {
        Registry<Biome> biomes = access.registryOrThrow(Registries.BIOME);
        if (id.startsWith("#")) return biomes.getTag(TagKey.create(Registries.BIOME, ResourceLocation.parse(id.substring(1)))).orElseThrow();
        return HolderSet.direct(biomes.getHolder(ResourceLocation.parse(id)).orElseThrow());
    }

    /** A structure set: its weighted structures and its placement, read by the codec of the placement's registered type. */
    private static StructureSet structureSet(RegistryAccess access, JsonObject json) {
        Registry<Structure> structures = access.registryOrThrow(Registries.STRUCTURE);
        List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("structures")) {
            JsonObject o = e.getAsJsonObject();
            entries.add(new StructureSet.StructureSelectionEntry(
                    structures.getHolder(ResourceLocation.parse(o.get("structure").getAsString())).orElseThrow(), o.get("weight").getAsInt()));
        }
        JsonObject placement = json.getAsJsonObject("placement");
        StructurePlacementType<?> type = BuiltInRegistries.STRUCTURE_PLACEMENT.get(ResourceLocation.parse(placement.get("type").getAsString()));
        return new StructureSet(entries, type.codec().codec().parse(JsonOps.INSTANCE, placement).getOrThrow());
    }

    /** The vanilla entries the mod looks up: the damage types of DamageTypes, the biomes of Biomes, the overworld's type. */
    private static void seedVanillaEntries(RegistryAccess access) {
        Registry<DamageType> damageTypes = access.registryOrThrow(Registries.DAMAGE_TYPE);
        for (ResourceKey<DamageType> key : DataPackLoader.<DamageType>constants(DamageTypes.class)) {
            // Placeholder damage types take the key's path as message id and exhaustion 0.1 for
            // every type, where the game's values differ per type; for example, in_fire has
            // message id inFire there.
            if (!damageTypes.containsKey(key)) damageTypes.register(key, new DamageType(key.location().getPath(), 0.1F));
        }
        Registry<Biome> biomes = access.registryOrThrow(Registries.BIOME);
        for (ResourceKey<Biome> key : DataPackLoader.<Biome>constants(Biomes.class)) {
            // Every seeded biome gets temperature 0.8 with precipitation, where the game's biomes
            // differ; for example, desert has no precipitation and temperature 2.0.
            if (!biomes.containsKey(key)) biomes.register(key, new Biome(0.8F, true));
        }
        Registry<DimensionType> dimensionTypes = access.registryOrThrow(Registries.DIMENSION_TYPE);
        ResourceKey<DimensionType> overworld = ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("overworld"));
        if (!dimensionTypes.containsKey(overworld)) dimensionTypes.register(overworld, DimensionType.DEFAULT_OVERWORLD);
    }

    /** The ResourceKey constants a class declares. */
    @SuppressWarnings("unchecked")
    private static <T> List<ResourceKey<T>> constants(Class<?> owner) {
        List<ResourceKey<T>> out = new ArrayList<>();
        for (Field f : owner.getFields()) {
            if (f.getType() != ResourceKey.class) continue;
            try {
                out.add((ResourceKey<T>) f.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- tags

    /** The vanilla tags the mod reads, with their members that exist in the stand-in (entity type tags are built into EntityType). */
    private static void seedVanillaTags(RegistryAccess access) {
        // Vanilla tags get only a few members here; the game's tags, such as leaves, list every
        // matching block.
        BlockTags.CAMPFIRES.addAll(List.of(Blocks.CAMPFIRE, Blocks.SOUL_CAMPFIRE));
        BlockTags.DIRT.addAll(List.of(Blocks.DIRT, Blocks.COARSE_DIRT, Blocks.GRASS_BLOCK, Blocks.MUD, Blocks.MOSS_BLOCK));
        BlockTags.FIRE.addAll(List.of(Blocks.FIRE, Blocks.SOUL_FIRE));
        BlockTags.FLOWERS.addAll(List.of(Blocks.DANDELION, Blocks.POPPY, Blocks.ALLIUM, Blocks.AZURE_BLUET, Blocks.OXEYE_DAISY,
                Blocks.CORNFLOWER, Blocks.LILY_OF_THE_VALLEY, Blocks.WITHER_ROSE));
        BlockTags.ICE.addAll(List.of(Blocks.ICE, Blocks.FROSTED_ICE));
        BlockTags.LEAVES.add(Blocks.OAK_LEAVES);
        BlockTags.SAND.addAll(List.of(Blocks.SAND, Blocks.RED_SAND));
        BlockTags.SAPLINGS.addAll(List.of(Blocks.OAK_SAPLING, Blocks.BIRCH_SAPLING));
        BlockTags.SNOW.addAll(List.of(Blocks.SNOW, Blocks.SNOW_BLOCK, Blocks.POWDER_SNOW));
        BlockTags.SOUL_FIRE_BASE_BLOCKS.addAll(List.of(Blocks.SOUL_SAND, Blocks.SOUL_SOIL));
        BlockTags.INCORRECT_FOR_IRON_TOOL.addAll(List.of(Blocks.OBSIDIAN, Blocks.CRYING_OBSIDIAN, Blocks.ANCIENT_DEBRIS));
        Tags.Blocks.GLASS_BLOCKS.addAll(List.of(Blocks.GLASS, Blocks.LIGHT_BLUE_STAINED_GLASS));
        FluidTags.WATER.addAll(List.of(Fluids.WATER, Fluids.FLOWING_WATER));
        FluidTags.LAVA.addAll(List.of(Fluids.LAVA, Fluids.FLOWING_LAVA));

        Registry<DamageType> damage = access.registryOrThrow(Registries.DAMAGE_TYPE);
        addAll(damage, DamageTypeTags.IS_FIRE, DamageTypes.IN_FIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA);
        addAll(damage, DamageTypeTags.IS_DROWNING, DamageTypes.DROWN);
        addAll(damage, DamageTypeTags.IS_EXPLOSION, DamageTypes.EXPLOSION);
        addAll(damage, DamageTypeTags.IS_FALL, DamageTypes.FALL);
        addAll(damage, DamageTypeTags.IS_FREEZING, DamageTypes.FREEZE);
        addAll(damage, DamageTypeTags.IS_LIGHTNING, DamageTypes.LIGHTNING_BOLT);
        addAll(damage, DamageTypeTags.IS_PROJECTILE, DamageTypes.ARROW, DamageTypes.THROWN, DamageTypes.MOB_PROJECTILE, DamageTypes.WITHER_SKULL);
        addAll(damage, DamageTypeTags.BYPASSES_INVULNERABILITY, DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL);
        addAll(damage, DamageTypeTags.BYPASSES_SHIELD, DamageTypes.ON_FIRE, DamageTypes.DROWN, DamageTypes.FALL, DamageTypes.FREEZE,
                DamageTypes.MAGIC, DamageTypes.INDIRECT_MAGIC, DamageTypes.WITHER, DamageTypes.SONIC_BOOM, DamageTypes.GENERIC,
                DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL);
        addAll(damage, DamageTypeTags.WITCH_RESISTANT_TO, DamageTypes.MAGIC, DamageTypes.INDIRECT_MAGIC, DamageTypes.SONIC_BOOM);

        Registry<Biome> biomes = access.registryOrThrow(Registries.BIOME);
        addAll(biomes, BiomeTags.IS_OCEAN, Biomes.OCEAN);
        addAll(biomes, BiomeTags.IS_RIVER, Biomes.RIVER);
        addAll(biomes, BiomeTags.IS_FOREST, Biomes.FOREST);
        addAll(biomes, BiomeTags.IS_OVERWORLD, Biomes.PLAINS, Biomes.SWAMP, Biomes.MANGROVE_SWAMP, Biomes.FOREST, Biomes.DESERT,
                Biomes.OCEAN, Biomes.RIVER);
    }

    @SafeVarargs
    private static <T> void addAll(Registry<T> registry, TagKey<T> tag, ResourceKey<T>... keys) {
        for (ResourceKey<T> key : keys) {
            T value = registry.get(key);
            if (value != null) tag.add(value);
        }
    }

    /**
     * data/<ns>/tags/<registry>/<path>.json, where the registry is one folder ("block", "item", "entity_type"...) or two
     * below worldgen ("worldgen/structure"). "#tag" entries take that tag's members once it is resolved; ids not in the
     * registry (vanilla content the stand-in lacks) are skipped.
     */
    private static int loadTags(RegistryAccess access, Map<String, JsonElement> files) {
        Map<TagKey<?>, JsonObject> pending = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : under(files, "tags").entrySet()) {
            String path = e.getKey().getPath();
            int cut = path.startsWith("worldgen/") ? path.indexOf('/', "worldgen/".length()) : path.indexOf('/');
            if (cut < 0) continue;
            ResourceKey<Registry<Object>> registry = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(path.substring(0, cut)));
            pending.put(TagKey.create(registry, ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(), path.substring(cut + 1))),
                    e.getValue().getAsJsonObject());
        }
        Set<TagKey<?>> done = new HashSet<>();
        for (TagKey<?> tag : pending.keySet()) resolve(access, pending, done, tag);
        return pending.size();
    }

    @SuppressWarnings("unchecked")
    private static void resolve(RegistryAccess access, Map<TagKey<?>, JsonObject> pending, Set<TagKey<?>> done, TagKey<?> tag) {
        JsonObject json = pending.get(tag);
        if (json == null || !done.add(tag)) return;
        TagKey<Object> target = (TagKey<Object>) tag;
        // replace empties the tag as it stands now, seeded members included; in the game it
        // discards only entries from lower-priority packs.
        if (boolOr(json, "replace", false)) target.values().forEach(target::remove);
        Registry<Object> registry = access.registryOrThrow(target.registry());
        for (JsonElement value : json.getAsJsonArray("values")) {
            String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (id.startsWith("#")) {
                TagKey<Object> ref = TagKey.create(target.registry(), ResourceLocation.parse(id.substring(1)));
                resolve(access, pending, done, ref);
                target.addAll(ref.values());
            } else {
                ResourceLocation rl = ResourceLocation.parse(id);
                // Unknown ids are dropped silently and an entry's required flag is not read; in
                // the game a missing required entry makes the whole tag fail to load.
                if (registry.containsKey(rl)) target.add(registry.get(rl));
            }
        }
    }

    // ---------------------------------------------------------------- recipes and loot

    /** Decodes each recipe through its serializer's codec; one that does not decode is logged and left out. */
    private static int loadRecipes(RecipeManager manager, Map<ResourceLocation, JsonElement> files) {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            DataResult<RecipeHolder<?>> r = RecipeManager.fromJson(e.getKey(), e.getValue().getAsJsonObject());
            r.result().ifPresentOrElse(recipes::add,
                    () -> LOGGER.warn("Skipping recipe {}: {}", e.getKey(), r.error().map(Object::toString).orElse("?")));
        }
        manager.replaceRecipes(recipes);
        return recipes.size();
    }

    /** A table's fixed drops: each "minecraft:item" entry of each pool, its set_count count, once per roll; conditions are not applied. */
    private static LootTable lootTable(JsonObject json) {
        List<ItemStack> drops = new ArrayList<>();
        if (!json.has("pools")) return new LootTable(drops);
        for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            // A rolls value that is not a plain number counts as one roll; the game also accepts
            // number providers such as uniform ranges.
            int rolls = pool.has("rolls") && pool.get("rolls").isJsonPrimitive() ? pool.get("rolls").getAsInt() : 1;
            if (!pool.has("entries")) continue;
            for (JsonElement en : pool.getAsJsonArray("entries")) {
                JsonObject entry = en.getAsJsonObject();
                if (!"minecraft:item".equals(entry.get("type").getAsString())) continue;
                ResourceLocation id = ResourceLocation.parse(entry.get("name").getAsString());
                if (!BuiltInRegistries.ITEM.containsKey(id)) continue;
                Item item = BuiltInRegistries.ITEM.get(id);
                int count = 1;
                if (entry.has("functions")) {
                    for (JsonElement f : entry.getAsJsonArray("functions")) {
                        JsonObject fn = f.getAsJsonObject();
                        if ("minecraft:set_count".equals(fn.get("function").getAsString()) && fn.get("count").isJsonPrimitive()) {
                            count = fn.get("count").getAsInt();
                        }
                    }
                }
                // Each entry drops on every roll; the game picks one weighted entry per roll and
                // applies conditions, so these drops are fixed rather than random.
                for (int i = 0; i < rolls; i++) drops.add(new ItemStack(item, count));
            }
        }
        return new LootTable(drops);
    }
}
