package dev.dalnoren.gear;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * A revolver round in flight. It is drawn as its bullet item and strikes according to its
 * {@link BulletItem.Kind}: moonsilver bites spirits, hellsteel sets the target alight, and
 * wraithglass bites spirits and strips invisibility.
 */
public class BulletEntity extends ThrowableItemProjectile {

    /** Rounds that hit nothing vanish after this many ticks. */
    private static final int LIFETIME = 80;

    private BulletItem.Kind kind = BulletItem.Kind.MOONSILVER;

    /** Registry constructor, used when the entity is loaded or created on the client. */
    public BulletEntity(EntityType<? extends BulletEntity> type, Level level) {
        super(type, level);
    }

    /** A round fired by {@code shooter}, starting at the shooter's eyes. */
    public BulletEntity(Level level, Player shooter, BulletItem.Kind kind) {
        super(ModGear.BULLET.get(), shooter, level);
        this.kind = kind;
        // The item is synced to clients, so the renderer draws the right bullet.
        setItem(new ItemStack(kind.item()));
    }

    public BulletItem.Kind kind() {
        return kind;
    }

    /**
     * Asked for while the entity is still being constructed, before {@link #kind} is set, so it
     * must not read the field. Fired rounds replace it with their own item.
     */
    @Override
    protected Item getDefaultItem() {
        return ModGear.MOONSILVER_BULLET.get();
    }

    /** Rounds drop far less than thrown items, so they fly nearly straight. */
    @Override
    protected double getDefaultGravity() {
        return 0.005;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && tickCount > LIFETIME) discard();
    }

    /** Base damage of one round of this kind, before its bonus against spirits. */
    private static float damage(BulletItem.Kind kind) {
        return switch (kind) {
            case MOONSILVER -> 6.0F;
            case HELLSTEEL -> 7.0F;
            case WRAITHGLASS -> 6.5F;
        };
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity target = result.getEntity();
        float amount = damage(kind);
        if (target instanceof LivingEntity living) {
            switch (kind) {
                case MOONSILVER -> { if (GearEvents.spiritLike(living)) amount *= 1.5F; }
                case HELLSTEEL -> living.igniteForSeconds(4F);
                case WRAITHGLASS -> {
                    if (GearEvents.spiritLike(living)) amount *= 1.3F;
                    living.removeEffect(MobEffects.INVISIBILITY);
                }
            }
        }
        target.hurt(damageSources().thrown(this, getOwner()), amount);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // A round is spent on whatever it hits, block or entity.
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.CRIT, getX(), getY(), getZ(), 4, 0.05, 0.05, 0.05, 0.1);
            discard();
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Kind", String.valueOf(kind.code));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        String code = tag.getString("Kind");
        // Kind.of falls back to moonsilver for an unknown letter; a missing tag keeps the default.
        if (!code.isEmpty()) kind = BulletItem.Kind.of(code.charAt(0));
    }
}
