package dev.dalnoren.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Damage types for the mod's damage, with helpers that build their sources.
 */
public final class ModDamageTypes {

    /** A generic beyonder strike. */
    public static final ResourceKey<DamageType> BEYONDER = key("beyonder");

    /** Mental damage. */
    public static final ResourceKey<DamageType> MENTAL = key("mental");

    /** Damage from losing control. */
    public static final ResourceKey<DamageType> LOST_CONTROL = key("lost_control");

    private ModDamageTypes() {}

    /**
     * Only keys are made here. source() looks each one up in the damage type data registry, so
     * every key needs a matching data entry.
     */
    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("lotm", name));
    }

    /** A beyonder-caused source, attributed when {@code cause} is given. */
    public static DamageSource beyonder(Level level, @Nullable Entity direct, @Nullable Entity cause) {
        // direct is the entity that landed the hit, and cause is the one credited. Either may be
        // null.
        return level.damageSources().source(BEYONDER, direct, cause);
    }

    /** Mental damage attributed to {@code cause}, which is both direct and causing entity. */
    public static DamageSource mental(Level level, @Nullable Entity cause) {
        // Passing cause twice credits one entity as both the direct and the causing source.
        return level.damageSources().source(MENTAL, cause, cause);
    }

    /** Loss-of-control damage with no attacker. */
    public static DamageSource lostControl(Level level) {
        // With no entity given, the damage is credited to nobody.
        return level.damageSources().source(LOST_CONTROL);
    }
}
