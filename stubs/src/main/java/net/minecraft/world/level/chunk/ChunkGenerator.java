/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import org.jetbrains.annotations.Nullable;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures,
                                                                 ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion level, StructureManager structures, RandomState random, ChunkAccess chunk);

    public abstract void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomes,
                                      StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step);

    /**
     * Empty in this stub, so nothing is decorated; the host places the biomes' features and the
     * structure pieces here.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }

    public abstract void spawnOriginalMobs(WorldGenRegion level);

    public abstract int getGenDepth();

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);

    public abstract void addDebugScreenInfo(List<String> lines, RandomState random, BlockPos pos);

    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return getBaseHeight(x, z, type, level, random);
    }

    /**
     * The nearest start of the given structures among the datapack's random spread structure sets: region by region in
     * rings outward (up to searchRadius regions), the region's start chunk holds the set's structure picked by weight
     * when the biome there is one of the structure's biomes. The rings stop once no farther region can be nearer.
     */
    @Nullable
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
                                                                     BlockPos pos, int searchRadius, boolean skipKnown) {
        // skipKnown is ignored in this stub; the host uses it to pass over structure starts that
        // are already referenced.
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestD = Double.MAX_VALUE;
        for (StructureSet set : level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET)) {
            // Only random spread sets are searched; the host's locate also handles concentric ring
            // placements.
            if (!(set.placement() instanceof RandomSpreadStructurePlacement placement)
                    || set.structures().stream().noneMatch(e -> structures.stream().anyMatch(e.structure()::is))) continue;
            int spacing = placement.spacing();
            int regionX = Math.floorDiv(pos.getX() >> 4, spacing);
            int regionZ = Math.floorDiv(pos.getZ() >> 4, spacing);
            for (int r = 0; r <= searchRadius; r++) {
                double nearest = Math.max(0, r - 1) * spacing * 16.0;
                if (nearest * nearest > bestD) break;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        ChunkPos start = placement.getPotentialStructureChunk(level.getSeed(),
                                (regionX + dx) * spacing, (regionZ + dz) * spacing);
                        // The structure is chosen with java.util.Random seeded from the level seed
                        // XOR the packed chunk position rather than the host's worldgen random, so
                        // the pick can differ from what the host generates there.
                        Holder<Structure> picked = pick(set, new Random(level.getSeed() ^ start.toLong()));
                        Holder<Biome> biome = biomeSource.getNoiseBiome(start.getMiddleBlockX() >> 2, getSeaLevel() >> 2,
                                start.getMiddleBlockZ() >> 2);
                        if (structures.stream().noneMatch(picked::is)
                                || picked.value().biomes().stream().noneMatch(b -> b.unwrapKey().equals(biome.unwrapKey()))) continue;
                        BlockPos at = placement.getLocatePos(start);
                        double d = Math.pow(at.getX() - pos.getX(), 2) + Math.pow(at.getZ() - pos.getZ(), 2);
                        if (d < bestD) {
                            bestD = d;
                            best = Pair.of(at, picked);
                        }
                    }
                }
            }
        }
        return best;
    }

    /** One of the set's structures, by weight. */
    private static Holder<Structure> pick(StructureSet set, Random random) {
        int n = random.nextInt(set.structures().stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum());
        for (StructureSet.StructureSelectionEntry e : set.structures()) {
            if ((n -= e.weight()) < 0) return e.structure();
        }
        return set.structures().get(0).structure();
    }
}
