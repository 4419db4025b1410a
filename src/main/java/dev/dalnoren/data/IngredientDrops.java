/*
 * Decides whether a mob kill awards a given ingredient to the player credited with it, combining a
 * sequence gate, a random roll and an optional per-ingredient pity counter kept in the player's
 * persistent data.
 */
package dev.dalnoren.data;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Scoped mob ingredient drop rules. */
public final class IngredientDrops {
    /**
     * Compound in the player's persistent data mapping each ingredient id to its count of
     * consecutive pity misses.
     */
    public static final String PITY_TAG = "lotm_ingredient_pity";

    private IngredientDrops() {}

    /** Player responsible for the kill, if any. */
    public static @Nullable ServerPlayer killer(
            LivingEntity dead,
            DamageSource source) {
        // The player the damage source credits wins; otherwise the dead mob's kill credit is used
        // when it is a player.
        if (source.getEntity() instanceof ServerPlayer player) return player;
        return dead.getKillCredit() instanceof ServerPlayer creditPlayer
                ? creditPlayer : null;
    }

    /** The player's sequence, or 10 for a missing or non-Beyonder player. */
    public static int sequenceOf(@Nullable ServerPlayer player) {
        if (player == null) return 10;
        BeyonderData d = BeyonderManager.get(player);
        return d != null && d.isBeyonder() ? d.sequence() : 10;
    }

    /** Whether this killer gets this ingredient under its own rate.
     * {@code pity} counts misses toward a guaranteed drop. */
    public static boolean roll(
            @Nullable ServerPlayer killer,
            IngredientInfo info, float chance, RandomSource random, boolean pity) {
        // A killer the sequence gate rejects never rolls and never touches the pity counter.
        if (killer == null || !IngredientSources.killerMayGet(sequenceOf(killer), info)) return false;
        CompoundTag tag = killer.getPersistentData().getCompound(PITY_TAG);
        if (random.nextFloat() < chance) {
            // A successful roll clears that ingredient's miss count.
            if (tag.contains(info.id())) {
                tag.remove(info.id());
                killer.getPersistentData().put(PITY_TAG, tag);
            }
            return true;
        }
        if (!pity) return false;
        // If pity() returned 5, four misses are stored and the fifth returns true and clears the
        // entry.
        int misses = tag.getInt(info.id()) + 1;
        boolean guaranteed = misses >= IngredientSources.pity();
        if (guaranteed) tag.remove(info.id());
        else tag.putInt(info.id(), misses);
        // Written back because getCompound returns a new empty tag, not one stored in the data,
        // when none exists yet.
        killer.getPersistentData().put(PITY_TAG, tag);
        return guaranteed;
    }
}
