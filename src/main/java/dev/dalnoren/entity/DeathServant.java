/*
 * Implements three monster species in one class, telling them apart only by their registered
 * entity type rather than by a stored field. Each override (move control, navigation, goals,
 * sounds, fall damage) asks kind() and branches on the answer. Wraiths fly with no gravity and no
 * fall damage, archers add a bow goal ahead of melee, corpses only fight in melee. No species
 * drops loot or experience.
 */
package dev.dalnoren.entity;

import dev.dalnoren.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Death's servants, distinct species with species move sets: corpse (melee), bone archer (bowman), wraith (flier). */
public class DeathServant extends Monster implements RangedAttackMob {
    /**
     * Species is never stored; kind() derives it from the entity type on each call.
     */
    public enum Kind { CORPSE, ARCHER, WRAITH }

    public DeathServant(EntityType<? extends DeathServant> type, Level level) {
        super(type, level);
        // kind() reads only getType(), which the Entity constructor has already set, so it can be
        // used here and in overrides such as createNavigation that run during super construction.
        if (kind() == Kind.WRAITH) {
            // Max turn of 20 degrees per tick; the true flag lets the wraith hover in place when
            // it has no movement target.
            this.moveControl = new FlyingMoveControl(this, 20, true);
            this.setNoGravity(true);
        }
        this.setCanPickUpLoot(false);
        // Zero experience, matching shouldDropExperience returning false below.
        this.xpReward = 0;
    }

    public Kind kind() {
        EntityType<?> t = this.getType();
        // Any type other than the wraith and bone archer types counts as CORPSE.
        if (t == ModEntities.WRAITH.get()) return Kind.WRAITH;
        if (t == ModEntities.BONE_ARCHER.get()) return Kind.ARCHER;
        return Kind.CORPSE;
    }

    /**
     * Every species shares a follow range of 35; archers get no armor entry, and only wraiths get
     * FLYING_SPEED, which flying movement needs.
     */
    public static AttributeSupplier.Builder createAttributes(Kind kind) {
        AttributeSupplier.Builder b = Monster.createMonsterAttributes().add(Attributes.FOLLOW_RANGE, 35.0D);
        return switch (kind) {
            case CORPSE -> b.add(Attributes.MAX_HEALTH, 22.0D).add(Attributes.ATTACK_DAMAGE, 4.0D)
                    .add(Attributes.MOVEMENT_SPEED, 0.25D).add(Attributes.ARMOR, 2.0D);
            case ARCHER -> b.add(Attributes.MAX_HEALTH, 18.0D).add(Attributes.ATTACK_DAMAGE, 2.0D)
                    .add(Attributes.MOVEMENT_SPEED, 0.27D);
            case WRAITH -> b.add(Attributes.MAX_HEALTH, 14.0D).add(Attributes.ATTACK_DAMAGE, 4.0D)
                    .add(Attributes.MOVEMENT_SPEED, 0.30D).add(Attributes.FLYING_SPEED, 0.6D);
        };
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Corpses and archers keep ordinary ground navigation.
        if (kind() != Kind.WRAITH) return super.createNavigation(level);
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        if (kind() == Kind.ARCHER) {
            // Priority 2 beats melee at 3 while the bow goal can run (speed 1.0, one shot per 20
            // ticks, 15 block range); when it cannot, for example with no bow in hand, the melee
            // goal takes over.
            this.goalSelector.addGoal(2, new RangedBowAttackGoal<>(this, 1.0D, 20, 15.0F));
        }
        // Wraiths chase at 1.4 times their speed, others at 1.1; true keeps the chase going when
        // the target leaves sight.
        this.goalSelector.addGoal(3, new MeleeAttackGoal(this, kind() == Kind.WRAITH ? 1.4D : 1.1D, true));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // The only target goal is retaliation, so none of these goals lets a servant pick a target
        // that has not hurt it.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        // Finds the hand holding a bow and uses its stack as the weapon for ammo lookup and arrow
        // creation.
        ItemStack bow = this.getItemInHand(ProjectileUtil.getWeaponHoldingHand(this, item -> item instanceof BowItem));
        ItemStack ammo = this.getProjectile(bow);
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, ammo, power, bow);
        // Lets the weapon item swap in its own arrow variant before shooting.
        if (bow.getItem() instanceof ProjectileWeaponItem w) arrow = w.customArrow(arrow, ammo, bow);
        // Arrows fired by servants can never be picked up by players.
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        double dx = target.getX() - this.getX();
        // Vertical offset runs from the arrow's spawn height to one third up the target's body.
        double dy = target.getY(0.3333D) - arrow.getY();
        double dz = target.getZ() - this.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Adds a fifth of the horizontal distance to the aim height to arc the shot, e.g. a target
        // 10 blocks away is aimed 2 blocks higher; speed 1.6, inaccuracy 6.
        arrow.shoot(dx, dy + horizontal * 0.2D, dz, 1.6F, 6.0F);
        // Pitch is 1 divided by a value in 0.8 to 1.2, so it ranges about 0.83 to 1.25.
        this.playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (this.getRandom().nextFloat() * 0.4F + 0.8F));
        this.level().addFreshEntity(arrow);
    }

    @Override
    public boolean canFireProjectileWeapon(ProjectileWeaponItem weapon) {
        return weapon instanceof BowItem;
    }

    @Override
    public void tick() {
        super.tick();
        // Idle wraiths damp their vertical drift.
        if (kind() == Kind.WRAITH && !this.level().isClientSide && this.getTarget() == null) {
            setDeltaMovement(this.getDeltaMovement().multiply(1.0D, 0.6D, 1.0D));
        }
        // Client-only particles, on average one tick in three for wraiths and one in seven for the
        // others.
        if (this.level().isClientSide && random.nextInt(kind() == Kind.WRAITH ? 3 : 7) == 0) {
            this.level().addParticle(ParticleTypes.SOUL, getRandomX(0.5D), getRandomY(), getRandomZ(0.5D), 0.0D, 0.02D, 0.0D);
        }
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // Wraiths skip fall handling entirely, so they never take fall damage.
        if (kind() != Kind.WRAITH) super.checkFallDamage(y, onGround, state, pos);
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return switch (kind()) {
            case CORPSE -> SoundEvents.ZOMBIE_AMBIENT;
            case ARCHER -> SoundEvents.SKELETON_AMBIENT;
            case WRAITH -> SoundEvents.VEX_AMBIENT;
        };
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return switch (kind()) {
            case CORPSE -> SoundEvents.ZOMBIE_HURT;
            case ARCHER -> SoundEvents.SKELETON_HURT;
            case WRAITH -> SoundEvents.VEX_HURT;
        };
    }

    @Override
    protected SoundEvent getDeathSound() {
        // SOUL_ESCAPE is a holder, so its value is unwrapped here.
        return SoundEvents.SOUL_ESCAPE.value();
    }
}
