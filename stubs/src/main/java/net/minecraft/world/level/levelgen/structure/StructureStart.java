/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import org.jetbrains.annotations.Nullable;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());
    @Nullable
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final int references;
    private final List<StructurePiece> pieces;
    private BoundingBox cachedBoundingBox;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = List.copyOf(pieces);
    }

    public BoundingBox getBoundingBox() {
        if (cachedBoundingBox == null) {
            // With no pieces the game throws IllegalStateException; this stub instead gives the
            // start chunk's column at y 0.
            if (pieces.isEmpty()) {
                cachedBoundingBox = new BoundingBox(chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ(),
                        chunkPos.getMaxBlockX(), 0, chunkPos.getMaxBlockZ());
            } else {
                BoundingBox b = pieces.get(0).getBoundingBox();
                BoundingBox out = new BoundingBox(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
                for (StructurePiece p : pieces) out.encapsulate(p.getBoundingBox());
                cachedBoundingBox = out;
            }
        }
        return cachedBoundingBox;
    }

    @Nullable
    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public int getReferences() {
        return references;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }
}
