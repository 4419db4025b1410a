package dev.dalnoren.ability;

import dev.dalnoren.beyonder.BeyonderStats;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Everything an effect needs: level, caster, ability, power, params, plus shared geometry helpers
 * (eye position, look ray, raycast, target scan).
 */
public final class AbilityContext {
    public final ServerLevel level;
    public final LivingEntity caster;
    public final Ability ability;
    public final int casterSequence;
    public final float power;
    /**
     * Selected variant id, already resolved against the ability (and gated by the caster's sequence);
     * null when the ability has no variants.
     */
    @Nullable
    public final String variant;
    /** Unique identity of this cast. */
    public final UUID castId = UUID.randomUUID();
    @Nullable
    private final LivingEntity presetTarget;
    /**
     * The variant is final, so this cache can never go stale once built.
     */
    private Params variantParams; // lazily built params for the variant — see {@link #p()}

    /**
     * Constructor without an explicit variant; the ability's default variant is used.
     */
    public AbilityContext(ServerLevel level, LivingEntity caster, Ability ability, int casterSequence,
            float power, @Nullable LivingEntity presetTarget) {
        this(level, caster, ability, casterSequence, power, presetTarget, null);
    }

    public AbilityContext(ServerLevel level, LivingEntity caster, Ability ability, int casterSequence,
            float power, @Nullable LivingEntity presetTarget, @Nullable String variant) {
        this.level = level;
        this.caster = caster;
        this.ability = ability;
        this.casterSequence = casterSequence;
        this.power = power;
        this.presetTarget = presetTarget;
        // The variant is resolved once, here. A null request becomes the default, and a variant
        // locked at casterSequence is swapped for the first open one.
        this.variant = ability.resolveVariant(variant, casterSequence);
    }

    /**
     * The effective params: the ability's params, or their variant-specific form when a variant is selected.
     */
    public Params p() {
        if (variant == null) return ability.params();
        // Built on the first call only and reused by later calls.
        if (variantParams == null) variantParams = ability.params().forVariant(variant);
        return variantParams;
    }

    /** Multiplier applied to this ability's damage; default 1. */
    public float damageScale = 1f;
    /** Optional position override. */
    @Nullable
    public Vec3 presetPos;
    /** Optional launch-direction override. */
    @Nullable
    public Vec3 presetDir;

    /** Power-scaled damage given the caster's sequence. */
    public float scaled(float base) {
        // Example: base 4, power 1.5, damageMultiplier 2 and damageScale 1 give 12.
        return base * power * BeyonderStats.damageMultiplier(casterSequence) * damageScale;
    }

    /**
     * Payload/beam colour: the params' {@code color} when set, else the pathway's colour.
     */
    public int color() {
        return (int) p().color("color").orElseGet(() -> { // default purple
            Pathway pw = PathwayRegistry.get(ability.pathway());
            return pw == null ? 0xAA88FF : pw.color();
        });
    }

    public boolean isPlayer() {
        return caster instanceof ServerPlayer;
    }

    @Nullable
    public ServerPlayer player() {
        return caster instanceof ServerPlayer sp ? sp : null;
    }

    public Vec3 eye() {
        return caster.getEyePosition();
    }

    /**
     * Unit look vector: the preset direction if set, else toward the preset target for mobs,
     * else the caster's view vector.
     */
    public Vec3 look() {
        // The preset direction is returned as given. lookBlock, lookPos and findTarget scale it by
        // range, so a non-unit vector stretches or shrinks the reach.
        if (presetDir != null) {
            return presetDir;
        }
        // Mobs aim at their preset target.
        if (presetTarget != null && !(caster instanceof ServerPlayer)) {
            return presetTarget.getBoundingBox().getCenter().subtract(eye()).normalize();
        }
        return caster.getViewVector(1f);
    }

    /** Raycast along the look vector for a block. */
    public BlockHitResult lookBlock(double range) {
        Vec3 from = eye();
        Vec3 to = from.add(look().scale(range));
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
    }

    /** Point the caster is looking at within range: the block hit, or the end of the ray on a miss. */
    public Vec3 lookPos(double range) {
        BlockHitResult hit = lookBlock(range);
        if (hit.getType() == HitResult.Type.BLOCK) {
            return hit.getLocation();
        }
        return eye().add(look().scale(range));
    }

    /**
     * Find the entity the caster is aiming at: the preset target when alive and in range, else a ray
     * pick clipped at the first block, then a second pick with padded bounding boxes.
     */
    @Nullable
    public LivingEntity findTarget(double range, boolean harmful) {
        // Allows 2 blocks of slack, so with range 10 a preset target up to 12 blocks away is still
        // used.
        if (presetTarget != null && presetTarget.isAlive()
                && presetTarget.distanceTo(caster) <= range + 2) {
            return presetTarget;
        }
        Vec3 from = eye();
        Vec3 dir = look();
        Vec3 to = from.add(dir.scale(range));

        BlockHitResult block = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Shortening the ray to the first block hit keeps targets behind walls from being picked.
        if (block.getType() != HitResult.Type.MISS) {
            to = block.getLocation();
        }

        // The search box spans the whole swept ray plus 1.5 blocks on every side.
        AABB box = caster.getBoundingBox().expandTowards(to.subtract(from)).inflate(1.5);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(caster, from, to, box,
                // Alive non-spectator living entities other than the caster; harmful abilities
                // also skip entities the caster may not harm.
                e -> e instanceof LivingEntity le && le.isAlive() && !e.isSpectator() && e != caster
                        && (!harmful || Allies.canHarm(caster, e)),
                range * range);
        if (hit == null) {
            // This fallback runs only when the first pick finds nothing. It searches a box one
            // block wider and also requires the candidate's box, grown by 0.6, to cross the full
            // unclipped ray.
            hit = ProjectileUtil.getEntityHitResult(caster, from, to, box.inflate(1.0),
                    e -> e instanceof LivingEntity le && le.isAlive() && !e.isSpectator() && e != caster
                            && e.getBoundingBox().inflate(0.6).clip(from, from.add(dir.scale(range))).isPresent()
                            && (!harmful || Allies.canHarm(caster, e)),
                    range * range);
        }
        Entity e = hit == null ? null : hit.getEntity();
        // Any non-living hit result yields null.
        return e instanceof LivingEntity le ? le : null;
    }

    /** The preset target, or null. */
    @Nullable
    public LivingEntity presetTarget() {
        return presetTarget;
    }
}
