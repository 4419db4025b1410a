/*
 * One entity class drives every boss: its kind comes from the registered entity type id, and its
 * moves come from a moveset looked up by that kind's id. On each server tick, aiStep advances the
 * melee swing, the optional mechanic and the target trail, then any stagger or phase pause, then
 * the running move; only when nothing holds the boss does pickMove choose a new move for
 * startMove. A move paints a ground telegraph through its windup, then fires shots that cast
 * abilities with the boss as caster, and ends with a cooldown and a short pause. hurt scales
 * incoming damage, counts damage taken during an ultimate's windup toward a stagger, and derives
 * the phase from the health ratio; actuallyHurt credits players, and die pays the claimed
 * pathway's reward. Phase, intro flag, claim, summoner, contributions and home are written to and
 * read back from the save tag.
 */
package dev.dalnoren.entity;

import dev.dalnoren.LotmMod;
import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.effect.AoeEffect;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.beyonder.BeyonderStats;
import dev.dalnoren.data.BossMoveset;
import dev.dalnoren.data.IngredientInfo;
import dev.dalnoren.data.IngredientSources;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.entity.boss.BossMechanic;
import dev.dalnoren.entity.boss.BossMechanics;
import dev.dalnoren.item.CharacteristicItem;
import dev.dalnoren.item.MysticalIngredientItem;
import dev.dalnoren.vfx.Vfx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The data-driven boss brain — one class, every boss.
 *
 * Identity comes from the entity type: {@link #kindOf} reads the type id back and
 * {@link BossKind#byId} resolves the kind.
 *
 * The AI reads {@link BossMoveset} and runs the moves it names.
 *
 * Moves are state machines, not instants:
 *   telegraph ground paint – windup – cast – cooldown.
 * Enough damage during an ultimate's windup staggers the boss. Phases follow health.
 */
public class BossCreature extends Monster implements GeoEntity {
    /**
     * Controller name used both when controllers are registered and when animations are triggered
     * or stopped, so every call that names it must use this same constant.
     */
    public static final String CONTROLLER = "main";

    /**
     * Ticks tickDeath lets the death animation run before the body is removed.
     */
    private static final int DEATH_TICKS    = 50;
    /**
     * Length of the hold after a phase change, and also the pause before the next pick once an
     * ultimate finishes.
     */
    private static final int PHASE_PAUSE    = 40;
    /**
     * Ticks a stagger lasts; during them aiStep holds the boss still and hurt multiplies incoming
     * damage by 1.5.
     */
    private static final int STAGGER_TICKS  = 70;

    /**
     * One-shot animations a move or event may trigger by name; "channel" and "death" are
     * registered separately because they loop or hold.
     */
    private static final String[] ANIMS = {"attack", "roar", "cast", "slam", "summon", "stagger"};

    private static final RawAnimation IDLE   = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK   = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation DEATH  = RawAnimation.begin().thenPlayAndHold("death");
    private static final RawAnimation CHANNEL = RawAnimation.begin().thenLoop("channel");

    /**
     * Current phase, synced to clients and starting at 1; written only through setPhase so it
     * stays inside the moveset's range.
     */
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(BossCreature.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Fixed at construction from the entity type, so one registered type always maps to one kind.
     */
    private final BossKind kind;
    /**
     * Boss bar shown to players who start tracking the entity; customServerAiStep keeps its
     * progress equal to the health fraction.
     */
    private final ServerBossEvent bossEvent;

    // ── melee — the floor, not the toolkit ────────────────────────────────────
    private boolean introPlayed;
    /**
     * Counts down from kind.attackTicks() during a melee swing; while it is nonzero no new swing
     * starts and no move is picked.
     */
    private int attackTimer;
    /**
     * Victim of the swing in progress, kept so the delayed hit lands on the entity that was swung
     * at; cleared when the timer reaches zero.
     */
    private LivingEntity pendingTarget;

    // ── the leash: the home block and each move's own clock ───────────────────
    @Nullable private BlockPos home;
    /**
     * Move id mapped to the game time at which that move becomes usable again; a missing id counts
     * as ready.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();

    // ── the running move ──────────────────────────────────────────────────────
    @Nullable private BossMoveset.Move current;
    /**
     * Ticks since the move started: ticks 1 to windup are telegraph, later ticks fire shots.
     */
    private int moveTick;
    /**
     * Shots fired so far; the move finishes once this reaches the move's repeat count.
     */
    private int shots;
    /**
     * Target fixed when the move starts; tickMove falls back to the current target if this one
     * dies.
     */
    @Nullable private LivingEntity moveTarget;
    /**
     * For "pos" aim, one grounded point per shot, chosen at start so the telegraph and the hit
     * share the same spots.
     */
    private final List<Vec3> spots = new ArrayList<>();
    /**
     * For "dir" aim, the unit vector from the boss's eyes to the target's centre, frozen at start
     * so the target can dodge the line.
     */
    @Nullable private Vec3 lockedDir;
    /**
     * Radius painted by circle and self telegraphs; the move's own radius, or the first ability's
     * AoE radius when that is zero.
     */
    private float telegraphRadius;
    /**
     * Damage taken during an ultimate's windup; hurt compares it with the move's interrupt
     * fraction of max health.
     */
    private float channelDamage;
    /**
     * Game time before which no new move is picked; set by finish and bumped by 5 when nothing is
     * ready.
     */
    private long nextPick;

    // ── break / pause / sequence ──────────────────────────────────────────────
    private int staggerTicks;
    /**
     * Phase-change hold; while positive the boss stands still and hurt ignores damage unless it
     * bypasses invulnerability.
     */
    private int pauseTicks;
    /**
     * Move id queued by enterPhase, started when the pause reaches zero.
     */
    @Nullable private String queuedMove;

    // ── the memory: where the target was, for 'rewind'.
    private final ArrayDeque<Vec3> trail = new ArrayDeque<>();
    /**
     * Target whose positions the trail holds; a target change clears the trail so rewind never
     * uses another entity's path.
     */
    @Nullable private LivingEntity trailOwner;

    // ── counters ──────────────────────────────────────────────────────────────
    public int movesFired;
    /**
     * Shots fired per move id, counted in fireShot alongside movesFired.
     */
    public final Map<String, Integer> moveCounts = new HashMap<>();
    /**
     * Number of times stagger has run on this boss.
     */
    public int staggers;

    /** Every live boss. */
    private static final Set<BossCreature> ACTIVE = Collections.newSetFromMap(new WeakHashMap<>());

    /** Resolved once. Null when the moveset names no mechanic. */
    @Nullable private BossMechanic mechanic;
    /**
     * Set on the first server-side call to mechanic() so the moveset is consulted once, even when
     * it names no mechanic and the result stays null.
     */
    private boolean mechanicResolved;
    /**
     * Guards endMechanic so onEnd runs once, although both die and remove call it.
     */
    private boolean ended;

    // ── claim and contributions, read at death ────────────────────────────────
    @Nullable private String claim;
    /**
     * Stored and saved with the claim; this class otherwise does not read it.
     */
    @Nullable private UUID summoner;
    /**
     * Damage dealt per player UUID, accumulated in actuallyHurt and read at death.
     */
    private final Map<UUID, Float> contributions = new HashMap<>();

    /**
     * The kind is resolved from the type before the boss bar is built, because the bar's colour
     * depends on it.
     */
    public BossCreature(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.kind = kindOf(type);
        this.xpReward = 250;
        this.bossEvent = new ServerBossEvent(Component.translatable(type.getDescriptionId()),
                kind.barColor(), BossEvent.BossBarOverlay.NOTCHED_10);
        this.bossEvent.setDarkenScreen(false);
        // World fog on the bar is enabled for one kind only.
        this.bossEvent.setCreateWorldFog(kind == BossKind.THE_FOOLS_TRUE_FORM);
    }

    /** Resolve the kind from the type id. An unregistered type falls back to AHAB. */
    private static BossKind kindOf(EntityType<?> type) {
        // A type with no registry key falls back to AHAB; otherwise the key's path, without
        // namespace, selects the kind.
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return key == null ? BossKind.AHAB : BossKind.byId(key.getPath());
    }

    public BossKind getKind() { return kind; }

    /** The moveset this boss runs. */
    @Nullable
    public BossMoveset.BossDef moveset() { return BossMoveset.get(kind.id()); }

    // ── attributes ────────────────────────────────────────────────────────────

    /** The attributes for the given kind. */
    public static AttributeSupplier.Builder createAttributes(BossKind kind) {
        // Health, damage, speed and armour vary by kind; full knockback resistance, a 48-block
        // follow range and a 1.5-block step height are shared by all kinds.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, kind.healthAttribute())
                .add(Attributes.ATTACK_DAMAGE, kind.attackDamage())
                .add(Attributes.MOVEMENT_SPEED, kind.moveSpeed())
                .add(Attributes.ARMOR, kind.armor())
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    /** No-arg shape, defaults to AHAB. */
    public static AttributeSupplier.Builder createAttributes() {
        // Attribute builder for callers that pass no kind; it returns AHAB's values.
        return createAttributes(BossKind.AHAB);
    }

    // ── synced state ──────────────────────────────────────────────────────────

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every boss starts in phase 1.
        builder.define(PHASE, 1);
    }

    /**
     * Reads the synced value, so it is correct on clients too.
     */
    public int getCurrentPhase() { return entityData.get(PHASE); }

    /** Set the phase, clamped to 1..maxPhase (3 without a moveset). */
    public void setPhase(int phase) {
        BossMoveset.BossDef def = moveset();
        // For example, with maxPhase 4 a request for 7 stores 4, and a request for 0 stores 1.
        entityData.set(PHASE, Math.max(1, Math.min(phase, def == null ? 3 : def.maxPhase())));
    }

    /** Is a move, a stagger or a phase pause holding this boss? */
    public boolean busy() {
        // Checked by the melee and stroll goals, by doHurtTarget and by the hurt-triggered reply,
        // so any of the three states blocks all of them.
        return current != null || staggerTicks > 0 || pauseTicks > 0;
    }

    @Nullable public BossMoveset.Move currentMove() { return current; }
    public boolean staggered() { return staggerTicks > 0; }

    // ── animation ─────────────────────────────────────────────────────────────

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * The base loop picks death over walk over idle and blends changes over 5 ticks; triggered
     * animations play on top of it.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        AnimationController<BossCreature> c = new AnimationController<>(this, CONTROLLER, 5, state -> {
            if (isDeadOrDying()) return state.setAndContinue(DEATH);
            if (state.isMoving()) return state.setAndContinue(WALK);
            return state.setAndContinue(IDLE);
        });
        // Every animation a move may trigger is declared up front.
        for (String a : ANIMS) c.triggerableAnim(a, RawAnimation.begin().thenPlay(a));
        // Channel loops until stopped, which cancelMove does for ultimates; death plays once and
        // holds its last frame.
        c.triggerableAnim("channel", CHANNEL).triggerableAnim("death", DEATH);
        controllers.add(c);
    }

    /** Fire a named animation. Blank names are ignored. */
    private void anim(String name) {
        // Null and empty names are skipped, so moves with no animation set trigger nothing.
        if (name != null && !name.isEmpty()) triggerAnim(CONTROLLER, name);
    }

    // ── goals ─────────────────────────────────────────────────────────────────

    @Override
    protected void registerGoals() {
        // Swimming has top priority, so the boss stays afloat even while busy.
        goalSelector.addGoal(0, new FloatGoal(this));
        // The melee goal closes the gap. While anything is running the boss holds
        // position instead of chasing or wandering.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, true) {
            // Both checks include busy(), so an active chase drops as soon as a move, stagger or
            // pause begins, not only at its next start.
            @Override public boolean canUse() { return !BossCreature.this.busy() && super.canUse(); }
            @Override public boolean canContinueToUse() { return !BossCreature.this.busy() && super.canContinueToUse(); }
        });
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8) {
            @Override public boolean canUse() { return !BossCreature.this.busy() && super.canUse(); }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 20.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Retaliation against attackers comes first, then players in sight, then iron golems
        // without a sight check.
        targetSelector.addGoal(0, new HurtByTargetGoal(this));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, IronGolem.class, false));
    }

    // ── melee ─────────────────────────────────────────────────────────────────

    @Override
    public boolean doHurtTarget(Entity target) {
        // Starts a swing instead of dealing damage; aiStep applies the real hit later, and
        // returning true reports the swing as started.
        if (attackTimer > 0 || busy() || !(target instanceof LivingEntity living)) return false;
        attackTimer = kind.attackTicks();
        pendingTarget = living;
        anim("attack");
        return true;
    }

    // ── AI tick ───────────────────────────────────────────────────────────────

    @Override
    public void aiStep() {
        // Everything below runs on the server only.
        super.aiStep();
        if (level().isClientSide) return;
        // The home is the first server-side block position, unless one was restored from the save.
        if (home == null) home = blockPosition();
        // The roar waits a few ticks after spawn, and the saved flag stops it from replaying after
        // a reload.
        if (!introPlayed && tickCount > 4) {
            introPlayed = true;
            anim("roar");
        }

        // A dead boss stops here, so a swing it started never lands.
        if (!isAlive()) return;
        // melee swing — the hit lands partway through the swing if the target is still in reach
        if (attackTimer > 0) {
            attackTimer--;
            // With attackTicks 20 and attackHitTick 8, the timer goes 19, 18 and so on; elapsed
            // reaches 8 when the timer is 12, and the hit lands on that tick only.
            int elapsed = kind.attackTicks() - attackTimer;
            if (elapsed == kind.attackHitTick() && pendingTarget != null && pendingTarget.isAlive()) {
                // For a boss 1.0 wide and a target 0.6 wide, reach is 1.4 + 0.6 + 1.5 = 3.5
                // blocks, compared as squared distance 12.25.
                double reach = getBbWidth() * 1.4 + pendingTarget.getBbWidth() + 1.5;
                if (distanceToSqr(pendingTarget) <= reach * reach) super.doHurtTarget(pendingTarget);
            }
            // Clearing here stops a swing from holding a reference to its victim after it ends.
            if (attackTimer == 0) pendingTarget = null;
        }

        // Re-added on every living tick; the set ignores duplicates, and its weak keys let removed
        // bosses drop out.
        ACTIVE.add(this);
        BossMechanic mech = mechanic();
        // The mechanic's base tick runs even while staggered, paused or mid-move.
        if (mech != null && level() instanceof ServerLevel sl) mech.baseTick(sl);
        // The trail records before the early returns below, so rewind has history from every
        // state.
        recordTrail();

        // A stagger outranks a pause and a running move; those wait until it ends.
        if (staggerTicks > 0) {
            staggerTicks--;
            hold();
            if (tickCount % 4 == 0) particles(ParticleTypes.CRIT, 6, 0.8);
            return;
        }
        if (pauseTicks > 0) {
            pauseTicks--;
            hold();
            // A queued move missing from the moveset simply lapses.
            if (pauseTicks == 0 && queuedMove != null) {
                BossMoveset.BossDef def = moveset();
                BossMoveset.Move m = def == null ? null : def.move(queuedMove);
                queuedMove = null;
                // The queued move runs only when a target exists at that moment; otherwise it is
                // dropped.
                if (m != null && getTarget() != null) startMove(m, getTarget());
            }
            return;
        }
        // A running move owns the tick: no leash and no new pick until it finishes or is
        // cancelled.
        if (current != null) {
            tickMove();
            return;
        }

        // free: stay on the arena, then pick something
        leash();
        LivingEntity target = getTarget();
        // A swing in progress also blocks picks, so melee and moves never overlap.
        if (target == null || !target.isAlive() || attackTimer != 0) return;
        if (level().getGameTime() < nextPick) return;

        BossMoveset.Move m = pickMove(target);
        if (m != null) startMove(m, target);
        else nextPick = level().getGameTime() + 5; // nothing ready — look again soon
    }

    /**
     * Stops pathing and zeroes horizontal velocity, while vertical velocity is kept so gravity
     * still applies.
     */
    private void hold() {
        getNavigation().stop();
        setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
    }

    /**
     * Keeps the boss near home: past the arena edge it walks back, far beyond it
     * it is teleported home.
     */
    private void leash() {
        // With arena 24, the boss walks home beyond 24 blocks and is teleported beyond 40; the
        // distance is three-dimensional, from the bottom centre of home.
        BossMoveset.BossDef def = moveset();
        if (home == null || def == null) return;
        double d = Math.sqrt(distanceToSqr(Vec3.atBottomCenterOf(home)));
        if (d > def.arena() + 16) {
            teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
            getNavigation().stop();
        } else if (d > def.arena()) {
            getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 1.2);
        }
    }

    // ── move selection ────────────────────────────────────────────────────────

    public boolean ready(BossMoveset.Move m) {
        // A cooldown equal to the current game time already counts as ready.
        return cooldowns.getOrDefault(m.id(), 0L) <= level().getGameTime();
    }

    /** Weighted is not random: distance band, line of sight, phase set, cooldown and cap
     *  all discriminate first. The weight only breaks the tie. */
    @Nullable
    private BossMoveset.Move pickMove(LivingEntity target) {
        // Without a moveset the boss picks nothing, leaving only melee.
        BossMoveset.BossDef def = moveset();
        if (def == null) return null;
        double dist = distanceTo(target);
        boolean sight = hasLineOfSight(target);
        int phase = getCurrentPhase();

        List<BossMoveset.Move> options = new ArrayList<>();
        float total = 0;
        for (BossMoveset.Move m : def.moves()) {
            if (!m.castByAi()) continue;
            if (!m.phases().contains(phase)) continue;
            if (!ready(m)) continue;
            // Distance is measured centre to centre, from the boss to the target.
            if (dist < m.min() || dist > m.max()) continue;
            // Without line of sight only self-centred moves and ultimates are allowed.
            if (!sight && !"self".equals(m.telegraph()) && !m.ultimate()) continue;
            // The cap check counts entities with a level query, so it runs after the cheaper
            // filters.
            if (!capOk(m)) continue;
            options.add(m);
            total += m.weight();
        }
        if (options.isEmpty()) return null;

        // With eligible weights 1 and 3, total is 4; a roll of 2.5 becomes 1.5 after the first and
        // -1.5 after the second, so the second is chosen.
        float roll = random.nextFloat() * total;
        for (BossMoveset.Move m : options) {
            roll -= m.weight();
            if (roll <= 0) return m;
        }
        // Reached only if float rounding leaves the roll slightly above zero; it returns the last
        // option.
        return options.get(options.size() - 1);
    }

    /**
     * A move with no cap entity is never limited; otherwise it needs fewer living entities of that
     * type within 48 blocks than capMax.
     */
    private boolean capOk(BossMoveset.Move m) {
        if (m.capEntity() == null) return true;
        // The id must parse as a resource location; the registry lookup returns whatever type it
        // maps that id to.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(m.capEntity()));
        int n = level().getEntities(type, getBoundingBox().inflate(48), Entity::isAlive).size();
        return n < m.capMax();
    }

    // ── running a move ────────────────────────────────────────────────────────

    public void startMove(BossMoveset.Move m, LivingEntity target) {
        // All per-move state is reset here, so a move cut short leaves nothing behind for the
        // next.
        current = m;
        moveTick = 0;
        shots = 0;
        channelDamage = 0;
        moveTarget = target;
        spots.clear();
        lockedDir = null;

        // The first spot is the target's own position; later ones scatter at a random angle,
        // between 0.4 and 1.0 of the spread away from it.
        if ("pos".equals(m.aim())) {
            for (int i = 0; i < m.repeat(); i++) {
                Vec3 p = target.position();
                if (i > 0 && m.spread() > 0) { // scatter, do not stack
                    double a = random.nextDouble() * Math.PI * 2;
                    double r = m.spread() * (0.4 + 0.6 * random.nextDouble());
                    p = p.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                }
                spots.add(ground(p));
            }
        }
        if ("dir".equals(m.aim())) {
            // Locked at start, so the telegraph line and the later cast share one direction.
            lockedDir = target.getBoundingBox().getCenter().subtract(getEyePosition()).normalize();
        }
        // For the telegraph the move's explicit radius wins; otherwise the ground shows the first
        // ability's own area.
        telegraphRadius = m.radius() > 0 ? m.radius() : areaRadius(m);

        // Rooting at start stops pathing on the first tick; tickMove repeats it on every later
        // tick.
        if (m.root()) hold();

        // Ultimates channel, tell nearby players by name and play a low beacon sound; other moves
        // play their own animation, with a warning sound only for windups of 20 ticks or more.
        if (m.ultimate()) {
            anim("channel");
            announce(Component.translatable("message.lotm.boss.channel",
                    getDisplayName(), moveName(m)).withStyle(ChatFormatting.GOLD));
            level().playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 2.5F, 0.5F);
        } else {
            anim(m.anim());
            if (m.windup() >= 20) {
                level().playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_ATTACK,
                        SoundSource.HOSTILE, 1.2F, 0.8F);
            }
        }
    }

    /**
     * The move's display name is a translation key built from the kind id and the move id.
     */
    private Component moveName(BossMoveset.Move m) {
        return Component.translatable("boss.lotm.move." + kind.id() + "." + m.id());
    }

    /** Drop an aim point to the floor, by at most six blocks. The aim position is where
     *  the target stood when the move started. */
    private Vec3 ground(Vec3 p) {
        // Walks down while the block below has no collision shape, at most 6 steps and never below
        // the build floor.
        BlockPos.MutableBlockPos pos = BlockPos.containing(p).mutable();
        for (int i = 0; i < 6 && pos.getY() > level().getMinBuildHeight()
                && level().getBlockState(pos.below()).getCollisionShape(level(), pos.below()).isEmpty(); i++) {
            pos.move(0, -1, 0);
        }
        // Only y is snapped to the floor; x and z stay exactly as aimed.
        return new Vec3(p.x, pos.getY(), p.z);
    }

    /** How wide the telegraph paints for a centred area — read from the ability, so the
     *  ground matches the hit it shows. */
    private float areaRadius(BossMoveset.Move m) {
        // 2.5 is used when the move has no abilities, the first ability is unknown or not an AoE,
        // or the level is not a server level.
        if (m.abilities().isEmpty()) return 2.5F;
        Ability a = AbilityRegistry.get(m.abilities().get(0));
        if (!(a != null && a.effect() instanceof AoeEffect) || !(level() instanceof ServerLevel server)) return 2.5F;
        // The radius is asked of the AoE effect with the same context a real cast would use, so
        // damage scale and sequence power match.
        return (float) AoeEffect.radiusOf(context(server, a, null));
    }

    /**
     * Runs once per tick while a move is active, and returns early throughout the windup.
     */
    private void tickMove() {
        BossMoveset.Move m = current;
        moveTick++;
        // Falling back to the current target lets a move keep aiming after its first target dies.
        LivingEntity target = moveTarget != null && moveTarget.isAlive() ? moveTarget : getTarget();
        // A locked direction is faced by looking at a point 8 blocks along it; otherwise the boss
        // tracks the target.
        if (lockedDir != null) {
            Vec3 at = getEyePosition().add(lockedDir.scale(8));
            getLookControl().setLookAt(at.x, at.y, at.z, 30, 30);
        } else if (target != null) getLookControl().setLookAt(target, 30, 30);
        if (m.root()) hold();

        // Telegraph every other tick; progress rises from 0 to 1, e.g. at tick 10 of a 20-tick
        // windup it is 0.5.
        if (moveTick <= m.windup()) { // telegraph
            if (moveTick % 2 == 0) telegraph(m, target, (float) moveTick / Math.max(1, m.windup()));
            if (m.ultimate() && moveTick % 5 == 0) {
                particles(ParticleTypes.SOUL_FIRE_FLAME, 10, 1.2);
                particles(ParticleTypes.ENCHANT, 20, 2.0);
            }
            return;
        }

        // With windup 20, interval 5 and repeat 3, shots fire at move ticks 21, 26 and 31 (t = 0,
        // 5, 10), and the move finishes on tick 31.
        int t = moveTick - m.windup() - 1;
        // An interval of zero or less fires on the first firing tick, then the loop below empties
        // the rest of the burst.
        if (shots < m.repeat() && (m.interval() <= 0 || t % m.interval() == 0)) {
            if (shots == 0 && m.ultimate()) anim("slam");
            fireShot(m, target, shots);
            shots++;
            // a burst fires at once — no interval means every shot, this tick
            if (m.interval() <= 0) {
                while (shots < m.repeat()) { fireShot(m, target, shots); shots++; }
            }
        }
        // Ultimates leave a 40-tick gap before the next pick; other moves leave 14 to 29 ticks.
        if (shots >= m.repeat()) finish(m, m.ultimate() ? PHASE_PAUSE : 14 + random.nextInt(16));
    }

    private void finish(BossMoveset.Move m, int pause) {
        // The cooldown is scaled by the mechanic, e.g. 100 ticks at scale 0.5 gives 50.
        cooldowns.put(m.id(), level().getGameTime() + (long) (m.cooldown() * cooldownScale()));
        current = null;
        moveTarget = null;
        // The pause is applied through nextPick, so aiStep stays free to leash and melee during
        // it.
        nextPick = level().getGameTime() + pause;
    }

    /**
     * Also called by die, stagger and enterPhase; with no move running it only clears the fields.
     */
    private void cancelMove() {
        if (current != null) {
            // Only ultimates start the looping channel, so only they need it stopped.
            if (current.ultimate()) stopTriggeredAnim(CONTROLLER, "channel");
            // the move is spent even though it never landed
            cooldowns.put(current.id(), level().getGameTime() + current.cooldown() / 2);
        }
        current = null;
        moveTarget = null;
    }

    /** Fires one shot of a move: a rewind special, the safe-zone protection, a radial
     *  fan, or the move's abilities at the target. */
    private void fireShot(BossMoveset.Move m, @Nullable LivingEntity target, int shot) {
        // The counters advance before the server check, so they count every call.
        movesFired++;
        moveCounts.merge(m.id(), 1, Integer::sum);
        if (!(level() instanceof ServerLevel server)) return;

        // A rewind move casts no abilities and skips safe zones.
        if ("rewind".equals(m.special())) {
            rewind(server, target);
            return;
        }
        // Players within the safe radius get an 8-tick Resistance V, so a shot that hits them
        // there does little or nothing.
        if (m.safe() > 0) {
            for (Player p : level().getEntitiesOfClass(Player.class,
                    getBoundingBox().inflate(m.safe()), candidate -> candidate.distanceTo(this) <= m.safe())) {
                p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 8, 4, false, false));
            }
        }
        if ("radial".equals(m.special())) {
            // Evenly spaced spokes around the boss, rotated by the move's turn on each shot.
            float base = getYRot() + shot * m.turn();
            // With count 8, spokes sit 45° apart; with turn 10, each following shot rotates the
            // fan 10° further.
            for (int k = 0; k < Math.max(1, m.count()); k++) {
                float yaw = (float) Math.toRadians(base + k * 360.0F / Math.max(1, m.count()));
                // The minus sine and cosine match Minecraft's yaw convention; the small negative y
                // tilts every spoke slightly downward.
                Vec3 dir = new Vec3(-Math.sin(yaw), -0.05, Math.cos(yaw)).normalize();
                for (String a : m.abilities()) cast(server, a, null, null, dir);
            }
            return;
        }
        // Shot k uses the k-th preset spot when one exists; otherwise the ability aims on its own
        // from the target.
        Vec3 pos = shot < spots.size() ? spots.get(shot) : null;
        for (String a : m.abilities()) cast(server, a, target, pos, lockedDir);
    }

    // ── casting ───────────────────────────────────────────────────────────────

    /** The context every boss cast runs in: the boss is the caster, its own sequence gives
     *  the numbers, and the moveset's damage scale applies. */
    private AbilityContext context(ServerLevel server, Ability a, @Nullable LivingEntity target) {
        // Without a moveset the boss casts as sequence 4 with damage scale 1; power comes from the
        // ability's sequence against the boss's.
        int seq = moveset() == null ? 4 : moveset().sequence();
        AbilityContext ctx = new AbilityContext(server, this, a, seq,
                BeyonderStats.power(a.sequence(), seq), target, null);
        ctx.damageScale = moveset() == null ? 1.0F : moveset().damageScale();
        return ctx;
    }

    /** Cast one ability directly, with the boss as caster. */
    public boolean cast(ServerLevel server, String abilityId, @Nullable LivingEntity target,
                        @Nullable Vec3 pos, @Nullable Vec3 dir) {
        // An unknown id is logged and reported as a failed cast instead of throwing.
        Ability a = AbilityRegistry.get(abilityId);
        if (a == null) {
            LotmMod.LOGGER.warn("Boss {} has unknown ability {}", kind.id(), abilityId);
            return false;
        }
        AbilityContext ctx = context(server, a, target);
        ctx.presetPos = pos;
        ctx.presetDir = dir;
        // The context is set for the whole cast and removed in finally, even when the cast throws.
        Vfx.CURRENT.set(ctx);
        try {
            // The effect is chosen by the context's variant, and casting visuals play only when
            // the effect reports success.
            boolean ok = a.effectFor(ctx.variant).cast(ctx);
            if (ok) Vfx.cast(ctx);
            return ok;
        } catch (Exception e) {
            LotmMod.LOGGER.warn("Boss {} failed to cast {}", kind.id(), abilityId, e);
            return false;
        } finally {
            Vfx.CURRENT.remove();
        }
    }

    // ── rewind ────────────────────────────────────────────────────────────────

    private void recordTrail() {
        // Samples the target's position every 5 ticks and keeps the last 12, about a minute of
        // ticks, or 60 ticks, back.
        LivingEntity t = getTarget();
        // A new or lost target starts an empty trail.
        if (t != trailOwner) { trail.clear(); trailOwner = t; }
        if (t != null && tickCount % 5 == 0) {
            trail.addLast(t.position());
            while (trail.size() > 12) trail.removeFirst();
        }
    }

    private void rewind(ServerLevel server, @Nullable LivingEntity target) {
        // Rewind does nothing without history or when the shot's target is not the one the trail
        // belongs to.
        if (target == null || trail.isEmpty() || target != trailOwner) return;
        // Send the target back to the oldest recorded position on its trail.
        Vec3 back = trail.peekFirst();
        // Particles burst at both the start and end points so both are visible.
        Vec3 from = target.position();
        server.sendParticles(ParticleTypes.REVERSE_PORTAL, from.x, from.y + 1, from.z, 40, 0.4, 0.8, 0.4, 0.05);
        // The target is moved to the oldest point, up to 60 ticks in the past.
        target.teleportTo(back.x, back.y, back.z);
        // Nausea for 80 ticks and Slowness II for 40, credited to the boss.
        target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 80, 0), this);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1), this);
        server.sendParticles(ParticleTypes.REVERSE_PORTAL, back.x, back.y + 1, back.z, 40, 0.4, 0.8, 0.4, 0.05);
        level().playSound(null, BlockPos.containing(back), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.HOSTILE, 1.5F, 0.5F);
        // Only players get the action-bar notice.
        if (target instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.translatable("message.lotm.boss.rewind")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    // ── rendering ─────────────────────────────────────────────────────────────

    private static final DustParticleOptions DANGER = new DustParticleOptions(new Vector3f(1.0F, 0.22F, 0.12F), 1.6F);
    /**
     * Inner fill colour, also used for the part of a line telegraph already swept by progress.
     */
    private static final DustParticleOptions DANGER_FILL = new DustParticleOptions(new Vector3f(1.0F, 0.55F, 0.2F), 1.0F);
    /**
     * Edge colour for ultimate telegraphs, replacing the normal danger red.
     */
    private static final DustParticleOptions ULTIMATE = new DustParticleOptions(new Vector3f(0.75F, 0.3F, 1.0F), 2.0F);

    /**
     * Particles go out from the server level; a non-server level draws nothing.
     */
    private void telegraph(BossMoveset.Move m, @Nullable LivingEntity target, float progress) {
        if (!(level() instanceof ServerLevel server)) return;
        DustParticleOptions edge = m.ultimate() ? ULTIMATE : DANGER;
        switch (m.telegraph()) {
            // Pre-chosen spots each get a ring; without spots the ring follows the target's live
            // position.
            case "circle" -> {
                if (!spots.isEmpty()) for (Vec3 s : spots) ring(server, s, telegraphRadius, edge, progress);
                else if (target != null) ring(server, target.position(), telegraphRadius, edge, progress);
            }
            // Self telegraphs centre on the boss.
            case "self" -> ring(server, position(), telegraphRadius, edge, progress);
            // The line is flattened to the ground plane; its length is target distance plus 4,
            // capped at 32, or 16 with no target.
            case "line" -> {
                Vec3 dir = lockedDir != null ? lockedDir : target == null ? null
                        : target.getBoundingBox().getCenter().subtract(getEyePosition()).normalize();
                if (dir == null) return;
                double len = target == null ? 16 : Math.min(32, distanceTo(target) + 4);
                Vec3 from = position().add(0, 0.2, 0);
                Vec3 flat = new Vec3(dir.x, 0, dir.z).normalize();
                for (double d = 1; d < len; d += 0.8) {
                    Vec3 p = from.add(flat.scale(d));
                    // With progress 0.5 on a 20-block line, points up to 10 blocks use the fill
                    // colour and the rest use the edge.
                    server.sendParticles(d / len < progress ? DANGER_FILL : edge,
                            p.x, p.y, p.z, 1, 0.05, 0, 0.05, 0.0);
                }
            }
            // Other telegraph names paint nothing.
            default -> { }
        }
    }

    /** A rotating edge ring and an inner ring that grows as the move winds up. */
    private static void ring(ServerLevel server, Vec3 c, float r, ParticleOptions edge, float progress) {
        // The edge gets at least 12 points, about 7 per block of radius; r = 3 gives 21, turning
        // with game time.
        int n = Math.max(12, (int) (r * 7));
        double off = server.getGameTime() * 0.05;
        for (int i = 0; i < n; i++) {
            double a = off + i * Math.PI * 2 / n;
            server.sendParticles(edge, c.x + Math.cos(a) * r, c.y + 0.15, c.z + Math.sin(a) * r, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // The inner ring counter-rotates and grows with progress; at r = 3 and progress 0.5 it has
        // radius 1.5 and 9 points.
        float inner = r * progress;
        int m = Math.max(6, (int) (inner * 6));
        for (int i = 0; i < m; i++) {
            double a = -off + i * Math.PI * 2 / m;
            server.sendParticles(DANGER_FILL, c.x + Math.cos(a) * inner, c.y + 0.15, c.z + Math.sin(a) * inner,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Burst centred at 60% of the boss's height, spread vertically by 40% of its height.
     */
    private void particles(ParticleOptions p, int count, double spread) {
        if (!(level() instanceof ServerLevel server)) return;
        server.sendParticles(p, getX(), getY() + getBbHeight() * 0.6, getZ(),
                count, spread, getBbHeight() * 0.4, spread, 0.02);
    }

    /**
     * Action-bar message to players within twice the arena radius of the boss, 48 blocks by
     * default.
     */
    private void announce(Component msg) {
        BossMoveset.BossDef def = moveset();
        double r = (def == null ? 24 : def.arena()) * 2;
        for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(r))) {
            p.displayClientMessage(msg, true);
        }
    }

    /**
     * Keeps the boss bar's progress equal to current health over max health.
     */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        bossEvent.setProgress(getHealth() / getMaxHealth());
    }

    // ── damage, staggers, phases ──────────────────────────────────────────────

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Client-side damage goes straight to vanilla handling.
        if (level().isClientSide) return super.hurt(source, amount);
        // Damage that bypasses invulnerability skips the kind's scale, the phase-pause immunity
        // and the mechanic's filter.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (pauseTicks > 0 && !bypass) return false;

        // Order matters: kind scale, then the stagger bonus, then the mechanic, each working on
        // the value before it.
        if (!bypass) amount *= kind.damageScale();
        if (staggerTicks > 0) amount *= 1.5F; // caught wide open
        BossMechanic mech = mechanic();
        // A mechanic may cut the damage to zero or below, which rejects the hit entirely.
        if (mech != null && !bypass) {
            amount = mech.incoming(source, amount);
            if (amount <= 0) return false;
        }

        // The real loss is measured from health, since armour and effects reduce it after this
        // method.
        float before = getHealth();
        boolean result = super.hurt(source, amount);
        float dealt = Math.max(0.0F, before - getHealth());
        // A rejected hit or a killing hit skips staggers, phases and replies.
        if (!result || !isAlive()) return result;

        BossMoveset.Move m = current;
        // Only ultimates with an interrupt fraction, and only during their windup, collect damage
        // toward a stagger.
        if (m != null && m.ultimate() && m.interrupt() > 0 && moveTick <= m.windup()) {
            channelDamage += dealt;
            // With max health 500 and interrupt 0.1, 50 damage during the windup staggers the
            // boss.
            if (channelDamage >= getMaxHealth() * m.interrupt()) {
                stagger();
                return result;
            }
        }

        // The phase number is derived from the health bar, never incremented, so a
        // single big hit still lands in the right phase.
        float ratio = getHealth() / getMaxHealth();
        // Without a moveset, ratio 0.3 gives phase 2 and ratio 0.2 gives phase 3; phases never go
        // back down.
        BossMoveset.BossDef phases = moveset();
        int phase = phases == null
                ? (ratio <= 0.25F ? 3 : ratio <= 0.5F ? 2 : 1)
                : phases.phaseFor(ratio);
        // A phase change ends the hit's handling, so it cannot also trigger a hurt reply.
        if (phase > getCurrentPhase()) {
            enterPhase(phase);
            return result;
        }

        // A free boss may answer a hit with a move triggered by "hurt".
        if (!busy() && attackTimer == 0) {
            // The first ready move in list order that passes its chance roll starts against the
            // attacker.
            BossMoveset.BossDef def = moveset();
            if (def != null) {
                LivingEntity attacker = source.getEntity() instanceof LivingEntity le ? le : getTarget();
                // Moves are tried in moveset order; a failed chance roll moves on to the next one.
                for (BossMoveset.Move r : def.moves()) {
                    if (!("hurt".equals(r.trigger())) || !r.phases().contains(getCurrentPhase())) continue;
                    if (!ready(r)) continue;
                    if (attacker != null && random.nextFloat() < r.chance()) {
                        startMove(r, attacker);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /** Break. Interruptible is not the same as undefended: a staggered boss takes more. */
    private void stagger() {
        // cancelMove first sets a half cooldown; the line after overrides it with the full,
        // unscaled one.
        BossMoveset.Move m = current;
        cancelMove();
        if (m != null) cooldowns.put(m.id(), level().getGameTime() + m.cooldown());
        staggers++;
        // The stagger timer replaces any value already running rather than adding to it.
        staggerTicks = STAGGER_TICKS;
        anim("stagger");
        level().playSound(null, blockPosition(), SoundEvents.SHIELD_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);
        particles(ParticleTypes.EXPLOSION, 3, 0.6);
        announce(Component.translatable("message.lotm.boss.stagger", getDisplayName())
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Cancelling first means a phase change always ends the running move.
     */
    private void enterPhase(int phase) {
        cancelMove();
        setPhase(phase);
        pauseTicks = PHASE_PAUSE;
        anim("roar");
        level().playSound(null, blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.5F, 0.8F);
        particles(ParticleTypes.SOUL, 40, 1.4);
        announce(Component.translatable("message.lotm.boss.phase" + phase, getDisplayName())
                .withStyle(ChatFormatting.RED));
        // The moveset may queue a move to open the phase.
        BossMoveset.BossDef def = moveset();
        // The phase's opener, if any, replaces any queued move and runs when the pause ends.
        queuedMove = def == null ? null : def.onPhase().get(phase);
        BossMechanic mech = mechanic();
        if (mech != null && level() instanceof ServerLevel sl) mech.onPhase(sl, phase);
    }

    /**
     * Sets health to the phase's fraction, with fallbacks of 1.0, 0.45 and 0.2 for phases 1, 2 and
     * 3 or more; enterPhase runs only for a higher phase.
     */
    public void forcePhase(int phase) {
        BossMoveset.BossDef def = moveset();
        float frac = def != null ? def.healthFor(phase) : phase >= 3 ? 0.2F : phase == 2 ? 0.45F : 1.0F;
        setHealth(getMaxHealth() * frac);
        if (phase > getCurrentPhase()) enterPhase(phase);
    }

    /** Clears every move cooldown and lets the boss pick again at once. */
    public void clearCooldowns() {
        // nextPick of zero lets the very next free tick pick a move.
        cooldowns.clear();
        nextPick = 0;
    }

    /** Credited here, before hurt calls die(), so a killing hit counts in the shares read at death. */
    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        // Only damage from a player source counts, measured as actual health lost, so overkill
        // beyond remaining health adds nothing.
        float before = getHealth();
        super.actuallyHurt(source, amount);
        float dealt = Math.max(0.0F, before - getHealth());
        if (dealt > 0 && source.getEntity() instanceof ServerPlayer sp) {
            contributions.merge(sp.getUUID(), dealt, Float::sum);
        }
    }

    // ── death ─────────────────────────────────────────────────────────────────

    @Override
    public void die(DamageSource source) {
        // The move is cancelled before vanilla death handling runs.
        cancelMove();
        super.die(source);
        if (level().isClientSide) return;
        anim("death");
        endMechanic();
        // The killer is the player source of the killing hit, or else the last player to hurt the
        // boss.
        if (level() instanceof ServerLevel sl) reward(sl, killer(source));
    }

    /** Every removal ends the mechanic. */
    @Override
    public void remove(RemovalReason reason) {
        // Mechanic cleanup runs server-side before vanilla removal.
        if (!level().isClientSide) endMechanic();
        // A removed boss leaves the active set immediately.
        ACTIVE.remove(this);
        super.remove(reason);
    }

    /**
     * Never resolved on the client, where this always returns null.
     */
    @Nullable
    public BossMechanic mechanic() {
        if (!mechanicResolved && !level().isClientSide) {
            mechanicResolved = true;
            BossMoveset.BossDef def = moveset();
            // An empty mechanic name means none; otherwise the mechanic is built for this boss.
            mechanic = def == null || def.mechanic().isEmpty() ? null : BossMechanics.create(def.mechanic(), this);
        }
        return mechanic;
    }

    /**
     * Also requires a resolved mechanic and a server level; if either is missing, nothing runs and
     * the flag stays false.
     */
    private void endMechanic() {
        if (!ended && mechanic != null && level() instanceof ServerLevel sl) {
            ended = true;
            mechanic.onEnd(sl);
        }
    }

    /**
     * Reads the field directly without resolving it, so it returns 1 until something else has
     * called mechanic().
     */
    public float cooldownScale() { return mechanic == null ? 1.0F : mechanic.cooldownScale(); }
    /**
     * Multiplier for damage this boss deals to the victim; 1 without a mechanic.
     */
    public float outgoingMultiplier(LivingEntity victim) {
        BossMechanic m = mechanic();
        return m == null ? 1.0F : m.outgoing(victim);
    }
    /**
     * Passes a landed hit to the mechanic, if any.
     */
    public void onDealtDamage(LivingEntity victim, float amount) {
        BossMechanic m = mechanic();
        if (m != null) m.onHit(victim, amount);
    }

    /**
     * Passes a player's action to the mechanic, if any.
     */
    public void mechanicAction(ServerPlayer player, BossMechanic.Action action) {
        BossMechanic m = mechanic();
        if (m != null) m.onPlayerAction(player, action);
    }

    /**
     * Prunes removed bosses, then returns an immutable copy so callers cannot change the live set.
     */
    public static Set<BossCreature> active() {
        ACTIVE.removeIf(BossCreature::isRemoved); // lazy
        return Set.copyOf(ACTIVE);
    }

    // ── the arena ─────────────────────────────────────────────────────────────

    public BlockPos home() { return home != null ? home : blockPosition(); }
    /**
     * Falls back to 24 blocks without a moveset.
     */
    public float arenaRadius() { BossMoveset.BossDef d = moveset(); return d == null ? 24 : d.arena(); }

    /** Within the arena radius plus 8 blocks of home horizontally, and 32 vertically. */
    public boolean inArena(Entity e) {
        // Horizontal distance from home's block centre; with arena 24 the limit is 32 blocks, and
        // the vertical limit is under 32.
        double r = arenaRadius() + 8;
        BlockPos h = home();
        double dx = e.getX() - (h.getX() + 0.5);
        double dz = e.getZ() - (h.getZ() + 0.5);
        return dx * dx + dz * dz <= r * r && Math.abs(e.getY() - h.getY()) < 32;
    }

    /**
     * Living, non-spectator players of this level inside the arena check; empty on a client level.
     */
    public List<ServerPlayer> arenaPlayers() {
        List<ServerPlayer> out = new ArrayList<>();
        if (!(level() instanceof ServerLevel sl)) return out;
        for (ServerPlayer p : sl.players()) if (p.isAlive() && !p.isSpectator() && inArena(p)) out.add(p);
        return out;
    }

    // ── claim ─────────────────────────────────────────────────────────────────

    /** The pathway this boss rewards on death, and who summoned it. */
    public void setClaim(String pathway, @Nullable UUID summoner) {
        // Both may be null; a null claim means no reward at death.
        this.claim = pathway;
        this.summoner = summoner;
    }

    @Nullable public String claim() { return claim; }
    /**
     * The live map is returned, so callers see changes made later.
     */
    public Map<UUID, Float> contributions() { return contributions; }

    @Nullable
    private ServerPlayer killer(DamageSource source) {
        // A direct player killer wins; otherwise credit goes to the last player recorded hurting
        // the boss, if any.
        if (source.getEntity() instanceof ServerPlayer sp) return sp;
        if (lastHurtByPlayer instanceof ServerPlayer sp) return sp;
        return null;
    }

    /**
     * Drops the claimed pathway's characteristic and a rank-1 ingredient, then grants
     * the pathway's uniqueness to the player who delivered the killing blow.
     */
    private void reward(ServerLevel level, @Nullable ServerPlayer killer) {
        // Nothing drops for an unclaimed boss or a claim naming an unknown pathway.
        if (claim == null) return; // unclaimed bosses reward no one
        Pathway p = PathwayRegistry.get(claim);
        if (p == null) return;

        // One characteristic item of the claimed pathway drops.
        spawnAtLocation(CharacteristicItem.create(claim, 1), 1.0F);
        // Rank-1 ingredients of the pathway, or of its whole group when it has none.
        List<IngredientInfo> rank1 = IngredientSources.forPathway(claim, 1, 1);
        // The fallback gathers rank-1 ingredients from every pathway in the same group.
        if (rank1.isEmpty()) {
            rank1 = new ArrayList<>();
            for (String other : PathwayRegistry.group(p.groupId())) {
                rank1.addAll(IngredientSources.forPathway(other, 1, 1));
            }
        }
        // One ingredient is picked uniformly at random from the list.
        if (!rank1.isEmpty()) spawnAtLocation(
                MysticalIngredientItem.create(rank1.get(random.nextInt(rank1.size())).id()), 1.0F);

        // Drops happen even without a killer; only the uniqueness grant needs one.
        if (killer == null) return;
        Component pname = Component.literal(p.displayName()).withColor(p.color());
        BeyonderData d = BeyonderManager.get(killer);
        // A successful grant is synced and announced server-wide; otherwise the killer only hears
        // they already hold it.
        if (d.grantUniqueness(claim)) {
            BeyonderManager.sync(killer);
            killer.displayClientMessage(Component.translatable("message.lotm.uniqueness.granted", pname)
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            // Announced to the whole server.
            level.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.lotm.uniqueness.broadcast",
                            killer.getDisplayName(), pname, getDisplayName()).withStyle(ChatFormatting.GOLD), false);
        } else {
            killer.displayClientMessage(Component.translatable("message.lotm.uniqueness.already", pname)
                    .withStyle(ChatFormatting.GRAY), false);
        }
    }

    // ── lifecycle / persistence ───────────────────────────────────────────────

    @Override
    protected void tickDeath() {
        // Removal is server-side only and waits for the death animation; the isRemoved check stops
        // a second removal.
        deathTime++;
        if (deathTime >= DEATH_TICKS && !level().isClientSide() && !this.isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    /**
     * The boss bar follows tracking, so players see it exactly while they track the entity.
     */
    @Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); bossEvent.addPlayer(player); }
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); bossEvent.removePlayer(player); }
    @Override public void setCustomName(Component name) { super.setCustomName(name); bossEvent.setName(getDisplayName()); }

    /**
     * Bosses are never despawned for distance.
     */
    @Override public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public boolean fireImmune() {
        // One kind is always fire-immune; others follow the type's setting.
        return kind == BossKind.WITCH_KING || super.fireImmune();
    }

    /**
     * On a recent player hit, drops emeralds on top of the regular loot; the count
     * grows with the phase reached.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Vanilla loot drops first.
        super.dropCustomDeathLoot(level, source, recentlyHit);
        if (recentlyHit) {
            int phase = getCurrentPhase();
            // Phase 1 drops 3 emeralds, phase 2 drops 5, phase 3 drops 7.
            int drops = phase * 2 + 1;
            for (int i = 0; i < drops; i++) {
                spawnAtLocation(new ItemStack(Items.EMERALD), 1.0F);
            }
        }
    }

    /** Boss spawning is deliberate: egg, command, or placed spawner. Never natural,
     *  chunk-gen, or structure spawning. */
    public static boolean checkSpawnRules(EntityType<? extends BossCreature> type, ServerLevelAccessor level,
                                           MobSpawnType reason, BlockPos pos) {
        // Only spawn eggs, commands and spawners pass; any other reason is refused.
        return reason == MobSpawnType.SPAWN_EGG || reason == MobSpawnType.COMMAND
                || reason == MobSpawnType.SPAWNER;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Move state, cooldowns, staggers and pauses are not saved, so a reloaded boss starts
        // free.
        super.addAdditionalSaveData(tag);
        tag.putInt("Phase", getCurrentPhase());
        tag.putBoolean("IntroPlayed", introPlayed);
        if (claim != null) tag.putString("Claim", claim);
        if (summoner != null) tag.putUUID("Summoner", summoner);
        CompoundTag contrib = new CompoundTag();
        // Contributions are keyed by the UUID's string form, as a compound tag needs string keys.
        contributions.forEach((id, v) -> contrib.putFloat(id.toString(), v));
        tag.put("Contributions", contrib);
        // Home is written only once set, so a boss never ticked server-side saves none.
        if (home != null) tag.put("Home", NbtUtils.writeBlockPos(home));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // A missing Phase reads as 0, which the clamp lifts to 1.
        super.readAdditionalSaveData(tag);
        // Restored through the clamp.
        setPhase(tag.getInt("Phase"));
        introPlayed = tag.getBoolean("IntroPlayed");
        // Absent keys restore as null, so an unclaimed save stays unclaimed.
        claim = tag.contains("Claim") ? tag.getString("Claim") : null;
        summoner = tag.hasUUID("Summoner") ? tag.getUUID("Summoner") : null;
        CompoundTag contrib = tag.getCompound("Contributions");
        for (String k : contrib.getAllKeys()) {
            try {
                // Keys that fail to parse as UUIDs are skipped; the rest are added to the current
                // map.
                contributions.put(UUID.fromString(k), contrib.getFloat(k));
            } catch (IllegalArgumentException ignored) {}
        }
        // A saved home is restored before the first tick, so aiStep keeps it instead of taking the
        // current position.
        NbtUtils.readBlockPos(tag, "Home").ifPresent(p -> home = p);
        // The bar's name is refreshed to match a saved custom name.
        if (hasCustomName()) bossEvent.setName(getDisplayName());
    }
}
