/*
 * Runs a boss mechanic that rolls one of six fates on a timer and lets the active fate change
 * buffs on players, damage taken and dealt by the boss, and ability cooldowns. tick drives
 * everything: it turns the wheel when no fate is set or the timer has run out, then applies the
 * fate's effects. turn rerolls, announces the result and schedules the next turn. The other
 * overrides only read the current fate, so they take effect the moment it changes.
 */
package dev.dalnoren.entity.boss;

import dev.dalnoren.entity.BossCreature;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Fate Wheel: every period a new fate lands (never the same one twice in a row). Buffs are
 *  re-applied on a short refresh (40t) so they lapse fast when the wheel turns. Misfortune also
 *  calls down telegraphed strikes around the players. */
public class FateWheel extends BossMechanic {

    /**
     * Only LOW_GRAVITY, FORTUNE, MISFORTUNE and QUICKSILVER give player effects; GLASS_CANNON and
     * MERCURY_MIRROR work only through the damage hooks.
     */
    public enum Fate { LOW_GRAVITY, GLASS_CANNON, FORTUNE, MISFORTUNE, QUICKSILVER, MERCURY_MIRROR }

    /**
     * Null until the first turn; every hook treats null as "no fate" and returns neutral values.
     */
    private Fate fate;
    /**
     * Game time of the next turn; it starts at 0, so the first tick always turns.
     */
    private long nextTurn;
    public int turns;

    public FateWheel(BossCreature boss) {
        super(boss);
    }

    public Fate fate() {
        return fate;
    }

    /**
     * The length of a fate in ticks: 400 (20 seconds) before phase 3, then 300.
     */
    private int period() {
        return boss.getCurrentPhase() >= 3 ? 300 : 400;
    }

    /**
     * The do-while rerolls until the pick differs from the current fate, so a fate never repeats
     * back to back. On the first call fate is null, so any pick is accepted.
     */
    public void turn(ServerLevel level) {
        Fate next;
        do {
            next = Fate.values()[level.random.nextInt(Fate.values().length)];
        } while (next == fate);
        fate = next;
        turns++;
        // The period is read at turn time, so a phase change only shortens the fate rolled after
        // it.
        nextTurn = level.getGameTime() + period();
        String key = "message.lotm.boss.fate." + fate.name().toLowerCase(Locale.ROOT);
        // Title line announces the turn; the name and description go to chat.
        title(Component.translatable("message.lotm.boss.fate_turns").withStyle(ChatFormatting.GREEN),
                Component.translatable(key).withStyle(ChatFormatting.YELLOW));
        // The name and its ".desc" key are built from the same lowercased enum name, so each fate
        // needs both translation keys.
        chat(Component.translatable("message.lotm.boss.fate",
                Component.translatable(key), Component.translatable(key + ".desc")).withStyle(ChatFormatting.GREEN));
        level.playSound(null, boss.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3, 0.5f);
        level.sendParticles(ParticleTypes.END_ROD, boss.getX(), boss.getY() + boss.getBbHeight() + 1, boss.getZ(),
                80, 2, 0.3, 2, 0.05);
    }

    @Override
    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        // This must run before the switch below: turn always leaves fate non-null, so the switch
        // never sees null.
        if (fate == null || now >= nextTurn) turn(level);
        // Buff re-application on the refresh.
        if ((now % 20) == 0) {
            for (ServerPlayer p : players()) {
                switch (fate) {
                    case LOW_GRAVITY -> {
                        // Effects last 40 ticks but are refreshed every 20. They stay up without
                        // gaps and end within 40 ticks once the fate moves on. Amplifiers are
                        // zero-based, so 2 here is Jump Boost III.
                        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false));
                        p.addEffect(new MobEffectInstance(MobEffects.JUMP, 40, 2, false, false));
                    }
                    case FORTUNE -> {
                        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 1, false, false));
                        p.addEffect(new MobEffectInstance(MobEffects.LUCK, 40, 0, false, false));
                    }
                    case MISFORTUNE -> {
                        p.addEffect(new MobEffectInstance(MobEffects.UNLUCK, 40, 0, false, false));
                        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, false));
                        p.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, 1, false, false));
                    }
                    case QUICKSILVER -> {
                        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1, false, false));
                        p.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 40, 1, false, false));
                    }
                    default -> { }
                }
            }
        }
        // Misfortune prophecy: telegraphed strikes scattered around each player.
        if (fate == Fate.MISFORTUNE && (now % 50) == 0) {
            for (ServerPlayer p : players()) {
                // Gaussian offsets with a standard deviation of 1.5 blocks on x and z spread the
                // strikes near each player; y is kept.
                Vec3 at = p.position().add(level.random.nextGaussian() * 1.5, 0, level.random.nextGaussian() * 1.5);
                scheduleStrike(level, at, 22, 18, 2.2f);
            }
        }
    }

    @Override
    public float incoming(DamageSource source, float amount) {
        if (fate == Fate.GLASS_CANNON) return amount * 2.0f;
        if (fate == Fate.FORTUNE) return amount * 1.3f;
        // The mirror reflects damage but still returns the full amount. For example, a hit of 20
        // with damageScale 0.5 sends back 20 / 0.5 * 0.25 = 10. A scale below 0.05 is clamped to
        // 0.05, so a hit of 20 gives 100, which is capped at 30. The attacker != boss check keeps
        // the boss from reflecting its own damage.
        if (fate == Fate.MERCURY_MIRROR && source.getEntity() instanceof LivingEntity attacker && attacker != boss
                && boss.level() instanceof ServerLevel sl) {
            // Mirror: a quarter of the hit's unscaled damage (capped at 30) is bounced back at the attacker.
            attacker.hurt(sl.damageSources().indirectMagic(boss, boss), Math.min(30, amount / Math.max(0.05f, boss.getKind().damageScale()) * 0.25f));
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, attacker.getX(), attacker.getY() + 1, attacker.getZ(), 10, 0.3, 0.5, 0.3, 0.1);
        }
        return amount;
    }

    @Override
    public float outgoing(LivingEntity victim) {
        // This is a multiplier on the boss's outgoing damage. Under GLASS_CANNON the boss deals
        // double damage and also takes double.
        return fate == Fate.GLASS_CANNON ? 2.0f : fate == Fate.MISFORTUNE ? 1.15f : 1.0f;
    }

    @Override
    public float cooldownScale() {
        // Halves ability cooldowns while QUICKSILVER is active.
        return fate == Fate.QUICKSILVER ? 0.5f : 1.0f;
    }

    @Override
    public String debug() {
        return "fate=" + fate + " turns=" + turns;
    }
}
