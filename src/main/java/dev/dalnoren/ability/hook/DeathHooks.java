/*
 * Implements the death-pathway powers as static NeoForge event handlers and as hook objects that
 * the ability system calls in phases (beforeCast/onCast, beforeHit/applyPayload/afterHit,
 * adjust/onSpawn). The handlers and hooks share several pieces of state. A capped deque of recent
 * deaths is filled by onDeath and read by the corpse abilities. Persistent-data keys on each
 * entity hold revenge, node and root data. Player attachments hold revive imprints and stored
 * legions. The HELD map mirrors every entity carrying a lord mark so the server tick can expire
 * it. Lethal damage to a player runs through onLethal at highest priority, which tries a granted
 * charge, then a servant body, then imprint revives limited by a cap and a cooldown.
 */
package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.ControlPolicy;
import dev.dalnoren.ability.Doors;
import dev.dalnoren.ability.FallenLog;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Marks;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.ability.Teleports;
import dev.dalnoren.ability.WorldDoors;
import dev.dalnoren.ability.effect.AoeEffect;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.entity.EchoEntity;
import dev.dalnoren.entity.PaleGirl;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.gear.Artifacts;
import dev.dalnoren.gear.GearEvents;
import dev.dalnoren.gear.ModGear;
import dev.dalnoren.item.SealedArtifactItem;
import dev.dalnoren.registry.ModAttachments;
import dev.dalnoren.registry.ModDamageTypes;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.vfx.Vfx;
import dev.dalnoren.vfx.VfxPayload;
import dev.dalnoren.world.LotmDimensions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "lotm")
public final class DeathHooks {

    private DeathHooks() {}

    /**
     * Any death sequence number below 10 counts as holding the pathway. A null or non-player
     * entity fails the instanceof test and returns false.
     */
    public static boolean isDeathBeyonder(@Nullable LivingEntity e) {
        return e instanceof Player p && BeyonderManager.get(p).sequenceIn("death") < 10;
    }

    /**
     * This is the "dead" group used throughout: the vanilla undead tag, vexes, and whatever
     * GearEvents.spiritLike accepts. Cold presence, revenge tracking, node damage and enslaving
     * all test against it.
     */
    public static boolean isDeadKind(LivingEntity e) {
        return e.getType().is(EntityTypeTags.UNDEAD) || e instanceof Vex || GearEvents.spiritLike(e);
    }

    /**
     * Returns the ability's params at the player's current death sequence, where a lower number is
     * stronger. For example, a player at sequence 7 holding an ability unlocked at sequence 8
     * passes (7 ≤ 8) and gets the tier-7 params, while a player at 9 gets null. A non-player or an
     * unknown id also gives null.
     */
    @Nullable
    public static Params held(@Nullable LivingEntity e, String id) {
        if (!(e instanceof Player p)) return null;
        int seq = BeyonderManager.get(p).sequenceIn("death");
        var a = AbilityRegistry.get(id);
        return (a == null || seq > a.sequence()) ? null : a.at(seq).params();
    }

    /**
     * DISGUISED, SWAP_COOLDOWN and NO_REGEN are status names passed to Statuses. The lotm_ strings
     * are persistent-data keys, and some of them also get "_at", "_y" or "_until" appended to form
     * companion keys.
     */
    public static final String DISGUISED = "zombie_disguise";
    public static final String SWAP_COOLDOWN = "soul_swap_cooldown";
    public static final String NO_REGEN = "death_no_regen";
    private static final String NODE_BY = "lotm_death_node_by";
    private static final String REVENGE_BY = "lotm_death_revenge_by";
    private static final String ROOT_Y = "lotm_death_root_y";
    private static final ResourceLocation ROOT_ID = ResourceLocation.fromNamespaceAndPath("lotm", "death_root");
    /**
     * REVENGE_TICKS is 200 ticks, or 10 seconds at 20 ticks per second. DAY and KEEP_TICKS are one
     * in-game day of 24000 ticks.
     */
    private static final int REVENGE_TICKS = 200;
    public static final long DAY = 24000L;
    private static final long KEEP_TICKS = 24000L;
    private static final String LEGION_LEFT = "lotm_legion_left";

    /**
     * True only for entities standing in the underworld dimension that spared also accepts.
     */
    public static boolean underworldSpares(LivingEntity e) {
        return e.level().dimension().equals(LotmDimensions.UNDERWORLD) && spared(e);
    }

    /**
     * A live lord mark decides first: its lord is spared and its enemies are not. An "ally" mark
     * falls through to the normal rule, which spares death-pathway players, any player at sequence
     * 4 or lower, and rogue beyonders ranked 4 or lower.
     */
    public static boolean spared(LivingEntity e) {
        CompoundTag lord = lordMark(e);
        if (lord != null && !"ally".equals(lord.getString("role"))) return "lord".equals(lord.getString("role"));
        if (e instanceof Player p) return isDeathBeyonder(p) || BeyonderManager.get(p).sequence() <= 4;
        return e instanceof RogueBeyonderEntity r && r.getSequenceRank() <= 4;
    }

    /**
     * A dead-kind mob ignores a death beyonder unless the mob is a boss or is owned by someone.
     * The disguise status makes it ignore the player unconditionally. Otherwise the mob turns
     * hostile only toward the last player who hurt it, and only for 200 ticks. For example, a hit
     * at tick 1000 keeps the mob hostile through tick 1200, and from tick 1201 it ignores the
     * player again.
     */
    public static boolean ignores(LivingEntity mob, Player p) {
        if (!isDeadKind(mob) || !isDeathBeyonder(p) || ControlPolicy.isBoss(mob) || Allies.ownerOf(mob) != null) {
            return false;
        }
        if (Statuses.has(p, DISGUISED)) return true;
        CompoundTag d = mob.getPersistentData();
        return !d.hasUUID(REVENGE_BY) || !p.getUUID().equals(d.getUUID(REVENGE_BY))
                || mob.level().getGameTime() - d.getLong(REVENGE_BY + "_at") > REVENGE_TICKS;
    }

    /**
     * This handler runs at lowest priority, and by default a handler is not called once the event
     * is cancelled. So it records only hits that no earlier handler cancelled, storing the
     * attacker's UUID and the game time of the hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRevengeHurt(LivingIncomingDamageEvent event) {
        LivingEntity mob = event.getEntity();
        if (event.getSource().getEntity() instanceof Player p && !mob.level().isClientSide && isDeadKind(mob)) {
            mob.getPersistentData().putUUID(REVENGE_BY, p.getUUID());
            mob.getPersistentData().putLong(REVENGE_BY + "_at", mob.level().getGameTime());
        }
    }

    /**
     * Vetoes the mob's choice of target whenever ignores holds, so the mob never locks onto the
     * player in the first place.
     */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (event.getNewAboutToBeSetTarget() instanceof Player p && !p.level().isClientSide
                && ignores(event.getEntity(), p)) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs on the server once a second. It clears the targets of mobs within 32 blocks that are
     * already aiming at the player but should now ignore them, for example once the revenge window
     * has lapsed. Then it applies the cold-presence aura.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player p = event.getEntity();
        if (p.level().isClientSide || p.tickCount % 20 != 0 || !isDeathBeyonder(p)) return;
        for (Mob m : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(32),
                me -> me.getTarget() == p)) {
            if (ignores(m, p)) m.setTarget(null);
        }
        pall(p);
    }

    /**
     * Weakens and slows every living dead-kind mob within weaken_radius, except mobs the player
     * owns or is allied with. It is called every 20 ticks and the effects last 30, so they overlap
     * and stay up continuously. Because the caller already runs only when tickCount % 20 == 0, the
     * 60-tick test passes on every third call, and at most 8 mobs get the visual. It returns the
     * number of mobs affected, or 0 when the ability is missing or the radius is not positive.
     */
    public static int pall(Player p) {
        Params cp = held(p, "death:cold_presence");
        double r = cp == null ? 0 : cp.f("weaken_radius", 0);
        if (r <= 0 || !(p.level() instanceof ServerLevel level)) return 0;
        int n = 0;
        int amp = cp.i("weaken_amp", 0);
        for (Mob m : level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(r),
                me -> me.isAlive() && isDeadKind(me)
                        && me.distanceToSqr(p) <= r * r
                        && !p.getUUID().equals(Allies.ownerOf(me))
                        && !Allies.isAlly(p, me))) {
            m.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, amp, true, true), p);
            m.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, amp, true, true), p);
            if (p.tickCount % 60 == 0 && n < 8) {
                Vfx.death(level, VfxPayload.PALL, m.getId(), m.position(), p.position(), m.getBbHeight());
            }
            n++;
        }
        return n;
    }

    /**
     * Cold presence reacts to the player being hurt in two ways. First, mental damage may be
     * swapped onto a servant, and the player's damage is then cancelled. Otherwise, if
     * defend_radius is positive, nearby unowned non-boss dead-kind mobs are turned on the living
     * attacker.
     */
    @SubscribeEvent
    public static void onBeyonderHurt(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player p) || !(p.level() instanceof ServerLevel level)) return;
        Params cp = held(p, "death:cold_presence");
        if (cp == null) return;
        DamageSource s = event.getSource();
        if (cp.b("soul_swap", false) && s.is(ModDamageTypes.MENTAL)
                && soulSwap(level, p, s, event.getAmount(), cp)) {
            event.setCanceled(true);
            return;
        }
        double r = cp.f("defend_radius", 0);
        if (r <= 0 || !(s.getEntity() instanceof LivingEntity attacker) || attacker == p || !attacker.isAlive()) return;
        int shown = 0;
        for (Mob m : level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(r),
                me -> me != attacker && me.isAlive() && isDeadKind(me) && !ControlPolicy.isBoss(me)
                        && Allies.ownerOf(me) == null
                        && me.distanceToSqr(p) <= r * r
                        && me.getTarget() != attacker)) {
            m.setTarget(attacker);
            // setTarget may leave the old target in place, so the thread is drawn only when the
            // switch actually took. Thanks to &&, shown increments only in that case, which caps
            // the drawn threads at six per hit.
            if (m.getTarget() == attacker && shown++ < 6) {
                Vfx.death(level, VfxPayload.SOUL_THREAD, m.getId(), m.getEyePosition(),
                        attacker.getBoundingBox().getCenter(), 12);
            }
        }
    }

    /**
     * Picks the caller's nearest army servant within swap_radius, which defaults to 24 blocks, and
     * hands it the same source and amount. The cooldown is swap_cooldown seconds times 20, so the
     * default of 30 gives 600 ticks. Returning false, on cooldown or with no servant in range,
     * lets the original damage go through.
     */
    private static boolean soulSwap(ServerLevel level, Player p, DamageSource s, float amount, Params cp) {
        if (Statuses.has(p, SWAP_COOLDOWN)) return false;
        double r = cp.f("swap_radius", 24);
        Mob servant = servants(level, p.getUUID()).stream()
                .filter(m -> m.distanceToSqr(p) <= r * r)
                .min(Comparator.comparingDouble(m -> m.distanceToSqr(p)))
                .orElse(null);
        if (servant == null) return false;
        Statuses.set(p, SWAP_COOLDOWN, Math.round(cp.f("swap_cooldown", 30) * 20), 1);
        Vfx.death(level, VfxPayload.SOUL_THREAD, servant.getId(),
                p.position().add(0, p.getBbHeight() * 0.6, 0),
                servant.position().add(0, servant.getBbHeight() * 0.6, 0), 24);
        servant.hurt(s, amount);
        Fx.play(level, p.position(), SoundEvents.SOUL_ESCAPE.value(), 1.2f, 1.3f);
        Fx.play(level, servant.position(), SoundEvents.ALLAY_HURT, 0.8f, 0.5f);
        if (p instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.translatable("message.lotm.soul_swap").withColor(0x9CE8C0), true);
        }
        return true;
    }

    /**
     * Upper bound on the number of deaths kept in RECENT.
     */
    private static final int MAX_DEAD = 128;

    // A recorded death that corpse abilities can look up.
    public static final class Dead {
        /**
         * The fields below are captured at the moment of death. The body reference is kept so that
         * loot rolls and type, name and height lookups still work after the entity is gone. time
         * is public and mutable. collected is set by COLLECT so the same corpse cannot be looted
         * twice.
         */
        final ResourceKey<Level> dim;
        public final Vec3 pos;
        final LivingEntity body;
        final DamageSource source;
        final Component message;
        public long time;
        boolean collected;

        Dead(LivingEntity body, DamageSource source) {
            this.dim = body.level().dimension();
            this.pos = body.position();
            this.body = body;
            this.source = source;
            this.message = source.getLocalizedDeathMessage(body);
            this.time = body.level().getGameTime();
        }
    }

    /**
     * Ordered newest first because onDeath adds at the front. Entries carry their own dimension
     * because one deque serves all levels.
     */
    private static final Deque<Dead> RECENT = new ArrayDeque<>();

    /**
     * At lowest priority this sees only deaths no earlier handler cancelled, so a player revived
     * by onLethal is never recorded. Summons flagged lotm_summon are skipped. Trimming drops
     * entries from the oldest end while there are more than 128 or the oldest is over a day old.
     * For example, adding a 129th entry drops exactly one.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel) || dead.getPersistentData().getBoolean("lotm_summon")) return;
        RECENT.addFirst(new Dead(dead, event.getSource()));
        long now = dead.level().getGameTime();
        while (RECENT.size() > MAX_DEAD
                || (!RECENT.isEmpty() && now - RECENT.peekLast().time > KEEP_TICKS)) {
            RECENT.removeLast();
        }
    }

    /**
     * Returns the most recent qualifying death rather than the geometrically closest one. The scan
     * runs newest first, and it breaks at the first entry older than maxTicks because every entry
     * after it is older still. A match must be in the same dimension, within radius, and not
     * collected when uncollected is true.
     */
    @Nullable
    public static Dead nearestDead(ServerLevel level, Vec3 at, double radius, long maxTicks, boolean uncollected) {
        long now = level.getGameTime();
        for (Dead d : RECENT) {
            if (now - d.time > maxTicks) break;
            if (d.dim == level.dimension() && d.pos.distanceTo(at) <= radius
                    && (!uncollected || !d.collected)) {
                return d;
            }
        }
        return null;
    }

    public static void clearDead() {
        RECENT.clear();
    }

    /**
     * Converts ticks to whole seconds, clamping negatives to 0. Below 120 seconds it shows
     * seconds, otherwise whole minutes. For example, 3000 ticks is 150 s, shown as "2m".
     */
    private static Component ago(long ticks) {
        long s = Math.max(0, ticks / 20);
        return Component.literal(s < 120 ? s + "s" : (s / 60) + "m");
    }

    private static Component killer(Dead d) {
        return d.source.getEntity() != null
                ? d.source.getEntity().getDisplayName()
                : Component.translatable("message.lotm.death_no_killer");
    }

    /**
     * Projectile damage is checked first, then melee, meaning the direct entity is also the
     * causing entity. Anything else falls back to the damage type's message id with the "lotm."
     * prefix removed and underscores and dots turned into spaces, so an id like lotm.frost_bite
     * reads "frost bite".
     */
    private static Component cause(DamageSource s) {
        if (s.is(DamageTypeTags.IS_PROJECTILE)) {
            return Component.translatable("message.lotm.death_cause.projectile");
        }
        if (s.getDirectEntity() != null && s.getDirectEntity() == s.getEntity()) {
            return Component.translatable("message.lotm.death_cause.melee");
        }
        return Component.literal(s.type().msgId().replace("lotm.", "").replace('_', ' ').replace('.', ' '));
    }

    /**
     * Only server players receive text. actionBar chooses between the overlay line and chat.
     */
    private static void tell(AbilityContext c, Component msg, boolean actionBar) {
        if (c.caster instanceof ServerPlayer sp) sp.displayClientMessage(msg, actionBar);
    }

    /**
     * Reads the "reach" param, falling back to the given default.
     */
    private static double reach(AbilityContext c, double def) {
        return c.p().f("reach", (float) def);
    }

    /**
     * beforeCast blocks the cast unless there is an uncollected death within reach (default 5)
     * that happened within fresh_seconds (default 60, so 1200 ticks). onCast searches again rather
     * than reusing the first result, because the deque can change between the two phases.
     */
    public static final AbilityHooks.AoeHook COLLECT = new AbilityHooks.AoeHook() {
        private Dead find(AbilityContext c) {
            return nearestDead(c.level, c.caster.position(), reach(c, 5),
                    Math.round(c.p().f("fresh_seconds", 60) * 20), true);
        }

        @Override
        public boolean beforeCast(AbilityContext c, Vec3 center) {
            if (find(c) != null) return true;
            tell(c, Component.translatable("message.lotm.no_corpse").withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
            Dead d = find(c);
            if (d == null) return;
            d.collected = true;
            int items = rollLoot(c, d);
            tell(c, Component.translatable("message.lotm.autopsy", d.body.getType().getDescription(),
                    cause(d.source), killer(d), ago(c.level.getGameTime() - d.time), items)
                    .withColor(0x9CE8C0), false);
            Vfx.death(c.level, VfxPayload.CORPSE, -1, d.pos, Vec3.ZERO, d.body.getBbHeight());
            Fx.play(c.level, d.pos, SoundEvents.SOUL_ESCAPE.value(), 1.2f, 0.7f);
            Fx.play(c.level, d.pos, SoundEvents.SKELETON_STEP, 0.8f, 0.6f);
        }
    };

    /**
     * Rolls the dead entity's own loot table with the caster as both attacker and, for players,
     * the last damaging player, including their luck, so the drops behave like a player kill. Each
     * stack spawns 0.3 above the corpse with the normal pickup delay. The one-element array lets
     * the lambda count stacks. The result is a number of stacks, not of items.
     */
    private static int rollLoot(AbilityContext c, Dead d) {
        LootTable table = c.level.getServer().reloadableRegistries().getLootTable(d.body.getLootTable());
        LootParams.Builder b = new LootParams.Builder(c.level)
                .withParameter(LootContextParams.THIS_ENTITY, d.body)
                .withParameter(LootContextParams.ORIGIN, d.pos)
                .withParameter(LootContextParams.DAMAGE_SOURCE, d.source)
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, c.caster)
                .withOptionalParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, c.caster);
        if (c.caster instanceof Player p) {
            b.withParameter(LootContextParams.LAST_DAMAGE_PLAYER, p).withLuck(p.getLuck());
        }
        int[] n = {0};
        table.getRandomItems(b.create(LootContextParamSets.ENTITY), stack -> {
            ItemEntity it = new ItemEntity(c.level, d.pos.x, d.pos.y + 0.3, d.pos.z, stack);
            it.setDefaultPickUpDelay();
            c.level.addFreshEntity(it);
            n[0]++;
        });
        return n[0];
    }

    /**
     * Unlike COLLECT, this accepts collected corpses too. It succeeds if either a recent death
     * within reach (default 6) and deadTicks, or a FallenLog record in reach, exists.
     */
    public static final AbilityHooks.AoeHook QUESTION = new AbilityHooks.AoeHook() {
        @Override
        public boolean beforeCast(AbilityContext c, Vec3 center) {
            if (nearestDead(c.level, c.caster.position(), reach(c, 6), deadTicks(c), false) != null
                    || fallen(c) != null) {
                return true;
            }
            tell(c, Component.translatable("message.lotm.no_dead").withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
            long now = c.level.getGameTime();
            Dead d = nearestDead(c.level, c.caster.position(), reach(c, 6), deadTicks(c), false);
            Vec3 spot;
            // Default height used for the silhouette when the answer comes from a fallen record,
            // which has no body to measure.
            float h = 1.8f;
            // A recorded death is preferred; the fallen log is consulted only when none matches.
            if (d != null) {
                spot = d.pos;
                h = d.body.getBbHeight();
                tell(c, Component.translatable("message.lotm.question_dead",
                        d.body.getDisplayName(), killer(d), cause(d.source), ago(now - d.time))
                        .withColor(0x9CE8C0), false);
                tell(c, Component.literal("“").append(d.message).append("”")
                        .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), false);
            } else {
                FallenLog.Record r = fallen(c);
                if (r == null) return;
                spot = Vec3.atBottomCenterOf(r.pos());
                tell(c, Component.translatable("message.lotm.question_fallen", r.name(), ago(now - r.time()))
                        .withColor(0x9CE8C0), false);
            }
            Vfx.death(c.level, VfxPayload.SILHOUETTE, -1, spot, Vec3.ZERO, h);
            Fx.play(c.level, spot, SoundEvents.SOUL_ESCAPE.value(), 1.4f, 0.5f);
            Fx.play(c.level, spot, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value(), 0.8f, 1.2f);
            // marker_seconds and track_seconds default to 0, so both extras stay off unless the
            // tier's params set them.
            int marker = Math.round(c.p().f("marker_seconds", 0) * 20);
            if (marker > 0) Vfx.death(c.level, VfxPayload.LAST_POS, -1, spot, Vec3.ZERO, marker);
            int track = Math.round(c.p().f("track_seconds", 0) * 20);
            // Tracking needs a recorded death whose killer is still alive and is not the caster,
            // so a fallen-log answer never starts a trail.
            if (track > 0 && d != null && d.source.getEntity() instanceof LivingEntity k && k.isAlive() && k != c.caster) {
                trackKiller(c, k, track);
            }
        }
    };

    /**
     * dead_seconds times 20, capped at one day. Default 600 seconds gives 12000 ticks. A larger
     * value would gain nothing, since onDeath drops entries older than a day anyway.
     */
    private static long deadTicks(AbilityContext c) {
        return Math.min(DAY, Math.round(c.p().f("dead_seconds", 600) * 20));
    }

    /**
     * The killer glows for the whole duration. The trail repeats every 20 ticks for ticks/20 runs,
     * with at least one run. For example, 200 ticks gives 10 runs. The task stops early by
     * returning false once either side dies or they end up in different levels.
     */
    private static void trackKiller(AbilityContext c, LivingEntity k, int ticks) {
        k.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks, 0, false, false), c.caster);
        tell(c, Component.translatable("message.lotm.tracking_killer", k.getDisplayName(), ticks / 20)
                .withColor(0x9CE8C0), false);
        LivingEntity me = c.caster;
        Scheduler.repeat(20, Math.max(1, ticks / 20), i -> {
            if (!k.isAlive() || !me.isAlive() || k.level() != me.level()) return false;
            Vfx.death((ServerLevel) me.level(), VfxPayload.KILLER_TRAIL, me.getId(), me.position(), k.getBoundingBox().getCenter(), 20);
            return true;
        });
    }

    /**
     * Returns the first candidate in the caster's dimension within reach. The dimension is
     * compared as its id string because records store it that way.
     */
    @Nullable
    private static FallenLog.Record fallen(AbilityContext c) {
        String dim = c.level.dimension().location().toString();
        double r = reach(c, 6);
        for (var rec : FallenLog.get(c.level.getServer()).candidates(c.level, c.caster.position())) {
            if (rec.dim().equals(dim) && rec.pos().distToCenterSqr(c.caster.position()) <= r * r) {
                return rec;
            }
        }
        return null;
    }

    /**
     * Always marks the entity that was hit. When cone_targets is above 1, it also marks that many
     * minus one others. They must lie inside a cone of cone_degrees around the look direction; for
     * example, 35° gives a cosine threshold of about 0.819. They must also be within range,
     * visible, harmable and not allied. Candidates are sorted by descending gaze, so those nearest
     * the aim line win.
     */
    public static final AbilityHooks.TargetHook NODE = new AbilityHooks.TargetHook() {
        @Override
        public void afterHit(AbilityContext c, LivingEntity t) {
            markNode(c, t);
            int more = c.p().i("cone_targets", 1) - 1;
            if (more <= 0) return;
            double range = c.p().f("range", 24);
            double cos = Math.cos(Math.toRadians(c.p().f("cone_degrees", 35)));
            Vec3 eye = c.eye(), look = c.look().normalize();
            Vfx.death(c.level, VfxPayload.DEATH_CONE, c.caster.getId(), eye, look.scale(range), c.p().f("cone_degrees", 35));
            c.level.getEntitiesOfClass(LivingEntity.class, c.caster.getBoundingBox().inflate(range),
                    x -> x != t && x != c.caster && x.isAlive()
                            && Allies.canHarm(c.caster, x) && !Allies.isAlly(c.caster, x)
                            && c.caster.hasLineOfSight(x)
                            && gaze(eye, look, x) >= cos
                            && x.getBoundingBox().getCenter().distanceTo(eye) <= range)
                    .stream().sorted(Comparator.comparingDouble(x -> -gaze(eye, look, x)))
                    .limit(more).forEach(x -> markNode(c, x));
        }
    };

    /**
     * Cosine of the angle between the look vector and the direction to the entity's center. 1
     * means dead ahead, 0 means square to the side.
     */
    private static double gaze(Vec3 eye, Vec3 look, LivingEntity x) {
        return x.getBoundingBox().getCenter().subtract(eye).normalize().dot(look);
    }

    /**
     * Applies the node mark for node_seconds (default 10, so 200 ticks) and stores the caster's
     * UUID so that only this caster can burst it. The offset puts the node at a random side
     * position of up to a quarter of the width, at 55–80% of the height. Its height is stored so
     * the burst appears at the same spot. Optional gaze and silence effects follow, and silence
     * lasts half as long on sun-pathway targets.
     */
    private static void markNode(AbilityContext c, LivingEntity t) {
        int ticks = Math.round(c.p().f("node_seconds", 10) * 20);
        Marks.apply(t, Marks.Mark.DEATH_NODE, ticks);
        t.getPersistentData().putUUID(NODE_BY, c.caster.getUUID());
        double side = c.level.random.nextDouble() * 0.5 - 0.25;
        Vec3 off = new Vec3(side * t.getBbWidth(),
                t.getBbHeight() * (0.55 + c.level.random.nextDouble() * 0.25),
                -side * t.getBbWidth() * 0.5);
        t.getPersistentData().putDouble(NODE_BY + "_y", off.y);
        Vfx.death(c.level, VfxPayload.DEATH_NODE, t.getId(), t.position(), off, ticks);
        Fx.play(c.level, t.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 0.5f);
        int gaze = Math.round(c.p().f("gaze_seconds", 0) * 20);
        if (gaze > 0) {
            t.addEffect(new MobEffectInstance(MobEffects.WITHER, gaze, 1), c.caster);
            t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, gaze, 1), c.caster);
            Vfx.death(c.level, VfxPayload.PALL, t.getId(), t.position(), c.caster.position(), t.getBbHeight());
        }
        int silence = Math.round(c.p().f("silence_seconds", 0) * 20);
        if (silence > 0) {
            pallor(t, ofSun(t) ? silence / 2 : silence);
            Vfx.death(c.level, VfxPayload.PALLOR, t.getId(), t.position(), Vec3.ZERO, c.p().f("pallor_radius", 6));
        }
    }

    /**
     * Applies the "silence" status for the given ticks and notifies player targets.
     */
    public static void pallor(LivingEntity t, int ticks) {
        Statuses.set(t, "silence", ticks, 1);
        if (t instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.translatable("message.lotm.pallor").withColor(0xD8DCD6), true);
        }
    }

    /**
     * Players are checked by pathway id; rogue beyonders need a non-null pathway whose id is
     * "sun".
     */
    public static boolean ofSun(LivingEntity t) {
        if (t instanceof Player p) return "sun".equals(BeyonderManager.get(p).pathwayId());
        return t instanceof RogueBeyonderEntity r && r.getPathway() != null && "sun".equals(r.getPathway().id());
    }

    /**
     * Detonates a node only when the marked target is hit by the entity that placed it, either in
     * melee or by a projectile. Melee here means the direct and causing entities are the same and
     * the damage is a player or mob attack. Damage is tripled against dead-kind targets and
     * doubled otherwise. For example, an 8-damage hit on a zombie becomes 24. The owner key is
     * removed afterwards, so each mark bursts once.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity t = event.getEntity();
        DamageSource s = event.getSource();
        if (!(t.level() instanceof ServerLevel level) || !Marks.has(t, Marks.Mark.DEATH_NODE)
                || s.getEntity() == null || !t.getPersistentData().hasUUID(NODE_BY)
                || !s.getEntity().getUUID().equals(t.getPersistentData().getUUID(NODE_BY))) {
            return;
        }
        boolean melee = s.getDirectEntity() == s.getEntity()
                && (s.is(DamageTypes.PLAYER_ATTACK) || s.is(DamageTypes.MOB_ATTACK));
        if (!melee && !s.is(DamageTypeTags.IS_PROJECTILE)) return;
        event.setAmount(event.getAmount() * (isDeadKind(t) ? 3 : 2));
        Marks.clear(t);
        t.getPersistentData().remove(NODE_BY);
        Vec3 at = t.position().add(0, t.getPersistentData().getDouble(NODE_BY + "_y"), 0);
        Vfx.death(level, VfxPayload.NODE_BURST, t.getId(), at, Vec3.ZERO, 1);
        Fx.play(level, at, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.2f, 0.5f);
        Fx.play(level, at, SoundEvents.WITHER_SKELETON_HURT, 0.9f, 0.6f);
    }

    public static void root(LivingEntity t, int ticks, double sink) {
        CompoundTag rd = t.getPersistentData();
        long now = t.level().getGameTime();
        // A target still sunk by an earlier hold keeps that hold's original ground height.
        Vec3 home = now < rd.getLong(ROOT_Y + "_until")
                ? new Vec3(t.getX(), rd.getDouble(ROOT_Y), t.getZ()) : t.position();
        // Players are never sunk. Other entities sink by the smaller of sink and eye height minus
        // 0.2, which keeps their eyes at least 0.2 above the original ground. For example, a
        // zombie with a 1.74 eye height sinks 0.6 for sink 0.6, but only 1.54 for sink 3.
        double down = t instanceof Player ? 0 : Math.max(0, Math.min(sink, t.getEyeHeight() - 0.2));
        if (down > 0) {
            rd.putDouble(ROOT_Y, home.y);
            // Keeping the later end means an overlapping hold extends the stored ground height
            // rather than cutting it short.
            rd.putLong(ROOT_Y + "_until", Math.max(rd.getLong(ROOT_Y + "_until"), now + ticks));
        }
        // The "rooted" status plus the zero speed and jump modifiers stop voluntary movement,
        // while the per-tick task below undoes any push.
        Statuses.set(t, "rooted", ticks, 1);
        hold(t, Attributes.MOVEMENT_SPEED, true);
        hold(t, Attributes.JUMP_STRENGTH, true);
        if (t instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.translatable("message.lotm.grasped").withStyle(ChatFormatting.DARK_AQUA), true);
        }
        if (down > 0) t.teleportTo(home.x, home.y - down, home.z);
        // Runs every tick for the hold's length. Any horizontal drift, or vertical drift over 0.01
        // when sunk, clears the velocity. A snap-back teleport happens only when the combined
        // drift passes 0.05. Unsunk targets keep downward velocity, so they can still fall.
        Scheduler.repeat(1, ticks, i -> {
            if (!t.isAlive()) return false;
            Vec3 p = t.position();
            double dy = down > 0 ? p.y - (home.y - down) : 0;
            if (p.x - home.x != 0 || p.z - home.z != 0 || Math.abs(dy) > 0.01) {
                if (Math.abs(p.x - home.x) + Math.abs(p.z - home.z) + Math.abs(dy) > 0.05) {
                    t.teleportTo(home.x, down > 0 ? home.y - down : p.y, home.z);
                }
                t.setDeltaMovement(0, down > 0 ? 0 : Math.min(0, t.getDeltaMovement().y), 0);
            }
            return true;
        });
        // A tick after the pin's last run, which comes after a later due on the same tick and
        // would sink the target again.
        Scheduler.later(ticks + 1, () -> {
            hold(t, Attributes.MOVEMENT_SPEED, false);
            hold(t, Attributes.JUMP_STRENGTH, false);
            // Raises the target back to the stored ground height at wherever it now stands.
            if (down > 0 && t.isAlive()) t.teleportTo(t.getX(), home.y, t.getZ());
        });
    }

    /**
     * Pins the target to an anchor point that moves toward `to` by up to speed blocks per tick
     * along the ground plane, stopping 1.6 blocks away. For example, at speed 0.3 and 1.8 blocks
     * apart, the step is 0.2 and the anchor ends at 1.6. The anchor advances only when the moved
     * bounding box would not collide. The one-element array lets the lambda update it.
     */
    public static void drag(LivingEntity t, LivingEntity to, int ticks, double speed) {
        Statuses.set(t, "rooted", ticks, 1);
        hold(t, Attributes.MOVEMENT_SPEED, true);
        hold(t, Attributes.JUMP_STRENGTH, true);
        if (t instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.translatable("message.lotm.dragged").withStyle(ChatFormatting.DARK_AQUA), true);
        }
        Vec3[] home = {t.position()};
        Scheduler.repeat(1, ticks, i -> {
            if (!t.isAlive()) return false;
            Vec3 way = to.position().subtract(home[0]).multiply(1, 0, 1);
            // If the puller is dead or in another level, the anchor stops advancing, but the
            // target stays pinned until the hold ends.
            if (to.isAlive() && to.level() == t.level() && way.length() > 1.6) {
                Vec3 step = way.normalize().scale(Math.min(speed, way.length() - 1.6));
                Vec3 shift = home[0].add(step).subtract(t.position()).multiply(1, 0, 1);
                if (t.level().noCollision(t, t.getBoundingBox().move(shift))) {
                    home[0] = home[0].add(step);
                }
            }
            Vec3 p = t.position();
            if (Math.abs(p.x - home[0].x) + Math.abs(p.z - home[0].z) > 0.01) {
                t.teleportTo(home[0].x, p.y, home[0].z);
            }
            // Horizontal motion and upward motion are removed every tick, while falling is left
            // intact.
            t.setDeltaMovement(0, Math.min(0, t.getDeltaMovement().y), 0);
            return true;
        });
        Scheduler.later(ticks, () -> {
            hold(t, Attributes.MOVEMENT_SPEED, false);
            hold(t, Attributes.JUMP_STRENGTH, false);
        });
    }

    /**
     * The modifier adds -1 with ADD_MULTIPLIED_TOTAL, which multiplies the final attribute value
     * by zero. Because it always uses the same id, applying it again updates it instead of
     * stacking, and removing it by id clears it. Entities lacking the attribute are left alone.
     */
    private static void hold(LivingEntity t, net.minecraft.core.Holder<Attribute> attr, boolean on) {
        AttributeInstance inst = t.getAttribute(attr);
        if (inst == null) return;
        if (on) {
            inst.addOrUpdateTransientModifier(new AttributeModifier(ROOT_ID, -1,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            inst.removeModifier(ROOT_ID);
        }
    }

    /**
     * When execute_hp is set, a left-hand strike comes first, and the grasp stops there if that
     * strike killed the target. Bosses are held only 10 ticks. A positive pull drags the target
     * toward the caster at pull × 0.1 blocks per tick, so pull 3 gives 0.3. Otherwise the target
     * is rooted in place without sinking.
     */
    public static final AbilityHooks.TargetHook GRASP = new AbilityHooks.TargetHook() {
        @Override
        public void afterHit(AbilityContext c, LivingEntity t) {
            if (c.p().f("execute_hp", 0) > 0 && leftHand(c, t)) return;
            int ticks = ControlPolicy.isBoss(t) ? 10 : Math.round(c.p().f("root_seconds", 2.5f) * 20);
            float pull = c.p().f("pull", 0);
            if (pull > 0 && !ControlPolicy.isBoss(t)) {
                drag(t, c.caster, ticks, pull * 0.1);
                Vfx.death(c.level, VfxPayload.GHOST_DRAG, t.getId(), c.caster.position(), Vec3.ZERO, ticks);
                Fx.play(c.level, t.position(), SoundEvents.WARDEN_TENDRIL_CLICKS, 1.0f, 0.5f);
            } else {
                root(t, ticks, 0);
                Vfx.death(c.level, VfxPayload.GHOST_HANDS, t.getId(), t.position(), Vec3.ZERO, ticks);
            }
            Fx.play(c.level, t.position(), SoundEvents.SOUL_ESCAPE.value(), 1.3f, 0.6f);
            Fx.play(c.level, t.position(), SoundEvents.SCULK_CLICKING, 0.8f, 0.5f);
        }
    };

    /**
     * Boss or at least 150 max health. Great targets take flat damage instead of being executed or
     * ripped.
     */
    public static boolean great(LivingEntity t) {
        return ControlPolicy.isBoss(t) || t.getMaxHealth() >= 150;
    }

    /**
     * Always applies Wither II for wither_seconds and blocks healing for no_regen_seconds. Great
     * targets take scaled boss_damage. Others die outright when their health is at or below
     * execute_hp of max; for example, 4 of 20 at 0.2 qualifies. Clearing invulnerableTime lets the
     * hit land even right after other damage. kind (0 none, 1 execute, 2 great) picks the visuals,
     * and the return value reports death.
     */
    public static boolean leftHand(AbilityContext c, LivingEntity t) {
        t.addEffect(new MobEffectInstance(MobEffects.WITHER,
                Math.round(c.p().f("wither_seconds", 8) * 20), 1), c.caster);
        Statuses.set(t, NO_REGEN, Math.round(c.p().f("no_regen_seconds", 10) * 20), 1);
        DamageSource s = c.level.damageSources().indirectMagic(c.caster, c.caster);
        int kind = 0;
        if (great(t)) {
            t.invulnerableTime = 0;
            t.hurt(s, c.scaled(c.p().f("boss_damage", 24)));
            kind = 2;
        } else if (t.getHealth() <= t.getMaxHealth() * c.p().f("execute_hp", 0.2f)) {
            t.invulnerableTime = 0;
            t.hurt(s, t.getHealth() + 1000);
            kind = 1;
        }
        Vfx.death(c.level, VfxPayload.LEFT_HAND, t.getId(), t.position(), Vec3.ZERO, kind);
        Fx.play(c.level, t.position(), SoundEvents.WITHER_SKELETON_AMBIENT, 1.2f, 0.5f);
        Fx.play(c.level, t.position(), kind == 1 ? SoundEvents.WITHER_BREAK_BLOCK : SoundEvents.SOUL_ESCAPE.value(),
                kind == 1 ? 0.8f : 1.2f, 0.5f);
        return t.isDeadOrDying();
    }

    /**
     * While the NO_REGEN status is active, every heal event for the entity is cancelled, whatever
     * its cause.
     */
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        if (Statuses.has(event.getEntity(), NO_REGEN)) event.setCanceled(true);
    }

    /**
     * Holds the first target, then up to targets minus one more hostile entities. Those are chosen
     * nearest first within 8 blocks of the first target, not of the caster.
     */
    public static final AbilityHooks.TargetHook EARTH = new AbilityHooks.TargetHook() {
        @Override
        public void afterHit(AbilityContext c, LivingEntity t) {
            earthHold(c, t);
            int more = c.p().i("targets", 1) - 1;
            if (more <= 0) return;
            c.level.getEntitiesOfClass(LivingEntity.class, t.getBoundingBox().inflate(8),
                            x -> x != t && x != c.caster && x.isAlive() && hostile(c.caster, x))
                    .stream().sorted(Comparator.comparingDouble(x -> x.distanceToSqr(t)))
                    .limit(more).forEach(x -> earthHold(c, x));
        }
    };

    /**
     * The feet position is read before root sinks the target, so the hands and sounds appear at
     * the original ground. Bosses are held 10 ticks, others root_seconds (default 2), with a
     * default sink of 0.6.
     */
    private static void earthHold(AbilityContext c, LivingEntity t) {
        int ticks = ControlPolicy.isBoss(t) ? 10 : Math.round(c.p().f("root_seconds", 2) * 20);
        Vec3 feet = t.position();
        root(t, ticks, c.p().f("sink", 0.6f));
        Vfx.death(c.level, VfxPayload.EARTH_HANDS, t.getId(), feet, Vec3.ZERO, ticks);
        Fx.play(c.level, feet, SoundEvents.ROOTED_DIRT_BREAK, 1.2f, 0.6f);
        Fx.play(c.level, feet, SoundEvents.STONE_BREAK, 1.0f, 0.5f);
    }

    /**
     * The eye travels from the caster's eyes to the first solid block within eye_range. Every 5
     * ticks it reveals non-allied entities within reveal_radius of its current point. The duration
     * is at least 10 ticks, so there are at least 2 steps. For example, the 3-second default gives
     * 60 ticks and 12 steps, with step i placed at (i+1)/12 of the way, so the last step sits on
     * the end point. UUIDs deduplicate the count reported on the final step.
     */
    public static final AbilityHooks.AoeHook EYE = new AbilityHooks.AoeHook() {
        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
            Vec3 from = c.eye();
            Vec3 want = from.add(c.look().scale(c.p().f("eye_range", 32)));
            Vec3 to = c.level.clip(new ClipContext(from, want, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, c.caster)).getLocation();
            int ticks = Math.max(10, Math.round(c.p().f("eye_seconds", 3) * 20));
            double r = c.p().f("reveal_radius", 8);
            int glow = Math.round(c.p().f("glow_seconds", 10) * 20);
            Set<UUID> seen = new HashSet<>();
            Vfx.death(c.level, VfxPayload.SPIRIT_EYE, c.caster.getId(), from, to, ticks);
            Fx.play(c.level, from, SoundEvents.ENDER_EYE_LAUNCH, 0.9f, 0.6f);
            int steps = ticks / 5;
            Scheduler.repeat(5, steps, i -> {
                Vec3 at = from.lerp(to, (i + 1.0) / steps);
                for (LivingEntity e : c.level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(r),
                        x -> x != c.caster && x.isAlive()
                                && x.distanceToSqr(at) <= r * r
                                && !Allies.isAlly(c.caster, x))) {
                    e.addEffect(new MobEffectInstance(MobEffects.GLOWING, glow, 0, false, false), c.caster);
                    seen.add(e.getUUID());
                }
                if (i == steps - 1) {
                    tell(c, Component.translatable("message.lotm.illusory_eye", seen.size())
                            .withColor(0x9CE8C0), false);
                    Fx.play(c.level, to, SoundEvents.ENDER_EYE_DEATH, 0.8f, 0.7f);
                }
                return true;
            });
        }
    };

    /**
     * For the summon's remaining lifetime, with a minimum of 20 ticks, the summon resists fire and
     * is extinguished once a second. With follow set and no target, it walks back toward its owner
     * once it is more than 3 blocks away (9 squared). Each second, hostile entities in aura_radius
     * get frozen ticks of at least the freeze threshold plus 40, so they stay fully frozen between
     * pulses, along with 40 ticks of Slowness II.
     */
    public static final AbilityHooks.SummonHook FROST = new AbilityHooks.SummonHook() {
        @Override
        public void onSpawn(AbilityContext c, LivingEntity e) {
            long until = e.getPersistentData().getLong("lotm_summon_until");
            int ticks = (int) Math.max(20, until - c.level.getGameTime());
            double r = c.p().f("aura_radius", 6);
            e.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, ticks, 0, false, false));
            LivingEntity owner = c.caster;
            boolean follow = c.p().b("follow", false);
            Vfx.death(c.level, VfxPayload.FROST_TRAIL, e.getId(), e.position(), Vec3.ZERO, ticks);
            Scheduler.repeat(20, ticks / 20, i -> {
                if (!e.isAlive()) return false;
                e.clearFire();
                if (follow && e instanceof Mob m && m.getTarget() == null
                        && owner.isAlive() && m.distanceToSqr(owner) > 9) {
                    m.getNavigation().moveTo(owner, 1.3);
                }
                for (LivingEntity x : c.level.getEntitiesOfClass(LivingEntity.class,
                        e.getBoundingBox().inflate(r),
                        t -> t != e && t != owner && t.isAlive()
                                && t.distanceToSqr(e) <= r * r && hostile(owner, t))) {
                    x.setTicksFrozen(Math.max(x.getTicksFrozen(), x.getTicksRequiredToFreeze() + 40));
                    x.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1), owner);
                }
                Vfx.death(c.level, VfxPayload.FROST_AURA, e.getId(), e.position(), Vec3.ZERO, (float) r);
                return true;
            });
        }
    };

    /**
     * The target must be harmable by the owner and be either a monster, a player, or a mob
     * currently targeting the owner or one of the owner's allies.
     */
    private static boolean hostile(LivingEntity owner, LivingEntity x) {
        return Allies.canHarm(owner, x)
                && (x instanceof Enemy || x instanceof Player
                        || (x instanceof Mob m && m.getTarget() != null
                        && (m.getTarget() == owner || Allies.isAlly(owner, m.getTarget()))));
    }

    /**
     * The value stored under this key is the servant type string, and servants selects on the key
     * being present.
     */
    public static final String ARMY = "lotm_death_army";

    /**
     * Walks every entity in the level, so the cost grows with the entity count. Soul swap,
     * substitution, raising and the legion hooks each call it.
     */
    public static List<Mob> servants(ServerLevel level, UUID owner) {
        List<Mob> out = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Mob m && m.isAlive() && m.getPersistentData().contains(ARMY)
                    && owner.equals(Allies.ownerOf(m))) out.add(m);
        }
        return out;
    }

    /**
     * Can go negative when the cap is lowered below the current army size; RAISE clamps the
     * result.
     */
    private static int freeSlots(AbilityContext c) {
        return cap(c) - servants(c.level, c.caster.getUUID()).size();
    }

    private static int cap(AbilityContext c) {
        return c.p().i("cap", 4);
    }

    /**
     * First collects the fallen ids already used by the caster's echoes within 128 blocks, so a
     * record is not raised twice. Then it returns the first candidate in the same dimension within
     * echo_radius (default 24) that is not already used.
     */
    @Nullable
    private static FallenLog.Record nearFallen(AbilityContext c) {
        Set<UUID> taken = new HashSet<>();
        for (var x : c.level.getEntitiesOfClass(EchoEntity.class,
                c.caster.getBoundingBox().inflate(128),
                e -> c.caster.getUUID().equals(Allies.ownerOf(e)))) {
            taken.add(x.fallenId());
        }
        double r = c.p().f("echo_radius", 24);
        String dim = c.level.dimension().location().toString();
        for (var rec : FallenLog.get(c.level.getServer()).candidates(c.level, c.caster.position())) {
            if (rec.dim().equals(dim) && rec.pos().distToCenterSqr(c.caster.position()) <= r * r
                    && !taken.contains(rec.id())) {
                return rec;
            }
        }
        return null;
    }

    /**
     * When a fallen record exists and raise yields an echo, the echo replaces the spawned entity.
     * The army tag and the raise visual go on whichever entity is kept.
     */
    private static LivingEntity enlist(AbilityContext c, LivingEntity e, String type,
            @Nullable FallenLog.Record fallen) {
        if (fallen != null) {
            LivingEntity echo = SummonHooks.raise(c, e, fallen);
            if (echo != null) e = echo;
        }
        e.getPersistentData().putString(ARMY, type);
        Vfx.death(c.level, VfxPayload.RAISE, e.getId(), e.position(), Vec3.ZERO, e.getBbHeight());
        return e;
    }

    /**
     * adjust clamps the spawn count to the free slots, never below zero. For example, with cap 4,
     * 3 servants alive and count 2, only 1 spawns. At zero free slots the caster is told the cap.
     */
    public static final AbilityHooks.SummonHook RAISE = new AbilityHooks.SummonHook() {
        @Override
        public AbilityHooks.SummonParams adjust(AbilityContext c, AbilityHooks.SummonParams base) {
            int free = freeSlots(c);
            if (free <= 0) {
                tell(c, Component.translatable("message.lotm.servant_cap", cap(c)).withStyle(ChatFormatting.GRAY), true);
            }
            return new AbilityHooks.SummonParams(base.entity(), Math.max(0, Math.min(base.count(), free)), base.ticks());
        }

        @Override
        public void onSpawn(AbilityContext c, LivingEntity e) {
            enlist(c, e, c.variant == null ? "risen_corpse" : c.variant, nearFallen(c));
            Fx.play(c.level, e.position(), SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.5f);
        }
    };

    /**
     * Sneak-interacting with one of your own army servants dismisses it. Cancelling stops any
     * normal interaction. Enslaved mobs lack the ARMY key and are unaffected.
     */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !event.getEntity().isShiftKeyDown()
                || !(event.getTarget() instanceof Mob m)
                || !m.getPersistentData().contains(ARMY)
                || !event.getEntity().getUUID().equals(Allies.ownerOf(m))) {
            return;
        }
        Fx.play(level, m.position(), SoundEvents.SOUL_ESCAPE.value(), 1.0f, 0.8f);
        m.discard();
        event.setCanceled(true);
    }

    public static final String ENSLAVED = "lotm_enslaved";

    public static List<Mob> enslaved(ServerLevel level, UUID owner) {
        List<Mob> out = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Mob m && m.isAlive() && m.getPersistentData().getBoolean(ENSLAVED)
                    && owner.equals(Allies.ownerOf(m))) out.add(m);
        }
        return out;
    }

    /**
     * Returns the translation key of the first reason to refuse, or null to allow. any_mob permits
     * any mob except great ones. Otherwise only non-boss dead-kind mobs qualify. any_undead lets
     * undead-tagged targets skip both the great and boss limits. Health must be at most hp_below
     * of max; for example, 6 of 20 at 0.3. A negative max removes the count limit.
     */
    @Nullable
    public static String enslaveRefusal(AbilityContext c, LivingEntity t) {
        boolean deadKing = c.p().b("any_undead", false) && t.getType().is(EntityTypeTags.UNDEAD);
        if (!(t instanceof Mob m)) return "message.lotm.enslave.not_dead";
        if (c.p().b("any_mob", false)) {
            if (great(m) && !deadKing) return "message.lotm.enslave.great";
        } else if (!isDeadKind(m) || (ControlPolicy.isBoss(m) && !deadKing)) {
            return "message.lotm.enslave.not_dead";
        }
        if (Allies.ownerOf(m) != null) return "message.lotm.enslave.bound";
        if (m.getHealth() > m.getMaxHealth() * c.p().f("hp_below", 0.3f)) return "message.lotm.enslave.too_strong";
        int max = c.p().i("max", 2);
        if (max >= 0 && enslaved(c.level, c.caster.getUUID()).size() >= max) {
            return "message.lotm.enslave.full";
        }
        return null;
    }

    /**
     * beforeHit reports the refusal, passing the target's name and the health threshold as a
     * percentage.
     */
    public static final AbilityHooks.TargetHook ENSLAVE = new AbilityHooks.TargetHook() {
        @Override
        public boolean beforeHit(AbilityContext c, LivingEntity t) {
            String why = enslaveRefusal(c, t);
            if (why == null) return true;
            tell(c, Component.translatable(why, t.getDisplayName(),
                    Math.round(c.p().f("hp_below", 0.3f) * 100)).withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        @Override
        public boolean applyPayload(AbilityContext c, LivingEntity t) {
            return false;
        }

        // Clears every source of aggression (target, last attacker, aggressive flag, neutral
        // anger) so the new thrall does not keep fighting. It also heals the thrall by a quarter
        // of its max health and keeps it from despawning.
        @Override
        public void afterHit(AbilityContext c, LivingEntity t) {
            Mob m = (Mob) t;
            Allies.bind(m, c.caster, 0);
            m.getPersistentData().putBoolean(ENSLAVED, true);
            m.setPersistenceRequired();
            m.setTarget(null);
            m.setLastHurtByMob(null);
            m.setAggressive(false);
            if (m instanceof NeutralMob angry) angry.stopBeingAngry();
            m.heal(m.getMaxHealth() * 0.25f);
            Vfx.death(c.level, VfxPayload.SOUL_CHAINS, m.getId(),
                    c.caster.position().add(0, c.caster.getBbHeight() * 0.55, 0),
                    m.getBoundingBox().getCenter(), 36);
            Fx.play(c.level, m.position(), SoundEvents.CHAIN_PLACE, 1.2f, 0.6f);
            Fx.play(c.level, m.position(), SoundEvents.SOUL_ESCAPE.value(), 1.2f, 0.4f);
            tell(c, Component.translatable("message.lotm.enslaved", m.getDisplayName()).withColor(0x9CE8C0), true);
        }
    };

    /**
     * Creates the list on first use and returns the list stored inside the player's attachment, so
     * adding to it or clearing it changes the saved legion directly.
     */
    public static ListTag legion(Player p) {
        CompoundTag root = p.getData(ModAttachments.DEATH_ARMY);
        if (!root.contains("legion", Tag.TAG_LIST)) root.put("legion", new ListTag());
        return root.getList("legion", Tag.TAG_COMPOUND);
    }

    private static void legionBurst(ServerLevel level, Entity e) {
        Vfx.death(level, VfxPayload.RAISE, e.getId(), e.position(), Vec3.ZERO, e.getBbHeight());
        Fx.play(level, e.position(), SoundEvents.SOUL_ESCAPE.value(), 1.0f, 0.7f);
    }

    /**
     * Each nearby servant or thrall is saved as full entity NBT and appended to the legion, then
     * removed from the world. Army servants also store their remaining owner time, at least 1
     * tick, so the timer resumes on release.
     */
    public static final AbilityHooks.AoeHook LEGION_STORE = new AbilityHooks.AoeHook() {
        @Override
        public boolean beforeCast(AbilityContext c, Vec3 center) {
            if (c.caster instanceof Player && !legionNear(c).isEmpty()) return true;
            tell(c, Component.translatable("message.lotm.legion.none").withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
            ListTag list = legion((Player) c.caster);
            List<Mob> mobs = legionNear(c);
            for (Mob m : mobs) {
                CompoundTag t = new CompoundTag();
                m.save(t);
                if (m.getPersistentData().contains(ARMY)) {
                    t.putLong(LEGION_LEFT, Math.max(1, m.getPersistentData().getLong("lotm_owner_until")
                            - c.level.getGameTime()));
                }
                list.add(t);
                legionBurst(c.level, m);
                m.discard();
            }
            tell(c, Component.translatable("message.lotm.legion.stored", mobs.size()).withColor(0x9CE8C0), true);
        }
    };

    /**
     * Merges thralls and army servants, then keeps those within range (default 64) of the caster.
     */
    private static List<Mob> legionNear(AbilityContext c) {
        double r = c.p().f("range", 64);
        List<Mob> out = new ArrayList<>(enslaved(c.level, c.caster.getUUID()));
        out.addAll(servants(c.level, c.caster.getUUID()));
        out.removeIf(m -> m.distanceTo(c.caster) > r);
        return out;
    }

    /**
     * Every stored entry is recreated from a copy with its UUID removed, so the new entity gets a
     * fresh one.
     */
    public static final AbilityHooks.AoeHook LEGION_RELEASE = new AbilityHooks.AoeHook() {
        @Override
        public boolean beforeCast(AbilityContext c, Vec3 center) {
            if (c.caster instanceof Player p && !legion(p).isEmpty()) return true;
            tell(c, Component.translatable("message.lotm.legion.empty").withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
            ListTag list = legion((Player) c.caster);
            int n = 0;
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i).copy();
                t.remove("UUID");
                // golden-angle spiral around the caster
                double a = i * 2.39996, r = 2.0 + i * 0.3;
                // Entries whose type cannot be recreated are skipped.
                Entity e = EntityType.create(t, c.level).orElse(null);
                if (e == null) continue;
                // The i-th entity lands at angle i × 2.39996 rad and radius 2 + 0.3i around the
                // caster, at the caster's height.
                e.moveTo(c.caster.getX() + Math.cos(a) * r, c.caster.getY(),
                        c.caster.getZ() + Math.sin(a) * r, e.getYRot(), e.getXRot());
                if (t.contains(LEGION_LEFT) && e instanceof LivingEntity living) {
                    // Entries that carry a stored remaining time are rebound for that many ticks
                    // and discarded when it runs out. The long is clamped to int range for the
                    // scheduler.
                    int left = (int) Math.min(Integer.MAX_VALUE, t.getLong(LEGION_LEFT));
                    Allies.bind(living, c.caster, left);
                    living.getPersistentData().putLong("lotm_summon_until", c.level.getGameTime() + left);
                    Scheduler.later(left, () -> {
                        if (living.isAlive()) living.discard();
                    });
                }
                if (c.level.addFreshEntity(e)) {
                    legionBurst(c.level, e);
                    n++;
                }
            }
            // The whole list is emptied after the loop, including any entries that failed to
            // spawn.
            list.clear();
            tell(c, Component.translatable("message.lotm.legion.released", n).withColor(0x9CE8C0), true);
        }
    };

    /**
     * Removes any pale girl within 3 blocks of the ward first, then attaches a new one for the
     * given ticks.
     */
    public static void paleGirl(LivingEntity ward, int ticks) {
        if (!(ward.level() instanceof ServerLevel level)) return;
        for (PaleGirl old : level.getEntitiesOfClass(PaleGirl.class, ward.getBoundingBox().inflate(3))) {
            old.discard();
        }
        PaleGirl girl = ModEntities.PALE_GIRL.get().create(level);
        if (girl == null) return;
        girl.attach(ward, ticks);
        level.addFreshEntity(girl);
        Vfx.death(level, VfxPayload.PALE_GIRL, girl.getId(), girl.position(), Vec3.ZERO, 1);
        Fx.play(level, ward.position(), SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 0.7f, 0.6f);
    }

    /**
     * The attachment tag keeps imprints, last, cd, charges, sub_cd and the underworld flag used by
     * the revive logic.
     */
    public static CompoundTag imprint(Player p) {
        return p.getData(ModAttachments.DEATH_IMPRINT);
    }

    /**
     * Decays imprints lazily when read. One imprint fades per full decay period since "last", and
     * the period comes from imprint_decay_days (default 1 day). last advances by exactly the
     * periods used, so partial time carries over. For example, 3 imprints, last 10000, now 60000:
     * since is 50000, 2 fade, leaving 1 with last at 58000.
     */
    public static int imprints(Player p) {
        CompoundTag t = imprint(p);
        int n = t.getInt("imprints");
        Params up = held(p, "death:undying_body");
        long decay = Math.round((up == null ? 1.0f : up.f("imprint_decay_days", 1)) * DAY);
        long since = p.level().getGameTime() - t.getLong("last");
        if (n > 0 && decay > 0 && since >= decay) {
            int faded = (int) Math.min(n, since / decay);
            n -= faded;
            t.putInt("imprints", n);
            t.putLong("last", t.getLong("last") + faded * decay);
        }
        return n;
    }

    /**
     * Runs first among death handlers and ignores /kill. A right-hand charge takes priority and
     * uses the ability's base params rather than the player's tier. Next comes body substitution,
     * then imprint revives. At the imprint cap, outside a ferry, the death goes ahead and the
     * underworld flag is set for respawn. While on cooldown, the death also goes ahead, but
     * without the flag.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLethal(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !(p.level() instanceof ServerLevel level)
                || event.getSource().is(DamageTypes.GENERIC_KILL)) {
            return;
        }
        CompoundTag t = imprint(p);
        if (t.getInt("charges") > 0) {
            event.setCanceled(true);
            t.putInt("charges", t.getInt("charges") - 1);
            revive(level, p, AbilityRegistry.get("death:undying_body").params());
            Vfx.death(level, VfxPayload.UNDYING, p.getId(), p.position(), Vec3.ZERO, 0);
            Fx.play(level, p.position(), SoundEvents.TOTEM_USE, 0.6f, 0.6f);
            Fx.play(level, p.position(), SoundEvents.SOUL_ESCAPE.value(), 1.6f, 0.8f);
            p.displayClientMessage(Component.translatable("message.lotm.right_hand_revive").withColor(0x9CE8C0), true);
            return;
        }
        Params up = held(p, "death:undying_body");
        if (up == null) return;
        if (substitute(level, p, up)) {
            event.setCanceled(true);
            return;
        }
        int n = imprints(p);
        int cap = up.i("imprint_cap", 3);
        long now = level.getGameTime();
        // A ferry revive ignores the cap and adds no imprint, but still respects and resets the
        // cooldown.
        boolean ferry = ferries(p, up);
        if (n >= cap && !ferry) {
            t.putBoolean("underworld", true);
            p.sendSystemMessage(Component.translatable("message.lotm.undying_spent", cap).withColor(0x9CE8C0));
            return;
        }
        if (now < t.getLong("cd")) return;
        event.setCanceled(true);
        if (!ferry) {
            // For example, with cap 3 and n=2 this revive records 3. A further death before any
            // decay finds n ≥ cap and is let through.
            t.putInt("imprints", n + 1);
            t.putLong("last", now);
        }
        t.putLong("cd", now + Math.round(up.f("revive_cooldown", 120) * 20));
        revive(level, p, up);
        Vfx.death(level, VfxPayload.UNDYING, p.getId(), p.position(), Vec3.ZERO, ferry ? 0 : n + 1);
        Fx.play(level, p.position(), SoundEvents.SOUL_ESCAPE.value(), 1.6f, 0.4f);
        Fx.play(level, p.position(), SoundEvents.WITHER_SKELETON_AMBIENT, 1.0f, 0.5f);
        Fx.play(level, p.position(), SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.0f, 0.6f);
        p.displayClientMessage((ferry
                ? Component.translatable("message.lotm.ferryman_revive")
                : Component.translatable("message.lotm.undying_imprint", n + 1, cap)).withColor(0x9CE8C0), true);
    }

    /**
     * Sacrifices the player's nearest servant or thrall within substitute_radius. It kills the
     * body, revives the player and moves them to where the body stood. Health is then set to
     * substitute_health of max, replacing revive's value; for example, 20 × 0.6 = 12, with a
     * minimum of 2. A radius of zero, an active sub_cd or no body in range returns false.
     */
    public static boolean substitute(ServerLevel level, ServerPlayer p, Params up) {
        double r = up.f("substitute_radius", 0);
        CompoundTag t = imprint(p);
        long now = level.getGameTime();
        if (r <= 0 || now < t.getLong("sub_cd")) return false;
        List<Mob> mine = new ArrayList<>(servants(level, p.getUUID()));
        mine.addAll(enslaved(level, p.getUUID()));
        Mob body = mine.stream()
                .filter(m -> m.distanceToSqr(p) <= r * r)
                .min(Comparator.comparingDouble(m -> m.distanceToSqr(p)))
                .orElse(null);
        if (body == null) return false;
        t.putLong("sub_cd", now + Math.round(up.f("substitute_cooldown", 60) * 20));
        Vec3 from = p.position();
        Vec3 spot = body.position();
        Vfx.death(level, VfxPayload.SOUL_THREAD, body.getId(), from.add(0, p.getBbHeight() * 0.6, 0),
                spot.add(0, body.getBbHeight() * 0.6, 0), 24);
        body.kill();
        revive(level, p, up);
        p.setHealth(Math.max(2, p.getMaxHealth() * up.f("substitute_health", 0.6f)));
        Teleports.move(level, p, spot, false);
        Vfx.death(level, VfxPayload.SILHOUETTE, -1, from, Vec3.ZERO, p.getBbHeight());
        Vfx.death(level, VfxPayload.UNDYING, p.getId(), spot, Vec3.ZERO, 0);
        Fx.play(level, spot, SoundEvents.SOUL_ESCAPE.value(), 1.6f, 0.6f);
        Fx.play(level, from, SoundEvents.WITHER_SKELETON_DEATH, 0.8f, 0.6f);
        p.displayClientMessage(Component.translatable("message.lotm.substitute_body", body.getDisplayName())
                .withColor(0x9CE8C0), true);
        return true;
    }

    public static boolean ferries(Player p, Params up) {
        return up.b("ferryman", false) && p.level().dimension().equals(LotmDimensions.UNDERWORLD);
    }

    public static int charges(Player p) {
        return imprint(p).getInt("charges");
    }

    /**
     * Restores health to revive_health of max, with a minimum of 2; for example, 20 × 0.4 = 8. It
     * clears fire, freezing, fall distance and lost air, and strips harmful effects, iterating
     * over a copy so removal does not disturb the loop. Resistance V lasts protect_seconds, fire
     * resistance and Regeneration II last twice that, and 20 invulnerable ticks follow. The player
     * is relocated only if reviveSpot finds a reason to.
     */
    private static void revive(ServerLevel level, ServerPlayer p, Params up) {
        int prot = Math.round(up.f("protect_seconds", 3) * 20);
        p.setHealth(Math.max(2, p.getMaxHealth() * up.f("revive_health", 0.4f)));
        p.clearFire();
        p.setTicksFrozen(0);
        p.fallDistance = 0;
        p.setAirSupply(p.getMaxAirSupply());
        for (MobEffectInstance e : List.copyOf(p.getActiveEffects())) {
            if (e.getEffect().value().getCategory() == net.minecraft.world.effect.MobEffectCategory.HARMFUL) {
                p.removeEffect(e.getEffect());
            }
        }
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, prot, 4));
        p.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, prot * 2, 0));
        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, prot * 2, 1));
        p.invulnerableTime = Math.max(p.invulnerableTime, 20);
        Vec3 spot = reviveSpot(level, p);
        if (spot == null) return;
        Vfx.death(level, VfxPayload.SILHOUETTE, -1, p.position(), Vec3.ZERO, p.getBbHeight());
        p.setDeltaMovement(Vec3.ZERO);
        Teleports.move(level, p, spot, false);
    }

    @Nullable
    private static Vec3 reviveSpot(ServerLevel level, Player p) {
        Vec3 o = p.position();
        if (o.y > level.getMinBuildHeight() + 1 && !p.isInLava() && Teleports.fits(level, p, o)) return null;
        for (int r = 2; r <= 16; r += 2) {
            for (int k = 0; k < 8; k++) {
                double a = k * Math.PI / 4;
                int x = Mth.floor(o.x + Math.cos(a) * r);
                int z = Mth.floor(o.z + Math.sin(a) * r);
                int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                Vec3 s = y > level.getMinBuildHeight() + 1
                        ? Teleports.safeSpot(level, p, new Vec3(x + 0.5, y, z + 0.5))
                        : null;
                BlockPos at = s == null ? null : BlockPos.containing(s);
                if (at == null) continue;
                if (level.getFluidState(at).isEmpty() && level.getFluidState(at.below()).isEmpty()) return s;
            }
        }
        return WorldDoors.arrival(level, p, o.x, o.z, Math.max(o.y, level.getMinBuildHeight() + 2));
    }

    /**
     * Skips the respawn that follows leaving the End.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || event.isEndConquered()) return;
        wakeInUnderworld(sp);
    }

    /**
     * Acts only when the spent flag is set, the underworld is loaded and an arrival spot exists.
     * Otherwise the flag stays for a later respawn. On success the flag is removed and imprints
     * are reset to 0.
     */
    public static boolean wakeInUnderworld(ServerPlayer sp) {
        CompoundTag t = imprint(sp);
        ServerLevel under = sp.server.getLevel(LotmDimensions.UNDERWORLD);
        if (!t.getBoolean("underworld") || under == null) return false;
        Vec3 at = WorldDoors.arrival(under, sp, 0.5, 0.5, 65);
        if (at == null) return false;
        t.remove("underworld");
        t.putInt("imprints", 0);
        Teleports.move(under, sp, at, false);
        Vfx.death(under, VfxPayload.UNDYING, sp.getId(), at, Vec3.ZERO, 0);
        Fx.play(under, at, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value(), 1.2f, 0.6f);
        sp.sendSystemMessage(Component.translatable("message.lotm.undying_underworld").withColor(0x9CE8C0));
        return true;
    }

    /**
     * Entities the caster owns are spared. The pall visual is limited to the first 8 hit.
     */
    public static final AbilityHooks.AoeHook WITHERING = new AbilityHooks.AoeHook() {
        @Override
        public boolean spares(AbilityContext c, LivingEntity e) {
            return c.caster.getUUID().equals(Allies.ownerOf(e));
        }

        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
            float r = (float) AoeEffect.radiusOf(c);
            Vfx.death(c.level, VfxPayload.WITHERING_WIND, c.caster.getId(), center, c.look(), r);
            int shown = 0;
            for (LivingEntity e : hit) {
                if (shown++ < 8) {
                    Vfx.death(c.level, VfxPayload.PALL, e.getId(), e.position(), center, e.getBbHeight());
                }
            }
            Fx.play(c.level, center, SoundEvents.POWDER_SNOW_BREAK, 1.4f, 0.5f);
            Fx.play(c.level, center, SoundEvents.ELYTRA_FLYING, 0.6f, 1.6f);
        }
    };

    /**
     * Returns the main-hand stack only when it is a sealed artifact whose drawback is non-empty.
     */
    @Nullable
    private static ItemStack sealable(Player p) {
        ItemStack s = p.getMainHandItem();
        var info = SealedArtifactItem.info(s);
        return info != null && !info.drawback().isEmpty() ? s : null;
    }

    public static final AbilityHooks.AoeHook SEAL = new AbilityHooks.AoeHook() {
        @Override
        public boolean beforeCast(AbilityContext c, Vec3 center) {
            if (c.caster instanceof Player p && sealable(p) != null) return true;
            tell(c, Component.translatable("message.lotm.seal.no_artifact").withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
            if (!(c.caster instanceof Player p)) return;
            ItemStack s = sealable(p);
            if (s == null) return;
            // Each cast toggles the underworld-sealed component: it adds the component if absent
            // and removes it if present.
            boolean seal = !Artifacts.underworldSealed(s);
            if (seal) {
                s.set(ModGear.UNDERWORLD_SEALED.get(), true);
            } else {
                s.remove(ModGear.UNDERWORLD_SEALED.get());
            }
            // Approximates the hand position: 0.6 blocks forward of the eyes and 0.45 down.
            Vec3 hand = p.getEyePosition().add(p.getLookAngle().scale(0.6)).add(0, -0.45, 0);
            Vfx.death(c.level, VfxPayload.UNDERWORLD_SEAL, p.getId(), hand, p.getLookAngle(), seal ? 1 : 0);
            Fx.play(c.level, hand, seal ? SoundEvents.RESPAWN_ANCHOR_SET_SPAWN
                    : SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.0f, 0.7f);
            Fx.play(c.level, hand, SoundEvents.CHAIN_PLACE, 0.8f, seal ? 0.5f : 0.8f);
            tell(c, Component.translatable(seal ? "message.lotm.seal.sealed" : "message.lotm.seal.unsealed",
                    s.getHoverName()).withColor(0x9CE8C0), true);
        }
    };

    public static final AbilityHooks.AoeHook RIGHT_HAND = new AbilityHooks.AoeHook() {
        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
            LivingEntity t = c.findTarget(c.p().f("range", 24), false);
            // && binds tighter than ||, so the caster heals itself unless the found target is an
            // ally, or a player the caster cannot harm.
            if (t == null || !Allies.isAlly(c.caster, t) && (!(t instanceof Player) || Allies.canHarm(c.caster, t))) {
                t = c.caster;
            }
            rightHand(c, t);
        }
    };

    /**
     * Removes no-regen, harmful effects, fire and freezing, then sets health to max. Players get
     * exactly one stored charge, set to 1 rather than added, which onLethal spends on their next
     * fatal blow.
     */
    public static void rightHand(AbilityContext c, LivingEntity t) {
        Statuses.remove(t, NO_REGEN);
        for (MobEffectInstance e : List.copyOf(t.getActiveEffects())) {
            if (e.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) t.removeEffect(e.getEffect());
        }
        t.clearFire();
        t.setTicksFrozen(0);
        t.setHealth(t.getMaxHealth());
        boolean charged = t instanceof Player;
        if (t instanceof Player p) {
            imprint(p).putInt("charges", 1);
            if (p instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable("message.lotm.right_hand",
                        c.caster.getDisplayName()).withColor(0x9CE8C0), true);
            }
        }
        Vfx.death(c.level, VfxPayload.RIGHT_HAND, t.getId(), t.position(), c.caster.position(), charged ? 1 : 0);
        Fx.play(c.level, t.position(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.0f, 0.8f);
        Fx.play(c.level, t.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 0.6f);
    }

    /**
     * Sequence 3 or lower on the death pathway.
     */
    public static boolean crossesStyx(LivingEntity e) {
        return e instanceof Player p && BeyonderManager.get(p).sequenceIn("death") <= 3;
    }

    /**
     * Returns true only when the entity was chilled. Crossers get a short Speed II instead, and
     * spared entities are left alone.
     */
    public static boolean styx(LivingEntity e) {
        if (!e.isAlive()) return false;
        if (crossesStyx(e)) {
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 20, 1, true, false));
            return false;
        }
        if (spared(e)) return false;
        chill(e);
        return true;
    }

    private static void chill(LivingEntity e) {
        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
        e.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0));
        if (e.level() instanceof ServerLevel level && e.tickCount % 40 == 0) {
            Vfx.death(level, VfxPayload.PALL, e.getId(), e.position(), e.position(), e.getBbHeight());
        }
    }

    public static boolean nationSpares(AbilityContext c, LivingEntity e) {
        return spared(e) || c.caster.getUUID().equals(Allies.ownerOf(e));
    }

    public static int nationPulse(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
        int noRegen = Math.round(c.p().f("no_regen_seconds", 2) * 20) + 5;
        for (LivingEntity e : hit) Statuses.set(e, NO_REGEN, noRegen, 1);
        double r = AoeEffect.radiusOf(c);
        int buff = Math.round(c.p().f("servant_buff_seconds", 2) * 20) + 5;
        List<Mob> mine = new ArrayList<>(servants(c.level, c.caster.getUUID()));
        mine.addAll(enslaved(c.level, c.caster.getUUID()));
        int n = 0;
        for (Mob m : mine) {
            if (m.position().distanceTo(center) > r) continue;
            m.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, buff, 1, true, true), c.caster);
            m.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, buff, 0, true, true), c.caster);
            m.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, buff, 0, true, true), c.caster);
            n++;
        }
        return n;
    }

    /**
     * Simulates a homing bolt on the server, keeping position and velocity in one-element arrays
     * the task updates each tick for flight_seconds. It strikes once within speed plus half the
     * target's width plus 0.2 of the target's center, so it cannot overshoot in a single step. It
     * ends silently if the target dies, changes level or time runs out.
     */
    public static final AbilityHooks.TargetHook PALE_DEATH = new AbilityHooks.TargetHook() {
        @Override
        public boolean applyPayload(AbilityContext c, LivingEntity t) {
            return false;
        }

        @Override
        public void afterHit(AbilityContext c, LivingEntity t) {
            double speed = c.p().f("speed", 0.9f);
            int life = Math.round(c.p().f("flight_seconds", 6) * 20);
            Vec3[] pos = {c.eye().add(c.look().scale(0.8))};
            Vec3[] vel = {c.look().normalize().scale(speed)};
            Vfx.death(c.level, VfxPayload.PALE_DEATH, t.getId(), pos[0], vel[0], life);
            Fx.play(c.level, pos[0], SoundEvents.WITHER_SHOOT, 0.8f, 0.6f);
            Scheduler.repeat(1, life, i -> {
                if (!t.isAlive() || t.level() != c.level) return false;
                Vec3 aim = t.getBoundingBox().getCenter();
                vel[0] = paleStep(pos[0], vel[0], aim, speed);
                pos[0] = pos[0].add(vel[0]);
                if (pos[0].distanceTo(aim) <= speed + t.getBbWidth() * 0.5 + 0.2) {
                    paleStrike(c, t);
                    return false;
                }
                return true;
            });
        }
    };

    /**
     * Blends 75% of the old velocity with 25% toward the aim point, then rescales to speed. For
     * example, at speed 0.9, heading +x with the target along +z gives (0.675, 0, 0.225), which
     * rescales to about (0.854, 0, 0.285). At the aim point it keeps its velocity, and if the
     * blend cancels out it heads straight in.
     */
    public static Vec3 paleStep(Vec3 pos, Vec3 vel, Vec3 aim, double speed) {
        Vec3 to = aim.subtract(pos);
        if (to.lengthSqr() < 1e-6) return vel;
        Vec3 v = vel.scale(0.75).add(to.normalize().scale(speed * 0.25));
        return v.lengthSqr() < 1e-6 ? to.normalize().scale(speed) : v.normalize().scale(speed);
    }

    /**
     * Resets invulnerability so the strike always lands. It then deals scaled damage, Wither III
     * and a healing block.
     */
    private static void paleStrike(AbilityContext c, LivingEntity t) {
        t.invulnerableTime = 0;
        t.hurt(c.level.damageSources().indirectMagic(c.caster, c.caster), c.scaled(c.p().f("damage", 30)));
        t.addEffect(new MobEffectInstance(MobEffects.WITHER,
                Math.round(c.p().f("wither_seconds", 8) * 20), 2), c.caster);
        Statuses.set(t, NO_REGEN, Math.round(c.p().f("no_regen_seconds", 10) * 20), 1);
        Vfx.death(c.level, VfxPayload.PALE_DEATH_HIT, t.getId(), t.getBoundingBox().getCenter(), Vec3.ZERO, t.getBbHeight());
        Fx.play(c.level, t.position(), SoundEvents.WITHER_HURT, 0.9f, 0.5f);
        Fx.play(c.level, t.position(), SoundEvents.AMETHYST_CLUSTER_BREAK, 1.2f, 0.4f);
    }

    public static final AbilityHooks.TargetHook RIP_SOUL = new AbilityHooks.TargetHook() {
        @Override
        public boolean applyPayload(AbilityContext c, LivingEntity t) {
            return false;
        }

        @Override
        public void afterHit(AbilityContext c, LivingEntity t) {
            ripSoul(c, t);
        }
    };

    /**
     * Non-player, non-great targets at or below kill_below of max health (default 40%) are killed
     * outright; all others take scaled damage. Survivors are rooted without sinking, bosses for 10
     * ticks. Returns whether the target died.
     */
    public static boolean ripSoul(AbilityContext c, LivingEntity t) {
        DamageSource s = c.level.damageSources().indirectMagic(c.caster, c.caster);
        boolean take = !(t instanceof Player) && !great(t)
                && t.getHealth() <= t.getMaxHealth() * c.p().f("kill_below", 0.4f);
        Vec3 chest = t.position().add(0, t.getBbHeight() * 0.6, 0);
        t.invulnerableTime = 0;
        t.hurt(s, take ? t.getHealth() + 1000 : c.scaled(c.p().f("damage", 22)));
        if (t.isAlive()) {
            root(t, ControlPolicy.isBoss(t) ? 10 : Math.round(c.p().f("stun_seconds", 2) * 20), 0);
        }
        boolean died = t.isDeadOrDying();
        Vfx.death(c.level, VfxPayload.RIP_SOUL, t.getId(), chest, c.caster.getEyePosition(), died ? 1 : 0);
        Fx.play(c.level, chest, SoundEvents.SOUL_ESCAPE.value(), 1.6f, 0.4f);
        Fx.play(c.level, chest, died ? SoundEvents.WITHER_SKELETON_DEATH : SoundEvents.WARDEN_HEARTBEAT, 1.0f, 0.6f);
        return died;
    }

    /**
     * Schedules the strike after delay_seconds, at least 1 tick. It is skipped if by then the
     * target is dead, removed or in another level.
     */
    public static final AbilityHooks.TargetHook ENDPOINT = new AbilityHooks.TargetHook() {
        @Override
        public boolean applyPayload(AbilityContext c, LivingEntity t) {
            return false;
        }

        @Override
        public void afterHit(AbilityContext c, LivingEntity t) {
            int delay = Math.max(1, Math.round(c.p().f("delay_seconds", 3) * 20));
            Vfx.death(c.level, VfxPayload.ENDPOINT, t.getId(), t.position(), Vec3.ZERO, delay);
            if (t instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable("message.lotm.endpoint_marked").withColor(0xD8DCD6), true);
            }
            Scheduler.later(delay, () -> {
                if (t.isAlive() && !t.isRemoved() && t.level() == c.level) endpoint(c, t);
            });
        }
    };

    /**
     * Players are never killed here: their health drops to player_health if above it, and healing
     * is blocked. Great targets take scaled boss_damage. Everything else takes overwhelming damage
     * and is killed directly if it still survives.
     */
    public static boolean endpoint(AbilityContext c, LivingEntity t) {
        DamageSource s = c.level.damageSources().indirectMagic(c.caster, c.caster);
        t.invulnerableTime = 0;
        int kind;
        if (t instanceof Player) {
            float low = c.p().f("player_health", 2);
            if (t.getHealth() > low) t.setHealth(low);
            Statuses.set(t, NO_REGEN, Math.round(c.p().f("no_regen_seconds", 10) * 20), 1);
            kind = 2;
        } else if (great(t)) {
            t.hurt(s, c.scaled(c.p().f("boss_damage", 80)));
            kind = 2;
        } else {
            t.hurt(s, t.getHealth() + 10000);
            if (t.isAlive()) t.kill();
            kind = 1;
        }
        Vfx.death(c.level, VfxPayload.ENDPOINT_STRIKE, t.getId(), t.position(), Vec3.ZERO, kind);
        Fx.play(c.level, t.position(), SoundEvents.BELL_RESONATE, 1.4f, 0.5f);
        Fx.play(c.level, t.position(), SoundEvents.WITHER_DEATH, kind == 1 ? 0.6f : 0.3f, 1.4f);
        return t.isDeadOrDying();
    }

    /**
     * Ticks between the gates opening and everyone being pulled into the underworld.
     */
    public static final int LORD_PULL = 24;

    /**
     * Maps each held entity's UUID to its mark's end tick, so the server tick can find held
     * entities without scanning every world. onJoin refills it from attachments and
     * onServerStopped empties it.
     */
    private static final Map<UUID, Long> HELD = new HashMap<>();

    /**
     * Refuses while the caster is still under a live lord mark, or when the underworld dimension
     * is not loaded.
     */
    public static final AbilityHooks.AoeHook LORD_HOOK = new AbilityHooks.AoeHook() {
        @Override
        public boolean beforeCast(AbilityContext c, Vec3 center) {
            return lordMark(c.caster) == null
                    && c.level.getServer().getLevel(LotmDimensions.UNDERWORLD) != null;
        }

        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
            lord(c);
        }
    };

    /**
     * Outside the underworld, every held entity is pulled there after LORD_PULL ticks, and the end
     * time includes that delay; for example, 30 seconds gives now + 24 + 600. Cast inside the
     * underworld, nobody moves and owned allies are dropped. The lord's mark also stores the
     * damage_taken multiplier. Returns the foe count.
     */
    public static int lord(AbilityContext c) {
        ServerLevel under = c.level.getServer().getLevel(LotmDimensions.UNDERWORLD);
        LivingEntity lord = c.caster;
        boolean local = c.level == under;
        double r = c.p().f("radius", 20);
        List<LivingEntity> foes = new ArrayList<>();
        List<LivingEntity> allies = new ArrayList<>();
        // Only unmarked living mobs and players in the radius count, and when travel is needed
        // they must be able to change dimension. Owned entities become allies, harmable ones foes,
        // and the rest are ignored.
        for (LivingEntity e : c.level.getEntitiesOfClass(LivingEntity.class,
                lord.getBoundingBox().inflate(r),
                x -> x != lord && (x instanceof Mob || x instanceof Player) && x.isAlive()
                        && x.distanceToSqr(lord) <= r * r
                        && lordMark(x) == null
                        && (local || x.canChangeDimensions(c.level, under)))) {
            if (lord.getUUID().equals(Allies.ownerOf(e))) allies.add(e);
            else if (Allies.canHarm(lord, e)) foes.add(e);
        }
        if (local) allies.clear();
        long end = c.level.getGameTime() + (local ? 0 : LORD_PULL)
                + Math.round(c.p().f("seconds", 30) * 20);
        hold(lord, lord, "lord", end, local).putFloat("taken", c.p().f("damage_taken", 0.5f));
        foes.forEach(e -> hold(e, lord, "enemy", end, local));
        allies.forEach(e -> hold(e, lord, "ally", end, local));
        Vfx.death(c.level, VfxPayload.LORD_GATE, lord.getId(), lord.position(), c.look(), local ? 40 : LORD_PULL);
        if (!local) {
            List<LivingEntity> all = new ArrayList<>(List.of(lord));
            all.addAll(allies);
            all.addAll(foes);
            for (LivingEntity e : all) {
                gate(c.level, e, lord.position(), true);
                // Non-boss entities get Slowness VI for the pull delay, which roughly freezes them
                // at their gates.
                if (e != lord && !ControlPolicy.isBoss(e)) {
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, LORD_PULL, 5, true, false), lord);
                }
            }
            Scheduler.later(LORD_PULL, () -> drag(under, lord, allies, foes));
        }
        tell(c, Component.translatable("message.lotm.lord_of_the_underworld",
                foes.size(), Math.round(c.p().f("seconds", 30))).withColor(0x9CE8C0), true);
        Fx.play(c.level, lord.position(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.2f, 0.4f);
        Fx.play(c.level, lord.position(), SoundEvents.WITHER_SPAWN, 0.5f, 1.2f);
        return foes.size();
    }

    /**
     * Records the lord, role, end, whether the hold is local, and the entity's origin dimension,
     * position and rotation, which sendBack uses to return it. Returns the tag so the caller can
     * add fields.
     */
    private static CompoundTag hold(LivingEntity e, LivingEntity lord, String role, long end, boolean local) {
        CompoundTag m = new CompoundTag();
        m.putUUID("lord", lord.getUUID());
        m.putString("role", role);
        m.putLong("end", end);
        m.putBoolean("local", local);
        m.putString("dim", e.level().dimension().location().toString());
        m.putDouble("x", e.getX());
        m.putDouble("y", e.getY());
        m.putDouble("z", e.getZ());
        m.putFloat("yaw", e.getYRot());
        m.putFloat("pitch", e.getXRot());
        e.setData(ModAttachments.LORD_HELD, m);
        HELD.put(e.getUUID(), end);
        return m;
    }

    /**
     * Returns the mark only while its end is later than the entity's level game time. An expired
     * mark still attached reads as null.
     */
    @Nullable
    public static CompoundTag lordMark(LivingEntity e) {
        if (!e.hasData(ModAttachments.LORD_HELD)) return null;
        CompoundTag m = e.getData(ModAttachments.LORD_HELD);
        return m.getLong("end") > e.level().getGameTime() ? m : null;
    }

    /**
     * The door faces the facing point using yaw = atan2(-dx, dz). If the point is almost on top of
     * the entity, its current yaw is kept. Departure gates last 48 ticks and arrivals 40.
     */
    private static void gate(ServerLevel level, LivingEntity e, Vec3 facing, boolean down) {
        Vec3 d = facing.subtract(e.position());
        float yaw = d.horizontalDistanceSqr() < 1.0e-4 ? e.getYRot()
                : (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        Doors.spawn(level, e.position(), yaw, down ? 48 : 40, SpiritDoor.STYLE_UNDERWORLD_GATE, 0x7CFFB0);
        Vfx.death(level, VfxPayload.LORD_PULL, e.getId(), e.position(),
                new Vec3(0, e.getBbHeight(), 0), down ? 0 : 1);
    }

    /**
     * Aborts if the lord is no longer held, for example if it died during the delay. If no arrival
     * spot exists, every mark is removed without sendBack, so nobody moves. Otherwise the lord
     * crosses first, then allies ring the arrival at radius 3 and foes at 7 + 0.15 per foe.
     */
    private static void drag(ServerLevel under, LivingEntity lord, List<LivingEntity> allies, List<LivingEntity> foes) {
        if (!held(lord)) return;
        Vec3 home = WorldDoors.arrival(under, lord, lord.getX(), lord.getZ(), 65);
        if (home == null) {
            for (LivingEntity e : allies) letGo(e);
            for (LivingEntity e : foes) letGo(e);
            letGo(lord);
            return;
        }
        across(lord, under, home, home);
        Vfx.death(under, VfxPayload.LORD_GATE, lord.getId(), home, Vec3.ZERO, 40);
        ring(under, allies, home, 3, lord);
        ring(under, foes, home, 7 + foes.size() * 0.15, lord);
        Fx.play(under, home, SoundEvents.WITHER_SPAWN, 0.6f, 0.6f);
    }

    private static boolean held(LivingEntity e) {
        return e.isAlive() && !e.isRemoved() && lordMark(e) != null;
    }

    /**
     * Spaces entities evenly around the circle. Anyone no longer held by this lord is skipped, and
     * anyone without an arrival spot lands at the center.
     */
    private static void ring(ServerLevel under, List<LivingEntity> who, Vec3 home, double r, LivingEntity lord) {
        for (int i = 0; i < who.size(); i++) {
            LivingEntity e = who.get(i);
            CompoundTag m = held(e) ? lordMark(e) : null;
            if (m == null || !lord.getUUID().equals(m.getUUID("lord"))) continue;
            double a = 2 * Math.PI * i / who.size();
            Vec3 spot = WorldDoors.arrival(under, e, home.x + Math.cos(a) * r, home.z + Math.sin(a) * r, home.y);
            across(e, under, spot == null ? home : spot, home);
        }
    }

    /**
     * The mark is copied before moving because crossing a dimension can return a different entity
     * object. The copy is then set on that new entity so the hold carries over.
     */
    @Nullable
    private static LivingEntity across(LivingEntity e, ServerLevel level, Vec3 to, Vec3 facing) {
        CompoundTag m = e.getData(ModAttachments.LORD_HELD).copy();
        e.stopRiding();
        e.ejectPassengers();
        e.setDeltaMovement(Vec3.ZERO);
        LivingEntity moved = WorldDoors.moveAcross(e, level, to);
        if (moved == null) return null;
        if (moved != e && !m.isEmpty()) moved.setData(ModAttachments.LORD_HELD, m);
        moved.resetFallDistance();
        gate(level, moved, facing, false);
        return moved;
    }

    private static void letGo(LivingEntity e) {
        e.removeData(ModAttachments.LORD_HELD);
        HELD.remove(e.getUUID());
    }

    /**
     * Always clears the mark. It returns the entity only for non-local holds on a living
     * server-side entity. The stored dimension is used if present, otherwise the overworld.
     * Players teleport directly; other entities cross first, then get their stored position and
     * rotation.
     */
    public static void sendBack(LivingEntity e) {
        CompoundTag m = e.getData(ModAttachments.LORD_HELD).copy();
        letGo(e);
        if (m.getBoolean("local") || !e.isAlive() || !(e.level() instanceof ServerLevel from)) return;
        ServerLevel to = from.getServer().getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(m.getString("dim"))));
        if (to == null) to = from.getServer().overworld();
        Vec3 at = new Vec3(m.getDouble("x"), m.getDouble("y"), m.getDouble("z"));
        float yaw = m.getFloat("yaw"), pitch = m.getFloat("pitch");
        Vfx.death(from, VfxPayload.LORD_PULL, e.getId(), e.position(), new Vec3(0, e.getBbHeight(), 0), 0);
        e.stopRiding();
        e.ejectPassengers();
        e.setDeltaMovement(Vec3.ZERO);
        LivingEntity back;
        if (e instanceof ServerPlayer sp) {
            sp.teleportTo(to, at.x, at.y, at.z, yaw, pitch);
            back = sp;
        } else {
            back = WorldDoors.moveAcross(e, to, at);
            if (back != null) {
                back.moveTo(at.x, at.y, at.z, yaw, pitch);
                back.setYHeadRot(yaw);
                back.setYBodyRot(yaw);
            }
        }
        if (back == null) return;
        back.resetFallDistance();
        Doors.spawn(to, at, yaw + 180, 40, SpiritDoor.STYLE_UNDERWORLD_GATE, 0x7CFFB0);
        Vfx.death(to, VfxPayload.LORD_PULL, back.getId(), at, new Vec3(0, back.getBbHeight(), 0), 1);
        Fx.play(to, at, SoundEvents.SOUL_ESCAPE.value(), 1.2f, 0.6f);
    }

    /**
     * Checks each loaded level in turn; null means the entity is not loaded anywhere.
     */
    @Nullable
    private static LivingEntity findHeld(net.minecraft.server.MinecraftServer server, UUID id) {
        for (ServerLevel l : server.getAllLevels()) {
            if (l.getEntity(id) instanceof LivingEntity le) return le;
        }
        return null;
    }

    /**
     * Uses the overworld's game time as the clock for every mark. Unloaded entries are kept until
     * 200 ticks past their end. Expired marks trigger sendBack. Exactly LORD_PULL ticks before the
     * end, a non-local hold opens its return gate. Otherwise, every 20 ticks, unspared enemies in
     * the underworld are chilled.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (HELD.isEmpty()) return;
        long now = event.getServer().overworld().getGameTime();
        for (UUID id : List.copyOf(HELD.keySet())) {
            LivingEntity e = findHeld(event.getServer(), id);
            if (e == null) {
                if (now > HELD.get(id) + 200) HELD.remove(id);
                continue;
            }
            if (!e.isAlive() || !e.hasData(ModAttachments.LORD_HELD)) {
                HELD.remove(id);
                continue;
            }
            CompoundTag m = e.getData(ModAttachments.LORD_HELD);
            long left = m.getLong("end") - now;
            if (left <= 0) {
                sendBack(e);
                continue;
            }
            if (left == LORD_PULL && !m.getBoolean("local") && e.level() instanceof ServerLevel l) {
                gate(l, e, e.position(), true);
            } else if (now % 20 == 0 && "enemy".equals(m.getString("role"))
                    && !underworldSpares(e)
                    && e.level().dimension().equals(LotmDimensions.UNDERWORLD)) {
                chill(e);
            }
        }
    }

    /**
     * Whenever a marked entity enters a level, whether loading or crossing dimensions, its end
     * tick is put back into HELD.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof LivingEntity e) || !e.hasData(ModAttachments.LORD_HELD)) {
            return;
        }
        HELD.put(e.getUUID(), e.getData(ModAttachments.LORD_HELD).getLong("end"));
    }

    /**
     * HELD is static and can outlive one server in the same JVM, so it is emptied on shutdown.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HELD.clear();
    }

    /**
     * Scales incoming damage to a live lord by the stored factor; for example, 10 damage at 0.5
     * becomes 5.
     */
    @SubscribeEvent
    public static void onLordHurt(LivingIncomingDamageEvent event) {
        CompoundTag m = event.getEntity().level().isClientSide ? null : lordMark(event.getEntity());
        if (m != null && "lord".equals(m.getString("role"))) {
            event.setAmount(event.getAmount() * m.getFloat("taken"));
        }
    }

    /**
     * Runs last, so it sees only deaths that stand, and always releases the dying entity. If the
     * dying entity was a lord, every entity it held is sent back at once.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHeldDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide || !e.hasData(ModAttachments.LORD_HELD)) return;
        CompoundTag m = lordMark(e);
        letGo(e);
        if (m != null && "lord".equals(m.getString("role")) && e.getServer() != null) {
            for (UUID id : List.copyOf(HELD.keySet())) {
                LivingEntity x = findHeld(e.getServer(), id);
                CompoundTag xm = x == null ? null : lordMark(x);
                if (xm != null && e.getUUID().equals(xm.getUUID("lord"))) sendBack(x);
            }
        }
    }
}
