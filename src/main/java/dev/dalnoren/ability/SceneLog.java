package dev.dalnoren.ability;

import dev.dalnoren.config.LotmConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Per-chunk scene log — answers "what happened here, and who did it".
 * Entries vanish after the configured number of in-game minutes, and each
 * chunk keeps at most {@link #PER_CHUNK} entries.
 */
public final class SceneLog {

    /** What kind of event an entry records. */
    public enum Kind { PLACE, BREAK, CONTAINER, EXPLOSION, DEATH }

    /** One clue: when, where, who, and what about it. */
    public record Entry(long time, Kind kind, BlockPos pos, UUID actor,
                        String actorName, int actorSequence, String detail) {}

    /** Maximum entries kept per chunk; the oldest are dropped first. */
    public static final int PER_CHUNK = 32;

    /**
     * The dimension is part of the key, so equal chunk coordinates in different dimensions stay
     * apart.
     */
    private record ChunkKey(ResourceKey<Level> dim, long chunk) {}

    /**
     * The log lives only in memory. Entries leave it through the per-chunk cap, near(), prune() or
     * clear().
     */
    private static final Map<ChunkKey, ArrayDeque<Entry>> LOG = new HashMap<>();

    private SceneLog() {}

    private static long lifetimeTicks() {
        // Minutes are turned into game ticks at 20 per second. For example, 10 minutes is 12000
        // ticks.
        return LotmConfig.sceneLogMinutes() * 60L * 20L;
    }

    /** Record a clue. No-op when the config knob is off or the level is the client's. */
    public static void record(Level level, Kind kind, BlockPos pos, UUID actor,
                              String actorName, int actorSequence, String detail) {
        if (!LotmConfig.sceneLogEnabled() || level.isClientSide) return;
        ChunkKey key = new ChunkKey(level.dimension(), ChunkPos.asLong(pos));
        ArrayDeque<Entry> q = LOG.computeIfAbsent(key, k -> new ArrayDeque<>());
        // The position is copied with immutable(), so a reused mutable BlockPos cannot alter the
        // stored entry.
        q.addLast(new Entry(level.getGameTime(), kind, pos.immutable(),
                actor, actorName, actorSequence, detail));
        while (q.size() > PER_CHUNK) q.removeFirst();
    }

    /** Fresh entries within {@code radius} of {@code center}, newest first. */
    public static List<Entry> near(Level level, BlockPos center, int radius) {
        long now = level.getGameTime();
        List<Entry> out = new ArrayList<>();
        ChunkPos c = new ChunkPos(center);
        // The span covers every chunk the radius can reach from anywhere in the centre chunk. For
        // example, radius 20 gives span 2, a 5×5 chunk scan; radius 0 still scans 3×3.
        int span = (radius >> 4) + 1;
        for (int cx = c.x - span; cx <= c.x + span; cx++) {
            for (int cz = c.z - span; cz <= c.z + span; cz++) {
                ArrayDeque<Entry> q = LOG.get(new ChunkKey(level.dimension(), ChunkPos.asLong(cx, cz)));
                if (q == null) continue;
                // This prunes the stored deque itself and also drops entries stamped later than
                // now. Emptied deques stay in the map until prune().
                q.removeIf(e -> now - e.time > lifetimeTicks() || e.time > now);
                for (Entry e : q) {
                    // The cast to double keeps radius² from overflowing int.
                    if (e.pos.distSqr(center) <= (double) radius * radius) out.add(e);
                }
            }
        }
        // The sort is stable, so entries with equal times keep their chunk-scan order.
        out.sort((a, b) -> Long.compare(b.time, a.time));
        return out;
    }

    /** Drop expired entries everywhere, and chunks left empty. */
    public static void prune(long now) {
        // An explicit iterator is needed to remove empty chunks while walking the map.
        var it = LOG.values().iterator();
        while (it.hasNext()) {
            ArrayDeque<Entry> q = it.next();
            q.removeIf(e -> now - e.time > lifetimeTicks() || e.time > now);
            if (q.isEmpty()) it.remove();
        }
    }

    /** Total number of logged entries across all chunks. */
    public static int size() {
        int n = 0;
        for (ArrayDeque<Entry> q : LOG.values()) n += q.size();
        return n;
    }

    public static void clear() {
        LOG.clear();
    }
}
