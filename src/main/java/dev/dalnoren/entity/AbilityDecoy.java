package dev.dalnoren.entity;

import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A decoy entity that can mimic another entity and be bound to an ability cast.
 * It vanishes when the bound cast expires, when it has no cast, or when it is
 * hit by an entity or by invulnerability-bypassing damage.
 *
 * Sync: the mimic entity id rides a synced data accessor so clients can render
 * the mimicked entity.
 */
public class AbilityDecoy extends LivingEntity {

    /**
     * Network id of the mimicked entity; -1 means no mimic. It is synced so clients can render the
     * mimicked entity.
     */
    private static final EntityDataAccessor<Integer> MIMIC =
            SynchedEntityData.defineId(AbilityDecoy.class, EntityDataSerializers.INT);

    /** Bound ability cast — without one, the decoy vanishes. */
    @Nullable private UUID castId;
    /**
     * Without bind() the timer never fires, but a null castId still removes the decoy on its first
     * server tick.
     */
    private long expiresAt = Long.MAX_VALUE;

    /** Linked entity that is discarded together with the decoy. */
    @Nullable private Entity picture;

    public AbilityDecoy(EntityType<? extends AbilityDecoy> type, Level level) {
        super(type, level);
        setSilent(true);
        setNoGravity(true);
        // Rendered even when its own box is off-screen, since it may draw a mimicked entity of a
        // different size.
        noCulling = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // One point of health. Damage is handled in hurt() and never reduces health.
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MIMIC, -1);
    }

    public int mimicId() {
        return entityData.get(MIMIC);
    }

    public void setMimic(@Nullable Entity e) {
        entityData.set(MIMIC, e == null ? -1 : e.getId());
    }

    /** Bind this decoy to a cast — vanishes once the game time reaches {@code expiresAt}. */
    public void bind(UUID castId, long expiresAt) {
        this.castId = castId;
        this.expiresAt = expiresAt;
    }

    @Nullable
    public UUID castId() {
        return castId;
    }

    public void setPicture(@Nullable Entity picture) {
        this.picture = picture;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        // A decoy must be bound before its first server tick or it vanishes at once.
        if (level().getGameTime() >= expiresAt || castId == null) {
            vanish();
        }
    }

    /** Recall burst + discard. Used by cast-end and hurt paths. */
    public void vanish() {
        // Tick, hurt and cast-end can all reach here. The guard keeps a second call from repeating
        // the particle burst and discards.
        if (isRemoved()) return;
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.POOF,
                    getX(), getY() + getBbHeight() / 2.0F, getZ(),
                    8, 0.2, 0.4, 0.2, 0.01);
        }
        // The linked picture entity never outlives the decoy.
        if (picture != null) picture.discard();
        discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Clients never process damage; a removed decoy ignores further hits.
        if (level().isClientSide || isRemoved()) return false;
        // Hits from an entity or invulnerability-bypassing damage destroy the decoy (one-hit).
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.getEntity() != null || source.getDirectEntity() != null) {
            vanish();
            return true;
        }
        // Environmental damage with no source entity (fall, fire, drowning) is ignored and leaves
        // the decoy intact.
        return false;
    }

    // --- misc no-ops (decoy is immovable, collision-less) ---

    @Override
    public boolean shouldBeSaved() { return false; }

    /**
     * The decoy is never saved (shouldBeSaved is false), so the cast binding and expiry need no
     * save data.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void doPush(Entity entity) {}

    @Override
    public boolean canBeCollidedWith() { return false; }

    @Override
    public net.minecraft.world.level.material.PushReaction getPistonPushReaction() {
        return net.minecraft.world.level.material.PushReaction.IGNORE;
    }

    /**
     * Stays pickable while present, so it can be targeted and struck.
     */
    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isAffectedByPotions() { return false; }

    /** Mobs may target the decoy. */
    @Override
    public boolean canBeSeenAsEnemy() { return true; }

    @Override
    protected boolean shouldDropLoot() { return false; }

    @Override
    public boolean shouldShowName() { return false; }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        // Four empty armour slots; equipment is never stored.
        return NonNullList.withSize(4, ItemStack.EMPTY);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {}

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}
