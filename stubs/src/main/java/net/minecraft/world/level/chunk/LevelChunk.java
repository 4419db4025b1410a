/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    private boolean inside(BlockPos pos) {
        return (pos.getX() >> 4) == chunkPos.x && (pos.getZ() >> 4) == chunkPos.z;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        if (!inside(pos)) return null;
        BlockState old = level.getBlockState(pos);
        // Writes go through Level.setBlock with flag 2 rather than into the chunk's own sections,
        // as the host's LevelChunk does.
        return level.setBlock(pos, state, 2) ? old : null;
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    @Override
    public java.util.Set<BlockPos> getBlockEntitiesPos() {
        return getBlockEntities().keySet();
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return level.blockEntitiesInChunk(chunkPos);
    }
}
