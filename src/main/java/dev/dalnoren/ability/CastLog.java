package dev.dalnoren.ability;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Short global log of recent ability casts (dimension, position, ability, caster and time).
 * Capped at a fixed number of entries, newest first.
 */
public final class CastLog {

    /**
     * The ability is kept as its id and looked up again when read, so an entry whose id no longer
     * resolves is skipped there.
     */
    private record Entry(ResourceKey<Level> dim, Vec3 pos, String ability, UUID caster, long time) {}

    private static final int MAX = 64;
    private static final Deque<Entry> RECENT = new ArrayDeque<>();

    private CastLog() {}

    /** Adds a cast to the front of the log, dropping the oldest entries past the cap. */
    public static void record(LivingEntity caster, Ability a) {
        RECENT.addFirst(new Entry(caster.level().dimension(), caster.position(), a.id(), caster.getUUID(),
                caster.level().getGameTime()));
        while (RECENT.size() > MAX) RECENT.removeLast();
    }

    /** The freshest qualifying cast near {@code viewer} within the last {@code ticks}, if any. */
    @Nullable
    public static Ability lastSeen(ServerLevel level, LivingEntity viewer, double range, long ticks) {
        long now = level.getGameTime();
        for (Entry e : RECENT) {
            // Entries run newest first, so the first one older than the window means every later
            // one is too; stop rather than skip.
            if (now - e.time > ticks) break;
            if (e.dim != level.dimension()) continue;
            if (e.caster.equals(viewer.getUUID())) continue; // your own casts aren't news
            if (e.pos.distanceTo(viewer.position()) > range) continue;
            Ability a = AbilityRegistry.get(e.ability);
            // Toggles and non-castable abilities are never returned, even when they are the most
            // recent nearby cast.
            if (a == null || !a.isCastable() || a.isToggle()) continue;
            if (AbilityRegistry.isAuthority(a)) continue;    // never hand out authority
            return a;
        }
        return null;
    }

    /** Empties the log. */
    public static void clear() {
        RECENT.clear();
    }
}
