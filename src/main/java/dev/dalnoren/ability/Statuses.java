/*
 * Keeps named, timed statuses on living entities, each an absolute end game time plus a float
 * value. Players go through their BeyonderData attachment; any other entity keeps one child
 * compound per status under its persistent NBT, holding "end" and "v". has and remainingTicks
 * compare that end against the level's current game time.
 */
package dev.dalnoren.ability;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.registry.ModAttachments;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Timed status effects on one entity: stored in {@link BeyonderData} for players and in the
 * entity's persistent NBT for everything else.
 */
public final class Statuses {
    private Statuses() {
    }

    public static final String SILENCE = "silence";
    public static final String WARD_SUBSTITUTE = "ward_substitute";
    public static final String WARD_REDUCE = "ward_reduce";
    public static final String WARD_REFLECT = "ward_reflect";
    public static final String WARD_UNDYING = "ward_undying";
    public static final String WARD_PROJECTILE = "ward_projectile";
    public static final String WARD_MENTAL = "ward_mental";
    public static final String WARD_FIRE = "ward_fire";
    public static final String CURSE = "curse";
    public static final String MISFORTUNE = "misfortune";
    public static final String BLESSING = "blessing";
    public static final String UNDYING_COOLDOWN = "undying_cooldown";
    public static final String ROOTED = "rooted";
    public static final String ASLEEP = "asleep";
    public static final String CALM = "calm";
    public static final String EXPOSED = "exposed";
    public static final String TORMENT = "torment";
    public static final String TIME_WORM = "time_worm";
    public static final String WARD_PAPER = "ward_paper";

    private static final String TAG = "lotm_status";

    public static boolean has(LivingEntity entity, String key) {
        long now = entity.level().getGameTime();
        if (entity instanceof Player player) {
            return player.getData(ModAttachments.BEYONDER).hasStatus(key, now);
        }
        CompoundTag root = entity.getPersistentData().getCompound(TAG);
        // Active only while the end is strictly later than now, so a status set for 0 ticks is
        // never seen as active.
        return root.contains(key) && root.getCompound(key).getLong("end") > now;
    }

    public static float value(LivingEntity entity, String key) {
        if (entity instanceof Player player) {
            return player.getData(ModAttachments.BEYONDER).statusValue(key);
        }
        // Reads the value without checking expiry; an absent entry reads as an empty compound,
        // giving 0.
        return entity.getPersistentData().getCompound(TAG).getCompound(key).getFloat("v");
    }

    public static void set(LivingEntity entity, String key, int ticks, float value) {
        // With game time 1000 and ticks 200 the status ends at 1200; calling again replaces both
        // end and value.
        long end = entity.level().getGameTime() + ticks;
        if (entity instanceof Player player) {
            BeyonderData data = player.getData(ModAttachments.BEYONDER);
            data.setStatus(key, end, value);
        } else {
            CompoundTag root = entity.getPersistentData();
            CompoundTag all = root.getCompound(TAG);
            CompoundTag s = new CompoundTag();
            s.putLong("end", end);
            s.putFloat("v", value);
            all.put(key, s);
            // Written back because an absent status tag is read as a fresh compound not attached
            // to the entity data.
            root.put(TAG, all);
        }
    }

    public static void setValue(LivingEntity entity, String key, float value) {
        if (entity instanceof Player player) {
            player.getData(ModAttachments.BEYONDER).setStatusValue(key, value);
        } else {
            CompoundTag root = entity.getPersistentData();
            CompoundTag all = root.getCompound(TAG);
            // Only an existing entry is changed, so this never creates a status without an end.
            if (all.contains(key)) {
                all.getCompound(key).putFloat("v", value);
            }
        }
    }

    public static void remove(LivingEntity entity, String key) {
        if (entity instanceof Player player) {
            player.getData(ModAttachments.BEYONDER).removeStatus(key);
        } else {
            CompoundTag all = entity.getPersistentData().getCompound(TAG);
            // An entity with no status tag reads an empty compound, leaving nothing to remove.
            if (!all.isEmpty()) {
                all.remove(key);
            }
        }
    }

    public static int remainingTicks(LivingEntity entity, String key) {
        long now = entity.level().getGameTime();
        long end;
        if (entity instanceof Player player) {
            end = player.getData(ModAttachments.BEYONDER).statusEnd(key);
        } else {
            end = entity.getPersistentData().getCompound(TAG).getCompound(key).getLong("end");
        }
        // Clamped at zero, so expired or never-set statuses give 0; an end of 1200 at time 1000
        // gives 200.
        return (int) Math.max(0, end - now);
    }
}
