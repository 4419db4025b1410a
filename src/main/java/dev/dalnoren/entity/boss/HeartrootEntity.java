/*
 * Defines a stationary root mob that keeps the UUID of its owning boss and checks once per server
 * tick that the boss is still found alive in the same level. After more than 40 ticks without it
 * in a row, the root discards itself. Otherwise it cannot move, push or be pushed, drops no loot
 * or experience, is never saved and never despawns by distance.
 */
package dev.dalnoren.entity.boss;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Heartroot: a stationary root pillar grown by the Heartroots mechanic. It removes itself once
 *  its owning boss is gone and is never saved, pushed or despawned by distance. */
public class HeartrootEntity extends Monster implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Stays null until setOwner is called. A null owner counts as missing, so an unowned root
     * reaps itself after 41 ticks.
     */
    @Nullable
    private UUID owner;
    /**
     * The number of ticks in a row the owner has been missing; it resets to 0 as soon as the owner
     * is found alive.
     */
    private int orphanTicks;

    public HeartrootEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        // Stops natural despawning, while removeWhenFarAway below covers distance despawning.
        this.setPersistenceRequired();
    }

    /**
     * Zero movement speed and full knockback resistance keep the root where it was placed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 160.0D)
                .add(Attributes.ARMOR, 8.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D);
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    @Override
    protected void registerGoals() {
        // Stationary by design: no goals = never retargets or wanders.
    }

    @Override
    public void tick() {
        super.tick();
        // This clears horizontal velocity and keeps only downward vertical velocity. The root can
        // still fall onto the ground but is never lifted or carried.
        setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0); // root in place
        // Client copies stop here, so only the server runs the owner check.
        if (!(level() instanceof ServerLevel sl)) return;
        // Reap once the owning boss has been gone for more than 40 ticks.
        var o = owner == null ? null : sl.getEntity(owner);
        if (o == null || !o.isAlive()) {
            // Pre-increment: the 41st missing tick in a row discards the root, about two seconds
            // of grace.
            if (++orphanTicks > 40) {
                discard();
            }
        } else {
            orphanTicks = 0;
        }
        if (tickCount % 10 == 0) {
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 1.6, getZ(), 2, 0.4, 0.6, 0.4, 0.0);
        }
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    /**
     * The root is never written to disk, so if its chunk unloads it is gone rather than restored
     * without its mechanic.
     */
    @Override
    public boolean shouldBeSaved() {
        // Mechanic-owned: the mechanic tracks the roots and discards them itself.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * A no-op, so the pillar does not shove players or the boss.
     */
    @Override
    protected void doPush(Entity entity) {
        // Pillars don't shove.
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false; // mechanic-owned
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.WOOD_BREAK;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ROOTED_DIRT_BREAK;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 5-tick transition into a looping idle animation, the only state this entity has.
        controllers.add(new AnimationController<HeartrootEntity>(this, "main", 5, s -> s.setAndContinue(IDLE)));
    }
}
