/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    /**
     * The game bounds each offset component to 16 either way; this takes any ints.
     */
    private static final Codec<Vec3i> OFFSET_CODEC = Codec.INT.listOf().xmap(
            l -> new Vec3i(l.get(0), l.get(1), l.get(2)), v -> java.util.List.of(v.getX(), v.getY(), v.getZ()));

    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
                                 int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    protected static <S extends StructurePlacement> Products.P5<RecordCodecBuilder.Mu<S>, Vec3i, FrequencyReductionMethod, Float, Integer, Optional<ExclusionZone>> placementCodec(
            RecordCodecBuilder.Instance<S> inst) {
        return inst.group(
                OFFSET_CODEC.optionalFieldOf("locate_offset", Vec3i.ZERO).forGetter(StructurePlacement::locateOffset),
                FrequencyReductionMethod.CODEC.optionalFieldOf("frequency_reduction_method", FrequencyReductionMethod.DEFAULT)
                        .forGetter(StructurePlacement::frequencyReductionMethod),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("frequency", 1.0F).forGetter(StructurePlacement::frequency),
                Codec.INT.fieldOf("salt").forGetter(StructurePlacement::salt),
                ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(StructurePlacement::exclusionZone));
    }

    protected Vec3i locateOffset() {
        return locateOffset;
    }

    protected FrequencyReductionMethod frequencyReductionMethod() {
        return frequencyReductionMethod;
    }

    protected float frequency() {
        return frequency;
    }

    protected int salt() {
        return salt;
    }

    protected Optional<ExclusionZone> exclusionZone() {
        return exclusionZone;
    }

    /**
     * The game also rejects the chunk when frequency is below 1 and the reduction method says no,
     * or when the exclusion zone forbids it; only the placement rule is checked here.
     */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return isPlacementChunk(state, chunkX, chunkZ);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    public BlockPos getLocatePos(ChunkPos pos) {
        return new BlockPos(pos.getMinBlockX(), 0, pos.getMinBlockZ()).offset(locateOffset);
    }

    public abstract StructurePlacementType<?> type();

    public enum FrequencyReductionMethod {
        DEFAULT,
        LEGACY_TYPE_1,
        LEGACY_TYPE_2,
        LEGACY_TYPE_3;

        public static final Codec<FrequencyReductionMethod> CODEC = Codec.STRING.xmap(
                s -> FrequencyReductionMethod.valueOf(s.toUpperCase(Locale.ROOT)), m -> m.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The game resolves other_set as a structure set reference; here it is a plain string.
     */
    public record ExclusionZone(String otherSet, int chunkCount) {
        public static final Codec<ExclusionZone> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("other_set").forGetter(ExclusionZone::otherSet),
                Codec.intRange(1, 16).fieldOf("chunk_count").forGetter(ExclusionZone::chunkCount)
        ).apply(i, ExclusionZone::new));
    }
}
