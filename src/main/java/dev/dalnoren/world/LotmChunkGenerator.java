/*
 * Generates chunks for the Lotm worlds by asking LotmTerrain for each block, using the style named
 * in the codec data over a single fixed biome. fillFromNoise fills the chunk synchronously and
 * returns an already completed future; surface, carvers and mob spawning do nothing. During
 * decoration, forsaken chunks run UniqueVault.build, and gray fog chunks paste their slice of two
 * fixed structure templates. Height and column queries call LotmTerrain directly rather than
 * reading a chunk, so they answer for positions whose chunk has not been generated.
 */
package dev.dalnoren.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dalnoren.unique.UniqueVault;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The pocket-worlds generator. Terrain is procedural per-block (see
 * {@link LotmTerrain}) so any region streams in consistently; in the
 * gray fog a few structure templates are pasted at fixed origins.
 * Surface, carvers and mob spawning are no-ops.
 */
public class LotmChunkGenerator extends ChunkGenerator {

    /**
     * Round trip: the style is stored as its id string and turned back into a Style through the
     * constructor's Style.byId.
     */
    public static final MapCodec<LotmChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            Biome.CODEC.fieldOf("biome").forGetter(g -> g.biome),
            Codec.STRING.fieldOf("style").forGetter(g -> g.style.id)
    ).apply(inst, LotmChunkGenerator::new));

    /** Fixed structure templates and the origin each pastes at. */
    private static final ResourceLocation[] FIXED_IDS = {
            ResourceLocation.fromNamespaceAndPath("lotm", "gray_fog_palace"),
            ResourceLocation.fromNamespaceAndPath("lotm", "fools_throne")
    };
    /**
     * Matched to FIXED_IDS by index; the paste loop iterates over FIXED_IDS.length, so this array
     * needs at least as many entries.
     */
    private static final BlockPos[] FIXED_ORIGINS = {
            new BlockPos(-20, 64, -44),
            new BlockPos(-40, 100, 3960)
    };

    private final Holder<Biome> biome;
    private final LotmTerrain.Style style;

    public LotmChunkGenerator(Holder<Biome> biome, String style) {
        // FixedBiomeSource makes every position in the dimension report this one biome.
        super(new FixedBiomeSource(biome));
        this.biome = biome;
        this.style = LotmTerrain.Style.byId(style);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
                                                        StructureManager structures, ChunkAccess chunk) {
        LotmTerrain.fill(chunk, style);
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structures,
                             RandomState random, ChunkAccess chunk) {
    }

    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState random,
                             BiomeManager biomes, StructureManager structures,
                             ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // After vanilla decoration, the forsaken land builds its vault and
        // the gray fog pastes the part of each fixed template inside this chunk.
        super.applyBiomeDecoration(level, chunk, structures);
        if (style == LotmTerrain.Style.FORSAKEN) {
            UniqueVault.build(level, chunk);
        }
        if (style != LotmTerrain.Style.FOG) {
            return;
        }
        StructureTemplateManager templates = level.getServer() == null ? null
                : level.getServer().getStructureManager();
        if (templates == null) {
            return;
        }
        // A chunk spans x0..x0+15 and z0..z0+15.
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        for (int i = 0; i < FIXED_IDS.length; i++) {
            // An absent template is skipped, so the fog still generates without it.
            StructureTemplate template = templates.get(FIXED_IDS[i]).orElse(null);
            if (template == null) {
                continue;
            }
            BlockPos origin = FIXED_ORIGINS[i];
            Vec3i size = template.getSize();
            // Inclusive-range overlap on x and z between the chunk and the template footprint.
            // Example: x0 = -32 covers -32..-17, and the palace at x -20 with size 30 covers
            // -20..9; -17 >= -20 and -32 <= 9, so it overlaps on x.
            boolean overlaps = x0 + 15 >= origin.getX() && x0 <= origin.getX() + size.getX() - 1
                    && z0 + 15 >= origin.getZ() && z0 <= origin.getZ() + size.getZ() - 1;
            if (!overlaps) {
                continue;
            }
            // Clipping to this chunk's 16 by 16 columns over the full build height lets each chunk
            // write only its own slice. The whole template then assembles as neighbouring chunks
            // decorate.
            BoundingBox box = new BoundingBox(x0, level.getMinBuildHeight(), z0,
                    x0 + 15, level.getMaxBuildHeight(), z0 + 15);
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .setBoundingBox(box).setIgnoreEntities(true);
            // Position and pivot are both the origin, and no rotation is set. The random is seeded
            // from the chunk position, so regenerating a chunk gives the same result. Flag 2 sends
            // block changes to clients without neighbour updates.
            template.placeInWorld(level, origin, origin, settings,
                    RandomSource.create(chunk.getPos().toLong()), 2);
        }
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
    }

    @Override
    public int getGenDepth() {
        return 256;
    }

    @Override
    public int getSeaLevel() {
        return 0;
    }

    @Override
    public int getMinY() {
        return 0;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type,
                             LevelHeightAccessor level, RandomState random) {
        // A negative value means the column holds no solid block.
        int top = LotmTerrain.topSolid(style, x, z);
        if (top < 0) {
            // Void columns report the style's fixed placement height.
            return LotmTerrain.voidPlacementHeight(style);
        }
        // One above the top solid block, capped at the max build height; for example, top 70 gives
        // 71.
        return Math.min(level.getMaxBuildHeight(), top + 1);
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        int min = level.getMinBuildHeight();
        // One state per y from the minimum build height upward: index i is y = min + i, so with
        // min 0, i = 10 reads y = 10.
        BlockState[] states = new BlockState[level.getHeight()];
        for (int i = 0; i < states.length; i++) {
            states[i] = LotmTerrain.columnBlock(style, x, min + i, z);
        }
        return new NoiseColumn(min, states);
    }

    @Override
    public void addDebugScreenInfo(List<String> lines, RandomState random, BlockPos pos) {
        lines.add("Lotm: " + style.id);
    }
}
