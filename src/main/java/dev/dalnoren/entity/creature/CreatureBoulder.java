/*
 * A projectile that flies under its own drag and gravity and, on its first block or entity hit,
 * damages and shoves the living entities around the hit point, then removes itself. On the server,
 * tick checks the lifetime and casts a ray along the motion, with canHitEntity deciding which
 * entities can stop it; a hit hands off to impact, which does the area damage, knockback,
 * particles and sounds. Only SIZE is synced to clients, where it sets particle height and count;
 * damage and radius exist only on the server and are never written to NBT.
 */
package dev.dalnoren.entity.creature;

import dev.dalnoren.ability.Allies;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.registry.ModDamageTypes;
import dev.dalnoren.registry.ModEntities;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A thrown stone that damages and knocks back living entities around the point of impact. */
public class CreatureBoulder extends Projectile {

    /** Downward acceleration per tick. */
    public static final double GRAVITY = 0.05;
    /**
     * Read on both sides: clients use it for trail particle height, the server for the impact
     * particle count.
     */
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(CreatureBoulder.class, EntityDataSerializers.FLOAT);

    /**
     * Used as-is when the entity is built through the type-only constructor; the owner constructor
     * overwrites both.
     */
    private float damage = 6.0F;
    private float radius = 2.0F;
    /**
     * Server-side age in ticks; with the pre-increment below, the boulder is discarded on its
     * 201st tick, about 10 seconds at 20 ticks per second.
     */
    private int life;

    public CreatureBoulder(EntityType<? extends CreatureBoulder> type, Level level) { super(type, level); }

    public CreatureBoulder(Level level, LivingEntity owner, float damage, float radius, float size) {
        this(ModEntities.CREATURE_BOULDER.get(), level);
        setOwner(owner);
        this.damage = damage;
        this.radius = radius;
        entityData.set(SIZE, size);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(SIZE, 1.0F); }
    public float size() { return entityData.get(SIZE); }

    @Override
    public void tick() {
        super.tick();
        // Captured before the hit check so the position step and the drag below both use the
        // velocity from the start of the tick.
        Vec3 motion = getDeltaMovement();
        if (!level().isClientSide) {
            if (++life > 200) { discard(); return; }
            // Casts along the current motion vector; block hits also end the flight, and entity
            // hits pass only the canHitEntity filter.
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            // Returning here skips the position step, so the boulder never moves past its impact
            // point.
            if (hit.getType() != HitResult.Type.MISS) { impact(hit.getLocation()); return; }
        }
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        // Horizontal speed keeps 99.5% per tick while gravity subtracts 0.05: a motion of (1, 0,
        // 0) becomes (0.995, -0.05, 0), then (0.990, -0.10, 0).
        setDeltaMovement(motion.x * 0.995, motion.y - GRAVITY, motion.z * 0.995);
        if (level().isClientSide && tickCount % 2 == 0) {
            level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLED_DEEPSLATE.defaultBlockState()),
                    getX(), getY() + size() * 0.5, getZ(), 0, 0, 0);
        }
    }

    /**
     * A null or non-living owner skips the ally test, so anything living except the owner and
     * spectators can stop the boulder.
     */
    protected boolean canHitEntity(Entity target) {
        Entity owner = getOwner();
        return target != owner && target instanceof LivingEntity
                && !target.isSpectator()
                && (!(owner instanceof LivingEntity lo) || Allies.canHarm(lo, target));
    }

    private void impact(Vec3 at) {
        if (!(level() instanceof ServerLevel s)) { return; }
        Entity owner = getOwner();
        // With no living caster, the ally filter below is skipped and the damage source is built
        // with a null attacker.
        LivingEntity caster = owner instanceof LivingEntity le ? le : null;
        // The boulder's box is moved to the impact point and grown by radius, then trimmed to a
        // squared distance from the impact point of radius² × 1.5. With radius 2 that is a limit
        // of 6, about 2.45 blocks.
        for (LivingEntity e : s.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().move(at.subtract(position())).inflate(radius),
                e -> e.isAlive() && e.distanceToSqr(at) <= radius * radius * 1.5)) {
            // The ally check is repeated here because the blast reaches entities the raycast never
            // tested.
            if (caster != null && !Allies.canHarm(caster, e)) { continue; }
            // Base damage is scaled by the config multiplier, e.g. 6 × 1.5 = 9.
            e.hurt(ModDamageTypes.beyonder(s, this, caster), damage * LotmConfig.abilityDamageMultiplier());
            // Flattened to the horizontal plane so the vertical lift is always the fixed 0.35.
            Vec3 push = e.position().subtract(at).multiply(1, 0, 1);
            // An entity standing almost exactly on the impact point gets the damage but no push,
            // since there is no direction to normalize.
            if (push.lengthSqr() > 1.0E-4) {
                push = push.normalize().scale(0.6);
                e.push(push.x, 0.35, push.z);
                e.hurtMarked = true;
            }
        }
        // Count grows with size: size 1 gives 40 + 30 = 70 particles, spread over 0.4 × radius
        // horizontally.
        s.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLED_DEEPSLATE.defaultBlockState()),
                at.x, at.y + 0.3, at.z, 40 + (int) (size() * 30), radius * 0.4, 0.3, radius * 0.4, 0.15);
        s.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
        s.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2F, 0.7F);
        s.playSound(null, at.x, at.y, at.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 2.0F, 0.6F);
        discard();
    }

    /**
     * Together with the empty NBT hooks, this keeps in-flight boulders from being written into
     * chunk saves.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
