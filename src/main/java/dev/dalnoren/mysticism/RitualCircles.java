package dev.dalnoren.mysticism;

import dev.dalnoren.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Ritual circles: a ring of ritual candles around a player wards them. Inside a ward, artifacts
 * can be unsealed and maintained, ritual kits count, rites that ask for a circle are met, and worn
 * artifacts neither fire nor take their toll.
 */
public final class RitualCircles {

    /** Candles counted up to this many blocks away on each horizontal axis. */
    public static final int RADIUS = 4;
    /** Fewest candles that make a ring. */
    public static final int MIN_CANDLES = 4;

    private RitualCircles() {}

    /**
     * True when at least {@link #MIN_CANDLES} ritual candles stand within {@link #RADIUS} blocks of
     * the player, one block above or below the feet at most, and they enclose the player: there
     * is a candle to the west, east, north and south of the player's block. Four candles at the
     * corners of a 5×5 square, or at the four cardinal points, both count.
     */
    public static boolean warded(ServerPlayer sp) {
        Level level = sp.level();
        BlockPos feet = sp.blockPosition();
        int count = 0;
        boolean west = false, east = false, north = false, south = false;
        for (BlockPos p : BlockPos.betweenClosed(feet.offset(-RADIUS, -1, -RADIUS),
                feet.offset(RADIUS, 1, RADIUS))) {
            if (!level.getBlockState(p).is(ModBlocks.RITUAL_CANDLE.get())) continue;
            count++;
            // betweenClosed reuses one mutable position, so only the offsets are kept.
            int dx = p.getX() - feet.getX();
            int dz = p.getZ() - feet.getZ();
            west |= dx < 0;
            east |= dx > 0;
            north |= dz < 0;
            south |= dz > 0;
        }
        return count >= MIN_CANDLES && west && east && north && south;
    }
}
