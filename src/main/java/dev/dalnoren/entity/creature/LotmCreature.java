/*
 * Runs one Monster subclass for every creature type whose entry is found through the catalog,
 * taking its attributes, navigation, goals, animations, abilities, drops, spawn rules and sounds
 * from that entry, with hard-coded defaults alongside. info() looks the entry up lazily and caches
 * it; most overrides fall back to vanilla behaviour when it is null. Each server aiStep counts
 * down the wake, retreat, melee and cast timers, fires aura and low-health abilities, then ticks
 * every trait. Melee runs through startMelee, tickMelee and strike, and casts run through
 * pickCast, beginCast, tickCast and finishCast; both end in fire and castAbility. A synced state
 * (active, dormant, collapsed) and a synced flag byte gate the brain and pick the animation, and
 * traits hook into goals, damage, death, spawning and save data.
 */
package dev.dalnoren.entity.creature;

import com.google.gson.JsonObject;

import dev.dalnoren.LotmMod;
import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.beyonder.BeyonderStats;
import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.data.IngredientDrops;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.item.CharacteristicItem;
import dev.dalnoren.item.MysticalIngredientItem;
import dev.dalnoren.item.SealedArtifactItem;
import dev.dalnoren.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A creature driven entirely by {@link CreatureCatalog} data: one class for every JSON creature.
 * Behavior is the union of a compiled brain core (goals matching its move/trait/hostility) and
 * trait/ability hooks it calls into (see {@link CreatureTrait}, {@link CreatureGoals}).
 */
public class LotmCreature extends Monster implements GeoEntity {

    /**
     * Name of the single GeckoLib controller; registerControllers registers it and every
     * triggerAnim call targets it.
     */
    public static final String CONTROLLER = "main";

    /**
     * Values of the synced STATE. Only ACTIVE leaves goal flags enabled in setState. COLLAPSED
     * also blocks most damage in hurt and is reloaded as ACTIVE.
     */
    public static final int ACTIVE = 0;
    public static final int DORMANT = 1;
    public static final int COLLAPSED = 2;

    /** Flag bits. */
    public static final int F_CLIMBING = 1;
    /**
     * Bits of the synced FLAGS byte, combined with OR; setFlag sets or clears one at a time.
     * F_STONE is set from dormant trait data at spawn and cleared by wake.
     */
    public static final int F_PHASED = 1 << 1;
    public static final int F_STONE = 1 << 2;

    /** Ticks between death and despawn ({@link #tickDeath} despawns once this elapses). */
    public static final int DEATH_TICKS = 30;

    /**
     * Synced to clients so that the animation predicate can choose the dormant or collapse
     * animation on the client side.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(LotmCreature.class, EntityDataSerializers.INT);
    /**
     * Synced byte of F_ bits; onClimbable reads F_CLIMBING on both sides, while only the server
     * writes it in tick.
     */
    private static final EntityDataAccessor<Byte> FLAGS = SynchedEntityData.defineId(LotmCreature.class, EntityDataSerializers.BYTE);

    /** Base animations every creature model provides. */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    /**
     * WALK also serves as the flight loop; DEATH and COLLAPSE play once and hold their last frame
     * until the state changes.
     */
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");
    private static final RawAnimation COLLAPSE = RawAnimation.begin().thenPlayAndHold("collapse");
    /**
     * GeckoLib per-instance animation cache returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Filled by info() on first use. It stays null and is looked up again on every call while the
     * catalog has no entry for this type. No initializer must be added here or on traits and
     * cooldowns: the Mob super constructor already runs createNavigation and registerGoals, which
     * fill these fields, and a field initializer would run after that and reset them.
     */
    private CreatureCatalog.CreatureInfo info;
    /**
     * Built once from the catalog entry. If no entry existed at the first call, an empty list is
     * cached for good.
     */
    private List<CreatureTrait> traits;
    /**
     * Maps an ability id to the game time at which it becomes ready again; not saved, so cooldowns
     * reset on reload.
     */
    private Map<String, Long> cooldowns;

    // --- transient runtime state (not persisted) ---
    int attackTimer;
    /**
     * Entity the current swing aims at; tickMelee clears it when the swing ends.
     */
    private LivingEntity pendingTarget;
    /**
     * Ability currently winding up; non-null blocks melee and new casts, and root() on it pins the
     * creature in place.
     */
    @Nullable CreatureCatalog.AbilityUse casting;
    private int castTimer;
    private LivingEntity castTarget;
    /**
     * Game time before which pickCast offers nothing; finishCast sets it 15 ticks ahead, giving a
     * short gap between any two casts.
     */
    private long nextCast;
    /**
     * Public counters for the goal classes. retreatTicks is decremented in aiStep, and engageTicks
     * loses 10 at the end of every swing, floored at 0.
     */
    public int retreatTicks;
    public int circleTicks;
    public int engageTicks;
    /**
     * Ticks after wake during which canAct stays false, so a creature that has just woken cannot
     * swing or cast at once.
     */
    private int wakeDelay;
    /**
     * Persisted. Once a low-health ability has fired, the low trigger is never checked again, even
     * after healing. Several low entries that cross their thresholds in the same tick all fire,
     * because the loop does not stop early.
     */
    private boolean lowFired;
    /**
     * Counts consecutive server ticks without a target and resets to 0 as soon as one is set; read
     * through noTargetTicks().
     */
    private int noTargetTicks;

    /**
     * Runs after the Mob super constructor, which has already called createNavigation and
     * registerGoals through info(). Move controls are swapped here and match the navigation chosen
     * there; without a catalog entry the creature keeps vanilla controls.
     */
    @SuppressWarnings("this-escape")
    public LotmCreature(EntityType<? extends LotmCreature> type, Level level) {
        super(type, level);
        CreatureCatalog.CreatureInfo i = info();
        if (i == null) return;
        this.xpReward = i.xp();
        switch (i.move()) {
            case "fly", "hover" -> {
                // Fliers, hoverers and phasers use a hovering flying control. A -1 malus makes
                // fire-danger and water cells unwalkable for their paths.
                this.moveControl = new FlyingMoveControl(this, 20, true);
                this.setPathfindingMalus(PathType.DANGER_FIRE, -1.0F);
                this.setPathfindingMalus(PathType.WATER, -1.0F);
            }
            case "swim" -> {
                // Swimmers turn and steer smoothly underwater, and a water malus of 0 makes water
                // cells free to path through.
                this.moveControl = new SmoothSwimmingMoveControl(this, 85, 10, 0.06F, 0.1F, true);
                this.lookControl = new SmoothSwimmingLookControl(this, 10);
                this.setPathfindingMalus(PathType.WATER, 0.0F);
            }
            case "amphibious" -> {
                this.moveControl = new CreatureMovement.AmphibiousMoveControl(this);
                this.setPathfindingMalus(PathType.WATER, 0.0F);
            }
            // Phase creatures get a custom control; moveToward drives it straight at a point and
            // bypasses navigation.
            case "phase" -> this.moveControl = new CreatureMovement.PhaseMoveControl(this);
            default -> {
                // ground: climbers handle walls via their navigation instead
            }
        }
        // Nether creatures and fire_immune ones may path through lava at a cost of 8, instead of
        // having it blocked, and treat fire cells as free.
        if ("nether".equals(i.dimension()) || i.hasTrait("fire_immune")) {
            this.setPathfindingMalus(PathType.LAVA, 8.0F);
            this.setPathfindingMalus(PathType.DANGER_FIRE, 0.0F);
            this.setPathfindingMalus(PathType.DAMAGE_FIRE, 0.0F);
        }
    }

    @Nullable
    public CreatureCatalog.CreatureInfo info() {
        // Caches only a non-null result, so a missing entry is retried on every call.
        if (info == null) info = CreatureCatalog.of(getType());
        return info;
    }

    public List<CreatureTrait> traits() {
        if (traits == null) {
            CreatureCatalog.CreatureInfo i = info();
            traits = i == null ? List.of() : CreatureTraits.create(i);
        }
        return traits;
    }

    public boolean hasTrait(String id) {
        CreatureCatalog.CreatureInfo i = info();
        return i != null && i.hasTrait(id);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends CreatureTrait> T trait(Class<T> klass) {
        // Returns the first trait in traits() order that is an instance of the class, or null when
        // none is.
        for (CreatureTrait t : traits()) if (klass.isInstance(t)) return (T) t;
        return null;
    }

    private Map<String, Long> cooldowns() {
        if (cooldowns == null) cooldowns = new HashMap<>();
        return cooldowns;
    }

    /** The creature's sequence from its catalog entry; 9 when it has none. */
    public int sequence() {
        CreatureCatalog.CreatureInfo i = info();
        return i == null ? 9 : i.sequence();
    }

    /**
     * Builds attributes from catalog numbers with clamps. For example, health 2000 becomes 1024,
     * damage 0 becomes 0.5 and armor 40 becomes 30. Toughness is 8 for elites, 3 for armor of 10
     * or more, else 0. Flying speed is 1.2 times walking speed. Height 2.0 gives step height 1.0
     * and knockback 0.2, and height 3.0 gives step height 1.5 and knockback 1.2.
     */
    public static AttributeSupplier.Builder createAttributes(CreatureCatalog.CreatureInfo i) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, Math.min(1024, i.health()))
                .add(Attributes.ATTACK_DAMAGE, Math.max(0.5, i.damage()))
                .add(Attributes.ARMOR, Math.min(30, i.armor()))
                .add(Attributes.ARMOR_TOUGHNESS, i.elite() ? 8.0 : (i.armor() >= 10 ? 3.0 : 0.0))
                .add(Attributes.MOVEMENT_SPEED, i.speed())
                .add(Attributes.FLYING_SPEED, i.speed() * 1.2)
                .add(Attributes.FOLLOW_RANGE, i.followRange())
                .add(Attributes.KNOCKBACK_RESISTANCE, i.knockbackResistance())
                .add(Attributes.ATTACK_KNOCKBACK, i.height() > 2.5f ? 1.2 : 0.2)
                .add(Attributes.STEP_HEIGHT, i.height() > 2.6f ? 1.5 : (i.height() > 1.6f ? 1.0 : 0.6));
    }

    // ==================================================================================== state / flags

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every creature starts ACTIVE with no flags; finalizeSpawn and readAdditionalSaveData can
        // change both.
        builder.define(STATE, ACTIVE);
        builder.define(FLAGS, (byte) 0);
    }

    public int state() {
        return entityData.get(STATE);
    }

    /** Dormant/collapsed creatures freeze their brain via the native control flags. */
    public void setState(int s) {
        // Disabling every control flag on the goal selector stops any goal that declares a flag,
        // freezing movement, looking and jumping. Goals that declare no flags are not blocked by
        // this.
        entityData.set(STATE, s);
        boolean active = s == ACTIVE;
        for (Goal.Flag f : Goal.Flag.values()) {
            if (active) {
                this.goalSelector.enableControlFlag(f);
            } else {
                this.goalSelector.disableControlFlag(f);
            }
        }
        if (active) {
            // The target selector only gates TARGET, so a dormant or collapsed creature also stops
            // picking and keeping targets.
            this.targetSelector.enableControlFlag(Goal.Flag.TARGET);
        } else {
            this.targetSelector.disableControlFlag(Goal.Flag.TARGET);
            // Stops the current path so that a creature frozen mid-walk does not keep sliding
            // along it.
            this.getNavigation().stop();
        }
    }

    public boolean flag(int bit) {
        return (entityData.get(FLAGS) & bit) != 0;
    }

    public void setFlag(int bit, boolean on) {
        byte cur = entityData.get(FLAGS);
        // Writes only when the byte changes, which avoids redundant sync. Example: clearing 0b100
        // from 0b101 gives 0b001, and setting a bit that is already set writes nothing.
        byte next = (byte) (on ? (cur | bit) : (cur & ~bit));
        if (next != cur) entityData.set(FLAGS, next);
    }

    public boolean canAct() {
        // Gate used by melee and casting: the creature must be ACTIVE, past its post-wake delay
        // and alive.
        return state() == ACTIVE && wakeDelay <= 0 && isAlive();
    }

    /** Rooted casts hold the creature in place while they wind up. */
    public boolean isRooted() {
        return casting != null && casting.root();
    }

    public boolean isCasting() {
        return casting != null;
    }

    public boolean isAttacking() {
        return attackTimer > 0;
    }

    /** Wakes a dormant creature, optionally playing its reveal animation. */
    public void wake(boolean reveal) {
        // No-op unless DORMANT. Clears the stone look and starts the 20-tick delay before canAct
        // becomes true.
        if (state() != DORMANT) return;
        setState(ACTIVE);
        setFlag(F_STONE, false);
        wakeDelay = 20;
        CreatureCatalog.CreatureInfo i = info();
        if (reveal && i != null) {
            // The reveal animation name comes from the dormant trait's JSON; an empty string skips
            // the animation.
            String anim = JsonHelper.str(i.trait("dormant"), "reveal", "");
            if (!anim.isEmpty()) triggerAnim(CONTROLLER, anim);
        }
    }

    // ==================================================================================== movement

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Called from the super constructor. Phasers share the flying navigation with fliers, but
        // moveToward never uses it for them.
        CreatureCatalog.CreatureInfo i = info();
        if (i == null) return super.createNavigation(level);
        return switch (i.move()) {
            case "fly", "hover", "phase" -> {
                // Flying paths float, may pass through open doorways and never open doors.
                FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
                nav.setCanOpenDoors(false);
                nav.setCanFloat(true);
                nav.setCanPassDoors(true);
                yield nav;
            }
            case "swim" -> new WaterBoundPathNavigation(this, level);
            case "amphibious" -> new AmphibiousPathNavigation(this, level);
            // Ground creatures with the climber trait get wall-climbing paths; this pairs with the
            // climbing flag set in tick.
            default -> i.hasTrait("climber") ? new WallClimberNavigation(this, level) : new GroundPathNavigation(this, level);
        };
    }

    /** Locomotion family shortcut. */
    public String move() {
        CreatureCatalog.CreatureInfo i = info();
        return i == null ? "ground" : i.move();
    }

    public boolean flies() {
        String m = move();
        // Decided by move(), so with no catalog entry the creature counts as a ground walker.
        return m.equals("fly") || m.equals("hover") || m.equals("phase");
    }

    /** Direct locomotion used by goals: pathfinding when possible, straight-line drive otherwise. */
    public void moveToward(double x, double y, double z, double speed) {
        // Phase creatures always drive in a straight line to the point, since they pass through
        // terrain while moving (see tick).
        if ("phase".equals(move())) {
            this.getMoveControl().setWantedPosition(x, y, z, speed);
            return;
        }
        // If navigation cannot build a path, fliers fall back to a straight-line drive; ground
        // creatures simply stay put.
        if (!this.getNavigation().moveTo(x, y, z, speed) && flies()) {
            this.getMoveControl().setWantedPosition(x, y, z, speed);
        }
    }

    public void moveToward(Entity e, double speed) {
        if ("phase".equals(move())) {
            // Phasers aim at half the target's height, while the flier fallback below aims
            // slightly higher, at 0.6 of its height.
            this.getMoveControl().setWantedPosition(e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), speed);
            return;
        }
        if (!this.getNavigation().moveTo(e, speed) && flies()) {
            this.getMoveControl().setWantedPosition(e.getX(), e.getY() + e.getBbHeight() * 0.6, e.getZ(), speed);
        }
    }

    @Override
    public void travel(Vec3 input) {
        CreatureCatalog.CreatureInfo i = info();
        // Aquatic creatures in water use simple swimming locomotion; idle swimmers sink slowly.
        if (i != null && this.isControlledByLocalInstance() && this.isInWater() && i.aquatic()) {
            this.moveRelative(this.getSpeed(), input);
            this.move(MoverType.SELF, this.getDeltaMovement());
            // Keeps 90 percent of velocity each tick as drag, so a speed of 0.5 falls to 0.45,
            // then 0.405.
            this.setDeltaMovement(this.getDeltaMovement().scale(0.9));
            if (this.getTarget() == null && "swim".equals(i.move())) {
                // An idle swimmer with no target sinks by an extra 0.004 blocks per tick.
                this.setDeltaMovement(this.getDeltaMovement().add(0.0, -0.004, 0.0));
            }
            return;
        }
        super.travel(input);
    }

    @Override
    public boolean onClimbable() {
        // The climbing flag from tick lets climbers scale walls the way vanilla spiders do.
        return flag(F_CLIMBING) || super.onClimbable();
    }

    @Override
    public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
        // Climbers pass through cobwebs at full speed.
        if (hasTrait("climber") && state.is(Blocks.COBWEB)) return;
        super.makeStuckInBlock(state, multiplier);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // Fliers, elites and creatures taller than 3 blocks take no fall damage at all.
        if (flies() || (info() != null && (info().elite() || info().height() > 3))) return false;
        return super.causeFallDamage(fallDistance, multiplier, source);
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // Fliers also skip fall-distance tracking, so landing never builds up damage.
        if (!flies()) super.checkFallDamage(y, onGround, state, pos);
    }

    @Override
    public boolean canDrownInFluidType(FluidType type) {
        CreatureCatalog.CreatureInfo i = info();
        // Drowning applies only when the vanilla check agrees and the creature is neither aquatic,
        // nor a catalog flier, nor elite. With no entry the vanilla rule alone decides.
        return (i == null || (!i.aquatic() && !i.flies() && !i.elite())) && super.canDrownInFluidType(type);
    }

    @Override
    protected int increaseAirSupply(int currentAir) {
        // Swimmers manage their own air in aiStep; the base tick must not refill it on land.
        return "swim".equals(move()) ? currentAir : super.increaseAirSupply(currentAir);
    }

    @Override
    public boolean isPushedByFluid() {
        // Swimmers and phasers ignore water currents.
        return !"swim".equals(move()) && !"phase".equals(move());
    }

    @Override
    protected AABB getAttackBoundingBox() {
        // melee reach: widen the attack box by the creature's reach
        CreatureCatalog.CreatureInfo i = info();
        // Example: a reach of 1.0 inflates the attack box by 1.35 on each horizontal side and 0.4
        // vertically; with no entry the horizontal growth is 0.95.
        double r = 0.35 + (i == null ? 0.6 : i.reach());
        return super.getAttackBoundingBox().inflate(r, 0.4, r);
    }

    // Creatures never fight one another; hostile ones also side with rogue beyonders.
    @Override
    public boolean isAlliedTo(Entity other) {
        // Every other creature of this class counts as an ally. Rogue beyonders count as allies
        // only while this creature is hostile.
        if (other instanceof LotmCreature
                || (other instanceof RogueBeyonderEntity && hostileToPlayers())) return true;
        return super.isAlliedTo(other);
    }

    /** Creatures targeting players at all (hostile); neutrals only retaliate. */
    public boolean hostileToPlayers() {
        // False when there is no catalog entry.
        CreatureCatalog.CreatureInfo i = info();
        return i != null && i.hostile();
    }

    // ==================================================================================== goals

    @Override
    protected void registerGoals() {
        // Called from the Mob super constructor; with no catalog entry the creature gets no goals
        // at all.
        CreatureCatalog.CreatureInfo i = info();
        if (i == null) return;
        // Instinct order, highest first: survive (water), then a cast or panic in progress,
        // then disengage, fight, and finally wander/idle in the per-locomotion block below.
        String move = i.move();
        // Land creatures that cannot fly float in water at top priority; swimmers and fliers
        // handle water themselves.
        if (!i.aquatic() && !i.flies()) this.goalSelector.addGoal(0, new FloatGoal(this));
        // Every creature gets the cast goal at priority 1, passive ones included.
        this.goalSelector.addGoal(1, new CreatureGoals.CastGoal(this));
        if (i.hasTrait("flee")) {
            // Flee defaults: 12-block radius and sprint speed 1.6, with a walk speed of 1.2 when
            // the player is farther off.
            float r = JsonHelper.f(i.trait("flee"), "radius", 12);
            float sp = JsonHelper.f(i.trait("flee"), "speed", 1.6f);
            this.goalSelector.addGoal(1, new AvoidEntityGoal<>(this, Player.class, r, 1.2, sp));
        }
        // Passive creatures get no retreat, kite, circle or chase goals.
        if (!i.passive()) {
            this.goalSelector.addGoal(2, new CreatureGoals.RetreatGoal(this));
            // Kiters keep a distance band, 6 to 14 blocks by default, and never get a chase goal.
            if (i.hasTrait("kite")) {
                this.goalSelector.addGoal(3, new CreatureGoals.KiteGoal(this,
                        JsonHelper.f(i.trait("kite"), "min", 6), JsonHelper.f(i.trait("kite"), "max", 14)));
            } else {
                if (i.hasTrait("pack") || i.hasTrait("flock")) {
                    // When a creature has both traits, pack settings win over flock; the circle
                    // distance defaults to 5.
                    float c = JsonHelper.f(i.hasTrait("pack") ? i.trait("pack") : i.trait("flock"), "circle", 5);
                    this.goalSelector.addGoal(3, new CreatureGoals.CircleGoal(this, c));
                }
                this.goalSelector.addGoal(4, new CreatureGoals.ChaseGoal(this));
            }
        }
        // ambient + gaze
        switch (move) {
            // Idle movement at priority 6 depends on the locomotion type; ground ambushers get
            // none and wait in place.
            case "swim" -> this.goalSelector.addGoal(6, new RandomSwimmingGoal(this, 1.0, 30));
            case "fly" -> this.goalSelector.addGoal(6, new WaterAvoidingRandomFlyingGoal(this, 0.9));
            case "hover", "phase" -> this.goalSelector.addGoal(6, new CreatureGoals.DriftGoal(this));
            default -> {
                if (!i.hasTrait("ambush")) this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
            }
        }
        // Gaze goals come last, so any combat or movement goal preempts them.
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        if (i.hostile()) {
            // Hostiles retaliate and alert nearby allies before seeking players.
            this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
            // Player targeting rechecks on a random interval of 10 and needs line of sight.
            // mayTarget lets any trait veto a candidate.
            this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, this::mayTarget));
            // hostiles fight iron golems like vanilla monsters
            this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
            // overworld hostiles also hunt villagers
            if ("overworld".equals(i.dimension())) {
                // Villager hunting does not need line of sight.
                this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
            }
        } else if ("neutral".equals(i.hostility())) {
            // neutral creatures defend themselves only
            this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        }
        // Traits add their goals last and may use any priority, including ones above the built-in
        // goals.
        for (CreatureTrait t : traits()) t.addGoals(this);
    }

    /** For traits: adds a goal to the creature's goal selector. */
    public void addGoal(int priority, Goal goal) {
        // Together with addTargetGoal, lets traits register goals without touching the protected
        // selectors.
        this.goalSelector.addGoal(priority, goal);
    }

    public void addTargetGoal(int priority, Goal goal) {
        this.targetSelector.addGoal(priority, goal);
    }

    private boolean mayTarget(LivingEntity e) {
        // One trait returning false vetoes the target; with no traits every candidate passes.
        for (CreatureTrait t : traits()) if (!t.mayTarget(this, e)) return false;
        return true;
    }

    // ==================================================================================== animation

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The predicate checks death first, then dormant, collapsed and movement, so a dying
        // creature always plays DEATH. Changes blend over 4 ticks.
        CreatureCatalog.CreatureInfo i = info();
        // With no dormant animation named, a sleeping creature just loops idle.
        String sleep = i == null ? "" : i.dormantAnimation();
        RawAnimation sleepAnim = sleep.isEmpty() ? IDLE : RawAnimation.begin().thenLoop(sleep);
        AnimationController<LotmCreature> c = new AnimationController<>(this, CONTROLLER, 4, state -> {
            if (isDeadOrDying()) return state.setAndContinue(DEATH);
            int s = state();
            if (s == DORMANT) return state.setAndContinue(sleepAnim);
            if (s == COLLAPSED) return state.setAndContinue(COLLAPSE);
            boolean moving = state.isMoving();
            // Airborne fliers always play the walk loop, even when GeckoLib sees no movement.
            if ("fly".equals(move()) && !onGround()) moving = true;
            return state.setAndContinue(moving ? WALK : IDLE);
        });
        if (i != null) {
            // Each name the catalog lists becomes a one-shot animation that triggerAnim can call;
            // startMelee plays "attack" and abilities play their own names.
            for (String anim : i.triggeredAnimations()) c.triggerableAnim(anim, RawAnimation.begin().thenPlay(anim));
        }
        controllers.add(c);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // ==================================================================================== ticks

    @Override
    public void tick() {
        // noPhysics is on only for this super.tick call, and only while the phaser has a target or
        // a wanted position; it is switched off again right after.
        if ("phase".equals(move())) {
            // phase creatures pass through terrain only while engaged or heading somewhere
            noPhysics = getTarget() != null || getMoveControl().hasWanted();
            setNoGravity(true);
        }
        super.tick();
        if ("phase".equals(move())) noPhysics = false;
        // Server only; climbing turns on whenever the climber bumps into a wall horizontally, and
        // the synced flag lets the client climb the same way.
        if (!this.level().isClientSide && hasTrait("climber")) setFlag(F_CLIMBING, this.horizontalCollision);
    }

    @Override
    public void aiStep() {
        // Everything after super.aiStep is server-only and needs a catalog entry.
        super.aiStep();
        if (level().isClientSide) return;
        CreatureCatalog.CreatureInfo i = info();
        if (i == null) return;

        // Gravity is turned off again every tick for hoverers and phasers.
        if ("hover".equals(i.move()) || "phase".equals(i.move())) setNoGravity(true);
        if (wakeDelay > 0) wakeDelay--;
        if (retreatTicks > 0) retreatTicks--;

        // dormant creatures wake when prey comes into range
        if (state() == DORMANT) {
            // The wake radius defaults to 6. Creative and spectator players never wake a sleeper;
            // anyone else becomes its target at once.
            Player near = level().getNearestPlayer(this, JsonHelper.f(i.trait("dormant"), "wake", 6));
            if (near != null && !near.isCreative() && !near.isSpectator()) {
                wake(true);
                setTarget(near);
            }
        }

        LivingEntity target = getTarget();
        if (target == null) noTargetTicks++;
        else noTargetTicks = 0;

        // Melee runs before the cast tick, so a swing that ends this tick clears attackTimer
        // before casting is checked. After both, auras are checked every 10 ticks while a live
        // target exists and canAct holds.
        tickMelee();
        tickCast();

        // auras while engaged
        if (tickCount % 10 == 0 && target != null && target.isAlive() && canAct()) tickAuras(target);

        // low-health reaction
        if (!lowFired) {
            // Example: with at = 0.3 and 100 max health, the ability fires once health drops below
            // 30. It fires even if its cooldown is running, and the target may be null.
            for (CreatureCatalog.AbilityUse a : i.abilities()) {
                if ("low".equals(a.trigger()) && getHealth() < getMaxHealth() * a.at()) {
                    lowFired = true;
                    if (!a.anim().isEmpty()) triggerAnim(CONTROLLER, a.anim());
                    fire(a, target);
                }
            }
        }

        // Traits tick after every built-in combat step.
        for (CreatureTrait t : traits()) t.tick(this);

        // suffocation of swimmers out of water
        if ("swim".equals(i.move())) {
            // Swimmers out of water lose 1 air per tick. When air reaches -20 it resets to 0 and
            // deals 2 dry-out damage, so from full air (300) the first hit lands after 320 ticks
            // and later hits every 20 ticks.
            if (!this.isInWaterOrBubble()) {
                // air drains out of water; dry-out damage once it runs out
                setAirSupply(getAirSupply() - 1);
                if (getAirSupply() <= -20) {
                    setAirSupply(0);
                    this.hurt(damageSources().dryOut(), 2f);
                }
                if (onGround() && tickCount % 10 == 0) { // flop on land
                    // Every 10 ticks on land a swimmer hops 0.4 upward with up to 0.05 random
                    // horizontal drift.
                    this.setDeltaMovement(this.getDeltaMovement().add((random.nextFloat() * 2 - 1) * 0.05, 0.4, (random.nextFloat() * 2 - 1) * 0.05));
                    this.setOnGround(false);
                }
            } else setAirSupply(300);
        }
    }

    public int noTargetTicks() {
        return noTargetTicks;
    }

    // ==================================================================================== melee

    /** Starts a melee swing (used by {@link CreatureGoals.ChaseGoal}). */
    public boolean startMelee(LivingEntity target) {
        // Refuses while a swing or cast runs or canAct is false. The timer is at least 4 ticks, so
        // a very short attack still lasts 4.
        CreatureCatalog.CreatureInfo i = info();
        if (i == null || attackTimer > 0 || casting != null || !canAct()) return false;
        attackTimer = Math.max(4, i.attackTicks());
        pendingTarget = target;
        triggerAnim(CONTROLLER, "attack");
        return true;
    }

    /**
     * Vanilla attack calls land here. The return value means a swing started, not that damage was
     * dealt; non-living targets are ignored.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        // vanilla attack probes route into our attack animation instead of an instant hit
        if (target instanceof LivingEntity le) return startMelee(le);
        return false;
    }

    /**
     * Runs only while a swing is in progress, and only startMelee starts one after checking for a
     * catalog entry. elapsed counts ticks since the swing began: with attackTicks 12 and
     * attackHits [6], the hit lands when attackTimer has dropped to 6.
     */
    private void tickMelee() {
        if (attackTimer <= 0) return;
        CreatureCatalog.CreatureInfo i = info();
        attackTimer--;
        int elapsed = i.attackTicks() - attackTimer;
        if (pendingTarget != null && pendingTarget.isAlive()) {
            getLookControl().setLookAt(pendingTarget, 40, 40);
            if (i.attackHits().contains(elapsed)
                    && (isWithinMeleeAttackRange(pendingTarget)
                            || distanceToSqr(pendingTarget) < Math.pow(getBbWidth() + 1.5 + i.reach(), 2))) {
                strike(pendingTarget);
            }
        }
        if (attackTimer <= 0) {
            // Ending a swing drops the target and lowers engageTicks by 10, floored at 0.
            pendingTarget = null;
            engageTicks = Math.max(0, engageTicks - 10);
        }
    }

    /** Performs the melee hit and fires hit-triggered abilities. */
    public boolean strike(LivingEntity target) {
        // Calls the vanilla hit directly; calling this class's doHurtTarget would only start
        // another swing.
        boolean hit = super.doHurtTarget(target);
        if (!hit) return false;
        strikeCount++;
        CreatureCatalog.CreatureInfo i = info();
        for (CreatureCatalog.AbilityUse a : i.abilities()) {
            // Each hit ability rolls its chance, then needs its cooldown to be ready.
            if ("hit".equals(a.trigger()) && random.nextFloat() < a.chance() && ready(a)) fire(a, target);
        }
        // Traits hear only about hits that dealt damage.
        for (CreatureTrait t : traits()) t.onMeleeHit(this, target);
        return true;
    }

    // ==================================================================================== abilities

    public boolean ready(CreatureCatalog.AbilityUse a) {
        // An ability never recorded counts as ready at once, since the default ready time is 0.
        return cooldowns().getOrDefault(a.ability(), 0L) <= level().getGameTime();
    }

    /** Multiplier applied to every cooldown set through {@link #setCooldown}. */
    public float cooldownScale = 1f;

    /** Abilities fired successfully. */
    public int castCount;

    /** Landed melee hits. */
    public int strikeCount;

    /**
     * Stores the absolute ready time. Example: 40 ticks at scale 0.5 gives game time + 20; the
     * floor is 1 tick even at scale 0.
     */
    public void setCooldown(String ability, int ticks) {
        cooldowns().put(ability, level().getGameTime() + Math.max(1, Math.round(ticks * cooldownScale)));
    }

    public boolean ready(String ability) {
        // Same check as the AbilityUse overload, keyed by raw ability id.
        return cooldowns().getOrDefault(ability, 0L) <= level().getGameTime();
    }

    /** Picks a ready in-range cast ability at {@code target}, or null. */
    @Nullable
    public CreatureCatalog.AbilityUse pickCast(LivingEntity target) {
        CreatureCatalog.CreatureInfo i = info();
        // Nothing is offered while casting, swinging, or inside the 15-tick gap after the last
        // cast.
        if (i == null || casting != null || attackTimer > 0 || level().getGameTime() < nextCast) return null;
        double dist = distanceTo(target);
        boolean los = hasLineOfSight(target);
        List<CreatureCatalog.AbilityUse> candidates = new ArrayList<>();
        for (CreatureCatalog.AbilityUse a : i.abilities()) {
            if (!"cast".equals(a.trigger()) || !ready(a)) continue;
            // The distance must fall within the ability's min..max band, inclusive at both ends.
            if (dist < a.min() || dist > a.max()) continue;
            // Without line of sight, only abilities with a max range of 3 or less qualify.
            if (!los && a.max() > 3) continue;
            candidates.add(a);
        }
        // Chooses uniformly among the qualifying abilities.
        return candidates.isEmpty() ? null : candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * The cooldown starts at wind-up, at least 10 ticks, so a cancelled cast still spends it. A
     * windup of 0 or less fires in the same call.
     */
    public void beginCast(CreatureCatalog.AbilityUse a, LivingEntity target) {
        casting = a;
        castTarget = target;
        castTimer = Math.max(0, a.windup());
        setCooldown(a.ability(), Math.max(10, a.cooldown()));
        if (!a.anim().isEmpty()) triggerAnim(CONTROLLER, a.anim());
        if (a.root()) getNavigation().stop();
        if (castTimer == 0) finishCast();
    }

    private void tickCast() {
        if (casting == null) return;
        // Dropping casting here skips finishCast, so nothing fires and nextCast is not pushed
        // back.
        if (castTarget == null || !castTarget.isAlive() || !canAct()) {
            casting = null;
            return;
        }
        getLookControl().setLookAt(castTarget, 60, 60);
        // The look control turns the head and lookAt turns the body toward the target during
        // wind-up.
        lookAt(castTarget, 30, 30);
        if (casting.root()) {
            getNavigation().stop();
            // Rooted casts stop the path and halve horizontal speed each tick; vertical speed is
            // damped only for fliers.
            setDeltaMovement(getDeltaMovement().multiply(0.5, flies() ? 0.5 : 1.0, 0.5));
        }
        castTimer--;
        if (castTimer <= 0) finishCast();
    }

    /**
     * Clears casting and castTarget before firing, so that during the ability and the trait hooks
     * the creature is no longer casting. A trait that starts a new cast in onCast is therefore not
     * wiped out afterwards.
     */
    private void finishCast() {
        CreatureCatalog.AbilityUse a = casting;
        LivingEntity t = castTarget;
        casting = null;
        castTarget = null;
        nextCast = level().getGameTime() + 15;
        if (a == null) return;
        fire(a, t);
        for (CreatureTrait tr : traits()) tr.onCast(this, a, t);
    }

    private void tickAuras(LivingEntity target) {
        CreatureCatalog.CreatureInfo i = info();
        double dist = distanceTo(target);
        for (CreatureCatalog.AbilityUse a : i.abilities()) {
            // An aura fires when its cooldown is ready and the target is within its distance band,
            // with line of sight only if the ability asks for it. It sets its own cooldown, at
            // least 10 ticks.
            if ("aura".equals(a.trigger()) && ready(a) && dist >= a.min() && dist <= a.max() && (!a.sight() || hasLineOfSight(target))) {
                setCooldown(a.ability(), Math.max(10, a.cooldown()));
                fire(a, target);
            }
        }
    }

    /** Fires one ability use at the target, counting successful casts. */
    public boolean fire(CreatureCatalog.AbilityUse use, @Nullable LivingEntity target) {
        // castCount counts only casts the ability reports as successful.
        boolean cast = castAbility(use.ability(), target);
        if (cast) castCount++;
        return cast;
    }

    public boolean castAbility(String abilityId, @Nullable LivingEntity target) {
        // Casting happens only on the server, and a creature with the silence status cannot cast
        // at all.
        if (!(level() instanceof ServerLevel sl)) return false;
        if (Statuses.has(this, "silence")) return false; // a silenced creature's throat is shut
        Ability ability = AbilityRegistry.get(abilityId);
        if (ability == null) {
            // Unknown ids are logged at debug level and fail quietly.
            LotmMod.LOGGER.debug("Creature {} has unknown ability {}", getType(), abilityId);
            return false;
        }
        int seq = sequence();
        // Power comes from the ability's own sequence compared with the creature's, with sequence
        // 9 when there is no entry.
        AbilityContext ctx = new AbilityContext(sl, this, ability, seq, BeyonderStats.power(ability.sequence(), seq), target, null);
        // The context stays in Vfx.CURRENT for the length of the cast, and the finally block
        // removes it even when the cast throws.
        Vfx.CURRENT.set(ctx);
        try {
            boolean ok = ability.effectFor(ctx.variant).cast(ctx);
            // Visual effects play only for casts that report success.
            if (ok) Vfx.cast(ctx);
            return ok;
        } catch (Exception ex) {
            // a single broken ability must never crash a creature's goal tick
            LotmMod.LOGGER.debug("Creature {} failed to cast {}", getType(), abilityId, ex);
            return false;
        } finally {
            Vfx.CURRENT.remove();
        }
    }

    // ==================================================================================== damage/death

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Client-side hurt goes straight to vanilla; all custom rules below run on the server.
        if (level().isClientSide) return super.hurt(source, amount);
        // Collapsed creatures ignore every hit except damage that bypasses invulnerability.
        if (state() == COLLAPSED && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (state() == DORMANT) {
            // Example: a reduction of 0.75 cuts a 20-point hit to 5; the default of 0 keeps the
            // full amount. Only damage with a source entity wakes the sleeper.
            amount *= 1.0f - JsonHelper.f(info().trait("dormant"), "reduction", 0);
            if (source.getEntity() != null) wake(true);
        }
        for (CreatureTrait t : traits()) {
            // Traits run in order, each seeing the amount the previous one left. A result of 0 or
            // less cancels the hit and skips the later traits.
            amount = t.modifyIncoming(this, source, amount);
            if (amount <= 0) return false;
        }
        boolean result = super.hurt(source, amount);
        // Reactions need the hit to land and the creature to survive it.
        if (result && isAlive()) {
            LivingEntity attacker = source.getEntity() instanceof LivingEntity la ? la : null;
            for (CreatureCatalog.AbilityUse a : info().abilities()) {
                if ("hurt".equals(a.trigger()) && random.nextFloat() < a.chance() && ready(a)) {
                    // instant-cast reactions still respect their own cooldown
                    setCooldown(a.ability(), Math.max(10, a.cooldown()));
                    // The reaction animation plays only when no cast or swing animation is
                    // running.
                    if (!a.anim().isEmpty() && casting == null && attackTimer == 0) triggerAnim(CONTROLLER, a.anim());
                    fire(a, attacker);
                }
            }
            // Traits receive the final amount after every modifier.
            for (CreatureTrait t : traits()) t.onHurt(this, source, amount);
        }
        return result;
    }

    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide) {
            // A trait returning true cancels this death entirely: no death abilities, no trait
            // onDeath and no vanilla death.
            for (CreatureTrait t : traits()) if (t.preventDeath(this, source)) return;
            LivingEntity killer = source.getEntity() instanceof LivingEntity la ? la : null;
            // Death-trigger abilities ignore chance and cooldown; killer is null for non-living
            // sources.
            for (CreatureCatalog.AbilityUse a : info().abilities()) if ("death".equals(a.trigger())) fire(a, killer);
            for (CreatureTrait t : traits()) t.onDeath(this, source);
        }
        super.die(source);
    }

    /** Removes the body {@link #DEATH_TICKS} ticks after death so the death animation can play out. */
    @Override
    protected void tickDeath() {
        // Overrides the vanilla timing so that the body lasts DEATH_TICKS before removal. Only the
        // server removes it; clients just count up.
        this.deathTime++;
        if (this.deathTime >= DEATH_TICKS && !this.level().isClientSide() && !this.isRemoved()) {
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    // ==================================================================================== drops

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean playerHit) {
        // Vanilla drops come first, then the catalog drops.
        super.dropCustomDeathLoot(level, source, playerHit);
        CreatureCatalog.CreatureInfo i = info();
        if (i == null) return;
        // catalog ingredient drops; kills without a recent player hit roll at half chance
        float mult = playerHit ? 1f : 0.5f;
        // May be null; the trophy, relic core and sentinel artifact drops need a player killer.
        ServerPlayer killer = IngredientDrops.killer(this, source);
        for (CreatureCatalog.Drop d : i.drops()) {
            var ing = PathwayRegistry.ingredient(d.ingredient());
            // Drops naming an ingredient the registry does not know are skipped.
            if (ing == null) continue;
            // Example: a chance of 0.2 becomes 0.1 when no player hit the creature recently.
            if (IngredientDrops.roll(killer, ing, d.chance() * mult, random, true)) {
                spawnAtLocation(MysticalIngredientItem.create(d.ingredient()));
            }
        }
        // creature-specific innates
        if (i.hasTrait("sentinel")) {
            // Sentinels always drop a characteristic from their configured group when it is
            // non-empty. A player killer also has an 8 percent chance at a grade-1 artifact.
            List<String> group = PathwayRegistry.group(JsonHelper.str(i.trait("sentinel"), "group", ""));
            if (!group.isEmpty()) spawnAtLocation(CharacteristicItem.create(group.get(random.nextInt(group.size())), 2));
            if (killer != null && random.nextFloat() < 0.08f) {
                ArtifactCatalog.ArtifactInfo a = ArtifactCatalog.randomOfGrade(1, random);
                if (a != null) spawnAtLocation(SealedArtifactItem.create(a.id()));
            }
        }
        // trophy item named in the creature's data, for a player killer
        if (killer != null && i.hasTrait("trophy")) {
            JsonObject t = i.trait("trophy");
            net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                    net.minecraft.resources.ResourceLocation.parse(JsonHelper.str(t, "item", "minecraft:air")));
            // Example: min 2 and max 5 drop 2 to 5 items. A max below min is clamped up to min,
            // and the default item id resolves to air, which drops nothing.
            int lo = JsonHelper.i(t, "min", 1);
            int hi = Math.max(lo, JsonHelper.i(t, "max", lo));
            if (item != net.minecraft.world.item.Items.AIR) {
                spawnAtLocation(new net.minecraft.world.item.ItemStack(item, lo + random.nextInt(hi - lo + 1)));
            }
        }
        // sequence 3 and above may drop a relic core, only for a player killer
        if (killer != null && i.sequence() <= 3) {
            // Sentinels always drop the core; otherwise sequence 2 or lower gives 0.5 and sequence
            // 3 gives 0.25.
            float core = i.hasTrait("sentinel") ? 1f : (i.sequence() <= 2 ? 0.5f : 0.25f);
            if (random.nextFloat() < core) spawnAtLocation(new net.minecraft.world.item.ItemStack(
                    dev.dalnoren.gear.ModGear.RELIC_CORE.get()));
        }
        // artifact drops by grade, halved without a recent player hit
        float chance = switch (i.artifactGrade()) {
            case 0 -> 0.02f;
            case 1 -> 0.03f;
            case 2 -> 0.015f;
            case 3 -> 0.004f;
            default -> 0f;
        };
        if (chance > 0 && random.nextFloat() < chance * mult) {
            ArtifactCatalog.ArtifactInfo a = ArtifactCatalog.randomOfGrade(i.artifactGrade(), random);
            if (a != null) spawnAtLocation(SealedArtifactItem.create(a.id()));
        }
    }

    // ==================================================================================== spawning

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        // Dormant creatures fall asleep on every spawn except commands and spawn eggs, optionally
        // with the stone look.
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, spawnData);
        CreatureCatalog.CreatureInfo i = info();
        if (i != null) {
            if (i.hasTrait("dormant") && spawnType != MobSpawnType.COMMAND && spawnType != MobSpawnType.SPAWN_EGG) {
                setState(DORMANT);
                setFlag(F_STONE, JsonHelper.b(i.trait("dormant"), "stone", false));
            }
            // Elites and structure-only creatures never despawn on their own.
            if (i.elite() || i.structureOnly()) setPersistenceRequired();
            // Traits see the spawn reason after state and persistence are set.
            for (CreatureTrait t : traits()) t.onSpawn(this, spawnType);
        }
        return result;
    }

    /** Spawn placement check (water/night/land rules per habitat). */
    public static boolean checkSpawn(EntityType<LotmCreature> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        // A type with no catalog entry never spawns; any reason other than natural or chunk
        // generation is allowed once an entry exists.
        CreatureCatalog.CreatureInfo i = CreatureCatalog.of(type);
        if (i == null) return false;
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) return true;
        // Structure-only creatures never spawn naturally, and hostile ones never spawn on
        // peaceful.
        if (i.structureOnly()) return false;
        if (i.hostile() && level.getDifficulty() == Difficulty.PEACEFUL) return false;
        return switch (i.spawnRule()) {
            // Water spawns need water at the spot and below it, a position below sea level, and
            // pass a 1-in-3 roll.
            case "water" -> level.getFluidState(pos).is(FluidTags.WATER)
                    && level.getFluidState(pos.below()).is(FluidTags.WATER)
                    && pos.getY() < level.getSeaLevel() - 0 && random.nextInt(3) == 0;
            // Night spawns need night, block light below 8 and the general mob rules, not the
            // monster darkness rules.
            case "night" -> level.getLevel().isNight()
                    && level.getBrightness(LightLayer.BLOCK, pos) < 8
                    && Mob.checkMobSpawnRules(type, level, reason, pos, random);
            case "any" -> Mob.checkMobSpawnRules(type, level, reason, pos, random);
            // Spawn rules not named above fall back to vanilla monster rules.
            default -> Monster.checkMonsterSpawnRules(type, level, reason, pos, random);
        };
    }

    @Override
    public boolean checkSpawnObstruction(net.minecraft.world.level.LevelReader level) {
        // Swimmers check only for collisions, skipping the vanilla liquid check that would
        // otherwise forbid spawning in water.
        if ("swim".equals(move())) return level.isUnobstructed(this);
        return super.checkSpawnObstruction(level);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        CreatureCatalog.CreatureInfo i = info();
        // Elites, structure-only creatures and any creature carrying the lotm_seal persistent key
        // never despawn by distance.
        if (i != null && (i.elite() || i.structureOnly() || this.getPersistentData().contains("lotm_seal"))) return false;
        return super.removeWhenFarAway(distance);
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        CreatureCatalog.CreatureInfo i = info();
        // Removed on peaceful when hostile or when there is no catalog entry.
        return i == null || i.hostile();
    }

    @Override
    public boolean isPreventingPlayerRest(Player player) {
        CreatureCatalog.CreatureInfo i = info();
        // Only hostile creatures stop nearby players from sleeping.
        return i != null && i.hostile();
    }

    @Override
    public boolean isSensitiveToWater() {
        // The water_weak trait makes vanilla hurt the creature in water.
        return hasTrait("water_weak");
    }

    // ==================================================================================== sounds

    @Nullable
    private SoundEvent sound(String id) {
        // Empty or malformed ids yield null, which the sound overrides below pass on so that no
        // sound plays.
        if (id == null || id.isEmpty()) return null;
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? null : BuiltInRegistries.SOUND_EVENT.get(rl);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        CreatureCatalog.CreatureInfo i = info();
        // lurking creatures and inactive ones stay silent
        if (i == null || state() != ACTIVE || hasTrait("lurk")) return null;
        return sound(i.ambientSound());
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        CreatureCatalog.CreatureInfo i = info();
        return i == null ? null : sound(i.hurtSound());
    }

    @Override
    protected SoundEvent getDeathSound() {
        CreatureCatalog.CreatureInfo i = info();
        return i == null ? null : sound(i.deathSound());
    }

    @Override
    public float getVoicePitch() {
        CreatureCatalog.CreatureInfo i = info();
        // The catalog pitch multiplies vanilla's randomised pitch rather than replacing it.
        return super.getVoicePitch() * (i == null ? 1f : i.soundPitch());
    }

    @Override
    protected float getSoundVolume() {
        CreatureCatalog.CreatureInfo i = info();
        return i == null ? 1f : i.soundVolume();
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ambient sounds come at most about every 160 ticks.
        return 160;
    }

    // ==================================================================================== persistence

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saves the current state, including COLLAPSED, plus the low-health latch.
        tag.putInt("CreatureState", state());
        tag.putBoolean("LowFired", lowFired);
        CompoundTag traitsTag = new CompoundTag();
        // Every trait writes into one shared compound, so their keys must not collide.
        for (CreatureTrait t : traits()) t.save(this, traitsTag);
        tag.put("Traits", traitsTag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        int s = tag.getInt("CreatureState");
        if (s == COLLAPSED) s = ACTIVE; // collapsed creatures reload active
        // setState also reapplies the goal flag gating for DORMANT creatures after reload.
        setState(s);
        lowFired = tag.getBoolean("LowFired");
        CompoundTag traitsTag = tag.getCompound("Traits");
        // Traits read back from the same shared compound they wrote to.
        for (CreatureTrait t : traits()) t.load(this, traitsTag);
    }

    // ==================================================================================== helpers

    /** Trait/ability-facing convenience: entity RNG for chances and jitter. */
    public RandomSource rng() {
        // Exposes the entity's own random source so that traits share its sequence.
        return random;
    }

    public void particles(net.minecraft.core.particles.ParticleOptions particle, int count, double spread) {
        // Server only. Particles burst from mid-body height, spread horizontally by spread and
        // vertically by 0.3 of the body height.
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(particle, getX(), getY() + getBbHeight() * 0.5, getZ(),
                    count, spread, getBbHeight() * 0.3, spread, 0.02);
        }
    }

    /** Large smoke burst at the creature's position. */
    public void poof() {
        // Twelve large smoke particles, spread over half the body width.
        particles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, 12, getBbWidth() * 0.5);
    }
}
