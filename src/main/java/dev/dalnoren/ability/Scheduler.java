package dev.dalnoren.ability;

import dev.dalnoren.LotmMod;
import dev.dalnoren.config.LotmConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side timing + block mechanics shared by every power.
 *
 * <ul>
 *   <li><b>Later:</b> run something after N ticks, or repeatedly, on the server tick clock.</li>
 *   <li><b>Temporary blocks:</b> placements that revert on expiry or when their cast is reverted.
 *       Every temporary block is <i>ledgered</i>: it records what was there before, and its
 *       {@link BreakPolicy} decides whether it may be broken.</li>
 * </ul>
 *
 * <p><b>Ledger durability.</b> The ledger is serialized into a {@link SavedData} per dimension
 * and restored on level load, so blocks still revert after a server restart.</p>
 *
 * <p><b>Ownership.</b> Each entry records its caster and cast. Claims are consulted at
 * placement time, a per-owner cap bounds total temporary volume, and {@link #revertNear}
 * lets a breaker revert nearby blocks of owners who are not its allies.</p>
 */
public final class Scheduler {

    /**
     * Static holder only: all timing and ledger state lives in the static fields below and is
     * shared by every dimension.
     */
    private Scheduler() {}

    // ---------------------------------------------------------------- timing

    private record Task(long runAt, int interval, int total, int[] remaining, IntPredicate body) {}

    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Tasks scheduled while tick() is walking TASKS land here, and only join TASKS at the start of
     * the next tick, so a body that calls later or repeat never modifies the list being iterated.
     */
    private static final List<Task> PENDING = new ArrayList<>();
    /**
     * Private tick counter advanced only by tick(). It is not game time and starts at 0.
     */
    private static long now;

    /** Run {@code body} once, {@code delay} ticks from now. */
    public static void later(int delay, Runnable body) {
        // A delay of 0 or less is clamped to 1, so the body runs on the next tick at the earliest
        // and never inside the current one.
        PENDING.add(new Task(now + Math.max(1, delay), 0, 1, new int[]{1},
                n -> { body.run(); return false; }));
    }

    /** Run {@code body} every {@code interval} ticks, {@code times} times (body returns false to stop). */
    public static void repeat(int interval, int times, IntPredicate body) {
        // The first run is one interval away. Because the body runs before the count is checked,
        // times of 0 or less still runs it once.
        PENDING.add(new Task(now + Math.max(1, interval), Math.max(1, interval), times,
                new int[]{times}, body));
    }

    // ---------------------------------------------------------------- ledger

    /**
     * What a temporary block may be broken by. A block that may not be broken still
     * reverts on its own timer.
     */
    public enum BreakPolicy {
        /** Always breakable. */
        ANY,
        /** Never breakable: it only expires. */
        NONE,
        /** Breakable only if the spell marked this block. */
        MARKED_ONLY,
        /** Breakable after N hits. */
        HITS
    }

    /** One block a spell put in the world. Enough to restore exactly what was there. */
    public static final class TempBlock {
        final ResourceKey<Level> dim;
        final BlockPos pos;
        final BlockState placed;
        final BlockState original;
        final long revertAt;
        @Nullable final UUID castId;
        @Nullable final UUID ownerId;
        /** Who may break it, and after how many hits — see {@link BreakPolicy}. */
        final BreakPolicy policy;
        final int hitsNeeded;
        /**
         * Counts refused HITS break attempts. It is the only mutable field and is saved with the
         * entry.
         */
        int hitsTaken;
        /** Whether the spell marked this block {@link BreakPolicy#MARKED_ONLY breakable}. */
        final boolean marked;
        /** Run when the block is broken rather than expiring. */
        @Nullable transient Consumer<BlockPos> onBreak;
        TempBlock(ResourceKey<Level> dim, BlockPos pos, BlockState placed, BlockState original,
                  long revertAt, @Nullable UUID castId, @Nullable UUID ownerId, BreakPolicy policy,
                  int hitsNeeded, boolean marked) {
            this.dim = dim; this.pos = pos; this.placed = placed; this.original = original;
            this.revertAt = revertAt; this.castId = castId; this.ownerId = ownerId;
            this.policy = policy; this.hitsNeeded = hitsNeeded; this.marked = marked;
        }
        public BlockPos pos() { return pos; }
        public BreakPolicy policy() { return policy; }
        public boolean marked() { return marked; }
        @Nullable public UUID castId() { return castId; }
    }

    private record Key(ResourceKey<Level> dim, BlockPos pos) {}

    /**
     * Key and BlockPos compare by value, so lookups work with any position that has the same
     * coordinates. Insertion order keeps revert passes deterministic.
     */
    private static final Map<Key, TempBlock> LEDGER = new LinkedHashMap<>();
    /**
     * Live ledger entries per owner. A mapping is removed when its count would reach zero, so
     * absent means zero.
     */
    private static final Map<UUID, Integer> PER_OWNER = new HashMap<>();

    /** Place a temporary block with the defaults (no owner, breakable by anyone, not marked). */
    public static boolean placeTemporary(ServerLevel level, BlockPos pos, BlockState state, int ticks) {
        return temp(level, pos, state, ticks).place();
    }

    public static boolean placeTemporary(ServerLevel level, BlockPos pos, BlockState state,
                                         int ticks, @Nullable LivingEntity caster) {
        return temp(level, pos, state, ticks).caster(caster).place();
    }

    /**
     * Place a temporary block through a builder: it reverts after {@code ticks} or when its
     * cast is reverted. Finish with {@link Placement#place}.
     *
     * <p>By default anyone may break the block; {@link Placement#policy} and
     * {@link Placement#hits} change that, and {@link Placement#swap} allows replacing
     * breakable solid blocks.
     */
    public static Placement temp(ServerLevel level, BlockPos pos, BlockState state, int ticks) {
        return new Placement(level, pos, state, ticks);
    }

    /** All the knobs {@link #placeTemporary} grows, with its defaults. */
    public static final class Placement {
        private final ServerLevel level;
        private final BlockPos pos;
        private final BlockState state;
        private final int ticks;
        @Nullable private LivingEntity caster;
        @Nullable private UUID castId;
        private BreakPolicy policy = BreakPolicy.ANY;
        private int hits = 1;
        private boolean marked;
        private boolean swap;
        @Nullable private Consumer<BlockPos> onBreak;

        private Placement(ServerLevel level, BlockPos pos, BlockState state, int ticks) {
            this.level = level; this.pos = pos; this.state = state; this.ticks = ticks;
        }

        public Placement caster(@Nullable LivingEntity c) { caster = c; return this; }
        public Placement cast(@Nullable UUID id) { castId = id; return this; }
        public Placement policy(BreakPolicy p) { policy = p; return this; }
        /**
         * Also switches the policy to HITS, and clamps n to at least 1. A later policy() call
         * overrides the policy but keeps this count.
         */
        public Placement hits(int n) { policy = BreakPolicy.HITS; hits = Math.max(1, n); return this; }
        public Placement marked(boolean m) { marked = m; return this; }
        /** May replace a solid, non-air block, as long as it is not unbreakable. */
        public Placement swap(boolean s) { swap = s; return this; }
        public Placement onBreak(@Nullable Consumer<BlockPos> hook) { onBreak = hook; return this; }

        /** @return true when the block was placed and ledgered. */
        public boolean place() {
        BlockState old = level.getBlockState(pos);
        boolean free = old.canBeReplaced() || old.isAir();
        // A negative destroy speed marks an unbreakable block, so swap never replaces one.
        boolean replaceable = swap && old.getDestroySpeed(level, pos) >= 0f;
        if (!free && !replaceable) return false;
        if (!level.isInWorldBounds(pos)) return false;
        // Blocks with a block entity are never replaced, so their contents are never overwritten.
        if (level.getBlockEntity(pos) != null) return false; // containers hold items
        // The position is made immutable so that a caller reusing a mutable position cannot shift
        // the key afterwards.
        Key key = new Key(level.dimension(), pos.immutable());
        if (LEDGER.containsKey(key)) return false; // already a temporary block of ours
        UUID owner = caster == null ? null : caster.getUUID();
        // Only owned placements count against the cap. Unowned ones are never limited.
        if (owner != null && PER_OWNER.getOrDefault(owner, 0) >= LotmConfig.maxLedgerBlocksPerOwner()) {
            return false; // hard cap: no power grows an unbounded footprint
        }
        // The claim check comes last, just before the world is changed, and only when a caster is
        // given.
        if (caster != null && !Claims.canModify(level, caster, pos)) return false;
        // Flag 3 both notifies neighbours and sends the change to clients.
        level.setBlock(pos, state, 3);
        TempBlock tb = new TempBlock(key.dim, key.pos, state, old,
                level.getGameTime() + Math.max(1, ticks), castId, owner, policy, hits, marked);
        tb.onBreak = onBreak;
        LEDGER.put(key, tb);
        if (owner != null) PER_OWNER.merge(owner, 1, Integer::sum);
        LedgerData.dirty(level);
        return true;
        }
    }

    @Nullable
    public static TempBlock ledgerAt(Level level, BlockPos pos) {
        return LEDGER.get(new Key(level.dimension(), pos));
    }

    public static boolean isLedgered(Level level, BlockPos pos) {
        return ledgerAt(level, pos) != null;
    }

    /** Revert one ledgered block if its chunk is loaded. */
    public static boolean revertNow(ServerLevel level, BlockPos pos) {
        TempBlock tb = LEDGER.get(new Key(level.dimension(), pos));
        // An entry in an unloaded chunk is left in the ledger and false is returned.
        if (tb == null || !level.isLoaded(pos)) {
            return false;
        }
        restore(level, tb);
        forget(tb);
        return true;
    }

    /**
     * Restore every loaded, owned ledger block within {@code radius} of {@code at} in this
     * dimension, except the breaker's own blocks and those of its allies. Returns how many
     * were reverted.
     */
    public static int revertNear(ServerLevel level, Vec3 at, double radius, LivingEntity friendly) {
        List<TempBlock> snapshot = new ArrayList<>();
        for (var tb : LEDGER.values()) {
            if (tb.dim != level.dimension() || tb.ownerId == null || tb.ownerId.equals(friendly.getUUID())) {
                continue;
            }
            // Squared distances to the block centre. A radius of 3 reverts blocks whose centre is
            // within 9 squared units.
            if (tb.pos.distToCenterSqr(at) > radius * radius || !level.isLoaded(tb.pos)) {
                continue;
            }
            // The ally check only runs when the owner is present in this level. An absent owner's
            // blocks are reverted.
            if (level.getEntity(tb.ownerId) instanceof LivingEntity owner && Allies.isAlly(owner, friendly)) {
                continue; // ally's blocks stay
            }
            restore(level, tb);
            snapshot.add(tb);
        }
        // Entries are forgotten after the loop, because removing from LEDGER during iteration
        // would fail.
        snapshot.forEach(Scheduler::forget);
        return snapshot.size();
    }

    /** Revert every block one cast ledgered, wherever it is loaded. */
    public static void revertCast(MinecraftServer server, UUID castId) {
        var it = LEDGER.values().iterator();
        List<TempBlock> snapshot = new ArrayList<>();
        while (it.hasNext()) {
            TempBlock tb = it.next();
            if (castId.equals(tb.castId)) {
                ServerLevel lvl = server.getLevel(tb.dim);
                if (lvl != null && lvl.isLoaded(tb.pos)) {
                    restore(lvl, tb);
                    snapshot.add(tb);
                }
            }
        }
        snapshot.forEach(Scheduler::forget);
        // expire whatever of the cast could not be restored now (unloaded) — it must never dangle
        List<TempBlock> rest = new ArrayList<>();
        for (var tb : LEDGER.values()) {
            if (castId.equals(tb.castId)) {
                rest.add(tb);
            }
        }
        for (TempBlock tb : rest) {
            TempBlock expired = new TempBlock(tb.dim, tb.pos, tb.placed, tb.original, 0,
                    tb.castId, tb.ownerId, tb.policy, tb.hitsNeeded, tb.marked);
            // The same key replaces the entry, so PER_OWNER stays correct. A revertAt of 0 means
            // the next revert check in tick() restores the block once its chunk loads.
            LEDGER.put(new Key(tb.dim, tb.pos), expired);
        }
    }

    public static int countForCast(UUID castId) {
        int n = 0;
        for (var tb : LEDGER.values()) {
            if (castId.equals(tb.castId)) {
                n++;
            }
        }
        return n;
    }

    public static int countForOwner(UUID ownerId) {
        return PER_OWNER.getOrDefault(ownerId, 0);
    }

    /**
     * Break a temporary block under its {@link BreakPolicy}: ANY always breaks, NONE never,
     * MARKED_ONLY only marked blocks, HITS after enough hits (each call counts one hit).
     * Returns true when the block was broken and reverted, so callers know whether to fire
     * break feedback.
     */
    public static boolean tryBreak(ServerLevel level, TempBlock b) {
        boolean allowed = switch (b.policy) {
            case ANY -> true;
            case NONE -> false;
            case MARKED_ONLY -> b.marked;
            // Every refused call still counts a hit, e.g. with hitsNeeded 3 the third call breaks
            // the block.
            case HITS -> ++b.hitsTaken >= b.hitsNeeded;
        };
        if (!allowed) {
            return false;
        }
        restore(level, b);
        forget(b);
        // The hook runs after the entry is forgotten, so it sees the position as no longer
        // ledgered. Hook exceptions are swallowed so the break still reports true.
        if (b.onBreak != null) {
            try {
                b.onBreak.accept(b.pos);
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    private static void forget(TempBlock b) {
        // PER_OWNER is decremented only if an entry was actually removed, so forgetting the same
        // block twice counts once.
        if (LEDGER.remove(new Key(b.dim, b.pos)) != null && b.ownerId != null) {
            PER_OWNER.computeIfPresent(b.ownerId, (k, v) -> v <= 1 ? null : v - 1);
        }
    }

    private static void restore(ServerLevel level, TempBlock b) {
        // only replace ours — never clobber whatever replaced it (player build, fire, block update)
        BlockState current = level.getBlockState(b.pos);
        // Only the block type is compared, so a placed block whose properties changed since
        // placement is still reverted.
        if (current.getBlock() == b.placed.getBlock()) {
            level.setBlock(b.pos, b.original, 3);
        }
        // The ledger is marked dirty even when the world was left untouched, because the caller
        // always forgets the entry next.
        LedgerData.dirty(level);
    }

    /** Call once per server tick. */
    public static void tick(MinecraftServer server) {
        now++;
        // Draining PENDING first makes last tick's scheduled and rescheduled tasks eligible this
        // tick.
        TASKS.addAll(PENDING);
        PENDING.clear();

        Iterator<Task> it = TASKS.iterator();
        while (it.hasNext()) {
            Task t = it.next();
            if (t.runAt > now) {
                continue;
            }
            it.remove();
            boolean again;
            try {
                // A thrown exception counts as returning false and ends a repeating task.
                again = t.body.test(t.total - t.remaining[0]);
            } catch (Exception e) {
                LotmMod.LOGGER.debug("Scheduled ability task failed", e);
                again = false;
            }
            t.remaining[0]--;
            // A rescheduled task keeps the same remaining array, so the countdown carries over.
            if (again && t.interval > 0 && t.remaining[0] > 0) {
                PENDING.add(new Task(now + t.interval, t.interval, t.total, t.remaining, t.body));
            }
        }

        if (!LEDGER.isEmpty() && now % 5 == 0) { // revert check 4× per second is plenty
            // Every entry's revertAt is checked against the overworld's game time, whichever
            // dimension it is in.
            long gameTime = server.overworld().getGameTime();
            List<TempBlock> snapshot = new ArrayList<>();
            for (var tb : LEDGER.values()) {
                if (tb.revertAt > gameTime) {
                    continue;
                }
                ServerLevel level = server.getLevel(tb.dim);
                if (level == null) {
                    snapshot.add(tb); // dimension gone — expire it rather than carry it forever
                    continue;
                }
                if (!level.isLoaded(tb.pos)) {
                    continue; // wait until the chunk is loaded
                }
                restore(level, tb);
                snapshot.add(tb);
            }
            snapshot.forEach(Scheduler::forget);
        }
    }

    /**
     * Server stop: revert every loaded ledger block. Unloaded entries stay in the ledger so
     * the {@link LedgerData} SavedData still holds them and the next world load retries the
     * revert.
     */
    public static void shutdown(MinecraftServer server) {
        List<TempBlock> snapshot = new ArrayList<>();
        for (var tb : LEDGER.values()) {
            ServerLevel level = server.getLevel(tb.dim);
            if (level != null && level.isLoaded(tb.pos)) {
                restore(level, tb);
                snapshot.add(tb);
            }
        }
        snapshot.forEach(Scheduler::forget);
        // mark every dimension's store dirty so the remaining entries get saved
        for (ServerLevel lvl : server.getAllLevels()) {
            LedgerData.dirty(lvl);
        }
        // Scheduled tasks are dropped, not run, and are never saved.
        TASKS.clear();
        PENDING.clear();
    }

    // ---------------------------------------------------------------- saved ledger

    /**
     * Per-dimension ledger store. One entry is serialized per stored {@link TempBlock} of this
     * dimension, flushed from the shared in-memory {@link #LEDGER} on save, so the blocks are
     * restored on the next load. Entries stay dimension-separated even though the shared
     * structures span all dimensions.
     */
    public static final class LedgerData extends SavedData {
        /**
         * One name serves every dimension, because each ServerLevel has its own data storage.
         */
        private static final String NAME = "lotm_ledger";

        /**
         * This object holds no entries itself. The shared LEDGER, filtered by this dimension, is
         * what gets saved.
         */
        private final ResourceKey<Level> dim;

        private LedgerData(ResourceKey<Level> dim) {
            this.dim = dim;
        }

        /** The store for one dimension, creating (and deserializing into the live ledger) on first use. */
        static LedgerData get(ServerLevel level) {
            ResourceKey<Level> d = level.dimension();
            HolderLookup.Provider lookup = level.registryAccess();
            // Loading has a side effect: it fills LEDGER and PER_OWNER. computeIfAbsent runs it
            // only once per storage instance.
            return level.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(() -> new LedgerData(d), (tag, lookups) -> load(d, lookup, tag)),
                    NAME);
        }

        /** Mark dirty. Swallows a late call during server shutdown, when storage is torn down. */
        static void dirty(ServerLevel level) {
            // get may itself trigger the first load of this dimension's entries.
            try {
                get(level).setDirty();
            } catch (Exception ignored) {
                // storage may be gone during shutdown teardown
            }
        }

        private static LedgerData load(ResourceKey<Level> dim, HolderLookup.Provider lookup, CompoundTag tag) {
            LedgerData d = new LedgerData(dim);
            net.minecraft.core.HolderLookup.RegistryLookup<Block> blocks = lookup.lookupOrThrow(Registries.BLOCK);
            // 10 is the NBT compound tag type, so entries of any other type are ignored.
            ListTag list = tag.getList("entries", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.getCompound(i);
                BlockPos pos = NbtUtils.readBlockPos(e, "pos").orElse(null);
                if (pos == null) {
                    continue; // corrupt entry — skip rather than resurrect garbage
                }
                BlockState placed = NbtUtils.readBlockState(blocks, e.getCompound("placed"));
                BlockState original = NbtUtils.readBlockState(blocks, e.getCompound("original"));
                UUID castId = e.hasUUID("cast") ? e.getUUID("cast") : null;
                UUID ownerId = e.hasUUID("owner") ? e.getUUID("owner") : null;
                BreakPolicy policy;
                try {
                    policy = BreakPolicy.valueOf(e.getString("policy"));
                } catch (IllegalArgumentException ignored) {
                    policy = BreakPolicy.ANY; // unknown policy — the safe default
                }
                TempBlock tb = new TempBlock(dim, pos, placed, original, e.getLong("revert_at"),
                        castId, ownerId, policy, Math.max(1, e.getInt("hits")), e.getBoolean("marked"));
                tb.hitsTaken = e.getInt("hits_taken");
                // rebuild the shared in-memory ledger + per-owner counts this restored block represents,
                // so the scheduler ticks/reverts it normally; an existing live entry is kept
                Key k = new Key(dim, pos);
                // putIfAbsent keeps a live entry already in memory. The owner count rises only
                // when this load actually added the entry.
                if (LEDGER.putIfAbsent(k, tb) == null && ownerId != null) {
                    PER_OWNER.merge(ownerId, 1, Integer::sum);
                }
            }
            return d;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            // flush the live in-memory ledger for this dimension — it is the source of truth while
            // the server runs (the temporary block is already IN the world; losing this entry means
            // it becomes permanent scaffolding)
            for (var tb : LEDGER.values()) {
                if (!tb.dim.equals(dim)) {
                    continue;
                }
                CompoundTag e = new CompoundTag();
                e.put("pos", NbtUtils.writeBlockPos(tb.pos));
                e.put("placed", NbtUtils.writeBlockState(tb.placed));
                e.put("original", NbtUtils.writeBlockState(tb.original));
                e.putLong("revert_at", tb.revertAt);
                if (tb.castId != null) {
                    e.putUUID("cast", tb.castId);
                }
                if (tb.ownerId != null) {
                    e.putUUID("owner", tb.ownerId);
                }
                e.putString("policy", tb.policy.name());
                e.putInt("hits", tb.hitsNeeded);
                e.putInt("hits_taken", tb.hitsTaken);
                e.putBoolean("marked", tb.marked);
                list.add(e);
            }
            tag.put("entries", list);
            return tag;
        }
    }

    /**
     * Ensure a level's ledger {@link SavedData} is created and its entries restored into the live
     * map, without waiting for the first placement to touch it.
     */
    public static void loadLevel(ServerLevel level) {
        LedgerData.get(level);
    }

    /**
     * Simulate a server restart for one dimension by destructive reload: serialize the dimension
     * through the same save path a disk write uses, drop the in-memory entries, then rebuild them by
     * re-running the load path, without unloading the level.
     */
    public static void simulateRestart(ServerLevel level) {
        LedgerData data = LedgerData.get(level);
        // This is serialized before anything is dropped, so the saved copy still holds every entry
        // of this dimension.
        CompoundTag saved = data.save(new CompoundTag(), level.registryAccess());
        // drop the in-memory entries for this dimension, as a restart would lose them
        List<TempBlock> mine = new ArrayList<>();
        for (var tb : LEDGER.values()) {
            if (tb.dim.equals(level.dimension())) {
                mine.add(tb);
            }
        }
        // Only memory is dropped: the blocks stay in the world. Hooks and anything not saved are
        // lost, as in a real restart.
        mine.forEach(Scheduler::forget);
        // rebuild from the serialized form, exactly as a fresh load would
        LedgerData.load(level.dimension(), level.registryAccess(), saved);
    }

    /** Wipe all tasks and ledger state. */
    public static void clearAll() {
        // Placed blocks are not restored, so any temporary block still in the world stays there
        // permanently.
        LEDGER.clear();
        PER_OWNER.clear();
        TASKS.clear();
        PENDING.clear();
    }
}
