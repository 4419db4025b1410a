/*
 * Runs a repeating law cycle on game time: the first tick schedules a proclamation 100 ticks out,
 * proclaim picks distinct random laws and sets the next date, and tick lifts the laws after 160
 * ticks. Laws are enforced from 30 ticks after a proclamation until the lift. Sprinting is polled
 * every second tick, while the other laws are matched in onPlayerAction. verdict punishes each
 * player at most once per second. Example in phase 1: proclaimed at 1000, enforced 1030 to 1159,
 * lifted at 1160, next proclamation at 1560.
 */
package dev.dalnoren.entity.boss;

import dev.dalnoren.entity.BossCreature;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;

/**
 * The boss periodically proclaims one law (two from phase 4). After a short grace
 * period, breaking an active law with the matching action brings a verdict: a
 * lightning bolt, damage, heavy slowness and a small heal for the boss. The pause
 * between proclamations shortens with phase.
 */
public class Decrees extends BossMechanic {
    public enum Law { NO_SPRINT, NO_JUMP, NO_MELEE, NO_RANGED, NO_CONSUME, NO_ABILITIES }

    private static final int DURATION = 160;   // the proclamation window
    private static final int GRACE = 30;       // ticks before the laws are enforced

    private final EnumSet<Law> active = EnumSet.noneOf(Law.class);
    /**
     * -1 means no laws are standing; otherwise it holds the game time of the last proclamation.
     */
    private long proclaimed = -1;
    /**
     * Game time of the next proclamation; it stays 0 until the first tick schedules one.
     */
    private long next;
    private final Map<UUID, Long> lastVerdict = new HashMap<>();
    public int decrees, verdicts;

    public Decrees(BossCreature boss) {
        super(boss);
    }

    /// Ticks between proclamations, by phase.
    private int interval() {
        return switch (boss.getCurrentPhase()) {
            // Phase 4 and any value outside 1 to 3 fall to the default of 260.
            case 1 -> 400; case 2 -> 340; case 3 -> 300; default -> 260;
        };
    }

    public EnumSet<Law> active() { return active; }

    public void proclaim(ServerLevel level) {
        active.clear();
        List<Law> pool = new ArrayList<>(List.of(Law.values()));
        int n = boss.getCurrentPhase() >= 4 ? 2 : 1;
        // Removing each pick from the pool keeps the two phase-4 laws distinct.
        for (int i = 0; i < n; i++) active.add(pool.remove(level.random.nextInt(pool.size())));
        proclaimed = level.getGameTime();
        // Counting from the proclamation leaves exactly interval() ticks between the lift and the
        // next decree.
        next = proclaimed + DURATION + interval();
        decrees++;
        title(Component.translatable("message.lotm.boss.decree_title").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD),
                lawNames().withStyle(ChatFormatting.GOLD));
        chat(Component.translatable("message.lotm.boss.decree", boss.getDisplayName(), lawNames()).withStyle(ChatFormatting.GOLD));
        level.playSound(null, boss.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 3f, 0.5f);
    }

    private MutableComponent lawNames() {
        var c = Component.empty();
        boolean first = true;
        for (Law l : active) {
            if (!first) c.append(" + ");
            first = false;
            c.append(Component.translatable("message.lotm.boss.law." + l.name().toLowerCase(Locale.ROOT)));
        }
        return c;
    }

    private boolean enforcing(long now) {
        return proclaimed >= 0 && now >= proclaimed + GRACE && now < proclaimed + DURATION;
    }

    @Override
    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        if (next == 0) next = now + 100; // fight opener: a short breather
        // Because proclaim resets proclaimed to now, the lift check below cannot clear laws
        // proclaimed on the same tick.
        if (now >= next) proclaim(level);
        if (proclaimed >= 0 && now >= proclaimed + DURATION) { active.clear(); proclaimed = -1;
            actionbar(Component.translatable("message.lotm.boss.decree_lifted").withStyle(ChatFormatting.GRAY)); }
        if (active.isEmpty()) return;
        if (now % 10 == 0)
            actionbar(Component.translatable("message.lotm.boss.decree_timer", lawNames(), (proclaimed + DURATION - now) / 20 + 1)
                    .withStyle(enforcing(now) ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
        // Sprinting produces no Action, so it is polled here instead.
        if (active.contains(Law.NO_SPRINT) && enforcing(now) && now % 2 == 0)
            for (ServerPlayer p : players()) if (p.isSprinting()) verdict(level, p);
    }

    @Override
    public void onPlayerAction(ServerPlayer player, Action action) {
        if (!(player.level() instanceof ServerLevel level) || !enforcing(level.getGameTime())) return;
        // The switch covers every Action and maps each to one law; NO_SPRINT has no matching
        // action.
        Law law = switch (action) {
            case JUMP -> Law.NO_JUMP;
            case MELEE -> Law.NO_MELEE;
            case RANGED -> Law.NO_RANGED;
            case CONSUME -> Law.NO_CONSUME;
            case ABILITY -> Law.NO_ABILITIES;
        };
        if (active.contains(law)) verdict(level, player);
    }

    public void verdict(ServerLevel level, ServerPlayer p) {
        long now = level.getGameTime();
        Long last = lastVerdict.get(p.getUUID());
        // This per-player cooldown also stops the sprint poll from punishing the same run every
        // second tick.
        if (last != null && now - last < 20) return; // at most one verdict per second per player
        lastVerdict.put(p.getUUID(), now);
        verdicts++;
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) { bolt.moveTo(p.getX(), p.getY(), p.getZ()); bolt.setVisualOnly(true); level.addFreshEntity(bolt); }
        level.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 1, p.getZ(), 30, 0.3, 1.0, 0.3, 0.05);
        // Damage scales with the victim: a player with 20 max health takes 10 + 1.6 = 11.6.
        p.hurt(level.damageSources().indirectMagic(boss, boss), 10 + p.getMaxHealth() * 0.08f);
        // Amplifier 6 is Slowness VII, lasting 30 ticks, which nearly roots the player for a
        // second and a half.
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 6), boss);
        p.displayClientMessage(Component.translatable("message.lotm.boss.verdict").withStyle(ChatFormatting.RED), true);
        boss.heal(boss.getMaxHealth() * 0.01f);   // each verdict heals the boss
    }

    @Override
    public String debug() { return "decrees=" + decrees + " active=" + active + " verdicts=" + verdicts; }
}
