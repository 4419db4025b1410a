package dev.dalnoren.entity.boss;

import dev.dalnoren.entity.BossCreature;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Rising Sea. From phase 2 a tide rises through the arena, the tideline climbing with each
 * phase. Players below it are slowed, weakened, lose air and take more damage from the boss;
 * from phase 3 strikes are also scheduled at every player's position.
 */
public class RisingSea extends BossMechanic {
    private static final double STEP = 1.6; // blocks of rising water per phase
    /**
     * Negative infinity keeps outgoing from amplifying anything before the first phase event.
     */
    private double tide = Double.NEGATIVE_INFINITY;
    private int submerged; // last count, shown in debug output

    public RisingSea(BossCreature boss) { super(boss); }

    private double tideLine() {
        // just below the home floor in phase 1, then STEP higher for each later phase
        return boss.home().getY() - 0.4 + (boss.getCurrentPhase() - 1) * STEP;
    }

    @Override
    public void onPhase(ServerLevel level, int phase) {
        // Set on every phase, so outgoing already uses the phase 1 line while tick does nothing.
        tide = tideLine();
        chat(net.minecraft.network.chat.Component
                .translatable("message.lotm.boss.rising_sea", boss.getDisplayName())
                .withStyle(net.minecraft.ChatFormatting.AQUA));
    }

    @Override
    public void tick(ServerLevel level) {
        if (boss.getCurrentPhase() < 2) return;
        tide = tideLine();
        long t = level.getGameTime();
        if (t % 6 == 0) {
            // splash and bubble particles scattered over the arena mark the surface
            double r = boss.arenaRadius();
            var c = net.minecraft.world.phys.Vec3.atBottomCenterOf(boss.home());
            for (int i = 0; i < 40; i++) {
                double a = level.random.nextDouble() * Math.PI * 2;
                // The square root spreads particles evenly over the disc's area rather than
                // bunching them at the centre.
                double d = Math.sqrt(level.random.nextDouble()) * r;
                level.sendParticles(i % 3 == 0
                                ? net.minecraft.core.particles.ParticleTypes.SPLASH
                                : net.minecraft.core.particles.ParticleTypes.BUBBLE_POP,
                        c.x + Math.cos(a) * d, tide, c.z + Math.sin(a) * d, 1, 0.1, 0, 0.1, 0);
            }
        }
        if (t % 10 == 0) {
            submerged = 0;
            for (var p : players()) {
                // Feet must be more than 0.2 below the surface.
                if (p.getY() < tide - 0.2) {
                    submerged++;
                    p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 30, 1, false, false));
                    p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.WEAKNESS, 30, 0, false, false));
                    // drain air while below the tide
                    p.setAirSupply(Math.max(-19, p.getAirSupply() - 30));
                }
            }
        }
        // phase 3+: strikes at every player's position
        int interval = boss.getCurrentPhase() >= 4 ? 60 : 100;
        // Counted on absolute game time, like the other intervals.
        if (boss.getCurrentPhase() >= 3 && t % interval == 0) {
            for (var p : players()) scheduleStrike(level, p.position(), 24, 22f, 2.5f);
        }
    }

    @Override
    public float outgoing(LivingEntity victim) {
        // victims below the tide take more damage
        return victim.getY() < tide - 0.2 ? 1.25f : 1.0f;
    }

    @Override
    public String debug() {
        return String.format("tide=%.1f submerged=%d", tide, submerged);
    }
}
