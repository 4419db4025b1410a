/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private float speed;
    private boolean dead;
    private float lastHurt;
    @Nullable private DamageSource lastDamageSource;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    protected boolean jumping;
    protected boolean useItemActive;
    private boolean sleeping;
    private boolean fallFlying;

    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    public float xxa;
    public float yya;
    public float zza;
    public int hurtTime;
    public int deathTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.JUMP_STRENGTH);
    }

    /**
     * The game keeps health, absorption and similar values as synced entity data; here they are
     * plain fields, so nothing is defined.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
        absorptionAmount = tag.getFloat("AbsorptionAmount");
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        activeEffects.clear();
        if (tag.contains("active_effects")) {
            net.minecraft.nbt.ListTag list = tag.getList("active_effects", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.getCompound(i);
                ResourceLocation id = ResourceLocation.tryParse(e.getString("id"));
                if (id == null) continue;
                net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(h ->
                        activeEffects.put(h, new MobEffectInstance(h, e.getInt("duration"), e.getByte("amplifier"),
                                e.getBoolean("ambient"), e.getBoolean("show_particles"), e.getBoolean("show_icon"))));
            }
        }
        // The game saves attributes as a list of compounds holding id, base value and modifiers;
        // this stub reads one compound mapping each id to a base value only.
        if (tag.contains("attributes")) {
            CompoundTag attrs = tag.getCompound("attributes");
            for (String key : attrs.getAllKeys()) {
                ResourceLocation id = ResourceLocation.tryParse(key);
                if (id == null) continue;
                net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getHolder(id).ifPresent(h -> {
                    AttributeInstance inst = getAttribute(h);
                    if (inst != null) inst.setBaseValue(attrs.getDouble(key));
                });
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorptionAmount);
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        if (!activeEffects.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (MobEffectInstance inst : activeEffects.values()) {
                CompoundTag e = new CompoundTag();
                e.putString("id", inst.getEffect().unwrapKey().map(k -> k.location().toString()).orElse(""));
                e.putInt("duration", inst.getDuration());
                e.putByte("amplifier", (byte) inst.getAmplifier());
                e.putBoolean("ambient", inst.isAmbient());
                e.putBoolean("show_particles", inst.isVisible());
                e.putBoolean("show_icon", inst.showIcon());
                list.add(e);
            }
            tag.put("active_effects", list);
        }
        CompoundTag attrs = new CompoundTag();
        for (AttributeInstance inst : attributes.getSyncableAttributes()) {
            inst.getAttribute().unwrapKey().ifPresent(k -> attrs.putDouble(k.location().toString(), inst.getBaseValue()));
        }
        tag.put("attributes", attrs);
    }

    // ---------------------------------------------------------------- ticking

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) detectEquipmentUpdates();
        updatingUsingItem();
        aiStep();
        if (isDeadOrDying() && !isRemoved()) tickDeath();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--;
        else lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            lastHurtByMob = null;
        }
        // Out of water the host refills air each tick.
        if (!isUnderWater() && getAirSupply() < getMaxAirSupply()) setAirSupply(increaseAirSupply(getAirSupply()));
        tickEffects();
    }

    protected int increaseAirSupply(int currentAir) {
        return Math.min(currentAir + 4, getMaxAirSupply());
    }

    protected void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            // An expiring effect is simply dropped here; the game posts MobEffectEvent.Expired and
            // runs its removal handling first.
            if (!it.next().tick()) it.remove();
        }
    }

    /** AI (goals, controls), then a jump if asked for on the ground, then the move of this tick. A dying entity is immobile: no AI, no input. */
    public void aiStep() {
        if (isEffectiveAi()) {
            if (isDeadOrDying()) {
                jumping = false;
                xxa = 0;
                zza = 0;
            } else if (!isNoAi()) serverAiStep();
            // The game waits 10 ticks between ground jumps and swims upward in fluids; here a held
            // jump fires on every grounded tick.
            if (jumping && onGround()) jumpFromGround();
            travel(new Vec3(xxa, yya, zza));
        }
    }

    /** Leaves the ground with the jump strength, posting LivingJumpEvent. */
    public void jumpFromGround() {
        float power = (float) getAttributeValue(Attributes.JUMP_STRENGTH);
        MobEffectInstance boost = getEffect(MobEffects.JUMP);
        if (boost != null) power += 0.1F * (boost.getAmplifier() + 1);
        if (power <= 1.0E-5F) return;
        Vec3 v = getDeltaMovement();
        // The game keeps the larger of power and the current upward speed and adds a forward push
        // while sprinting; here y is set to power and sprinting adds nothing.
        setDeltaMovement(v.x, power, v.z);
        hasImpulse = true;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEvent.LivingJumpEvent(this));
    }

    protected void serverAiStep() {
    }

    protected boolean isNoAi() {
        return false;
    }

    /** Plain walking: input accelerates (more on the ground), the move collides, then gravity and friction. */
    public void travel(Vec3 input) {
        // The game uses the friction of the block underfoot and handles water, lava and gliding;
        // here ground friction is always the ordinary 0.6.
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        float accel = onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : 0.02F;
        moveRelative(accel, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double y = v.y;
        if (!isNoGravity()) y -= getAttributeValue(Attributes.GRAVITY);
        setDeltaMovement(v.x * friction, y * 0.98, v.z * friction);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    // ---------------------------------------------------------------- health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        var event = new net.neoforged.neoforge.event.entity.living.LivingHealEvent(this, amount);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        amount = event.getAmount();
        if (amount <= 0.0F) return;
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        // The game also caps absorption at the MAX_ABSORPTION attribute; this stub only keeps it
        // from going below zero.
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return super.getDimensions(pose).scale(attributes == null ? 1.0F : getScale());
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    // ---------------------------------------------------------------- damage

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike the game, no shield blocking, armor wear or hurt sound happens in this stub.
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        var incoming = new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(incoming).isCanceled()) return false;
        amount = incoming.getAmount();
        if (isSleeping()) stopSleeping();
        if (amount < 0.0F) amount = 0.0F;
        float dealt;
        // The game skips this cooldown for damage tagged BYPASSES_COOLDOWN; here every source is
        // subject to it. For example, a 6 hit that lands while invulnerableTime is 15, after a 4
        // hit, deals 2.
        boolean fresh = invulnerableTime <= 10;
        if (!fresh) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            hurtTime = 10;
            dealt = amount;
        }
        actuallyHurt(source, dealt);
        Vec3 from = source.getSourcePosition();
        // The game gives no knockback for sources tagged NO_KNOCKBACK; this stub knocks back from
        // any source with a position.
        if (fresh && from != null) knockback(0.4F, from.x - getX(), from.z - getZ());
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living && !(attacker == this)) {
            setLastHurtByMob(living);
            living.setLastHurtMob(this);
            if (attacker instanceof Player p) {
                lastHurtByPlayerTime = 100;
                lastHurtByPlayer = p;
            }
        }
        lastDamageSource = source;
        hurtMarked = true;
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        // Armor and protection enchantments never lower damage here as they do in the game, and
        // Resistance also cuts BYPASSES_RESISTANCE sources. At level 1 it turns 10 into 8.
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null) {
            amount = Math.max(amount * (1.0F - (resistance.getAmplifier() + 1) * 0.2F), 0.0F);
        }
        float absorbed = Math.min(amount, getAbsorptionAmount());
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        amount -= absorbed;
        var pre = new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre(this, source, amount);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(pre);
        float dealt = pre.getNewDamage();
        if (dealt != 0.0F) setHealth(getHealth() - dealt);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post(this, source, amount, dealt));
    }

    /** LivingDeathEvent first (cancelling keeps it alive), then the drops, gathered and posted in LivingDropsEvent. */
    public void die(DamageSource source) {
        // The game also awards kill score, notifies the killer, may plant a wither rose and
        // broadcasts the death; none of that happens here.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        dead = true;
        if (level() instanceof ServerLevel sl) dropAllDeathLoot(sl, source);
        setPose(Pose.DYING);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        captureDrops(new java.util.ArrayList<>());
        // Unlike the game, no loot table is rolled and no experience drops; items come only from
        // the custom-loot and equipment hooks, which are empty in this class.
        if (shouldDropLoot() && level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOMOBLOOT)) {
            dropCustomDeathLoot(level, source, recentlyHit);
        }
        dropEquipment();
        Collection<net.minecraft.world.entity.item.ItemEntity> drops = captureDrops(null);
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(this, source, drops, recentlyHit)).isCanceled()) {
            for (net.minecraft.world.entity.item.ItemEntity item : drops) level.addFreshEntity(item);
        }
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void dropEquipment() {
    }

    protected boolean shouldDropLoot() {
        return true;
    }

    public boolean shouldDropExperience() {
        return !isBaby();
    }

    public boolean isBaby() {
        return false;
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    public ResourceKey<LootTable> getLootTable() {
        ResourceLocation key = EntityType.getKey(getType());
        return ResourceKey.create(Registries.LOOT_TABLE,
                ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "entities/" + key.getPath()));
    }

    @Nullable
    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(@Nullable Player player) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerTime = tickCount;
    }

    @Nullable
    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity instanceof LivingEntity l ? l : null;
        this.lastHurtMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        var fall = new net.neoforged.neoforge.event.entity.living.LivingFallEvent(this, fallDistance, multiplier);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(fall).isCanceled()) return false;
        fallDistance = fall.getDistance();
        multiplier = fall.getDamageMultiplier();
        float safe = (float) getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        MobEffectInstance jump = getEffect(MobEffects.JUMP);
        float boost = jump == null ? 0.0F : jump.getAmplifier() + 1;
        // The game also multiplies by the FALL_DAMAGE_MULTIPLIER attribute and exempts
        // FALL_DAMAGE_IMMUNE types; here a 6-block fall with safe distance 3 and multiplier 1
        // deals ceil(3) = 3.
        int damage = (int) Math.ceil((fallDistance - safe - boost) * multiplier);
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    public void knockback(double strength, double x, double z) {
        var event = new net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent(this, (float) strength, x, z);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        while (x * x + z * z < 1.0E-5) {
            x = (random.nextDouble() - random.nextDouble()) * 0.01;
            z = (random.nextDouble() - random.nextDouble()) * 0.01;
        }
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
    }

    public boolean isInvertedHealAndHarm() {
        // The game checks the INVERTED_HEALING_AND_HARM tag; this stub uses UNDEAD instead.
        return getType().is(net.minecraft.tags.EntityTypeTags.UNDEAD);
    }

    public boolean isSensitiveToWater() {
        return false;
    }

    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && isAlive() && !isSpectator();
    }

    public boolean canAttack(LivingEntity target) {
        // The game also refuses player targets on Peaceful difficulty; this stub does not.
        return target.canBeSeenAsEnemy();
    }

    public boolean doHurtTarget(Entity target) {
        setLastHurtMob(target);
        return false;
    }

    public boolean isAffectedByPotions() {
        return !isDeadOrDying();
    }

    public boolean onClimbable() {
        return false;
    }

    public boolean canDrownInFluidType(FluidType type) {
        return true;
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    protected void doPush(Entity entity) {
        entity.push(this);
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator() && !onClimbable();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    // ---------------------------------------------------------------- sounds

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        return isBaby() ? (random.nextFloat() - random.nextFloat()) * 0.2F + 1.5F
                : (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    // ---------------------------------------------------------------- effects

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        var applicable = new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable(this, effect, source);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(applicable);
        var result = applicable.getResult();
        if (result == net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return false;
        if (result == net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DEFAULT && !canBeAffected(effect)) return false;
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        // Unlike the game, no MobEffectEvent.Added is posted.
        if (current == null) {
            activeEffects.put(effect.getEffect(), effect);
            onEffectAdded(effect);
            return true;
        }
        return current.update(effect);
    }

    protected void onEffectAdded(MobEffectInstance effect) {
        // The game also applies the effect's attribute modifiers when it starts; this stub applies
        // none, so such effects change no attribute.
        if (effect.is(MobEffects.ABSORPTION)) {
            setAbsorptionAmount(Math.max(getAbsorptionAmount(), 4 * (1 + effect.getAmplifier())));
        }
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        return isAffectedByPotions();
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed != null && removed.is(MobEffects.ABSORPTION)) setAbsorptionAmount(0.0F);
        return removed != null;
    }

    public boolean removeAllEffects() {
        if (level().isClientSide || activeEffects.isEmpty()) return false;
        for (Holder<MobEffect> e : List.copyOf(activeEffects.keySet())) removeEffect(e);
        return true;
    }

    @Override
    public boolean isInvisible() {
        return super.isInvisible() || hasEffect(MobEffects.INVISIBILITY);
    }

    @Override
    public boolean isCurrentlyGlowing() {
        return super.isCurrentlyGlowing() || hasEffect(MobEffects.GLOWING);
    }

    // ---------------------------------------------------------------- attributes

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getAttribute(attribute);
        // An attribute missing from the map gives its default here; the game throws
        // IllegalArgumentException instead.
        return inst == null ? attribute.value().getDefaultValue() : inst.getValue();
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getAttribute(attribute);
        return inst == null ? attribute.value().getDefaultValue() : inst.getBaseValue();
    }

    // ---------------------------------------------------------------- equipment

    /** Items held or worn lend their attribute modifiers (for the slots they name) while they stay in that slot. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            // The game posts LivingEquipmentChangeEvent for each changed slot; this stub posts
            // nothing.
            if (ItemStack.matches(now, before)) continue;
            applyEquipmentModifiers(before, slot, false);
            applyEquipmentModifiers(now, slot, true);
            lastEquipment.put(slot, now.copy());
        }
    }

    private void applyEquipmentModifiers(ItemStack stack, EquipmentSlot slot, boolean add) {
        if (stack.isEmpty()) return;
        var mods = stack.getOrDefault(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
                net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY);
        for (var e : mods.modifiers()) {
            if (!e.slot().test(slot)) continue;
            AttributeInstance inst = getAttribute(e.attribute());
            if (inst == null) continue;
            if (add) inst.addOrUpdateTransientModifier(e.modifier());
            else inst.removeModifier(e.modifier().id());
        }
    }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getProjectile(ItemStack weapon) {
        return ItemStack.EMPTY;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        // The game posts LivingEntityUseItemEvent.Start, which can change the duration or cancel
        // the use; this stub posts nothing.
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedItemHand = hand;
        useItemRemaining = stack.getUseDuration(this);
        useItemActive = true;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemActive = false;
        useItemRemaining = 0;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    /** Counts the use down while the same item stays in hand; at zero the use finishes (LivingEntityUseItemEvent.Finish). */
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        ItemStack inHand = getItemInHand(usedItemHand);
        if (!ItemStack.isSameItem(inHand, useItem)) {
            stopUsingItem();
            return;
        }
        useItem = inHand;
        // The game posts LivingEntityUseItemEvent.Tick each tick and does not finish items used on
        // release; this stub does neither.
        if (--useItemRemaining == 0 && !level().isClientSide) completeUsingItem();
    }

    protected void completeUsingItem() {
        ItemStack used = useItem.copy();
        ItemStack result = useItem.finishUsingItem(level(), this);
        var finish = new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, used, useItemRemaining, result);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(finish);
        result = finish.getResultStack();
        if (result != useItem) setItemInHand(usedItemHand, result);
        stopUsingItem();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public boolean isUsingItem() {
        return useItemActive;
    }

    /** Moves to the point, dropped onto the first solid block beneath it; false when no footing or room is found. */
    public boolean randomTeleport(double x, double y, double z, boolean broadcast) {
        Level level = level();
        BlockPos pos = BlockPos.containing(x, y, z);
        boolean footing = false;
        while (!footing && pos.getY() > level.getMinBuildHeight()) {
            // The game needs a block that blocks motion underneath; here any non-air block, such
            // as a flower, counts as footing.
            if (level.getBlockState(pos.below()).isAir()) pos = pos.below();
            else footing = true;
        }
        if (!footing) return false;
        double oldX = getX(), oldY = getY(), oldZ = getZ();
        teleportTo(x, pos.getY(), z);
        // The game also refuses a spot whose box holds liquid and broadcasts the teleport when
        // asked; this stub ignores broadcast.
        if (!level.noCollision(this, getBoundingBox())) {
            teleportTo(oldX, oldY, oldZ);
            return false;
        }
        if (this instanceof PathfinderMob mob) mob.getNavigation().stop();
        return true;
    }

    // ---------------------------------------------------------------- rotation / state

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    @Override
    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public void startSleeping(BlockPos pos) {
        sleeping = true;
        setPose(Pose.SLEEPING);
    }

    public void stopSleeping() {
        sleeping = false;
        setPose(Pose.STANDING);
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    protected void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }
}
