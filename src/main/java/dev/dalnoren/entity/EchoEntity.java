/*
 * Turns a zombie into the echo of a fallen player by carrying that player's UUID, name, skin
 * texture and signature in a synced compound tag. setFallen fills the tag from a FallenLog record,
 * entity data sync carries it to clients, and profile() rebuilds a GameProfile from it, caching
 * the result until the synced tag object changes. Echoes never become babies, burn in sun, convert
 * in water, drop anything, or get saved with the chunk.
 */
package dev.dalnoren.entity;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import dev.dalnoren.ability.FallenLog;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Echo of a fallen player: a zombie that wears the fallen player's name and skin. */
public class EchoEntity extends Zombie {
    /**
     * Synced so clients receive the fallen player's identity and skin data.
     */
    private static final EntityDataAccessor<CompoundTag> PROFILE =
            SynchedEntityData.defineId(EchoEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Cached profile built from the tag object held in profileFrom; both are rebuilt together in
     * profile().
     */
    @Nullable private GameProfile profile;
    @Nullable private CompoundTag profileFrom;

    public EchoEntity(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        this.setCanPickUpLoot(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // A zero reinforcement chance stops hits on an echo from summoning extra zombies.
        return Zombie.createAttributes().add(Attributes.SPAWN_REINFORCEMENTS_CHANCE, 0.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The default tag has no "id", so fallenId() and profile() return null until setFallen
        // runs.
        builder.define(PROFILE, new CompoundTag());
    }

    public void setFallen(FallenLog.Record r) {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", r.id());
        t.putString("name", r.name());
        t.putString("tex", r.texture());
        t.putString("sig", r.signature());
        // Always a fresh tag object, which profile() detects by reference and rebuilds from.
        this.entityData.set(PROFILE, t);
    }

    public CompoundTag fallenProfile() {
        // Returns a copy so callers cannot change the synced tag behind the data tracker.
        return this.entityData.get(PROFILE).copy();
    }

    @Nullable
    public UUID fallenId() {
        CompoundTag t = this.entityData.get(PROFILE);
        return t.hasUUID("id") ? t.getUUID("id") : null;
    }

    @Nullable
    public GameProfile profile() {
        CompoundTag t = this.entityData.get(PROFILE);
        // Reference comparison: the profile is rebuilt only when a different tag object has been
        // set or synced, not on every call.
        if (t != profileFrom) {
            profileFrom = t;
            profile = null;
            if (t.hasUUID("id")) {
                profile = new GameProfile(t.getUUID("id"), t.getString("name"));
                // Skin property is added only when a texture is present; an empty signature is
                // passed as null, leaving the property unsigned.
                if (!t.getString("tex").isEmpty()) {
                    profile.getProperties().put("textures", new Property(
                            "textures", t.getString("tex"), t.getString("sig").isEmpty() ? null : t.getString("sig")));
                }
            }
        }
        return profile;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide && random.nextInt(5) == 0) {
            this.level().addParticle(ParticleTypes.SOUL, getRandomX(0.6D), getRandomY(), getRandomZ(0.6D),
                    0.0D, 0.03D, 0.0D);
        }
    }

    /**
     * Empty override: an echo can never become a baby.
     */
    @Override
    public void setBaby(boolean baby) {
    }

    @Override
    protected boolean isSunSensitive() {
        return false;
    }

    @Override
    protected boolean convertsInWater() {
        return false;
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
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SOUL_ESCAPE.value();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SOUL_ESCAPE.value();
    }
}
