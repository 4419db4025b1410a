package dev.dalnoren.ability;

import dev.dalnoren.LotmMod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side registry for ability constructs that outlive the cast tick. Each entry is its own record: subclasses hold
 * their live state as fields and override {@code tick()} for per-tick work.
 *
 * Entries are keyed by a random UUID (castId is kept for cancelCast), so several entries can share one cast.
 */
public final class AbilityTracker {

    /** The instance itself is the stored record; subclasses hold their live state as fields and override tick(). */
    public abstract static class Entry {
        /**
         * Kept alongside the tracker's own random key, so cancelCast can end every entry a cast
         * created.
         */
        public final UUID castId;
        public final UUID ownerId;
        public final ResourceKey<Level> dim;
        public final String kind;
        public Vec3 center;        // subclasses may move it
        public double radius;
        public long expiresAt;

        public final ServerLevel level;
        public final LivingEntity owner;
        public final long createdAt;
        /**
         * Set only by AbilityTracker.end. Once set, the entry is never ticked again.
         */
        boolean ended;

        protected Entry(UUID castId, LivingEntity owner, ServerLevel level, String kind, Vec3 center, double radius, int lifetimeTicks) {
            this.castId = castId;
            this.owner = owner;
            this.ownerId = owner.getUUID();
            this.level = level;
            this.dim = level.dimension();
            this.kind = kind;
            this.center = center;
            this.radius = radius;
            this.createdAt = level.getGameTime();
            // A lifetime of zero or less still lasts one tick.
            this.expiresAt = this.createdAt + Math.max(1, lifetimeTicks);
        }

        /**
         * Called every tick until expiry, owner death or removal, or a level change. Return false to end. Default: persist.
         */
        protected boolean tick(long gameTime) {
            // Not called on the tick the entry expires or after its owner dies, is removed, or
            // changes level.
            return true;
        }

        /** Called once when this construct ends (by lifetime, cancel, or cap). */
        protected void onEnd() {
        }

        public boolean ended() {
            return ended;
        }

        public long age() {
            return level.getGameTime() - createdAt;
        }
    }

    public static final String TRAP = "trap";
    public static final String TETHER = "tether";
    public static final String LOOP_ANCHOR = "loop_anchor";
    public static final String LABYRINTH = "labyrinth";
    public static final String SMOKE = "smoke";
    public static final String RULE_VOLUME = "rule_volume";
    public static final String DECOY = "decoy";
    public static final String RING = "ring";
    public static final String NATION = "nation";
    public static final String PLANTS = "plants";
    public static final String UNDEAD_LIGHT = "undead_light";
    public static final String CAGE = "cage";
    public static final String THEFT = "theft";

    /**
     * Keys are random UUIDs assigned when an entry leaves PENDING.
     */
    private static final Map<UUID, Entry> ENTRIES = new java.util.LinkedHashMap<>();
    /** Entries added since the last tick; they join ENTRIES at the start of the next tick, so ENTRIES is never
     *  modified while it is being iterated. */
    private static final java.util.List<Entry> PENDING = new java.util.ArrayList<>();

    private AbilityTracker() {
    }

    public static <T extends Entry> T add(T entry) {
        // The entry is visible to lookups at once but first ticks on the next tick() call.
        PENDING.add(entry);
        return entry;
    }

    public static List<Entry> byOwner(UUID owner, @Nullable String kind) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : all()) {
            if (e.ownerId.equals(owner) && (kind == null || kind.equals(e.kind)) && !e.ended) out.add(e);
        }
        // Oldest first, which enforceCap relies on.
        out.sort(Comparator.comparingLong((Entry e) -> e.createdAt));
        return out;
    }

    public static List<Entry> byKind(String kind) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : all()) {
            if (kind.equals(e.kind) && !e.ended) out.add(e);
        }
        return out;
    }

    /** Class-based lookup of live entries. */
    public static <T extends Entry> List<T> byClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entry e : all()) {
            if (type.isInstance(e) && !e.ended) out.add(type.cast(e));
        }
        return out;
    }

    private static List<Entry> all() {
        // A snapshot, so callers may end entries, and onEnd may add new ones, while looping over
        // it.
        List<Entry> out = new ArrayList<>(ENTRIES.values());
        out.addAll(PENDING);
        return out;
    }

    public static void cancelCast(UUID castId) {
        for (Entry e : all()) if (e.castId.equals(castId)) end(e);
    }

    public static void cancelOwner(UUID owner) {
        for (Entry e : all()) if (e.ownerId.equals(owner)) end(e);
    }

    /** Ends the oldest entries of this owner+kind so at most {@code max} remain. */
    public static void enforceCap(UUID owner, String kind, int max) {
        List<Entry> mine = byOwner(owner, kind);
        // Ends only the oldest surplus: 5 live entries with a max of 3 ends the 2 oldest. A max of
        // 0 ends them all.
        for (int i = 0; i < mine.size() - max; i++) end(mine.get(i));
    }

    public static void end(Entry e) {
        // onEnd runs at most once. If it throws, the entry still counts as ended.
        if (e.ended) return;
        e.ended = true;
        try {
            e.onEnd();
        } catch (Exception ex) {
            LotmMod.LOGGER.error("Ending ability construct {} failed", e.kind, ex);
        }
    }

    public static void tick(net.minecraft.server.MinecraftServer server) {
        // move entries queued since the last tick in before iterating
        for (Entry e : PENDING) ENTRIES.put(UUID.randomUUID(), e);
        PENDING.clear();
        if (ENTRIES.isEmpty()) return;
        // Overworld time is used for every entry, whatever level it is in.
        long time = server.overworld().getGameTime();
        Iterator<Entry> it = ENTRIES.values().iterator();
        List<Entry> toEnd = new ArrayList<>();
        while (it.hasNext()) {
            Entry e = it.next();
            if (e.ended) {
                // Entries ended elsewhere are removed here, on the next tick.
                it.remove();
                continue;
            }
            boolean keep;
            if (time >= e.expiresAt || !e.owner.isAlive() || e.owner.isRemoved() || e.owner.level() != e.level) {
                keep = false;
            } else {
                try {
                    keep = e.tick(time);
                } catch (Exception ex) {
                    LotmMod.LOGGER.error("Ability construct {} failed and was ended", e.kind, ex);
                    keep = false;
                }
            }
            if (!keep) {
                toEnd.add(e);
            }
        }
        // Ending runs after the loop, because onEnd may end other entries or add new ones. These
        // entries leave ENTRIES on the next tick.
        toEnd.forEach(AbilityTracker::end);
    }

    /** Server stopping: end and discard everything so no level reference outlives the server. */
    public static void shutdown() {
        // Pending entries are ended too, so each gets its onEnd before the lists are cleared.
        for (Entry e : all()) end(e);
        ENTRIES.clear();
        PENDING.clear();
    }

    public static int size() {
        // Includes pending entries and ended ones not yet removed.
        return ENTRIES.size() + PENDING.size();
    }
}
