package dev.dalnoren.gear;

import dev.dalnoren.beyonder.BeyonderManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

/**
 * Fixed regalia traits: weapon-hit effects, incoming-damage negation and per-player passive
 * effects, keyed by the regalia id.
 */
public final class RegaliaTraits {
    private RegaliaTraits() {
    }

    /** Weapon-hit traits: Flamberge igniting/withering, pactbreaker lifesteal, gavel Verdict. */
    static float onHit(LivingEntity attacker, BeyonderWeaponItem weapon, LivingEntity target, float amount) {
        // Only weapon defs can match here, since the argument is a weapon item.
        Regalia.Def d = Regalia.byItem(weapon);
        if (d == null) {
            return amount;
        }
        switch (d.id()) {
            case "calamity_flamberge" -> {
                target.igniteForSeconds(5);
                target.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0));
            }
            // Heals a fifth of the hit, e.g. 10 damage heals 2.
            case "pactbreaker" -> attacker.heal(amount * 0.2f);
            case "verdict_gavel" -> {
                // Slows the target; a struck player also has all abilities locked, unless
                // already carrying the "verdict_struck" mark, which is then granted.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
                if (target instanceof ServerPlayer victim
                        && !Consumables.has(victim, "verdict_struck")) {
                    BeyonderManager.lockAllAbilities(victim, 60);
                    Consumables.grant(victim, "verdict_struck", 10);
                }
            }
        }
        return amount;
    }

    /** Incoming-damage traits: the mantle's chance, the tricorne's storm-proofing, the treads' fall-proofing. */
    static float onHurt(LivingEntity target, DamageSource source, float amount) {
        // Only damage with a causing entity can be dodged. The 15% roll happens only when the
        // mantle is worn and that holds.
        if (Regalia.has(target, "gray_fog_mantle") && source.getEntity() != null
                && target.getRandom().nextFloat() < 0.15f) {
            if (target.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.CLOUD, target.getX(), target.getY() + 1, target.getZ(),
                        20, 0.4, 0.6, 0.4, 0.02);
            }
            // A dodge cancels all the damage; particles are sent only on a server level.
            return 0;
        }
        // The first matching trait wins; each trait cancels the damage entirely.
        if (Regalia.has(target, "drowned_tricorne") && source.is(DamageTypes.LIGHTNING_BOLT)) {
            return 0;
        }
        if (Regalia.has(target, "quicksilver_treads") && source.is(DamageTypeTags.IS_FALL)) {
            return 0;
        }
        return amount;
    }

    /** Per-player trait tick: sea legs, swift treads, regeneration for nearby allies, revealing sight. */
    static void tick(ServerPlayer sp) {
        if (Regalia.has(sp, "drowned_tricorne")) {
            // These 50-tick ambient effects show no particles and lapse soon after calls stop
            // reapplying them.
            sp.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 50, 0, true, false));
            sp.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 50, 0, true, false));
        }
        if (Regalia.has(sp, "quicksilver_treads")) {
            // Amplifier 1 is Speed II.
            sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 1, true, false));
        }
        if (Regalia.has(sp, "heartwood_greaves")) {
            // Every living non-Enemy within 6 blocks is affected, including the wearer and passive
            // mobs.
            for (LivingEntity ally : sp.serverLevel().getEntitiesOfClass(LivingEntity.class,
                    sp.getBoundingBox().inflate(6), e -> e.isAlive() && !(e instanceof Enemy))) {
                // Regeneration I heals when its duration is a multiple of 50, so it is topped up by
                // whole 50-tick steps only when it would lapse before the next call: the heal keeps
                // one beat every 2.5 seconds and the effect never lapses.
                MobEffectInstance regen = ally.getEffect(MobEffects.REGENERATION);
                if (regen == null || regen.endsWithin(20)) ally.addEffect(new MobEffectInstance(
                        MobEffects.REGENERATION, regen == null ? 50 : regen.getDuration() + 50, 0, true, false));
            }
        }
        // The lantern clears darkness and blindness; it and the spectacles periodically make
        // nearby enemies and other players glow.
        boolean lantern = Regalia.has(sp, "vigil_lantern");
        if (lantern) {
            sp.removeEffect(MobEffects.DARKNESS);
            sp.removeEffect(MobEffects.BLINDNESS);
        }
        // A pulse every 60 ticks of the wearer's age, with each glow lasting 70 ticks, so
        // successive pulses overlap and the glow stays on.
        if ((lantern || Regalia.has(sp, "archivists_spectacles")) && sp.tickCount % 60 == 0) {
            // When both pieces are worn, the lantern's smaller radius of 16 is used.
            double r = lantern ? 16 : 24;
            for (LivingEntity e : sp.serverLevel().getEntitiesOfClass(LivingEntity.class,
                    sp.getBoundingBox().inflate(r), e -> e != sp && e.isAlive()
                            && (e instanceof Enemy || e instanceof ServerPlayer))) {
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 70, 0, true, false));
            }
        }
    }
}
