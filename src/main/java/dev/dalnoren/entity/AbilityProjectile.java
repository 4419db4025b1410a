/*
 * Flies a server-driven ability bolt that carries a HitPayload for one cast. It steers toward foes
 * when homing, falls under gravity when enabled, ray-tests its move each tick, and then applies
 * the payload to struck entities or ricochets off and reacts with struck blocks. The server
 * constructor binds the cast and configure sets the synced visuals and server-only flags; a bolt
 * without a cast is discarded on its first server tick. Clients receive only the synced color,
 * size, style and ability id and hand the per-tick visuals to VfxHooks. Nothing is saved, so the
 * bolt lives only while loaded.
 */
package dev.dalnoren.entity;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.HitPayload;
import dev.dalnoren.registry.ModDamageTypes;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.vfx.Vfx;
import dev.dalnoren.vfx.VfxHooks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Custom payload projectile — a generic, element-tinted bolt carrying a HitPayload.
 * Configurable color, style, size, trail particle, gravity, homing, piercing,
 * explosion and lifetime.
 */
public class AbilityProjectile extends Projectile implements GeoEntity {

    /**
     * Synced so the client-side renderer and effects can tint the bolt; the default is white.
     */
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(AbilityProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(AbilityProjectile.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> STYLE =
            SynchedEntityData.defineId(AbilityProjectile.class, EntityDataSerializers.STRING);
    /**
     * Id of the casting ability, set in the server constructor and empty until then.
     */
    private static final EntityDataAccessor<String> ABILITY =
            SynchedEntityData.defineId(AbilityProjectile.class, EntityDataSerializers.STRING);

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Registers one controller that loops the "idle" animation from the start, with a
        // transition of 0 ticks.
        controllers.add(new AnimationController<>(this, "main", 0,
                state -> state.setAndContinue(RawAnimation.begin().thenLoop("idle"))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * Null for instances built through the registry constructor alone; the server tick treats that
     * as unbound and discards.
     */
    private AbilityContext ctx;
    private HitPayload payload;
    private String particle = "";
    /**
     * Gravity subtracts 0.04 per tick from vertical speed; homing starts after tick 3; pierce
     * keeps the bolt alive through up to 6 entity hits.
     */
    private boolean gravity, homing, pierce;
    /**
     * Explosion power; zero or less means no explosion, and explode caps it at 8.
     */
    private float explosion;
    /** Whether explosions may break blocks (TNT rules). */
    private boolean breakBlocks;
    /** Wall-ricochet bounces remaining. */
    private int ricochet;
    /**
     * Lifetime in ticks; the bolt ends on the first tick where tickCount exceeds it.
     */
    private int life = 60;
    /**
     * Ids of entities already struck; they cannot be hit or homed on again until a ricochet clears
     * the set.
     */
    private final Set<Integer> hit = new HashSet<>();
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Used by the registry spawn path and on clients; ctx and payload stay null.
     */
    public AbilityProjectile(EntityType<? extends AbilityProjectile> type, Level level) {
        super(type, level);
    }

    /** Server-side constructor bound to a cast; the caster becomes the owner. */
    public AbilityProjectile(ServerLevel level, AbilityContext ctx, HitPayload payload) {
        // Delegates first so the synced defaults exist before ABILITY is overwritten.
        this(ModEntities.ABILITY_PROJECTILE.get(), level);
        this.ctx = ctx;
        this.payload = payload;
        // The caster becomes owner, and canHitEntity also excludes the caster explicitly.
        setOwner(ctx.caster);
        entityData.set(ABILITY, ctx.ability.id());
    }

    public void configure(int color, String style, String particle, boolean gravity,
                          boolean homing, boolean pierce, float explosion, boolean breakBlocks,
                          int life, float size) {
        // Only these three values are synced, while the remaining settings stay on the server.
        entityData.set(COLOR, color);
        entityData.set(STYLE, style);
        entityData.set(SIZE, size);
        this.particle = particle;
        this.gravity = gravity;
        this.homing = homing;
        this.pierce = pierce;
        this.explosion = explosion;
        this.breakBlocks = breakBlocks;
        this.life = life;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Defaults are shown until configure runs: white, size 0.5, "magic" style.
        b.define(COLOR, 0xFFFFFF);
        b.define(SIZE, 0.5F);
        b.define(STYLE, "magic");
        b.define(ABILITY, "");
    }

    public int color() { return entityData.get(COLOR); }
    public float size() { return entityData.get(SIZE); }
    public String style() { return entityData.get(STYLE); }
    public String abilityId() { return entityData.get(ABILITY); }

    @Override
    public void tick() {
        super.tick();
        // All gameplay logic runs only on the server; clients just drive visuals.
        if (level().isClientSide) {
            VfxHooks.projectileTick.accept(this);
            return;
        }
        // Stop when unbound, when the caster is gone, or when the lifetime is up.
        if (ctx == null || payload == null || !ctx.caster.isAlive() || tickCount > life) {
            // Only a timeout on a bolt with explosion power bursts, so a lost caster or a missing
            // cast just removes the bolt. For example, with life 40 the burst happens at tick 41.
            if (ctx != null && tickCount > life && explosion > 0) {
                // Impact scale is size times 2 with a floor of 0.6: size 0.5 gives 1.0, and size
                // 0.2 gives 0.6.
                Vfx.impact(ctx, position(), Math.max(0.6f, size() * 2f));
                explode(position());
            }
            discard();
            return;
        }
        Vec3 motion = getDeltaMovement();
        // Homing waits 3 ticks so the bolt first leaves along the caster's aim.
        if (homing && tickCount > 3) {
            // Incremental homing — blend the velocity toward the bearing
            // of the best-scored foe ahead, keeping the speed.
            LivingEntity target = homingTarget();
            if (target != null) {
                Vec3 to = target.getBoundingBox().getCenter().subtract(position()).normalize().scale(motion.length());
                // Blends 80% of the current heading with 20% toward the target, then restores the
                // old speed. For example, speed 1 along +x with a target along +z gives about
                // (0.97, 0, 0.24), a turn of roughly 14° per tick.
                motion = motion.scale(0.8).add(to.scale(0.2)).normalize().scale(motion.length());
            }
        }
        // Applied after homing so the speed renormalization does not cancel the drop.
        if (gravity) motion = motion.add(0, -0.04, 0);
        setDeltaMovement(motion);

        // Casts along this tick's motion and filters entities through canHitEntity.
        HitResult result = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (result.getType() != HitResult.Type.MISS) {
            onHit(result);
            // A hit may have discarded the bolt, in which case it must not move or emit a trail.
            if (isRemoved()) return;
        }

        // Movement is applied by hand after collision, so a ricochet's new position and velocity
        // take effect on the same tick.
        Vec3 next = position().add(getDeltaMovement());
        setPos(next.x, next.y, next.z);
        // Eases the rotation halfway toward the direction of travel each tick.
        ProjectileUtil.rotateTowardsMovement(this, 0.5F);

        // Checked after moving, so a fire bolt fizzles on the tick it enters water.
        if (isInWater() && "fire".equals(style())) {
            // Water douses fire — the bolt fizzles into steam.
            Fx.burst((ServerLevel) level(), ParticleTypes.CLOUD, position(), 6, 0.1, 0.02);
            discard();
            return;
        }
        if (!particle.isEmpty()) {
            // The trail particle is built on first use and then reused, so it reflects the
            // particle and color in effect at that moment.
            if (trail == null) trail = Fx.particle(particle, color());
            ((ServerLevel) level()).sendParticles(trail, getX(), getY() + getBbHeight() / 2.0F,
                    getZ(), 1, 0.05, 0.05, 0.05, 0.005);
        }
    }

    /** The un-hit, harmable foe within 12 blocks that lies roughly ahead;
     *  closer and more directly ahead scores better. */
    private LivingEntity homingTarget() {
        // Search volume reaches 12 blocks beyond the bolt's box on each side.
        net.minecraft.world.phys.AABB box = getBoundingBox().inflate(12.0);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        Vec3 dir = getDeltaMovement().normalize();
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, box,
                e -> Allies.canHarm(ctx.caster, e) && !hit.contains(e.getId()))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(position());
            double dot = to.normalize().dot(dir);
            // A dot product below 0.3 means the target is more than about 72° off the heading.
            if (dot < 0.3) continue; // not roughly ahead
            // Distance squared is weighted by how far off-axis the target lies. For example, a foe
            // 4 blocks dead ahead scores 16, while one 3 blocks away at dot 0.5 scores 13.5 and is
            // chosen.
            double score = to.lengthSqr() * (2 - dot);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    private net.minecraft.core.particles.ParticleOptions trail;

    @Override
    protected boolean canHitEntity(Entity target) {
        // Rejects everything while unbound, and also rejects the caster and already-struck
        // entities.
        if (ctx == null || target == ctx.caster || hit.contains(target.getId())) return false;
        if (!(target instanceof LivingEntity) || target.isSpectator()) return false;
        // The cast is safe because the previous line has rejected every non-living target.
        LivingEntity le = (LivingEntity) target;
        // Payloads with an ally part also collide with the caster's allies;
        // otherwise the friendly-fire guard applies.
        return Allies.canHarm(ctx.caster, le) || (payload.hasAllyPart() && Allies.isAlly(ctx.caster, le));
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (!(result.getEntity() instanceof LivingEntity target)) return;
        // Recorded before the payload applies so the same entity is neither struck again nor homed
        // on.
        hit.add(target.getId());
        // Steps back one tick of motion to approximate where the bolt came from, and passes that
        // point to the payload.
        Vec3 from = position().subtract(getDeltaMovement());
        payload.apply(ctx, target, this, from);
        Vfx.impact(ctx, target.getBoundingBox().getCenter(), Math.max(0.6f, size() * 2f));
        if (explosion > 0) explode(position());
        // A non-piercing bolt ends on its first hit, and a piercing one ends at its sixth distinct
        // hit since the last ricochet.
        if (!pierce || hit.size() >= 6) discard();
    }

    /** Permit {@code bounces} wall ricochets before the bolt is destroyed
     *  on its next block hit. */
    public AbilityProjectile ricochet(int bounces) {
        // Returns this so the call can be chained during setup.
        this.ricochet = bounces;
        return this;
    }

    @Override
    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.BLOCK) {
            BlockHitResult bh = (BlockHitResult) result;
            if (ricochet > 0) {
                // Reflect off the struck face and carry on — the bounce
                // counter burns down until the final wall stops the bolt.
                ricochet--;
                net.minecraft.core.Direction face = bh.getDirection();
                Vec3 v = getDeltaMovement();
                // Negates only the velocity component along the struck face's axis. For example,
                // hitting a face with stepX 1 while moving (-0.5, 0, 0.2) gives (0.5, 0, 0.2).
                setDeltaMovement(new Vec3(
                        face.getStepX() != 0 ? -v.x : v.x,
                        face.getStepY() != 0 ? -v.y : v.y,
                        face.getStepZ() != 0 ? -v.z : v.z));
                // Pushes the bolt 0.3 blocks out of the face so the next ray test does not start
                // inside the block.
                setPos(bh.getLocation().add(face.getStepX() * 0.3, face.getStepY() * 0.3, face.getStepZ() * 0.3));
                // Clearing the set lets the bolt strike earlier targets again after the bounce.
                hit.clear();
                Fx.play((ServerLevel) level(), position(), SoundEvents.SHIELD_BLOCK, 0.6f, 1.6f);
                Fx.burst((ServerLevel) level(), ParticleTypes.CRIT, position(), 8, 0.1, 0.1);
                // A bounce skips the block reaction, impact, explosion and discard below.
                return;
            }
            // Let the struck block react to the payload's element.
            if (ctx != null && payload != null)
                dev.dalnoren.ability.Reactions.onBlock(ctx, payload.element(), bh.getBlockPos());
            // The impact effect uses the same size-derived scale as entity hits.
            if (ctx != null) Vfx.impact(ctx, result.getLocation(), Math.max(0.6f, size() * 2f));
            if (explosion > 0) explode(result.getLocation());
            discard();
            return;
        }
        // Entity hits go through the base Projectile dispatch, which reaches onHitEntity.
        super.onHit(result);
    }

    /** Damaging explosion centred at {@code at} that spares the caster and anyone
     *  it can't harm, using the {@link ModDamageTypes#beyonder} source. Blocks break
     *  only when breakBlocks and ability griefing are both on; fire-style bolts
     *  then also set fires. */
    private void explode(Vec3 at) {
        // The caster is captured for the damage calculator's friendly-fire checks.
        LivingEntity caster = ctx.caster;
        // Blocks can break only when both the per-bolt flag and the config griefing switch are on.
        boolean griefing = breakBlocks && dev.dalnoren.config.LotmConfig.abilityGriefing();
        // Power is capped at 8. Fires start only for fire-style bolts with griefing, and without
        // griefing the explosion uses NONE interaction, so it damages entities but leaves blocks
        // alone.
        level().explode(this, ModDamageTypes.beyonder(level(), this, caster),
                new net.minecraft.world.level.ExplosionDamageCalculator() {
                    @Override
                    public boolean shouldDamageEntity(
                            net.minecraft.world.level.Explosion e, Entity entity) {
                        // Spares the caster and anyone Allies forbids harming.
                        return entity != caster && Allies.canHarm(caster, entity);
                    }

                    @Override
                    public float getEntityDamageAmount(
                            net.minecraft.world.level.Explosion e, Entity entity) {
                        // Scales the vanilla explosion damage by 0.6 and the config multiplier;
                        // with a multiplier of 1, a vanilla 10 becomes 6.
                        return super.getEntityDamageAmount(e, entity) * 0.6f
                                * dev.dalnoren.config.LotmConfig.abilityDamageMultiplier();
                    }
                },
                at.x, at.y, at.z, Math.min(8f, explosion), "fire".equals(style()) && griefing,
                griefing ? net.minecraft.world.level.Level.ExplosionInteraction.TNT
                        : net.minecraft.world.level.Level.ExplosionInteraction.NONE);
    }

    /**
     * The bound cast is held only in memory, so the bolt is never written to disk.
     */
    @Override public boolean shouldBeSaved() { return false; }
    /**
     * Returning false keeps players from targeting the bolt.
     */
    @Override public boolean isPickable() { return false; }
    /**
     * Nothing is persisted, matching shouldBeSaved.
     */
    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {}
}
