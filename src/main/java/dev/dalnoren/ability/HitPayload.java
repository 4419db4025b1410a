/*
 * Turns a parsed parameter block into a fixed set of hit effects and applies them to one target
 * per call to apply. The constructor reads every key once, with defaults, into final fields, so
 * one payload can be reused across many targets. apply routes by the target's relation to the
 * caster. Harmable targets go through applyHarmful, which computes and deals damage first, then
 * layers movement, status, inventory and display effects, and finishes with drain healing and a
 * connected-hit report. Allies and the caster go through applyAlly, while hasHarmful and
 * hasAllyPart let callers ask whether either branch has anything to do.
 */
package dev.dalnoren.ability;

import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One bundle of effects applied at an impact, built from a {@link Params} block. {@link #apply}
 * returns the damage actually dealt. Harmful parts land only on targets the caster may harm; the
 * helpful parts — heal, cleanse, buffs, repair — land on allies and on the caster.
 */
public final class HitPayload {

    /**
     * Base damage before ctx.scaled and the config multiplier. When it is zero or less, a
     * lightning payload deals its own fixed hit of 6 instead.
     */
    private final float damage;
    /**
     * True only when damage_type is exactly "mental". Any other value, including the default
     * "beyonder", selects the beyonder damage source.
     */
    private final boolean mental;
    private final float fireSeconds;
    private final float freezeSeconds;
    /**
     * Harmful effects go to harmable targets, and allyEffects go to allies and the caster. Both
     * are built with ctx.power at apply time.
     */
    private final List<Params.EffectSpec> effects;
    private final List<Params.EffectSpec> allyEffects;
    /**
     * The sign picks the direction: a positive value pushes away from the impact point `from`, and
     * a negative value draws the target toward it.
     */
    private final float knockback;
    /**
     * Pulls toward the caster's position, not toward `from`, at pull * 0.6 plus a fixed upward
     * 0.25.
     */
    private final float pull;
    private final float lift;
    /**
     * True only for lift_mode "ground_only". In that mode the lift needs the target on the ground,
     * and a target in water gets a sideways nudge instead.
     */
    private final boolean liftGroundOnly;
    private final boolean lightning;
    /**
     * Damage multiplier for undead targets. The default of 1 leaves damage unchanged.
     */
    private final float undeadBonus;
    private final float sanity;
    private final float placate;
    private final float silenceSeconds;
    /**
     * Fraction of the damage actually dealt that heals the caster. For example, 0.5 with 8 dealt
     * heals 4.
     */
    private final float drain;
    private final boolean misfortune;
    private final float curseDps;
    /**
     * Curse duration in seconds, default 8. Unlike silence or root, it is not scaled by power.
     */
    private final float curseSeconds;
    private final float markSeconds;
    private final float controlSeconds;
    private final float healAllies;
    private final boolean cleanseAllies;
    private final boolean stealItem;
    private final boolean disarm;
    private final boolean reveal;
    /**
     * Health fraction at or below which the execute rule replaces the damage amount. Zero disables
     * it.
     */
    private final float executeBelow;
    private final float spiritDrain;
    private final float lockAbilities;
    private final float banish;
    private final Reactions.Element element;
    private final boolean unmask;
    @Nullable
    private final BlockState trapBlock;
    private final float trapSeconds;
    private final float rootSeconds;
    private final boolean shuffleHotbar;
    private final boolean deathClock;
    private final boolean breakWards;
    private final boolean pin;
    private final float sleepSeconds;
    /**
     * Damage multiplier against a target holding the "asleep" status. The default of 1 skips both
     * the check and its particles.
     */
    private final float vsAsleep;
    private final float calmSeconds;
    private final float exposeSeconds;
    private final boolean torment;
    private final boolean bribe;
    private final float timeWormSeconds;
    private final int repairAllies;
    /**
     * Durability damage per worn armour piece before power scaling.
     */
    private final int corrode;

    /**
     * Each key is read once with a default, so an absent key yields a payload part that is
     * switched off.
     */
    public HitPayload(Params p) {
        damage = p.f("damage", 0);
        mental = "mental".equals(p.s("damage_type", "beyonder"));
        fireSeconds = p.f("fire", 0);
        freezeSeconds = p.f("freeze", 0);
        effects = p.effects("effects");
        allyEffects = p.effects("ally_effects");
        knockback = p.f("knockback", 0);
        pull = p.f("pull", 0);
        lift = p.f("lift", 0);
        liftGroundOnly = "ground_only".equals(p.s("lift_mode", "always"));
        lightning = p.b("lightning", false);
        undeadBonus = p.f("undead_bonus", 1f);
        sanity = p.f("sanity", 0);
        placate = p.f("placate", 0);
        silenceSeconds = p.f("silence", 0);
        drain = p.f("drain", 0);
        misfortune = p.b("misfortune", false);
        curseDps = p.f("curse", 0);
        curseSeconds = p.f("curse_duration", 8);
        markSeconds = p.f("mark", 0);
        controlSeconds = p.f("control", 0);
        healAllies = p.f("heal_allies", 0);
        cleanseAllies = p.b("cleanse_allies", false);
        stealItem = p.b("steal_item", false);
        disarm = p.b("disarm", false);
        reveal = p.b("reveal", false);
        executeBelow = p.f("execute_below", 0);
        spiritDrain = p.f("spirit_drain", 0);
        lockAbilities = p.f("lock_abilities", 0);
        banish = p.f("banish", 0);
        // The element is resolved by Reactions from the same parameter block and is passed back
        // into Reactions.onHit on every harmful hit.
        element = Reactions.of(p);
        unmask = p.b("unmask", false);
        String trap = p.s("trap_block", "");
        trapBlock = trap.isEmpty() ? null : BuiltInRegistries.BLOCK.getOptional(ResourceLocation.tryParse(trap))
            .map(b -> b.defaultBlockState()).orElse(null);
        trapSeconds = p.f("trap_seconds", 5);
        rootSeconds = p.f("root", 0);
        shuffleHotbar = p.b("shuffle_hotbar", false);
        deathClock = p.b("death_clock", false);
        breakWards = p.b("break_wards", false);
        corrode = p.i("corrode", 0);
        pin = p.b("pin", false);
        sleepSeconds = p.f("sleep", 0);
        vsAsleep = p.f("vs_asleep", 1f);
        calmSeconds = p.f("calm", 0);
        exposeSeconds = p.f("expose", 0);
        torment = p.b("torment", false);
        bribe = p.b("bribe", false);
        timeWormSeconds = p.f("time_worm", 0);
        repairAllies = p.i("repair_allies", 0);
    }

    /** The element this hit carries, used by {@link Reactions}. */
    public Reactions.Element element() {
        return element;
    }

    /** True when any harmful part is present. */
    public boolean hasHarmful() {
        // Modifiers that only scale or extend other parts are not checked, so a payload holding
        // only those reports false. These are undeadBonus, vsAsleep, drain, curseSeconds and
        // trapSeconds.
        return damage > 0 || fireSeconds > 0 || freezeSeconds > 0 || !effects.isEmpty() || knockback != 0
            || pull != 0 || lift != 0 || lightning || sanity > 0 || silenceSeconds > 0 || misfortune
            || curseDps > 0 || markSeconds > 0 || controlSeconds > 0 || stealItem || disarm || reveal
            || executeBelow > 0 || spiritDrain > 0 || lockAbilities > 0 || banish > 0 || unmask
            || trapBlock != null || rootSeconds > 0 || shuffleHotbar || breakWards || corrode > 0 || pin
            || sleepSeconds > 0 || calmSeconds > 0 || exposeSeconds > 0 || torment || bribe
            || timeWormSeconds > 0;
    }

    /** True when this payload carries anything that lands on an ally or on the caster. */
    public boolean hasAllyPart() {
        // placate counts as an ally part, so a placate-only payload does nothing to enemies.
        return !allyEffects.isEmpty() || healAllies > 0 || cleanseAllies || placate > 0 || repairAllies > 0;
    }

    /**
     * Applies everything to one target and returns the damage dealt. Targets the caster may harm
     * take the harmful parts; allies and the caster take the helpful parts; anyone else is left
     * entirely untouched.
     */
    public float apply(AbilityContext ctx, LivingEntity target, Entity direct, Vec3 from) {
        LivingEntity caster = ctx.caster;
        // The harm check comes first. A target that is both harmable and an ally takes only the
        // harmful parts, and the caster reaches applyAlly only when canHarm rejects it.
        if (Allies.canHarm(caster, target)) return applyHarmful(ctx, target, direct, from);
        if (Allies.isAlly(caster, target) || target == caster) applyAlly(ctx, target);
        return 0; // neither harmable nor an ally: never touched
    }

    /**
     * Damage is settled before any other effect, so effects that read health, such as the death
     * clock, see the post-hit value. drain and the connected-hit report run last because they
     * depend on the total dealt.
     */
    private float applyHarmful(AbilityContext ctx, LivingEntity target, Entity direct, Vec3 from) {
        LivingEntity caster = ctx.caster;
        // door powers react to the hit before anything else lands
        DoorPowers.onAbilityHit(ctx, target);
        float dealt = 0;
        // For example, if ctx.scaled(8) gives 10 and the config multiplier is 1.5, amount is 15.
        // Against an undead target with undeadBonus 2 it becomes 30.
        float amount = ctx.scaled(damage) * LotmConfig.abilityDamageMultiplier();
        if (target.getType().is(EntityTypeTags.UNDEAD)) amount *= undeadBonus;
        // With max health 20 and executeBelow 0.25, the rule triggers at 5 health or less. A
        // player, Wither or Ender Dragon takes double damage, and anything else takes its health
        // plus 100. The mental ward and reactions below can still reduce this.
        if (executeBelow > 0 && target.getHealth() <= target.getMaxHealth() * executeBelow) {
            boolean boss = target instanceof WitherBoss || target instanceof EnderDragon;
            amount = (target instanceof Player || boss) ? amount * 2f : target.getHealth() + 100f;
        }
        // a mind ward lets only a quarter of mental damage through
        if (mental && Statuses.has(target, "ward_mental")) amount *= 0.25f;
        // elemental reactions adjust the damage
        amount = Reactions.onHit(ctx, target, element, amount);
        // extra multiplier against a sleeping target
        if (vsAsleep != 1f && Statuses.has(target, "asleep")) {
            amount *= vsAsleep;
            Fx.burst(ctx.level, ParticleTypes.WITCH, target.getEyePosition(), 12, 0.3, 0.05);
        }
        if (amount > 0) {
            // The mental source takes only the caster, while the beyonder source also records the
            // direct entity, such as a projectile.
            DamageSource src = mental ? ModDamageTypes.mental(ctx.level, caster)
                : ModDamageTypes.beyonder(ctx.level, direct, caster);
            float before = target.getHealth();
            // Zeroing hit immunity lets several payload hits land on the same target in quick
            // succession. If hurt returns false, the earlier immunity window is put back.
            int saved = target.invulnerableTime;
            target.invulnerableTime = 0; // clear hit immunity; restored if the hit fails
            // The result is measured as the actual health drop, clamped at zero, not as amount.
            // For example, health 20 falling to 14 gives 6 even if amount was 15.
            if (target.hurt(src, amount)) dealt = Math.max(0, before - target.getHealth());
            else target.invulnerableTime = saved;
        }
        if (lightning) {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(ctx.level);
            if (bolt != null) {
                bolt.moveTo(target.getX(), target.getY(), target.getZ());
                // Visual-only, so the bolt itself neither damages nor ignites. Any lightning
                // damage comes from the separate hurt call below.
                bolt.setVisualOnly(true);
                ctx.level.addFreshEntity(bolt);
            }
            // lightning without base damage still deals a fixed hit
            if (damage <= 0) {
                float before = target.getHealth();
                target.invulnerableTime = 0;
                // The fixed 6 goes through the same scaling and config multiplier as normal
                // damage. Its health drop adds to dealt, so drain and the hit report count it too.
                if (target.hurt(ModDamageTypes.beyonder(ctx.level, direct, caster), ctx.scaled(6f) * LotmConfig.abilityDamageMultiplier()))
                    dealt += Math.max(0, before - target.getHealth());
            }
        }
        // Power is capped at 2. For example, fire 4 at power 3 burns for 8 seconds.
        if (fireSeconds > 0) target.igniteForSeconds(fireSeconds * Math.min(2f, ctx.power));
        // Freezing is pushed past the threshold needed to freeze by freezeSeconds * 20 ticks and
        // never lowers an existing value. With a threshold of 140 and freeze 3, the result is 200.
        if (freezeSeconds > 0) target.setTicksFrozen(Math.max(target.getTicksFrozen(),
            target.getTicksRequiredToFreeze() + Math.round(freezeSeconds * 20)));
        for (Params.EffectSpec e : effects) target.addEffect(e.instance(ctx.power), caster);

        // knockback away, pull toward the caster, or lift up (ground_only: only when standing,
        // nudged sideways instead when in water)
        Vec3 away = target.position().subtract(from);
        // The horizontal away-vector is shared by knockback and the water nudge. The 1.0E-4 guards
        // keep a target standing exactly at `from` from normalizing a zero vector.
        Vec3 flat = new Vec3(away.x, 0, away.z);
        if (knockback != 0 && flat.lengthSqr() > 1.0E-4) {
            Vec3 n = flat.normalize();
            // Strength uses the absolute value, with power capped at 2.5. LivingEntity.knockback
            // pushes opposite to the given ratios, hence the negated normal times the sign.
            target.knockback(Math.abs(knockback) * Math.min(2.5f, ctx.power),
                -n.x * Math.signum(knockback), -n.z * Math.signum(knockback));
            // Marks the velocity change so the server sends it to clients.
            target.hurtMarked = true;
        }
        if (pull != 0) {
            Vec3 toCaster = caster.position().subtract(target.position());
            // Skipped when the target is within one block of the caster, which avoids jitter at
            // point-blank range.
            if (toCaster.lengthSqr() > 1) {
                target.setDeltaMovement(target.getDeltaMovement().add(toCaster.normalize().scale(pull * 0.6)).add(0, 0.25, 0));
                target.hurtMarked = true;
            }
        }
        if (lift != 0) {
            if (liftGroundOnly && target.isInWater()) {
                if (flat.lengthSqr() > 1.0E-4) {
                    target.setDeltaMovement(target.getDeltaMovement().add(flat.normalize().scale(0.2)));
                    target.hurtMarked = true;
                }
            } else if (!liftGroundOnly || target.onGround()) {
                // For example, lift 2 adds 1.0 upward velocity.
                target.setDeltaMovement(target.getDeltaMovement().add(0, lift * 0.5, 0));
                target.hurtMarked = true;
            }
        }
        if (sanity > 0) {
            float s = ctx.scaled(sanity);
            // The mental ward cuts sanity loss to a quarter, the same as for mental damage.
            if (Statuses.has(target, "ward_mental")) s *= 0.25f;
            // Beyonder players lose control through BeyonderManager. Others get confusion for s *
            // 12 ticks and darkness for s * 8 ticks; for example, s = 10 gives 120 and 80 ticks.
            if (target instanceof ServerPlayer sp && BeyonderManager.get(sp).isBeyonder()) {
                BeyonderManager.addLossOfControl(sp, s, "mind");
            } else {
                target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, (int) (s * 12), 0), caster);
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, (int) (s * 8), 0), caster);
            }
        }
        if (silenceSeconds > 0) {
            // For example, silence 3 at power 1.5 gives 90 ticks. The status value is a flat 1.
            Statuses.set(target, "silence", Math.round(silenceSeconds * 20 * Math.min(2f, ctx.power)), 1f);
            if (target instanceof ServerPlayer sp) sp.displayClientMessage(
                Component.translatable("message.lotm.silenced").withStyle(ChatFormatting.DARK_PURPLE), true);
        }
        // The scaled damage per second is stored as the status value, and the duration uses
        // curseSeconds unscaled.
        if (curseDps > 0) Statuses.set(target, "curse", Math.round(curseSeconds * 20), ctx.scaled(curseDps));
        if (markSeconds > 0)
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, Math.round(markSeconds * 20), 0, false, false), caster);
        if (misfortune) Misfortune.strike(ctx, target);
        if (controlSeconds > 0) control(ctx, target);
        if (stealItem) steal(ctx, target);
        if (disarm) disarm(ctx, target);
        if (reveal) Divination.revealTo(ctx, target);
        if (spiritDrain > 0 && target instanceof ServerPlayer vic && BeyonderManager.get(vic).isBeyonder()) {
            // The caster regains 75% of what was actually drained, not of the requested amount.
            // For example, 20 taken returns 15.
            float taken = BeyonderManager.drainSpirituality(vic, ctx.scaled(spiritDrain));
            if (caster instanceof ServerPlayer csp) BeyonderManager.restoreSpirituality(csp, taken * 0.75f);
        }
        if (lockAbilities > 0 && target instanceof ServerPlayer vic2)
            BeyonderManager.lockAllAbilities(vic2, Math.round(lockAbilities * 20 * Math.min(2f, ctx.power)));
        if (banish > 0) Teleports.banish(ctx.level, target, ctx.scaled(banish));
        if (unmask) unmask(ctx, target);
        // The temporary block is placed at the target's block position for trapSeconds * 20 ticks.
        // It is tagged with the caster and cast id.
        if (trapBlock != null)
            Scheduler.temp(ctx.level, target.blockPosition(), trapBlock, Math.round(trapSeconds * 20))
                .caster(caster).cast(ctx.castId).place();

        // root: held in place
        if (rootSeconds > 0) {
            int t = Math.round(rootSeconds * 20 * Math.min(2f, ctx.power));
            // The "rooted" status is paired with slowness amplifier 3, and both use the same
            // power-scaled duration.
            Statuses.set(target, "rooted", t, 1f);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, t, 3, false, true), caster);
            if (target instanceof ServerPlayer sp) sp.displayClientMessage(
                Component.translatable("message.lotm.rooted").withStyle(ChatFormatting.DARK_RED), true);
        }
        // shuffle a player's hotbar
        if (shuffleHotbar && target instanceof ServerPlayer vic && LotmConfig.pvpTheft()) {
            Inventory inv = vic.getInventory();
            java.util.List<ItemStack> bar = new java.util.ArrayList<>();
            for (int i = 0; i < 9; i++) bar.add(inv.items.get(i));
            java.util.Collections.shuffle(bar, new java.util.Random(ctx.level.random.nextLong()));
            for (int i = 0; i < 9; i++) inv.items.set(i, bar.get(i));
            vic.displayClientMessage(
                Component.translatable("message.lotm.disordered").withStyle(ChatFormatting.DARK_RED), true);
        }
        // strip every ward the target holds
        if (breakWards) {
            boolean broke = false;
            // These six ward names are all that is checked. The effects below play only when at
            // least one was actually removed.
            for (String w : new String[]{"ward_substitute", "ward_reduce", "ward_reflect",
                                         "ward_projectile", "ward_mental", "ward_fire"})
                if (Statuses.has(target, w)) { Statuses.remove(target, w); broke = true; }
            if (broke) {
                Fx.burst(ctx.level, ParticleTypes.ENCHANTED_HIT, target.getBoundingBox().getCenter(), 24, 0.5, 0.2);
                Fx.play(ctx.level, target.position(), SoundEvents.GLASS_BREAK, 1f, 0.7f);
            }
        }
        // damage worn armour
        if (corrode > 0) {
            // Only armour slots are affected, and only damageable items. For example, corrode 3 at
            // power 2.5 costs each piece 6 durability.
            for (var slot : new net.minecraft.world.entity.EquipmentSlot[]{
                    net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                    net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET}) {
                ItemStack armor = target.getItemBySlot(slot);
                if (armor.isDamageableItem())
                    armor.hurtAndBreak(Math.round(corrode * Math.min(2f, ctx.power)), target, slot);
            }
        }
        // pin: held briefly, only when a wall stands behind the target
        if (pin && pinnedAgainstWall(ctx, target, from)) {
            Statuses.set(target, "rooted", 30, 1f);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 6, false, true), caster);
            Fx.burst(ctx.level, ParticleTypes.END_ROD, target.getBoundingBox().getCenter(), 16, 0.2, 0.05);
            Fx.play(ctx.level, target.position(), SoundEvents.TRIDENT_HIT, 1f, 0.8f);
        }
        // sleep: slowed, blinded, and a mob drops its target
        if (sleepSeconds > 0 && target.isAlive() && !ControlPolicy.isBoss(target)) {
            int t = Math.round(sleepSeconds * 20 * Math.min(2f, ctx.power));
            Statuses.set(target, "asleep", t, 1f);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, t, 5, false, false), caster);
            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, t, 0, false, false), caster);
            // Clearing the target stops a mob from chasing while asleep.
            if (target instanceof net.minecraft.world.entity.Mob m) m.setTarget(null);
            Looks.text(target, Component.literal("💤"), t, 0xB8A8FF);
        }
        // calm hostile mobs
        if (calmSeconds > 0)
            calm(ctx, target, Math.round(calmSeconds * 20 * Math.min(2f, ctx.power)));
        // mark the target as exposed
        if (exposeSeconds > 0) {
            // The exposed status and its marker last exposeSeconds * 20 ticks, unscaled.
            Statuses.set(target, "exposed", Math.round(exposeSeconds * 20), 1f);
            Looks.text(target, Component.literal("✦"), Math.round(exposeSeconds * 20), 0xFFFFFF);
        }
        // torment stacks up; the fifth stack roots and weakens, then resets
        if (torment) {
            // The stack count is stored as the status value. For example, with four stacks already
            // present, this hit makes 5, which triggers the root and weakness and clears the
            // count.
            int stacks = (Statuses.has(target, "torment") ? Math.round(Statuses.value(target, "torment")) : 0) + 1;
            if (stacks >= 5) {
                Statuses.remove(target, "torment");
                Statuses.set(target, "rooted", 40, 1f);
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 6, false, true), caster);
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1, false, true), caster);
                Looks.text(target, Component.literal("⛓ ✕5"), 40, 0xFF5050);
                Fx.play(ctx.level, target.position(), SoundEvents.CHAIN_BREAK, 1f, 0.6f);
            } else {
                // Each hit below five refreshes the stack window to 200 ticks.
                Statuses.set(target, "torment", 200, stacks);
                Looks.text(target, Component.literal("⛓ " + stacks), 40, 0xFF9090);
            }
        }
        // bribe: a villager grows fond of the caster, anything else calms down
        if (bribe) bribe(ctx, target);
        if (timeWormSeconds > 0)
            Statuses.set(target, "time_worm", Math.round(timeWormSeconds * 20), 1f);
        // show the target's remaining health as a percentage
        if (deathClock && target.isAlive()) {
            // The percentage is taken after this hit's damage. For example, 6 of 20 health gives
            // 30%, which shows in red.
            int pct = Math.round(100f * target.getHealth() / target.getMaxHealth());
            Looks.text(target, Component.literal("☠ " + pct + "%"), 60,
                pct <= 30 ? 0xFF4040 : 0xB0B0B0);
        }
        // Uses the combined dealt total, including the extra lightning hit.
        if (drain > 0 && dealt > 0) caster.heal(dealt * drain);

        // report a hit that actually dealt damage
        if (dealt > 0 && caster instanceof ServerPlayer sp) BeyonderManager.onAbilityConnected(sp, ctx.ability, target);
        // Zero when no damage landed, even if other effects applied.
        return dealt;
    }

    private void applyAlly(AbilityContext ctx, LivingEntity target) {
        // Each entry builds a fresh effect instance at the current power.
        for (Params.EffectSpec e : allyEffects) target.addEffect(e.instance(ctx.power), ctx.caster);
        if (healAllies > 0) target.heal(ctx.scaled(healAllies));
        if (cleanseAllies) cleanse(target);
        // The repair amount is scaled by power, capped at 2, before being passed on.
        if (repairAllies > 0) dev.dalnoren.ability.effect.HealEffect.repairGear(target, Math.round(repairAllies * Math.min(2f, ctx.power)));
        if (placate > 0) {
            // Passing a negative amount reduces a beyonder's loss of control.
            if (target instanceof ServerPlayer sp) BeyonderManager.addLossOfControl(sp, -ctx.scaled(placate), "placate");
            target.removeEffect(MobEffects.CONFUSION);
            target.removeEffect(MobEffects.DARKNESS);
        }
        // Reports only for targets other than the caster, and only when this payload has an ally
        // part.
        if (target != ctx.caster && ctx.caster instanceof ServerPlayer sp && hasAllyPart())
            dev.dalnoren.beyonder.BeyonderManager.onAbilityConnected(sp, ctx.ability, target);
    }

    /** True when a full block stands just behind the target, on the side away from the source. */
    private static boolean pinnedAgainstWall(AbilityContext ctx, LivingEntity target, Vec3 from) {
        // The vertical component is dropped so the probe looks sideways, away from the source.
        Vec3 away = target.position().subtract(from).multiply(1, 0, 1);
        if (away.lengthSqr() < 1.0E-4) return false;
        // probe just beyond the body on the far side
        Vec3 behind = target.position().add(0, 0.5, 0).add(away.normalize().scale(target.getBbWidth() * 0.5 + 0.6));
        BlockPos pos = BlockPos.containing(behind);
        // Only full-block collision shapes count, so slabs and fences do not pin.
        return ctx.level.getBlockState(pos).isCollisionShapeFullBlock(ctx.level, pos);
    }

    /** Makes a non-boss mob drop its target and forget its attacker for a while. */
    private static void calm(AbilityContext ctx, LivingEntity target, int ticks) {
        // Non-mobs and bosses are left unchanged.
        if (!(target instanceof net.minecraft.world.entity.Mob mob) || ControlPolicy.isBoss(mob)) return;
        Statuses.set(mob, "calm", ticks, 1f);
        mob.setTarget(null);
        // Clearing the last attacker keeps the mob from retaliating.
        mob.setLastHurtByMob(null);
        Fx.burst(ctx.level, ParticleTypes.NOTE, mob.getEyePosition().add(0, 0.4, 0), 4, 0.3, 0.5);
    }

    /** A villager gains strong positive gossip about a player caster; anything else is calmed. */
    private static void bribe(AbilityContext ctx, LivingEntity target) {
        if (target instanceof net.minecraft.world.entity.npc.Villager v
            && ctx.caster instanceof net.minecraft.world.entity.player.Player p) {
            // Adds major-positive gossip of 10 about the player. A non-villager, or any caster
            // that is not a player, is calmed for 400 ticks instead.
            v.getGossips().add(p.getUUID(), net.minecraft.world.entity.ai.gossip.GossipType.MAJOR_POSITIVE, 10);
            Fx.burst(ctx.level, ParticleTypes.HAPPY_VILLAGER, v.getEyePosition(), 10, 0.4, 0.1);
            Fx.play(ctx.level, v.position(), SoundEvents.VILLAGER_YES, 1f, 1f);
        } else calm(ctx, target, 400);
    }

    /** Strips invisibility and a player's disguise, and makes the target glow. */
    private static void unmask(AbilityContext ctx, LivingEntity target) {
        // `hidden` records whether there was anything to reveal, and gates the particles and the
        // caster's message. The 100-tick glow is applied either way.
        boolean hidden = target.hasEffect(MobEffects.INVISIBILITY);
        target.removeEffect(MobEffects.INVISIBILITY);
        if (target instanceof ServerPlayer tsp && !BeyonderManager.get(tsp).disguise().isEmpty()) {
            dev.dalnoren.ability.effect.DisguiseEffect.clear(tsp);
            hidden = true;
        }
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0, false, false), ctx.caster);
        if (hidden) {
            Fx.burst(ctx.level, ParticleTypes.END_ROD, target.getBoundingBox().getCenter(), 20, 0.4, 0.05);
            if (ctx.caster instanceof ServerPlayer csp)
                csp.displayClientMessage(Component.translatable("message.lotm.unmasked", target.getName())
                    .withStyle(ChatFormatting.YELLOW), true);
        }
    }

    /** Removes harmful effects, curse, misfortune and root, and puts out fire and frost. */
    public static void cleanse(LivingEntity target) {
        // Harmful effects are collected first and removed afterwards, so the active-effects
        // collection is not modified while it is being iterated.
        List<MobEffectInstance> bad = new ArrayList<>();
        for (MobEffectInstance inst : target.getActiveEffects())
            if (!inst.getEffect().value().isBeneficial()) bad.add(inst);
        for (MobEffectInstance inst : bad) target.removeEffect(inst.getEffect());
        Statuses.remove(target, "curse");
        Statuses.remove(target, "misfortune"); Statuses.remove(target, "rooted");
        target.clearFire();
        target.setTicksFrozen(0);
    }

    /** Binds a weak non-boss mob to the caster for a while, while a strong one is only slowed;
     *  a player is confused, slowed and turned away. */
    private void control(AbilityContext ctx, LivingEntity target) {
        // For example, control 5 at power 1.5 gives 150 ticks.
        int ticks = Math.round(controlSeconds * 20 * Math.min(2f, ctx.power));
        if (target instanceof Mob mob && !(target instanceof WitherBoss) && !(target instanceof EnderDragon)) {
            // Mobs with more than 60 × power max health are only slowed for half the time; at
            // power 1.5 the limit is 90. A Wither or Ender Dragon matches neither branch and is
            // unaffected.
            if (target.getMaxHealth() > 60f * ctx.power) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks / 2, 3), ctx.caster);
                return;
            }
            Allies.bind(mob, ctx.caster, ticks);
            // Sets a persistent flag on the bound mob.
            mob.getPersistentData().putBoolean("lotm_strings", true);
            mob.setTarget(null);
            Fx.burst(ctx.level, Fx.dust(ctx.color(), 1f), mob.getEyePosition(), 12, 0.3, 0);
        } else if (target instanceof ServerPlayer sp) {
            sp.addEffect(new MobEffectInstance(MobEffects.CONFUSION, ticks, 0), ctx.caster);
            sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks / 2, 2), ctx.caster);
            // turn the player between 90 and 270 degrees away from where they faced
            float yaw = sp.getYRot() + 90 + ctx.level.random.nextFloat() * 180;
            // Teleporting in place applies the new rotation for the player.
            sp.teleportTo(sp.serverLevel(), sp.getX(), sp.getY(), sp.getZ(), yaw, sp.getXRot());
            sp.displayClientMessage(Component.translatable("message.lotm.controlled")
                .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    /**
     * Steals. From a player (only when PvP theft is enabled) it takes the selected item, or a random
     * one if the hand is empty. From anything else it takes the main-hand item; an empty-handed mob
     * yields an emerald or two. The loot goes to the caster's inventory, or drops if it won't fit.
     */
    private void steal(AbilityContext ctx, LivingEntity target) {
        if (target instanceof ServerPlayer victim) {
            if (!LotmConfig.pvpTheft()) return;
            Inventory inv = victim.getInventory();
            if (!inv.getSelected().isEmpty()) {
                // The copy is taken before the slot is cleared, so the loot survives the slot
                // being emptied.
                ItemStack stolen = inv.getSelected().copy();
                inv.setItem(inv.selected, ItemStack.EMPTY);
                give(ctx, stolen);
                victim.displayClientMessage(Component.translatable("message.lotm.stolen_from").withStyle(ChatFormatting.RED), true);
                Fx.play(ctx.level, target.position(), SoundEvents.ITEM_PICKUP, 0.8f, 1.4f);
                return;
            }
            // no selected item: lift one at random
            List<Integer> slots = new ArrayList<>();
            // Only the main inventory list is searched, so armour and offhand slots are never
            // taken.
            for (int i = 0; i < inv.items.size(); i++) if (!inv.items.get(i).isEmpty()) slots.add(i);
            if (slots.isEmpty()) return;
            int slot = slots.get(ctx.level.random.nextInt(slots.size()));
            ItemStack stolen = inv.items.get(slot).copy();
            inv.items.set(slot, ItemStack.EMPTY);
            give(ctx, stolen);
            victim.displayClientMessage(Component.translatable("message.lotm.stolen_from").withStyle(ChatFormatting.RED), true);
        } else {
            ItemStack held = target.getItemBySlot(EquipmentSlot.MAINHAND);
            if (!held.isEmpty()) {
                target.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                give(ctx, held.copy());
            } else if (target instanceof Mob) {
                // an empty-handed mob still gives up a little
                give(ctx, new ItemStack(Items.EMERALD, 1 + ctx.level.random.nextInt(2)));
            }
        }
        // Reached from the player random-slot branch and from every non-player case, even when
        // nothing was taken from a non-mob.
        Fx.play(ctx.level, target.position(), SoundEvents.ITEM_PICKUP, 0.8f, 1.4f);
    }

    private static void give(AbilityContext ctx, ItemStack stack) {
        if (ctx.caster instanceof Player p) {
            // A failed add leaves the remainder in the stack, and that remainder is dropped at the
            // player.
            if (!p.getInventory().add(stack)) p.drop(stack, false);
        } else {
            ctx.caster.spawnAtLocation(stack);
        }
    }

    /**
     * Disarms. A player drops the held item when PvP theft is enabled; otherwise the item only gets a
     * cooldown. Any other entity drops whatever it holds in its main hand.
     */
    private void disarm(AbilityContext ctx, LivingEntity target) {
        ItemStack held = target.getItemBySlot(EquipmentSlot.MAINHAND);
        if (held.isEmpty()) return;
        if (target instanceof ServerPlayer sp) {
            if (!LotmConfig.pvpTheft()) {
                // Applies a 60-tick cooldown on that item type.
                sp.getCooldowns().addCooldown(held.getItem(), 60); // theft disabled: only a cooldown
                return;
            }
            // The copy is thrown randomly from the player before the hand is cleared.
            sp.drop(held.copy(), true, false);
            target.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        } else {
            // The copy spawns at the entity's location, then the main hand is emptied.
            target.spawnAtLocation(held.copy());
            target.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }
}
