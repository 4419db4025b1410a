/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import org.jetbrains.annotations.Nullable;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heightAccessor;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Nullable
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    /**
     * This stub builds new sections on every call by reading each of the 4096 positions per
     * section, so writing to them does not change the chunk; the host returns the chunk's stored
     * sections.
     */
    public LevelChunkSection[] getSections() {
        int count = getSectionsCount();
        LevelChunkSection[] out = new LevelChunkSection[count];
        for (int i = 0; i < count; i++) {
            int baseY = (getMinSection() + i) << 4;
            LevelChunkSection sec = new LevelChunkSection();
            for (int x = 0; x < 16; x++)
                for (int y = 0; y < 16; y++)
                    for (int z = 0; z < 16; z++) {
                        BlockState s = getBlockState(new BlockPos(chunkPos.getMinBlockX() + x, baseY + y, chunkPos.getMinBlockZ() + z));
                        if (!s.isAir()) sec.setBlockState(x, y, z, s);
                    }
            out[i] = sec;
        }
        return out;
    }

    @Nullable
    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return structureStarts;
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    /**
     * Always empty in this stub, while the host returns the positions of the chunk's block
     * entities, pending ones included.
     */
    public java.util.Set<BlockPos> getBlockEntitiesPos() {
        return java.util.Set.of();
    }

    protected static BlockState air() {
        return Blocks.AIR.defaultBlockState();
    }
}
