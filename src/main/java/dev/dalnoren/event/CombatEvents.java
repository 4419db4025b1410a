/*
 * Damage and effect events are reshaped for entities carrying mod statuses. onIncomingDamage runs
 * at high priority. Unstoppable damage passes untouched. Otherwise the fire and projectile wards
 * cancel the hit, the figurine substitution cancels it and moves the victim, and then player
 * immunity, ward_reduce, blessing and misfortune scale the amount. Reflection sends the scaled
 * amount back to a living attacker. onDamage runs at low priority on the final damage and spends
 * an undying charge to survive a lethal hit. onEffectApplicable stops some effects on Beyonder
 * players with high immunity. Statuses holds the per-entity flags and values that all three read.
 */
package dev.dalnoren.event;

import dev.dalnoren.ability.Statuses;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.entity.AbilityProjectile;
import dev.dalnoren.entity.StatueEntity;
import dev.dalnoren.registry.ModDamageTypes;
import dev.dalnoren.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Combat shaping: immunity, reflection, the full-negation wards, and figurine substitution.
 *
 * <p>Immunity and misfortune act on the <em>incoming</em> event; full invulnerability
 * cancels there; the last-stand ward acts on {@link LivingDamageEvent.Pre}, where the
 * final damage is known.
 */
@EventBusSubscriber(modid = "lotm")
public final class CombatEvents {
    /**
     * Set only while a reflected hurt call runs. The incoming event that call raises on the
     * attacker then skips reflection, so two reflecting entities cannot bounce damage back and
     * forth. The finally block clears it even if hurt throws.
     */
    private static final ThreadLocal<Boolean> REFLECTING = ThreadLocal.withInitial(() -> false);

    private CombatEvents() {}

    /** Damage that ignores every protection, ours and vanilla's. */
    private static boolean unstoppable(DamageSource src) {
        // Both damage handlers return at once for these sources, so no ward, immunity, reflection
        // or undying charge touches them.
        return src.is(ModDamageTypes.LOST_CONTROL) || src.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** Maps a source onto an immunity category (null = not resistible). */
    private static String category(DamageSource src, LivingEntity victim) {
        // The first match wins, so order matters. A burning arrow tagged as fire is "fire", not
        // "projectile". Magic damage taken while poisoned is "poison" before "magic". A living
        // entity striking with itself as the direct entity is "melee". Anything else gives null,
        // and no immunity scaling is applied.
        if (src.is(ModDamageTypes.MENTAL)) return "mental";
        if (src.is(DamageTypeTags.IS_FIRE)) return "fire";
        if (src.is(DamageTypeTags.IS_FALL)) return "fall";
        if (src.is(DamageTypeTags.IS_DROWNING)) return "drown";
        if (src.is(DamageTypeTags.IS_FREEZING)) return "freeze";
        if (src.is(DamageTypeTags.IS_LIGHTNING)) return "lightning";
        if (src.is(DamageTypeTags.IS_EXPLOSION)) return "explosion";
        if (src.is(DamageTypes.WITHER) || src.is(DamageTypes.WITHER_SKULL)) return "wither";
        if (src.is(DamageTypes.MAGIC) && victim.hasEffect(net.minecraft.world.effect.MobEffects.POISON))
            return "poison";
        if (src.is(DamageTypes.MAGIC) || src.is(DamageTypes.INDIRECT_MAGIC)) return "magic";
        if (src.is(DamageTypeTags.IS_PROJECTILE) || src.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile)
            return "projectile";
        if (src.getDirectEntity() instanceof LivingEntity && src.getDirectEntity() == src.getEntity())
            return "melee";
        return null;
    }

    /** Immunity, misfortune, ward substitution, reflection — on the incoming number. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        net.minecraft.world.entity.LivingEntity victim = event.getEntity();
        // Only the server side changes damage.
        if (!(victim.level() instanceof ServerLevel level)) return;
        DamageSource src = event.getSource();
        if (unstoppable(src)) return;
        Entity attacker = src.getEntity();

        // Projectile veil: turns arrows and bolts before they strike.
        boolean projectile = src.is(DamageTypeTags.IS_PROJECTILE)
                || src.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile;
        // Warded flame: no fires may cling.
        if (src.is(DamageTypeTags.IS_FIRE) && Statuses.has(victim, "ward_fire")) {
            // Putting out the fire as well as cancelling keeps burning from dealing fresh fire
            // damage on later ticks.
            victim.clearFire();
            event.setCanceled(true);
            return;
        }
        // The projectile flag also covers any direct Projectile entity, even without the tag.
        if (projectile && Statuses.has(victim, "ward_projectile")) {
            dev.dalnoren.ability.Fx.burst(level, net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT,
                    victim.getBoundingBox().getCenter(), 10, 0.4, 0.1);
            dev.dalnoren.ability.Fx.play(level, victim.position(), net.minecraft.sounds.SoundEvents.SHIELD_BLOCK, 0.8f, 1.3f);
            event.setCanceled(true);
            return;
        }
        // A paper figurine burns up on fire and lets the blow through; any other blow
        // triggers the substitution.
        if (attacker != null && attacker != victim && Statuses.has(victim, "ward_substitute")
                && Statuses.has(victim, "ward_paper")) {
            // A fire source, a victim already burning, or an AbilityProjectile whose style
            // contains "flame" burns the paper figurine. Both statuses are removed, and the hit
            // continues to immunity and the other reductions below.
            boolean cleanStrike = src.is(DamageTypeTags.IS_FIRE) || victim.isOnFire()
                    || (src.getDirectEntity() instanceof AbilityProjectile ap && ap.style().contains("flame"));
            if (cleanStrike) {
                Statuses.remove(victim, "ward_substitute");
                Statuses.remove(victim, "ward_paper");
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                        victim.getX(), victim.getY() + 1, victim.getZ(), 20, 0.3, 0.5, 0.3, 0.02);
                dev.dalnoren.ability.Fx.play(level, victim.position(),
                        net.minecraft.sounds.SoundEvents.FIRECHARGE_USE, 0.8f, 1.4f);
                if (victim instanceof ServerPlayer sp) sp.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable("message.lotm.figurine_burned")
                                .withStyle(net.minecraft.ChatFormatting.GOLD), true);
                // Falls through: the figurine no longer guards this body.
            } else {
                substitute(level, victim);
                event.setCanceled(true);
                return;
            }
        } else if (attacker != null && attacker != victim && Statuses.has(victim, "ward_substitute")) {
            substitute(level, victim);
            event.setCanceled(true);
            return;
        }
        float amount = event.getAmount();
        if (victim instanceof Player p) {
            BeyonderData d = BeyonderManager.get(p);
            String cat = category(src, victim);
            // Only players get category immunity. Immunity of 0.999 or more cancels the hit;
            // otherwise 10 damage at immunity 0.4 becomes 6.
            if (cat != null) {
                float immunity = BeyonderManager.immunity(p, d, cat);
                if (immunity >= 0.999f) { event.setCanceled(true); return; }
                amount *= 1f - immunity;
            }
        }
        // Passive bulwark.
        if (Statuses.has(victim, "ward_reduce")) {
            float by = Statuses.value(victim, "ward_reduce");
            // The cap at 0.9 lets at least 10% of the damage through.
            amount *= 1f - Math.min(0.9f, by);
        }
        // Charm of good fortune / the marked man.
        if (Statuses.has(victim, "blessing"))
            amount *= 1f - Math.min(0.5f, Math.max(0.1f, Statuses.value(victim, "blessing")));
        // Blessing cuts between 10% and 50% of the damage, and misfortune adds between 15% and
        // 100%. For example, 10 damage with blessing 0.3 becomes 7, and misfortune 2 is capped,
        // doubling the damage.
        if (Statuses.has(victim, "misfortune"))
            amount *= 1f + Math.min(1.0f, Math.max(0.15f, Statuses.value(victim, "misfortune")));
        // Reflection: what the amount is now is what returns.
        if (attacker instanceof LivingEntity la && la != victim && !REFLECTING.get()
                && Statuses.has(victim, "ward_reflect")) {
            float strength = Math.min(1f, Statuses.value(victim, "ward_reflect"));
            // Reflection uses the amount after every reduction above. With 6 damage and strength
            // 0.5, 3 goes back. Results of 0.5 or less are dropped.
            float back = amount * strength;
            if (back > 0.5f) {
                REFLECTING.set(true);
                try {
                    // Clearing the attacker's invulnerability frames keeps the reflected hit from
                    // being swallowed by the cooldown from the attacker's own recent hit.
                    la.invulnerableTime = 0;
                    la.hurt(ModDamageTypes.beyonder(level, victim, victim), back);
                } finally {
                    REFLECTING.set(false);
                }
                dev.dalnoren.ability.Fx.line(level, dev.dalnoren.ability.Fx.dust(0xFFFFFF, 1f),
                        victim.getEyePosition(), la.getEyePosition(), 0.4);
            }
        }
        // The victim still takes the full scaled amount; reflection does not subtract from it.
        event.setAmount(amount);
    }

    /** Leaves the figurine statue behind and draws pursuers to the trick. */
    private static void leaveFigurine(ServerLevel level, LivingEntity victim) {
        // A Demoness's figurine is a mirror: it shatters like glass.
        boolean glass = victim instanceof ServerPlayer sp
                && "demoness".equals(BeyonderManager.get(sp).pathwayId());
        // Statue and decoy both last 60 ticks; GLASS marks the glass version.
        dev.dalnoren.ability.Looks.statue(victim, glass ? StatueEntity.GLASS : StatueEntity.PAPER, 60);
        dev.dalnoren.entity.AbilityDecoy decoy = ModEntities.ABILITY_DECOY.get().create(level);
        // If the decoy can't be created, the statue still stands, but no mob is retargeted and no
        // glass sound plays.
        if (decoy == null) return;
        decoy.moveTo(victim.getX(), victim.getY(), victim.getZ(), victim.getYRot(), 0);
        // The decoy's expiry is set to 60 game ticks after now.
        decoy.bind(java.util.UUID.randomUUID(), level.getGameTime() + 60L);
        level.addFreshEntity(decoy);
        // Only mobs within 24 blocks of the victim's box that are targeting the victim switch to
        // the decoy.
        for (net.minecraft.world.entity.Mob mob : level.getEntitiesOfClass(
                net.minecraft.world.entity.Mob.class, victim.getBoundingBox().inflate(24),
                m -> m.getTarget() == victim)) {
            mob.setTarget(decoy);
        }
        if (glass) dev.dalnoren.ability.Fx.play(level, victim.position(),
                net.minecraft.sounds.SoundEvents.GLASS_BREAK, 1f, 1.2f);
    }

    /** The figurine takes the place of the user. */
    private static void substitute(ServerLevel level, LivingEntity victim) {
        // Blows landing inside the frames are swallowed without spending another charge.
        if (victim.invulnerableTime > 10) return;
        // A value of 3 leaves 2 charges; a value of 1 removes the ward.
        float charges = Statuses.value(victim, "ward_substitute") - 1f;
        if (charges <= 0) Statuses.remove(victim, "ward_substitute");
        else Statuses.setValue(victim, "ward_substitute", charges);
        Vec3 origin = victim.position();
        dev.dalnoren.ability.Fx.play(level, origin, net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, 1.2f, 0.6f);
        // Door pathway users flicker out as they go.
        if (victim instanceof Player pl && "door".equals(BeyonderManager.get(pl).pathwayId()))
            dev.dalnoren.ability.DoorPowers.flicker(level, origin, 0x7FD8FF);
        // The figurine is placed before the teleport, at the spot the victim is leaving.
        leaveFigurine(level, victim);
        // Up to ten random spots 5 to 9 blocks away at the same height are tried. If none is safe,
        // the victim stays put but still gets the invulnerability frames and message.
        for (int tries = 0; tries < 10; tries++) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            double dist = 5 + level.random.nextDouble() * 4;
            Vec3 spot = dev.dalnoren.ability.Teleports.safeSpot(level, victim,
                    origin.add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist));
            if (spot != null) {
                dev.dalnoren.vfx.Vfx.substitute(level, victim, origin, spot);
                dev.dalnoren.ability.Teleports.move(level, victim, spot, false);
                break;
            }
        }
        // Because of the early return above, hits in the next 10 ticks are cancelled by the caller
        // without spending a charge.
        victim.invulnerableTime = 20;
        if (victim instanceof ServerPlayer sp) sp.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("message.lotm.substitute_triggered")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
    }

    /** Last-stand wards at the lethal moment. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) return;
        if (unstoppable(event.getSource())) return;
        // The ward only acts when the hit would use up all health plus absorption.
        if (event.getNewDamage() < victim.getHealth() + victim.getAbsorptionAmount()) return;
        if (!Statuses.has(victim, "ward_undying") || Statuses.has(victim, "undying_cooldown")) return;
        float charges = Statuses.value(victim, "ward_undying") - 1f;
        if (charges <= 0) Statuses.remove(victim, "ward_undying");
        else Statuses.setValue(victim, "ward_undying", charges);
        // The cooldown status keeps a second lethal hit from using another charge while it lasts.
        Statuses.set(victim, "undying_cooldown", 100, 1f);
        event.setNewDamage(0);
        // At 20 max health the victim is left on 6; at 10 max health the floor of 4 applies.
        victim.setHealth(Math.max(4f, victim.getMaxHealth() * 0.3f));
        // All effects, good and bad, are cleared first, so only Regeneration II and Absorption II
        // for 200 ticks remain.
        victim.removeAllEffects();
        victim.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1));
        victim.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 1));
        victim.invulnerableTime = 30;
        dev.dalnoren.ability.Fx.burst(level, net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
                victim.position().add(0, 1, 0), 60, 0.5, 0.4);
        dev.dalnoren.ability.Fx.play(level, victim.position(), net.minecraft.sounds.SoundEvents.TOTEM_USE, 1f, 0.8f);
        if (victim instanceof ServerPlayer sp) sp.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("message.lotm.undying_triggered")
                        .withStyle(net.minecraft.ChatFormatting.GOLD), true);
    }

    /** Strong immunity keeps poison, wither and mental effects from taking hold. */
    @SubscribeEvent
    public static void onEffectApplicable(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player p) || p.level().isClientSide) return;
        BeyonderData d = BeyonderManager.get(p);
        if (!d.isBeyonder()) return;
        net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect = event.getEffectInstance().getEffect();
        // Confusion and Darkness count as mental. This bar of 0.75 is lower than the 0.999 needed
        // to cancel damage, so an effect can be blocked while its damage is only reduced.
        String cat = effect.is(MobEffects.POISON) ? "poison"
                : effect.is(MobEffects.WITHER) ? "wither"
                : (effect.is(MobEffects.CONFUSION) || effect.is(MobEffects.DARKNESS)) ? "mental" : null;
        if (cat == null) return;
        if (BeyonderManager.immunity(p, d, cat) >= 0.75f)
            event.setResult(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }
}
