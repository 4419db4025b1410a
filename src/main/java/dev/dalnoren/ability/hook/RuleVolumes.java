package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.ControlPolicy;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.ability.Teleports;
import dev.dalnoren.ability.effect.AoeEffect;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.registry.ModDamageTypes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Rule volumes: tracked areas around a point that either distort space
 * (distortion) or enforce a decree (decree).
 *
 * The volume is an entry in {@link AbilityTracker}: it expires with its
 * duration and counts against the per-owner cap. Cast and block-break
 * decrees are enforced through {@link #blocksCast} and {@link #blocksBreak}.
 */
public final class RuleVolumes {
    private static final String DECREE_GRACE = "decree_grace";

    private RuleVolumes() {}

    /** distortion — opens a non-decree volume; the rule defaults to "wrap". */
    public static final AbilityHooks.AoeHook DISTORTION = new AbilityHooks.AoeHook() {
        @Override
        public boolean repeatPayload() {
            return false;
        }

        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
            // The rule comes from the cast's variant when one is given; any value other than fall,
            // bend or wrap matches no case in tick, so the volume then only draws its outline.
            open(new Volume(c, center, c.variant == null ? "wrap" : c.variant, false));
        }
    };

    /** decree — opens an enforceable volume; the rule defaults to "no_ability". */
    public static final AbilityHooks.AoeHook DECREE = new AbilityHooks.AoeHook() {
        @Override
        public boolean repeatPayload() {
            return false;
        }

        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
            open(new Volume(c, center, c.variant == null ? "no_ability" : c.variant, true));
        }
    };

    /** Opens a decree volume with an explicit rule, radius and duration. */
    public static void openDecree(AbilityContext c, Vec3 center, String rule, double radius, int ticks) {
        open(new Volume(c, center, rule, true, radius, ticks));
    }

    /** True if the entity is rooted, space-locked, or inside a no_teleport decree that applies to it. */
    public static boolean forbidsTeleport(LivingEntity e) {
        // Rooted or space-locked always forbids teleport, whatever volumes exist. Otherwise only a
        // no_teleport decree whose owner can harm the entity, and whose policy is not denied,
        // forbids it.
        if (!Statuses.has(e, "rooted") && !Statuses.has(e, "space_locked")) {
            Volume v = decreeAt(e, "no_teleport");
            return v != null && !v.policyFor(e).denied();
        }
        return true;
    }

    /** Abilities whose effect counts as movement for teleport restrictions. */
    public static boolean isTeleport(Ability a) {
        String e = a.effectName();
        return "teleport".equals(e) || "dash".equals(e) || "flight".equals(e);
    }

    private static void open(Volume v) {
        AbilityTracker.add(v);
        // Added before the cap is enforced, so the new volume counts toward it. The cap passed is
        // never below 1, even if the config gives 0 or less.
        AbilityTracker.enforceCap(v.ownerId, "rule_volume", Math.max(1, LotmConfig.maxRuleVolumesPerOwner()));
    }

    /**
     * Blocks breaking a block, and punishes the player, when the block or the
     * player is inside a no_break decree that applies to the player.
     */
    public static boolean blocksBreak(Player player, BlockPos pos) {
        // Only the server side enforces decrees; on the client breaking is never blocked here.
        if (!(player.level() instanceof ServerLevel)) {
            return false;
        }
        for (Volume v : AbilityTracker.byClass(Volume.class)) {
            // Either the block centre or the player inside counts, so breaking from outside into
            // the volume and from inside out are both covered. The owner and anyone it cannot harm
            // are exempt.
            if (v.decree && v.rule.equals("no_break")
                    && v.level == player.level()
                    && (v.contains(Vec3.atCenterOf(pos)) || v.contains(player.position()))
                    && Allies.canHarm(v.owner, player)) {
                // The first matching volume decides: a denied policy there allows the break
                // without looking at other volumes.
                if (v.policyFor(player).denied()) {
                    return false;
                }
                punish(v, player, "message.lotm.decree.no_break");
                // The break stays blocked even when punish spared the player because of grace.
                return true;
            }
        }
        return false;
    }

    /** A tracked rule volume; its rule is applied every tick. */
    public static final class Volume extends dev.dalnoren.ability.AbilityTracker.Entry {
        final String rule;
        final boolean decree;
        final AbilityContext ctx;

        private final Set<UUID> inside = new HashSet<>();
        private final Map<UUID, Long> lastWrap = new HashMap<>();
        /** Control policy result per entity, decided once on first check. */
        private final Map<UUID, ControlPolicy.Result> policy = new HashMap<>();
        /** Radius comes from the AoE effect; duration from the "duration" parameter. */
        Volume(AbilityContext ctx, Vec3 center, String rule, boolean decree) {
            // Duration is in seconds and defaults to 15 for decrees, 8 for distortions. For
            // example, 15 s becomes 300 ticks.
            this(ctx, center, rule, decree,
                    AoeEffect.radiusOf(ctx),
                    Math.round(ctx.p().f("duration", decree ? 15f : 8f) * 20));
        }

        Volume(AbilityContext ctx, Vec3 center, String rule, boolean decree, double radius, int ticks) {
            super(ctx.castId, ctx.caster, ctx.level, "rule_volume", center, radius, ticks);
            this.rule = rule;
            this.decree = decree;
            this.ctx = ctx;
        }

        boolean contains(Vec3 p) {
            // Inclusive sphere test on squared distances, so a point exactly on the edge is
            // inside.
            return p.distanceToSqr(center) <= radius * radius;
        }

        ControlPolicy.Result policyFor(LivingEntity e) {
            // Decided once per entity for the life of the volume, so later changes for that entity
            // are not re-checked. Distortions check as TELEPORT because wrap moves entities.
            return policy.computeIfAbsent(e.getUUID(),
                    k -> ControlPolicy.check(ctx, e, decree ? ControlPolicy.Kind.DECREE : ControlPolicy.Kind.TELEPORT));
        }

        @Override
        protected boolean tick(long gameTime) {
            // The outline is drawn twice a second with radius × 3 points, capped at 48. Radius 10
            // gives 30 points; radius 16 or more gives 48.
            if (gameTime % 10 == 0) {
                // Outline drawn in the caster's colour.
                Fx.ring(level, Fx.dust(ctx.color(), 1.2f),
                        center.add(0, 0.2, 0), radius, (int) Math.min(48, radius * 3));
            }
            switch (rule) {
                case "fall" -> {
                    // Slow falling for everything inside.
                    if (gameTime % 20 == 0) {
                        for (LivingEntity e : livingInside()) {
                            // Reapplied every 20 ticks for 30 ticks, so the effect never lapses
                            // while inside and wears off within 1.5 s of leaving. This covers the
                            // owner and allies too.
                            e.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 30, 0, false, true));
                        }
                    }
                }
                case "bend" -> bend();
                case "wrap" -> wrap(gameTime);

                // no_ability / no_teleport / no_break are not evaluated here;
                // they are enforced by blocksCast and blocksBreak.
                case "no_sprint" -> {
                    // Sprinting enemies inside are punished.
                    for (LivingEntity e : enemiesInside()) {
                        // This is checked every tick; the grace status set by punish limits how
                        // often damage lands.
                        if (e.isSprinting()) {
                            punish(this, e, "message.lotm.decree.no_sprint");
                        }
                    }
                }

                default -> {}
            }
            // Never ends the volume early; it lasts until its duration runs out.
            return true;
        }

        private List<LivingEntity> livingInside() {
            return level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(radius), e -> e.isAlive() && contains(e.position()));
        }

        private List<LivingEntity> enemiesInside() {
            return level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(radius),
                    e -> e.isAlive() && contains(e.position()) && Allies.canHarm(owner, e));
        }

        /** distortion.bend — projectiles not fired by the owner curve toward the centre. */
        private void bend() {
            for (Projectile p : level.getEntitiesOfClass(Projectile.class,
                    new AABB(center, center).inflate(radius), p -> contains(p.position()) && p.getOwner() != owner)) {
                Vec3 v = p.getDeltaMovement();
                double speed = v.length();
                // Near-still projectiles are left alone.
                if (speed < 0.05) {
                    continue;
                }
                Vec3 toCenter = center.subtract(p.position());
                // Within 0.5 blocks of the centre the direction to it is unstable, so no pull is
                // applied.
                if (toCenter.lengthSqr() < 0.25) {
                    continue;
                }
                // A gentle pull that keeps the projectile's speed.
                Vec3 dir = v.normalize().scale(0.94).add(toCenter.normalize().scale(0.06)).normalize();
                p.setDeltaMovement(dir.scale(speed));
                // Both flags make the changed velocity reach clients.
                p.hasImpulse = true;
                p.hurtMarked = true;
            }
        }

        /** distortion.wrap — enemies that step out of the volume are moved to
         *  the opposite edge, at most once per second each. */
        private void wrap(long gameTime) {
            // The search reaches 4 blocks past the edge so entities that left since the last tick
            // are still found. The owner and its allies are never wrapped.
            List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(radius + 4), e -> e.isAlive() && Allies.canHarm(owner, e));
            Set<UUID> nowInside = new HashSet<>();
            for (LivingEntity e : near) {
                boolean in = contains(e.position());
                if (in) {
                    nowInside.add(e.getUUID());
                    continue;
                }
                // Only entities that were inside on the previous tick are wrapped; entering from
                // outside is free.
                if (!inside.contains(e.getUUID())) {
                    continue;
                }
                Long last = lastWrap.get(e.getUUID());
                // An entity skipped here, or by any later check or a failed move, is dropped from
                // inside and from then on may leave freely until it re-enters.
                if (last != null && gameTime - last < 20) {
                    continue;
                }
                if (policyFor(e).denied()) {
                    continue;
                }
                // Horizontal offset only; the entity keeps its own height.
                Vec3 off = e.position().subtract(center).multiply(1, 0, 1);
                if (off.lengthSqr() < 1.0e-4) {
                    continue;
                }
                // Mirror point on the opposite side, 1.5 blocks in from the edge and never closer
                // than 1 to the centre. For example, radius 10 and exiting 10.2 east gives a
                // target 8.5 west of the centre.
                Vec3 target = center.subtract(off.normalize().scale(Math.max(1, radius - 1.5)))
                        .add(0, e.getY() - center.y, 0);
                Vec3 spot = Teleports.safeSpot(level, e, target);
                // Moves only if a safe spot lies within 3 blocks of the target; otherwise the
                // entity escapes.
                if (spot != null && spot.distanceTo(target) < 3) {
                    Teleports.move(level, e, spot);
                    lastWrap.put(e.getUUID(), gameTime);
                    // Counted as inside so the next exit is caught again.
                    nowInside.add(e.getUUID());
                }
            }
            // inside is rebuilt every tick from this pass alone.
            inside.clear();
            inside.addAll(nowInside);
        }
    }

    /**
     * Damages a violator and gives it a grace period. Entities already in
     * grace, or for which the control policy is denied, are spared.
     */
    static void punish(Volume v, LivingEntity e, String messageKey) {
        // Grace is checked first, so repeat violations during grace do nothing.
        if (Statuses.has(e, "decree_grace")) {
            return;
        }
        ControlPolicy.Result r = v.policyFor(e);
        if (r.denied()) {
            return;
        }
        // punish_damage (default 8), scaled by the caster context, times the config multiplier,
        // times the policy scale.
        float dmg = v.ctx.scaled(v.ctx.p().f("punish_damage", 8f))
                * LotmConfig.abilityDamageMultiplier() * r.scale();
        // Resetting hurt immunity makes the damage land even if the entity was just hit.
        e.invulnerableTime = 0;
        e.hurt(ModDamageTypes.beyonder(v.level, v.owner, v.owner), dmg);
        // Grace is in seconds and defaults to 3, which is 60 ticks.
        Statuses.set(e, "decree_grace", Math.round(v.ctx.p().f("punish_grace", 3f) * 20), 1f);
        Fx.play(v.level, e.position(), SoundEvents.ANVIL_LAND, 0.7f, 1.4f);
        Fx.burst(v.level, ParticleTypes.ENCHANTED_HIT, e.getBoundingBox().getCenter(), 14, 0.3, 0.1);
        if (e instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.translatable(messageKey).withStyle(ChatFormatting.GOLD), true);
        }
    }

    private static Volume decreeAt(LivingEntity e, String rule) {
        for (Volume v : AbilityTracker.byClass(Volume.class)) {
            if (v.decree && v.rule.equals(rule) && v.level == e.level()
                    && v.contains(e.position()) && Allies.canHarm(v.owner, e)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Checked before a cast; returns true if the cast is blocked by rooting,
     * a space lock, or a no_ability / no_teleport decree.
     */
    public static boolean blocksCast(LivingEntity caster, Ability ability) {
        // no_ability is looked up first and takes precedence over no_teleport.
        Volume v = decreeAt(caster, "no_ability");
        String key = "message.lotm.decree.no_ability";
        // Rooting and space locks only stop teleport-like abilities, and they do so before any
        // decree, with a message and no damage.
        if (isTeleport(ability) && (Statuses.has(caster, "rooted"))) {
            if (caster instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable("message.lotm.rooted").withStyle(ChatFormatting.DARK_RED), true);
            }
            return true;
        }
        if (isTeleport(ability) && Statuses.has(caster, "space_locked")) {
            if (caster instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable("message.lotm.space_locked").withStyle(ChatFormatting.DARK_PURPLE), true);
            }
            return true;
        }
        // no_ability covers everything; no_teleport is only looked up for
        // teleport-like abilities when no no_ability decree applies.
        if (v == null && isTeleport(ability)) {
            v = decreeAt(caster, "no_teleport");
            key = "message.lotm.decree.no_teleport";
        }
        // A denied policy lets the cast through, and in that case no_teleport is not looked up
        // either.
        if (v == null || v.policyFor(caster).denied()) {
            return false;
        }

        if (Statuses.has(caster, "decree_grace")) {
            // During grace the cast is refused with only a message.
            if (caster instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD), true);
            }
        } else {
            punish(v, caster, key);
        }
        // The cast is blocked whether or not damage was dealt.
        return true;
    }
}
