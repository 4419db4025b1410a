/*
 * Tracks per-player despair stacks in two UUID-keyed maps. onHit counts boss hits, at most one per
 * 10 ticks, and reaching MAX applies the break and clears the player's stacks. tick removes one
 * stack every 120 ticks from players not hit during the last 120. Separately, the first phase of 4
 * or more starts a one-time ring. Its radius is recomputed from elapsed time, and it draws flames
 * and damages players outside it once a second.
 */
package dev.dalnoren.entity.boss;

import dev.dalnoren.entity.BossCreature;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The boss's hits stack despair on players; at {@link #MAX} stacks they break:
 * blindness, weakness, slowness, and a heal for the boss. From phase 4 a ring of
 * fire closes in around the arena centre and burns players outside it.
 */
public class Despair extends BossMechanic {
    public static final int MAX = 5;

    private final Map<UUID, Integer> stacks = new HashMap<>();
    private final Map<UUID, Long> lastHit = new HashMap<>();
    /**
     * Stays -1 until the ring starts; afterwards it holds the game time the ring started.
     */
    private long ringStart = -1;
    public int breaks;

    public Despair(BossCreature boss) {
        super(boss);
    }

    @Override
    public void onHit(LivingEntity victim, float amount) {
        if (!(victim instanceof ServerPlayer p)) return;
        long now = p.level().getGameTime();
        Long last = lastHit.get(p.getUUID());
        // Hits landing within 10 ticks of the last counted one add nothing, so a multi-hit attack
        // adds one stack.
        if (last != null && now - last < 10) return; // stacks are hits, not ticks
        lastHit.put(p.getUUID(), now);
        // merge returns the updated count, starting at 1 for a player without stacks.
        int n = stacks.merge(p.getUUID(), 1, Integer::sum);
        if (n >= MAX) {
            stacks.remove(p.getUUID());
            breaks++;
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0), boss);
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1), boss);
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1), boss);
            boss.heal(boss.getMaxHealth() * 0.02f);
            p.displayClientMessage(Component.translatable("message.lotm.boss.despair_break").withStyle(ChatFormatting.DARK_RED), false);
            ((ServerLevel) p.level()).sendParticles(ParticleTypes.SQUID_INK, p.getX(), p.getY() + 1, p.getZ(), 30, 0.4, 0.6, 0.4, 0.02);
        } else {
            p.displayClientMessage(Component.translatable("message.lotm.boss.despair", n, MAX).withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    @Override
    public void onPhase(ServerLevel level, int phase) {
        // The ringStart check means later phase changes never restart or reset the ring.
        if (phase >= 4 && ringStart < 0) {
            ringStart = level.getGameTime();
            chat(Component.translatable("message.lotm.boss.calamity_ring", boss.getDisplayName()).withStyle(ChatFormatting.RED));
        }
    }

    /// Shrinks from the arena radius to 9 blocks over 1200 ticks.
    private double ringRadius(long now) {
        double full = boss.arenaRadius();
        double t = Math.min(1.0, (now - ringStart) / 1200.0);
        // The shrink is linear: with a 30-block arena, 600 ticks in gives 30 - 21 × 0.5 = 19.5,
        // and from 1200 ticks on the radius stays at 9.
        return full - (full - 9.0) * t;
    }

    @Override
    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        if (now % 120 == 0) { // decay: stacks need sustained pressure
            // A stack decays only if no hit landed in the last 120 ticks, and each check removes
            // just one, so four held stacks need about 24 quiet seconds to clear.
            stacks.replaceAll((id, n) -> now - lastHit.getOrDefault(id, 0L) >= 120 ? n - 1 : n);
            stacks.values().removeIf(n -> n <= 0);
        }
        if (ringStart < 0) return;
        double r = ringRadius(now);
        Vec3 c = Vec3.atBottomCenterOf(boss.home());
        if (now % 4 == 0) { // the ring of fire particles
            // Particle count scales with circumference: a 20-block radius draws 100 flames.
            int n = (int) (r * 5);
            for (int i = 0; i < n; i++) {
                double a = i * Math.PI * 2 / n + now * 0.02;
                level.sendParticles(ParticleTypes.FLAME, c.x + Math.cos(a) * r, c.y + 0.3 + level.random.nextDouble(),
                        c.z + Math.sin(a) * r, 1, 0, 0.1, 0, 0.01);
            }
        }
        if (now % 20 == 0) for (ServerPlayer p : players()) {
            double dx = p.getX() - c.x, dz = p.getZ() - c.z;
            // Only horizontal distance counts, so height gives no escape; comparing squared values
            // avoids a square root.
            if (dx * dx + dz * dz > r * r) {
                p.igniteForSeconds(3);
                p.hurt(level.damageSources().indirectMagic(boss, boss), 8);
            }
        }
    }

    @Override
    public String debug() {
        return "stacks=" + stacks.values() + " breaks=" + breaks
                + (ringStart >= 0 ? String.format(" ring=%.1f", ringRadius(boss.level().getGameTime())) : "");
    }
}
