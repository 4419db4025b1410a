package net.minecraft.world.level;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.ModLoading;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Natural spawning, plain: each tick while doMobSpawning is on, one attempt per player picks a spawner of the
 * datapack's "neoforge:add_spawns" biome modifiers that holds for the level, a spot 24 to 40 blocks away on the
 * ground, asks the type's registered spawn placement (NATURAL), and spawns a group of minCount..maxCount.
 * "#minecraft:is_overworld" and "#minecraft:is_nether" hold for those dimensions; any other biome tag is asked of
 * the biome at the spot. At most 24 mobs stand within 64 blocks of a player before spawning pauses.
 */
public final class NaturalSpawner {
    public record Spawner(String biomes, ResourceLocation type, int weight, int minCount, int maxCount) {
    }

    public static final List<Spawner> SPAWNERS = new ArrayList<>();

    private NaturalSpawner() {
    }

    /** Reads the add_spawns biome modifiers; returns how many spawners they hold. */
    public static int load(Map<ResourceLocation, JsonElement> modifiers) {
        for (JsonElement e : modifiers.values()) {
            JsonObject json = e.getAsJsonObject();
            if (!"neoforge:add_spawns".equals(json.get("type").getAsString())) continue;
            String biomes = json.get("biomes").getAsString();
            for (JsonElement s : json.getAsJsonArray("spawners")) {
                JsonObject o = s.getAsJsonObject();
                SPAWNERS.add(new Spawner(biomes, ResourceLocation.parse(o.get("type").getAsString()), o.get("weight").getAsInt(),
                        o.get("minCount").getAsInt(), o.get("maxCount").getAsInt()));
            }
        }
        return SPAWNERS.size();
    }

    public static void spawnForPlayers(ServerLevel level) {
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || level.getEntitiesOfClass(Mob.class, new AABB(p.blockPosition()).inflate(64)).size() >= 24) continue;
            double angle = level.random.nextDouble() * Math.PI * 2;
            int dist = 24 + level.random.nextInt(17);
            int x = Mth.floor(p.getX() + Math.cos(angle) * dist);
            int z = Mth.floor(p.getZ() + Math.sin(angle) * dist);
            BlockPos pos = ground(level, x, p.getBlockY() + 16, z);
            if (pos == null) continue;
            List<Spawner> here = new ArrayList<>();
            int total = 0;
            for (Spawner s : SPAWNERS) {
                if (holds(level, pos, s.biomes()) && BuiltInRegistries.ENTITY_TYPE.containsKey(s.type())) {
                    here.add(s);
                    total += s.weight();
                }
            }
            if (total <= 0) continue;
            int roll = level.random.nextInt(total);
            Spawner pick = here.get(0);
            for (Spawner s : here) {
                roll -= s.weight();
                if (roll < 0) {
                    pick = s;
                    break;
                }
            }
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(pick.type());
            if (!placementAllows(type, level, pos)) continue;
            int count = pick.minCount() + level.random.nextInt(Math.max(1, pick.maxCount() - pick.minCount() + 1));
            for (int i = 0; i < count; i++) {
                Entity e = type.create(level);
                if (e == null) break;
                e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.random.nextFloat() * 360F, 0F);
                if (e instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.NATURAL, null);
                level.addFreshEntity(e);
            }
        }
    }

    private static boolean holds(ServerLevel level, BlockPos pos, String biomes) {
        if (biomes.equals("#minecraft:is_overworld")) return level.dimension().equals(Level.OVERWORLD);
        if (biomes.equals("#minecraft:is_nether")) return level.dimension().equals(Level.NETHER);
        if (biomes.startsWith("#")) return level.getBiome(pos).is(TagKey.create(Registries.BIOME, ResourceLocation.parse(biomes.substring(1))));
        return level.getBiome(pos).unwrapKey().map(k -> k.location().toString().equals(biomes)).orElse(false);
    }

    /** The first open spot above solid ground, scanning down from y. */
    private static BlockPos ground(ServerLevel level, int x, int y, int z) {
        for (int yy = y; yy > level.getMinBuildHeight(); yy--) {
            BlockPos p = new BlockPos(x, yy, z);
            if (level.getBlockState(p).isAir() && !level.getBlockState(p.below()).isAir()) return p;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity> boolean placementAllows(EntityType<T> type, ServerLevel level, BlockPos pos) {
        for (RegisterSpawnPlacementsEvent.Entry<?> e : ModLoading.SPAWN_PLACEMENTS) {
            if (e.entityType() == type) {
                return ((SpawnPlacements.SpawnPredicate<T>) e.predicate()).test(type, level, MobSpawnType.NATURAL, pos, level.random);
            }
        }
        return true;
    }
}
