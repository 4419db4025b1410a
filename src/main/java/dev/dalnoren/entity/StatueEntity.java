/*
 * A non-physical marker entity copies a living entity's type key, material and scale into synced
 * data so clients can draw it as a statue. setup fills these in on creation. The server-side tick
 * removes it once its lifetime runs out, and any damage that has a causing entity shatters it with
 * block particles chosen by material. Statues are never written to disk.
 */
package dev.dalnoren.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** 塑像：记录一个生物的外形、材质与体型；到期消失，受到来自实体的伤害即碎。 */
public class StatueEntity extends Entity {

    public static final int STONE = 0;
    public static final int PAPER = 1;
    public static final int GLASS = 2;

    /**
     * Holds either "player" or an entity type registry id such as the default "minecraft:zombie".
     */
    private static final EntityDataAccessor<String> SHAPE =
            SynchedEntityData.defineId(StatueEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> MATERIAL =
            SynchedEntityData.defineId(StatueEntity.class, EntityDataSerializers.INT);
    /**
     * Lifetime in ticks, compared with tickCount. Unlike SpiritDoor there is no floor, so 0
     * removes the statue on its first server tick.
     */
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(StatueEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.defineId(StatueEntity.class, EntityDataSerializers.FLOAT);

    public StatueEntity(EntityType<? extends StatueEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SHAPE, "minecraft:zombie");
        builder.define(MATERIAL, STONE);
        builder.define(LIFE, 600);
        builder.define(SCALE, 1.0f);
    }

    public void setup(net.minecraft.world.entity.LivingEntity of, int material, int life) {
        // Players get the literal "player" rather than their type id, so they can be told apart
        // from other mobs.
        entityData.set(SHAPE, of instanceof Player ? "player"
                : BuiltInRegistries.ENTITY_TYPE.getKey(of.getType()).toString());
        entityData.set(MATERIAL, material);
        entityData.set(LIFE, life);
        // Scale is copied so the statue matches the size of the original.
        entityData.set(SCALE, of.getScale());
    }

    public String shape() {
        return entityData.get(SHAPE);
    }

    public int material() {
        return entityData.get(MATERIAL);
    }

    public float scale() {
        return entityData.get(SCALE);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server removes the statue; clients follow the removal.
        if (!level().isClientSide && tickCount >= entityData.get(LIFE)) {
            discard();
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage with no causing entity is refused and leaves the statue intact. The isRemoved
        // check keeps a second hit in the same tick from shattering it again.
        if (!level().isClientSide && !isRemoved() && source.getEntity() != null) {
            // Paper uses white wool, glass uses glass, and any other material value falls back to
            // stone.
            level().levelEvent(2001, blockPosition(),   // 碎裂颗粒
                    net.minecraft.world.level.block.Block.getId(
                            (material() == PAPER ? net.minecraft.world.level.block.Blocks.WHITE_WOOL
                                    : material() == GLASS ? net.minecraft.world.level.block.Blocks.GLASS
                                    : net.minecraft.world.level.block.Blocks.STONE).defaultBlockState()));
            discard();
            return true;
        }
        return false;
    }

    @Override
    public boolean isPickable() {
        // Pickable while present, so players can target and hit it to reach hurt.
        return !isRemoved();
    }

    @Override
    public boolean shouldBeSaved() {
        // Not written to disk, so the empty save methods lose nothing.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
