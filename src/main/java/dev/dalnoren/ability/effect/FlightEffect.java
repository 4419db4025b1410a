/*
 * Grants flight through FlightManager under the ability's id, either for a timed window on cast or
 * open-ended as a toggle. The grant is revoked when the toggle is switched off. Both paths use
 * enable, which records the grant and starts flight for players not already flying, and then play
 * the same buff visual and style sound.
 */
package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.FlightManager;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Params;
import dev.dalnoren.vfx.Vfx;

import net.minecraft.server.level.ServerPlayer;

/**
 * Grants real flight for a short window (or, as a toggle, until you switch it
 * off).
 */
public class FlightEffect implements AbilityEffect {
    private final float duration; // seconds
    private final String style;

    public FlightEffect(Params p) {
        this.duration = p.f("duration", 20f);
        this.style = p.s("style", "wind");
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        // Seconds become ticks at 20 per second, with power capped at 2; e.g. 20 seconds at power
        // 1.5 gives 600 ticks.
        enable(ctx, Math.round(duration * 20 * Math.min(2f, ctx.power)));
        visuals(ctx);
        return true;
    }

    @Override
    public boolean toggleOn(AbilityContext ctx) {
        // Integer.MAX_VALUE acts as an open-ended grant, which toggleOff revokes.
        enable(ctx, Integer.MAX_VALUE);
        visuals(ctx);
        return true;
    }

    @Override
    public void toggleTick(AbilityContext ctx) {
        if (ctx.caster instanceof ServerPlayer sp && FlightManager.isFlying(sp)) {
            Vfx.dash(ctx, sp.position(), sp.position().subtract(sp.getDeltaMovement().scale(4)));
        }
    }

    @Override
    public void toggleOff(AbilityContext ctx) {
        if (ctx.caster instanceof ServerPlayer sp) {
            FlightManager.revoke(sp, ctx.ability.id());
        }
    }

    private void visuals(AbilityContext ctx) {
        dev.dalnoren.vfx.Vfx.buff(ctx, ctx.caster);
        Fx.play(ctx.level, ctx.caster.position(), Fx.styleSound(style), 1f, 1.3f);
    }

    private static void enable(AbilityContext ctx, int ticks) {
        if (!(ctx.caster instanceof ServerPlayer sp)) return;
        FlightManager.grant(sp, ctx.ability.id(), ticks);
        // Creative and spectator players already have vanilla flight, so for them only the grant
        // is recorded.
        if (!FlightManager.isFlying(sp) && !sp.isCreative() && !sp.isSpectator()) {
            FlightManager.start(sp);
        }
    }
}
