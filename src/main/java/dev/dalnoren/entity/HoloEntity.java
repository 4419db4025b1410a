/*
 * Shows a floating text label whose text, lifetime, color, see-through flag and followed entity id
 * live in synced entity data, so clients see what the server sets. setup and setSeeThrough write
 * these values. Each server tick discards the label once its age reaches its life or its followed
 * entity is missing or dead, and otherwise keeps it just above that entity. It has no collision,
 * cannot be hurt or picked, and is never saved.
 */
package dev.dalnoren.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Floating illusion text: never collides, expires after its life or when the followed entity is gone. */
public class HoloEntity extends Entity {
    /**
     * All five values are synced to clients; none are written to save data.
     */
    private static final EntityDataAccessor<Component> TEXT =
            SynchedEntityData.defineId(HoloEntity.class, EntityDataSerializers.COMPONENT);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(HoloEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(HoloEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SEE_THROUGH =
            SynchedEntityData.defineId(HoloEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> FOLLOW =
            SynchedEntityData.defineId(HoloEntity.class, EntityDataSerializers.INT);

    public HoloEntity(EntityType<? extends HoloEntity> type, Level level) {
        super(type, level);
        // noPhysics removes collision; noCulling keeps it from being culled.
        this.noPhysics = true;
        this.noCulling = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(TEXT, Component.empty());
        // Defaults: 60 ticks of life, white 0xFFFFFF, and FOLLOW -1 meaning no entity is followed.
        b.define(LIFE, 60);
        b.define(COLOR, 0xFFFFFF);
        b.define(FOLLOW, -1);
        b.define(SEE_THROUGH, false);
    }

    /**
     * follow is a level entity id (looked up with getEntity); any negative value disables
     * following. life is compared with tickCount, so it is the total age at which the label goes,
     * not time remaining.
     */
    public void setup(Component text, int life, int color, int follow) {
        this.entityData.set(TEXT, text);
        this.entityData.set(LIFE, life);
        this.entityData.set(COLOR, color);
        this.entityData.set(FOLLOW, follow);
    }

    public void setSeeThrough(boolean v) {
        this.entityData.set(SEE_THROUGH, v);
    }

    public boolean seeThrough() {
        return this.entityData.get(SEE_THROUGH);
    }

    public Component text() {
        return this.entityData.get(TEXT);
    }

    public int life() {
        return this.entityData.get(LIFE);
    }

    public int color() {
        return this.entityData.get(COLOR);
    }

    public int follow() {
        return this.entityData.get(FOLLOW);
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide) {
            // Position and expiry are decided only on the server; clients just receive the result.
            Entity f = follow() >= 0 ? this.level().getEntity(follow()) : null;
            // With life 60 the label is discarded on the first tick its age reaches 60; with
            // follow set, it also goes as soon as the followed entity cannot be found or is dead.
            if (this.tickCount >= life() || (follow() >= 0 && (f == null || !f.isAlive()))) {
                this.discard();
                return;
            }
            // Sits 0.4 blocks above the top of the followed entity's bounding box.
            if (f != null) setPos(f.getX(), f.getY() + f.getBbHeight() + 0.4D, f.getZ());
        }
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
