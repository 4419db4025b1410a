/*
 * Target hook that checks the ring control policy before a hit and, after it, starts a tracked
 * Ring at the target's position. The ring reapplies the configured effects every 20 ticks while
 * the target stands inside it. Its lifetime is the policy-adjusted ring_seconds, plus 80 ticks for
 * dazed targets. The ring stops early if the target dies or changes level.
 */
package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.ControlPolicy;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Marks;
import dev.dalnoren.ability.Params;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Places a ring around the target that keeps refreshing its effects while the target stays
 * inside. Dazed targets are held for longer.
 */
public final class ChessRingHook implements AbilityHooks.TargetHook {

    @Override
    public boolean beforeHit(AbilityContext c, LivingEntity target) {
        // The hit is refused whenever the policy denies a ring on this target.
        var denied = ControlPolicy.peek(c, target, ControlPolicy.Kind.RING);
        return !denied.denied();
    }

    @Override
    public boolean applyPayload(AbilityContext c, LivingEntity target) {
        return false;
    }

    @Override
    public void afterHit(AbilityContext c, LivingEntity target) {
        var access = ControlPolicy.check(c, target, ControlPolicy.Kind.RING);
        if (access.denied()) return;
        // The default of 16 s is 320 ticks before policy adjustment. A dazed target adds 80 ticks
        // (4 s), giving 400 if the policy leaves the time unchanged.
        int ticks = access.ticks(Math.round(c.p().f("ring_seconds", 16f) * 20f))
                + (Marks.has(target, Marks.Mark.DAZED) ? 80 : 0);
        var ring = new Ring(c, target, c.p().f("ring_radius", 4f), ticks, access.weakened());
        // The effects are applied at once, so the target does not wait for the first 20-tick
        // refresh.
        ring.refresh();
        AbilityTracker.add(ring);
        if (target instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.translatable("message.lotm.chess_ring")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    static final class Ring extends AbilityTracker.Entry {
        private final LivingEntity target;
        private final List<Params.EffectSpec> effects;
        private final boolean weakened;
        private final int color;

        Ring(AbilityContext c, LivingEntity target, double radius, int ticks, boolean weakened) {
            super(c.castId, c.caster, c.level, "ring", target.position(), radius, ticks);
            this.target = target;
            this.effects = c.p().effects("effects");
            this.weakened = weakened;
            this.color = c.color();
        }

        boolean inside() {
            Vec3 p = target.position();
            // Horizontal distance is measured against the radius, and height must be within 4
            // blocks. The center stays at the cast position, so a target that walks out stops
            // being refreshed.
            return p.multiply(1, 0, 1).distanceTo(center.multiply(1, 0, 1)) <= radius
                    && Math.abs(p.y - center.y) < 4;
        }

        void refresh() {
            for (var e : effects) {
                // A weakened ring lowers each amplifier by one, never below 0.
                int amp = Math.max(0, e.amplifier() - (weakened ? 1 : 0));
                // Each application lasts 60 ticks, longer than the 20-tick refresh, so the effects
                // stay on without a gap while the target is inside. They run out within 3 s after
                // it leaves.
                target.addEffect(new MobEffectInstance(e.effect(), 60, amp, false, true, true), owner);
            }
        }

        @Override
        protected boolean tick(long gameTime) {
            // Returning false here ends the ring once the target is dead or in another level.
            if (!target.isAlive() || target.level() != level) return false;
            if (gameTime % 10 == 0) {
                Fx.ring(level, Fx.dust(color, 1.0f), center.add(0, 0.1, 0), radius, 28);
                Fx.ring(level, Fx.dust(0x202020, 1.0f), center.add(0, 0.1, 0), radius - 0.4, 24);
            }
            if (gameTime % 20 == 0 && inside()) refresh();
            return true;
        }
    }
}
