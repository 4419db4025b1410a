/*
 * Throws a CreatureBoulder in an arc from near the top of the caster toward a preset target's
 * predicted position, or toward the look point when there is no target. The damage passes through
 * ctx.scaled, and the throw plays a ravager roar. Mobs may always use it, from 30 blocks.
 */
package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.Params;
import dev.dalnoren.entity.creature.CreatureBoulder;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class BoulderEffect implements AbilityEffect {
    private final float damage, radius, speed;
    private final boolean small;
    public BoulderEffect(Params p) {
        this.damage = p.f("damage", 6f);
        this.radius = p.f("radius", 2f);
        this.speed = p.f("speed", 1.1f);
        this.small = p.b("small", false);
    }
    @Override
    public boolean cast(AbilityContext ctx) {
        LivingEntity c = ctx.caster;
        LivingEntity target = ctx.presetTarget();
        // lead the target when there is one, otherwise aim at the look point
        Vec3 aim = target != null
                ? target.position().add(target.getDeltaMovement().scale(8.0))
                : ctx.lookPos(30.0);
        Vec3 fwd = Vec3.directionFromRotation(0f, c.getYRot());
        Vec3 start = new Vec3(c.getX(), c.getY() + c.getBbHeight() * 0.95, c.getZ())
                .add(fwd.scale(c.getBbWidth() * 0.6));
        Vec3 d = aim.subtract(start);
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        // flight time from the horizontal speed (at least 6 ticks); the vertical speed makes up for gravity over that time
        double t = Math.max(6.0, h / Math.max(0.3, speed));
        // The 0.025·t² term matches a steady downward pull of 0.05 per tick² over t ticks.
        // Example: h = 11 at speed 1.1 gives t = 10, so a target 2 blocks up needs vy = (2 + 2.5)
        // / 10 = 0.45.
        double vy = (d.y + 0.025 * t * t) / t;
        CreatureBoulder b = new CreatureBoulder(ctx.level, c, ctx.scaled(damage), radius,
                small ? 0.8f : 1.6f);
        b.setPos(start.x, start.y, start.z);
        b.setDeltaMovement(d.x / t, vy, d.z / t);
        ctx.level.addFreshEntity(b);
        ctx.level.playSound(null, c.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1f, 0.6f);
        return true;
    }
    @Override public boolean usableByMobs() { return true; }
    @Override public double mobRange() { return 30; }
}
