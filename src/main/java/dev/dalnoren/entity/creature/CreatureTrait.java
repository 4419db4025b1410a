package dev.dalnoren.entity.creature;

import dev.dalnoren.data.CreatureCatalog;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;

import org.jetbrains.annotations.Nullable;

/**
 * A composable behavior attached to a LotmCreature. Every hook defaults to a no-op; traits implement
 * only what they need.
 */
public interface CreatureTrait {

    /** Register goals/targets. */
    default void addGoals(LotmCreature c) {}

    /** Spawn-time setup. */
    default void onSpawn(LotmCreature c, MobSpawnType reason) {}

    /** Per-tick hook. */
    default void tick(LotmCreature c) {}

    /** Modify incoming damage. */
    default float modifyIncoming(LotmCreature c, DamageSource source, float amount) { return amount; }

    /** Post-hurt hook. */
    default void onHurt(LotmCreature c, DamageSource source, float amount) {}

    /** Return true to cancel this death. */
    default boolean preventDeath(LotmCreature c, DamageSource source) { return false; }

    /** Death hook. */
    default void onDeath(LotmCreature c, DamageSource source) {}

    /** After a melee swing lands. */
    default void onMeleeHit(LotmCreature c, LivingEntity target) {}

    /** After one of the creature's abilities is cast; the target may be null. */
    default void onCast(LotmCreature c, CreatureCatalog.AbilityUse use,
                        @Nullable LivingEntity target) {}

    /** Whether the creature may target this entity at all. */
    default boolean mayTarget(LotmCreature c, LivingEntity target) { return true; }

    /**
     * Writes this trait's state into the creature's tag; load must read back the same keys that
     * save writes.
     */
    default void save(LotmCreature c, CompoundTag tag) {}

    /**
     * Reads state written by save; should cope with a tag that lacks those keys.
     */
    default void load(LotmCreature c, CompoundTag tag) {}
}
