/*
 * A hostile mob whose pathway id, sequence rank and lost-control owner are kept in synced entity
 * data and in save NBT. finalizeSpawn picks the pathway and rank once. setBeyonder clamps the rank
 * and calls applyStats, which rescales the attributes and refills health. CastAbilityGoal waits
 * for the nextCast time and then calls castAt, which picks an ability through usableAbilities and
 * the per-ability cooldown map. castAt runs the effect while Vfx.CURRENT holds the context, then
 * records a cooldown. On death it drops a characteristic, sometimes a formula, and possibly an
 * ingredient for the next sequence.
 */
package dev.dalnoren.entity;

import dev.dalnoren.LotmMod;
import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.beyonder.BeyonderStats;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.data.IngredientDrops;
import dev.dalnoren.data.IngredientInfo;
import dev.dalnoren.data.IngredientSources;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Sequence;
import dev.dalnoren.item.CharacteristicItem;
import dev.dalnoren.item.MysticalIngredientItem;
import dev.dalnoren.item.PotionFormulaItem;
import dev.dalnoren.vfx.Vfx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Rare hostile beyonder: random pathway and sequence based on distance from world spawn. Casts
 *  real abilities. Lost-control monsters never despawn and grow stronger. */
public class RogueBeyonderEntity extends Monster implements GeoEntity {

    /**
     * Empty by default; getPathway resolves it through PathwayRegistry and may return null, and
     * every caller checks for that before using the pathway.
     */
    private static final EntityDataAccessor<String> PATHWAY =
            SynchedEntityData.defineId(RogueBeyonderEntity.class, EntityDataSerializers.STRING);
    /**
     * Rank from 0 to 9, where lower is stronger; the stat and timing formulas use steps = 9 -
     * rank.
     */
    private static final EntityDataAccessor<Integer> SEQUENCE =
            SynchedEntityData.defineId(RogueBeyonderEntity.class, EntityDataSerializers.INT);
    /**
     * A non-empty value changes the display name, applies the 1.5x stat multiplier and blocks
     * despawning.
     */
    private static final EntityDataAccessor<String> LOST_CONTROL_OF =
            SynchedEntityData.defineId(RogueBeyonderEntity.class, EntityDataSerializers.STRING);

    /**
     * Maps an ability id to the game time when it may be cast again; it is not written to save
     * data, so it starts empty after a reload.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Game time before which CastAbilityGoal.canUse refuses; it starts at 0, so the first cast is
     * allowed at once.
     */
    private long nextCast;

    public RogueBeyonderEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Base reward only; applyStats overwrites it once a rank is set.
        this.xpReward = 10;
    }

    // ---------- Animation ----------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Controller "main" blends over 6 ticks, looping walk while moving and idle otherwise; the
        // "cast" and "attack" clips play only when triggerAnim names them.
        controllers.add(new AnimationController<>(this, "main", 6, state -> {
            if (state.isMoving()) return state.setAndContinue(RawAnimation.begin().thenLoop("walk"));
            return state.setAndContinue(RawAnimation.begin().thenLoop("idle"));
        }).triggerableAnim("cast", RawAnimation.begin().thenPlay("cast"))
          .triggerableAnim("attack", RawAnimation.begin().thenPlay("attack")));
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // The attack clip plays only when the melee hit lands.
        boolean hit = super.doHurtTarget(target);
        if (hit) triggerAnim("main", "attack");
        return hit;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * Registration defaults; applyStats replaces health, damage, armor and speed per rank.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ARMOR, 2.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // An unset entity reads as rank 9 with no pathway and no owner.
        b.define(PATHWAY, "");
        b.define(SEQUENCE, 9);
        b.define(LOST_CONTROL_OF, "");
    }

    @Override
    protected void registerGoals() {
        // Casting has priority 2, ahead of melee at 3, so when their flags clash the selector runs
        // the cast goal first.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new CastAbilityGoal());
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.1, false));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.9));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // Passing RogueBeyonderEntity.class means damage from another rogue does not make it
        // retaliate; the villager goal passes false, so it does not need to see the villager.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, RogueBeyonderEntity.class));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
    }

    // ---------- State ----------

    @Nullable
    public Pathway getPathway() { return PathwayRegistry.get(entityData.get(PATHWAY)); }

    public int getSequenceRank() { return entityData.get(SEQUENCE); }

    public String lostControlOf() { return entityData.get(LOST_CONTROL_OF); }

    public void setBeyonder(String pathwayId, int sequence) {
        entityData.set(PATHWAY, pathwayId);
        // Out-of-range ranks are clamped, for example -2 becomes 0 and 12 becomes 9, before the
        // stats are recomputed.
        entityData.set(SEQUENCE, Math.max(0, Math.min(9, sequence)));
        applyStats();
    }

    /** Turns this entity into a lost-control monster of the named player. */
    public void setLostControlOf(String playerName) {
        entityData.set(LOST_CONTROL_OF, playerName == null ? "" : playerName);
        this.setPersistenceRequired();
        applyStats();
    }

    private void applyStats() {
        // Worked example at rank 4: steps = 5, so the first health term is 30 + 80 + 60 = 170, and
        // the larger of that and the BeyonderStats term is used. When lost control, 1.5x gives
        // 255, and health is capped at 1024.
        int steps = 9 - getSequenceRank();
        double mult = lostControlOf().isEmpty() ? 1.0 : 1.5;
        double health = Math.max(30 + steps * 16 + (steps >= 5 ? 60 : 0) + (steps >= 7 ? 120 : 0),
                24 + BeyonderStats.baseHealthBonus(getSequenceRank()) * 1.2);
        setBase(Attributes.MAX_HEALTH, Math.min(1024, health * mult));
        setBase(Attributes.ATTACK_DAMAGE, (4 + steps * 1.4 + BeyonderStats.attackBonus(getSequenceRank()) * 0.5) * mult);
        // At rank 0, armor is 2 + 13.5 = 15.5, under the cap of 20, and speed is 0.30 + 0.072 =
        // 0.372.
        setBase(Attributes.ARMOR, Math.min(20, 2 + steps * 1.5));
        setBase(Attributes.MOVEMENT_SPEED, 0.30 + steps * 0.008);
        // Health is refilled after the maximum changes, so every call to setBeyonder or
        // setLostControlOf leaves the mob at full health.
        setHealth(getMaxHealth());
        this.xpReward = 10 + steps * 15;
    }

    private void setBase(Holder<Attribute> attr, double value) {
        AttributeInstance inst = getAttribute(attr);
        // An attribute this type lacks is skipped quietly.
        if (inst != null) inst.setBaseValue(value);
    }

    @Override
    protected Component getTypeName() {
        // Falls back to the default type name when the pathway or its sequence does not resolve.
        Pathway p = getPathway();
        Sequence s = p == null ? null : p.sequence(getSequenceRank());
        if (s == null) return super.getTypeName();
        if (!lostControlOf().isEmpty()) {
            return Component.translatable("entity.lotm.lost_control_monster", lostControlOf(), s.name())
                    .withColor(p.color());
        }
        return Component.translatable("entity.lotm.rogue_beyonder.named", s.name(), s.rank()).withColor(p.color());
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        // Runs only when no pathway resolves, so a pathway set before this point is kept.
        if (getPathway() == null) {
            RandomSource rnd = level.getRandom();
            List<String> ids = PathwayRegistry.ids();
            // PathwayRegistry.ids() must not be empty, since nextInt with a bound of 0 throws.
            String pathway = ids.get(rnd.nextInt(ids.size()));
            BlockPos spawn = level.getLevelData().getSpawnPos();
            double dist = Math.sqrt(blockPosition().distSqr(spawn));
            // If the config step were 500 and the mob spawned 1200 blocks from spawn, steps = 2
            // and seq becomes 7, or 6 on the 25% tilt.
            int steps = (int) (dist / LotmConfig.rogueDistanceStep());
            int seq = 9 - steps - (rnd.nextFloat() < 0.25f ? 1 : 0); // small random tilt
            // Spawns below Y 0 are one sequence stronger.
            if (blockPosition().getY() < 0) seq -= 1;
            // Natural spawns go no lower than sequence 3; spawn eggs get a random floor between 4 and 9.
            seq = Math.max(reason == MobSpawnType.SPAWN_EGG ? 9 - rnd.nextInt(6) : 3, Math.min(9, seq));
            // For example, a natural spawn that computes -3 is raised to 3, and a spawn egg that
            // draws a floor of 6 turns a computed 8 into 8 and a computed 5 into 6.
            setBeyonder(pathway, seq);
        }
        return result;
    }

    // ---------- Despawn / behaviour ----------

    public static boolean checkSpawnRules(EntityType<RogueBeyonderEntity> type, ServerLevelAccessor level,
                                          MobSpawnType reason, BlockPos pos, RandomSource rnd) {
        // The config switch is checked first; after that only one in three attempts that the
        // monster rules allow go ahead.
        return LotmConfig.rogueBeyonderSpawns() && rnd.nextInt(3) == 0
                && Monster.checkMonsterSpawnRules(type, level, reason, pos, rnd);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Lost-control monsters "never despawn".
        return lostControlOf().isEmpty() && super.removeWhenFarAway(distance);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Rogue beyonders never fight each other.
        return super.isAlliedTo(other) || other instanceof RogueBeyonderEntity;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Server side only, once every 20 ticks: rank 9 heals 0.5 and rank 0 heals 2.75 each time.
        if (!level().isClientSide && tickCount % 20 == 0 && getHealth() < getMaxHealth()) {
            heal(0.5f + (9 - getSequenceRank()) * 0.25f);
        }
    }

    // ---------- Casting ----------

    private List<Ability> usableAbilities(double distance) {
        // Returns an empty list when the pathway does not resolve; otherwise it keeps the
        // abilities allowed for mobs that are within their mob range and off cooldown.
        List<Ability> out = new ArrayList<>();
        Pathway p = getPathway();
        if (p == null) return out;
        long now = level().getGameTime();
        for (Ability a : AbilityRegistry.castable(p.id(), getSequenceRank())) {
            if (!a.effect().usableByMobs() || distance > a.effect().mobRange()) continue;
            // An ability never cast has no entry, reads as 0 and counts as ready.
            if (cooldowns.getOrDefault(a.id(), 0L) > now) continue;
            out.add(a);
        }
        return out;
    }

    private boolean castAt(LivingEntity target) {
        // While the mob has the silence status, castAt returns false and the goal retries after 20
        // ticks.
        if (Statuses.has(this, "silence")) return false;
        double dist = distanceTo(target);
        List<Ability> options = usableAbilities(dist);
        if (options.isEmpty()) return false;
        // Bias toward stronger (lower-sequence) abilities available.
        options.sort((x, y) -> Integer.compare(x.sequence(), y.sequence()));
        // The list is sorted by ascending sequence, so index 0 is the strongest. With 4 options
        // and a draw of 0.5, 0.5^1.7 ≈ 0.31, times 4 gives 1.23, so index 1 is picked.
        Ability a = options.get(Math.min(options.size() - 1,
                (int) (Math.pow(random.nextFloat(), 1.7) * options.size())));
        // For an ability with variants, one is chosen uniformly; otherwise the variant is null.
        String variant = a.hasVariants() ? a.variants().get(random.nextInt(a.variants().size())) : null;

        AbilityContext ctx = new AbilityContext((ServerLevel) level(), this, a, getSequenceRank(),
                BeyonderStats.power(a.sequence(), getSequenceRank()), target, variant);
        // The context stays set only for the effect call, and the finally block clears it even
        // when the effect throws.
        Vfx.CURRENT.set(ctx);
        boolean ok;
        try {
            ok = a.isToggle() ? a.effectFor(ctx.variant).toggleOn(ctx) : a.effectFor(ctx.variant).cast(ctx);
            if (ok) {
                Vfx.cast(ctx);
                triggerAnim("main", "cast");
            }
            // Mobs switch toggles off again after 200 ticks.
            if (ok && a.isToggle()) {
                // The same context and variant are reused to switch the toggle off 200 ticks
                // later, but only if the mob is still alive.
                Scheduler.later(200, () -> {
                    if (isAlive()) a.effectFor(ctx.variant).toggleOff(ctx);
                });
            }
        } catch (Exception ex) {
            // A throwing effect is logged at debug level and counted as a failed cast.
            LotmMod.LOGGER.debug("Rogue Beyonder failed to cast {}", a.id(), ex);
            ok = false;
        } finally {
            Vfx.CURRENT.remove();
        }
        long now = level().getGameTime();
        // The cooldown is set whether the cast succeeded or not: 1.5x the ability cooldown with a
        // minimum of 60, so 100 ticks gives 150 and 20 ticks gives 60.
        cooldowns.put(a.id(), now + Math.max(60, (long) (a.cooldownTicks() * 1.5f)));
        return ok;
    }

    private class CastAbilityGoal extends Goal {
        {
            // Only the LOOK flag is claimed.
            setFlags(EnumSet.of(Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            // A cast needs a living target, the nextCast time to have passed, and Allies.canHarm
            // to allow harming that target.
            return t != null && t.isAlive() && level().getGameTime() >= nextCast
                    && Allies.canHarm(RogueBeyonderEntity.this, t);
        }

        @Override
        public boolean canContinueToUse() {
            // Always false, so the goal runs start once per activation and then stops.
            return false;
        }

        @Override
        public void start() {
            LivingEntity t = getTarget();
            if (t == null || !hasLineOfSight(t)) {
                // Without line of sight nothing is cast, and the goal tries again 10 ticks later.
                nextCast = level().getGameTime() + 10;
                return;
            }
            getLookControl().setLookAt(t, 60f, 60f);
            lookAt(t, 60f, 60f);
            boolean cast = castAt(t);
            // The base delay is 70 at rank 9, 50 at rank 5 and 25 at rank 0, with a floor of 20. A
            // success adds 0 to 29 random ticks; a failure waits a flat 20.
            int base = Math.max(20, 70 - (9 - getSequenceRank()) * 5);
            nextCast = level().getGameTime() + (cast ? base + random.nextInt(30) : 20);
        }
    }

    // ---------- Loot ----------

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // A characteristic for this pathway and rank always drops once the pathway resolves; the
        // formula drops with 25% chance.
        super.dropCustomDeathLoot(level, source, recentlyHit);
        Pathway p = getPathway();
        if (p == null) return;
        int seq = getSequenceRank();
        spawnAtLocation(CharacteristicItem.create(p.id(), seq));
        if (random.nextFloat() < 0.25f) spawnAtLocation(PotionFormulaItem.create(p.id(), seq));

        // One ingredient of the next sequence may drop.
        if (seq > 1) {
            // The seq > 1 guard means ranks 1 and 0 never drop an ingredient; otherwise one
            // ingredient is chosen from the list for rank seq - 1.
            List<IngredientInfo> next = IngredientSources.forPathway(p.id(), seq - 1, seq - 1);
            if (!next.isEmpty()) {
                IngredientInfo pick = next.get(random.nextInt(next.size()));
                // The roll uses the killer that IngredientDrops.killer finds and a base chance of
                // 0.40, and it decides whether the ingredient spawns.
                if (IngredientDrops.roll(IngredientDrops.killer(this, source), pick, 0.40f, random, false)) {
                    spawnAtLocation(MysticalIngredientItem.create(pick.id()));
                }
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The keys must match those read in readAdditionalSaveData.
        tag.putString("Pathway", entityData.get(PATHWAY));
        tag.putInt("Sequence", getSequenceRank());
        tag.putString("LostControlOf", lostControlOf());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(PATHWAY, tag.getString("Pathway"));
        // A save without a Sequence key falls back to rank 9; missing strings are read as empty.
        entityData.set(SEQUENCE, tag.contains("Sequence") ? tag.getInt("Sequence") : 9);
        entityData.set(LOST_CONTROL_OF, tag.getString("LostControlOf"));
    }
}
