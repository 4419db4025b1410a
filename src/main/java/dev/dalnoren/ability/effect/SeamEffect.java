/*
 * Opens a line segment from just below the eye to a point along the look. Projectiles within width
 * of it are discarded, and living entities touching it receive the HitPayload. An immediate
 * full-strength cut is followed by scheduled pulses every 5 ticks. Later pulses damage only on
 * game ticks divisible by 10, at a third of the damage. The visual and the closing chime are timed
 * to the same (pulses + 1) × 5 ticks. cut lowers damageScale on the shared context and restores it
 * before returning.
 */
package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.HitPayload;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.vfx.Vfx;

import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Opens a seam along the look line that removes projectiles crossing it and hits entities touching it. */
public class SeamEffect implements AbilityEffect {
    private final HitPayload payload;
    private final double length;
    private final double width;
    private final float duration;

    public SeamEffect(Params p) {
        this.payload = new HitPayload(p);
        this.length = p.f("length", 12);
        this.width = p.f("width", 1.2f);
        this.duration = p.f("duration", 3);
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        Vec3 from = ctx.eye().subtract(0, 0.3, 0);
        // Reach is scaled by 0.8 + 0.2×power, capped at 1.6. Power 1 gives 12 blocks, and power 4
        // and above gives 19.2.
        Vec3 to = ctx.lookPos(length * Math.min(1.6f, 0.8f + 0.2f * ctx.power));
        // Four pulses per second. For example, 3 s gives 12 pulses, and a tiny duration still
        // gives 1.
        int pulses = Math.max(1, Math.round(duration * 4));
        Vfx.seam(ctx.level, from, to, (pulses + 1) * 5, ctx.color());
        // chime when the seam closes
        Scheduler.later((pulses + 1) * 5, () ->
                Fx.play(ctx.level, from, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.5f));
        // The first pass uses the full damageScale.
        cut(ctx, from, to, true);
        Scheduler.repeat(5, pulses, i -> {
            cut(ctx, from, to, false);
            return true;
        });
        return true;
    }

    private void cut(AbilityContext ctx, Vec3 a, Vec3 b, boolean first) {
        // The box is only a coarse prefilter; near does the exact distance-to-segment test.
        AABB box = new AABB(a, b).inflate(width);
        // projectiles are removed every pulse; entities are hit on the first pass, and later
        // only on game ticks divisible by 10, at a third of the damage
        for (Projectile p : ctx.level.getEntitiesOfClass(Projectile.class, box,
                p -> near(p.position(), a, b))) {
            Vfx.fold(ctx.level, p.position(), 0.7f, ctx.color());
            p.discard();
        }
        if (!first && ctx.level.getGameTime() % 10 != 0) return;
        float scale = ctx.damageScale;
        // damageScale lives on the shared context, so it is saved, cut to a third for later
        // pulses, and restored in the finally block, even if a payload throws.
        ctx.damageScale = first ? scale : scale / 3;
        try {
            List<LivingEntity> hit = ctx.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e != ctx.caster && e.isAlive() && near(e.getBoundingBox().getCenter(), a, b));
            for (LivingEntity e : hit) payload.apply(ctx, e, ctx.caster, a);
        } finally {
            ctx.damageScale = scale;
        }
    }

    private boolean near(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        // t is where p projects onto the segment, clamped so the nearest point stays between a and
        // b. The 1e-6 floor avoids division by zero when a equals b. For example, with a=(0,0,0),
        // b=(10,0,0) and p=(12,1,0), t clamps to 1, the distance to b is about 2.24, and p is not
        // near at width 1.2.
        double t = Math.max(0, Math.min(1, p.subtract(a).dot(ab) / Math.max(1e-6, ab.lengthSqr())));
        return p.distanceTo(a.add(ab.scale(t))) <= width;
    }

    @Override public boolean usableByMobs() { return true; }
    /**
     * Uses the base length, not the power-scaled reach.
     */
    @Override public double mobRange() { return length; }
}
