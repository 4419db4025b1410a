/*
 * Builds the Blasphemy Slate vault during world generation in one fixed chunk. It raises a
 * blackstone mound, clears the space above it, lays the patterned pad, then adds pillars, corner
 * braziers and the central altar, in that order. The outermost ring reaches 7 blocks from the
 * centre, X 1025..1039 and Z -1039..-1025, so the whole structure fits inside that chunk. Every
 * block is placed with flag 2, which sends the change to clients without neighbour updates.
 */
package dev.dalnoren.unique;

import dev.dalnoren.world.LotmTerrain;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The fixed site of the Blasphemy Slate in the forsaken dimension: a raised
 * blackstone pad with pillars, four corner braziers and the slate altar at
 * its centre.
 */
public final class UniqueVault {
    public static final int CENTER_X = 1032;
    public static final int CENTER_Z = -1032;
    /**
     * Half-width of the pad; loops go out to R + 1 for the chiseled edge ring.
     */
    private static final int R = 6;

    private UniqueVault() {}

    /** Chunk (64,-65) covers X 1024..1039, Z -1040..-1025. */
    public static boolean inChunk(ChunkAccess chunk) {
        // 1032 >> 4 is 64, and -1032 >> 4 is -65, because the shift rounds down, so this is the
        // chunk that holds the centre.
        return chunk.getPos().x == 64 && chunk.getPos().z == -65;
    }

    public static void build(WorldGenLevel level, ChunkAccess chunk) {
        if (!inChunk(chunk)) return;
        // The ground height is clamped to at least 40, so a low or missing surface still gets a
        // pad; the floor sits one block above the ground.
        int ground = Math.max(40,
                LotmTerrain.topSolid(LotmTerrain.Style.FORSAKEN, CENTER_X, CENTER_Z));
        int floor = ground + 1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState bricks = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState cracked = Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState gilded = Blocks.GILDED_BLACKSTONE.defaultBlockState();
        BlockState chiseled = Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
        // hill skirt + pad
        for (int dx = -(R + 1); dx <= R + 1; dx++) {
            for (int dz = -(R + 1); dz <= R + 1; dz++) {
                int x = CENTER_X + dx, z = CENTER_Z + dz;
                int d = Math.max(Math.abs(dx), Math.abs(dz));
                // Fills from the floor level down 11 blocks. The top three layers are always
                // replaced, while below ground - 2 the loop stops at the first non-air block, so
                // only gaps under the mound are filled.
                for (int y = floor - 1; y > floor - 12; y--) {
                    p.set(x, y, z);
                    if (!level.getBlockState(p).isAir() && y < ground - 2) break;
                    level.setBlock(p, Blocks.BLACKSTONE.defaultBlockState(), 2);
                }
                // Clears 19 blocks above the floor so that terrain does not bury the structure.
                for (int y = floor + 1; y < floor + 20; y++)
                    level.setBlock(p.set(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                // The edge ring is chiseled; inside it, the hash picks cracked bricks for about
                // one cell in four. For example, dx=2 and dz=2 gives 40, and 40 & 3 is 0, so that
                // cell is cracked.
                BlockState top = d == R + 1 ? chiseled
                        : ((dx * 7 + dz * 13) & 3) == 0 ? cracked : bricks;
                if (d <= 1) top = gilded;
                level.setBlock(p.set(x, floor, z), top, 2);
            }
        }
        // eight pillars topped with soul lanterns
        for (int i = 0; i < 8; i++) {
            // Eight 45° steps on radius R - 1 = 5. For example, i=1 rounds 3.54 to 4 and lands at
            // (+4,+4), which keeps clear of the corner braziers at (±6,±6).
            double a = Math.PI * 2 * i / 8.0;
            int x = CENTER_X + (int) Math.round(Math.cos(a) * (R - 1));
            int z = CENTER_Z + (int) Math.round(Math.sin(a) * (R - 1));
            // Heights cycle 3, 4, 5; the top block is chiseled, with a lantern one block above it.
            int h = 3 + (i % 3);
            for (int y = 1; y <= h; y++)
                level.setBlock(p.set(x, floor + y, z),
                        y == h ? Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState()
                                : Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 2);
            level.setBlock(p.set(x, floor + h + 1, z),
                    Blocks.SOUL_LANTERN.defaultBlockState(), 2);
        }
        // four corner braziers: obsidian columns with a lit soul campfire on top
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sz = -1; sz <= 1; sz += 2) {
                int x = CENTER_X + sx * R, z = CENTER_Z + sz * R;
                // Twelve-block columns with crying obsidian at y 4, 8 and 12, and the campfire at
                // floor + 13.
                for (int y = 1; y <= 12; y++)
                    level.setBlock(p.set(x, floor + y, z),
                            y % 4 == 0
                                    ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                                    : Blocks.OBSIDIAN.defaultBlockState(), 2);
                level.setBlock(p.set(x, floor + 13, z),
                        Blocks.SOUL_CAMPFIRE.defaultBlockState()
                                .setValue(CampfireBlock.LIT, true), 2);
            }
        // the altar: a 3x3 slab plinth with a gilded centre carrying the slate altar
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                level.setBlock(p.set(CENTER_X + dx, floor + 1, CENTER_Z + dz),
                        Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState(), 2);
        // Overwrites the centre slab placed by the loop above, so this must come after it; the
        // altar then sits on top at floor + 2.
        level.setBlock(p.set(CENTER_X, floor + 1, CENTER_Z),
                Blocks.GILDED_BLACKSTONE.defaultBlockState(), 2);
        level.setBlock(p.set(CENTER_X, floor + 2, CENTER_Z),
                ModUnique.SLATE_ALTAR.get().defaultBlockState(), 2);
    }
}
