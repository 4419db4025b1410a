/*
 * Places a pale girl figure at a living entity's shoulder for as long as that entity keeps the
 * ward_mental status. attach records the ward's UUID and a tick limit and sets the starting spot;
 * each server tick then looks the ward up and either discards her, sending entity event 60 first,
 * or moves her to the shoulder spot and copies the ward's facing. Client ticks only emit
 * particles. AI is off, and she cannot be hurt, pushed, hit or saved.
 */
package dev.dalnoren.entity;

import dev.dalnoren.ability.Statuses;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The pale girl: hovers at her ward's shoulder while the ward_mental status lasts; invulnerable and intangible. */
public class PaleGirl extends Mob {
    /**
     * Ward UUID and tick limit are kept only in memory, which fits shouldBeSaved returning false.
     */
    private UUID ward;
    private int life;

    public PaleGirl(EntityType<? extends PaleGirl> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        // With AI off, every move comes from the setPos call in tick.
        this.setNoAi(true);
        this.setInvulnerable(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 1.0D);
    }

    /**
     * Must be called after spawning; without it ward stays null and the first server tick discards
     * her.
     */
    public void attach(LivingEntity owner, int ticks) {
        this.ward = owner.getUUID();
        this.life = ticks;
        moveTo(spot(owner, 0), owner.getYRot(), 0.0F);
    }

    /**
     * Places her 0.75 blocks to the owner's right and 0.35 behind, at 0.62 of owner height plus a
     * bob of up to 0.07. With yaw 0 right is (-1, 0, 0) and back is (0, 0, -0.35); a 1.8 tall
     * owner puts her about 1.12 up, and the bob repeats every ~79 ticks.
     */
    private static Vec3 spot(LivingEntity owner, int age) {
        float yaw = owner.getYRot() * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        Vec3 back = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw)).scale(-0.35);
        return owner.position().add(right.scale(0.75)).add(back)
                .add(0.0, owner.getBbHeight() * 0.62 + Math.sin(age * 0.08) * 0.07, 0.0);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            if (this.random.nextInt(4) == 0) {
                this.level().addParticle(this.random.nextBoolean() ? ParticleTypes.SOUL : ParticleTypes.WHITE_ASH,
                        getRandomX(0.4D), getRandomY(), getRandomZ(0.4D), 0.0, -0.01, 0.0);
            }
            return;
        }
        // Looks the ward up by UUID in the server level; a null ward counts as missing.
        Entity o = ward == null ? null : ((ServerLevel) this.level()).getEntity(ward);
        // Ends her when the ward is missing, not living, dead, in another level, past the tick
        // limit, or without ward_mental.
        if (!(o instanceof LivingEntity owner) || !owner.isAlive() || owner.level() != this.level()
                || this.tickCount > life || !Statuses.has(owner, "ward_mental")) {
            this.level().broadcastEntityEvent(this, (byte) 60); // dissolve particles client side
            this.discard();
            return;
        }
        Vec3 to = spot(owner, this.tickCount);
        setPos(to.x, to.y, to.z);
        setYRot(owner.getYRot());
        setYHeadRot(owner.getYHeadRot());
        setYBodyRot(owner.getYRot());
        // Pitch follows the owner's at half strength.
        setXRot(owner.getXRot() * 0.5F);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Refuses every damage source, on top of setInvulnerable in the constructor.
        return true;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }
}
