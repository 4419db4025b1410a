/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * getStructureWithPieceAt tests only each start's whole bounding box, not its separate pieces as
 * the real class does.
 */
public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        for (int dx = -8; dx <= 8; dx++)
            for (int dz = -8; dz <= 8; dz++) {
                ChunkAccess chunk = level.getChunk(cx + dx, cz + dz);
                if (chunk == null) continue;
                StructureStart start = chunk.getStartForStructure(structure);
                if (start != null && start.isValid() && start.getBoundingBox().isInside(pos)) return start;
            }
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        return getStructureWithPieceAt(pos, structure);
    }

    /**
     * Always false here; the real method reports whether the position's chunk holds any structure
     * references.
     */
    public boolean hasAnyStructureAt(BlockPos pos) {
        return false;
    }
}
