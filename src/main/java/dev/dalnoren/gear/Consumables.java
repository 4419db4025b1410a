package dev.dalnoren.gear;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Timed statuses granted by consumables, and the checks that also count
 * socketed items and full gear sets.
 */
public final class Consumables {
    /** Status token for astral-plane shelter. */
    public static final String ASTRAL_SHELTER = "astral_shelter";
    /** Status token for a stabilized state. */
    public static final String STABILIZED = "stabilized";

    private Consumables() {
    }

    /** Hold a consumable's status for a window, measured in server seconds. */
    public static void grant(ServerPlayer sp, String status, int seconds) {
        BeyonderData d = BeyonderManager.get(sp);
        // Expiry is in game-time ticks, 20 per second. The long multiply avoids int overflow; for
        // example, 30 s expires 600 ticks from now.
        d.setStatus(status, sp.level().getGameTime() + seconds * 20L, 1f);
        BeyonderManager.sync(sp);
    }

    public static boolean has(ServerPlayer sp, String status) {
        return BeyonderManager.get(sp).hasStatus(status, sp.level().getGameTime());
    }

    /**
     * Any one of the three sources is enough.
     */
    public static boolean astralShelter(ServerPlayer sp) {
        // A socketed starmetal ingot or a full starmetal set also shelters.
        return has(sp, ASTRAL_SHELTER)
                || Sockets.count(sp, "starmetal_ingot") > 0
                || Gear.fullSet(sp) == GearTier.STARMETAL;
    }

    public static boolean stabilized(ServerPlayer sp) {
        // A socketed origin dust counts as well.
        return has(sp, STABILIZED) || Sockets.count(sp, "origin_dust") > 0;
    }

    private static final String DOSES = "lotm_tincture_doses";
    private static final String DOSE_DAY = "lotm_tincture_day";

    /**
     * Dose attenuation for tinctures: the first dose of a day is full
     * strength, the n-th is 1/n (1, ½, ⅓, …). Returns the factor for this
     * dose and advances the daily count.
     */
    public static float dose(ServerPlayer sp) {
        // Day time advances 24000 ticks per day. Any change in the day index, forward or back,
        // resets the count.
        long day = sp.level().getDayTime() / 24000L;
        CompoundTag tag = sp.getPersistentData();
        // The day is stored plus one so a missing tag (0) never matches.
        if (tag.getLong(DOSE_DAY) != day + 1) {
            tag.putLong(DOSE_DAY, day + 1);
            tag.putInt(DOSES, 0);
        }
        int n = tag.getInt(DOSES);
        tag.putInt(DOSES, n + 1);
        // For example, n = 0 gives 1, and n = 2 (the third dose) gives 1/3.
        return 1f / (1 + n);
    }
}
