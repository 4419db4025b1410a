/*
 * Fires a volley of AbilityProjectile entities along the caster's look, all carrying the same
 * HitPayload and configured from the same params. When several are fired they fan out sideways at
 * evenly spaced yaw offsets with a slight vertical jitter; a single projectile with spread gets a
 * random tilt on every axis instead. Power scales the explosion (capped at 2x) and the launch
 * speed (capped at 1.6x). One sound plays per cast, not per projectile.
 */
package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.HitPayload;
import dev.dalnoren.ability.Params;
import dev.dalnoren.entity.AbilityProjectile;

import net.minecraft.world.phys.Vec3;

/** Generic data-driven projectile carrying a {@link HitPayload}. */
public class ProjectileEffect implements AbilityEffect {
    private final HitPayload payload;
    private final float speed;
    private final int count;
    private final float spread;
    private final boolean gravity, homing, pierce;
    private final float explosion;
    private final boolean breakBlocks;
    private final int life;
    private final String style, particle, sound;
    private final float size;
    private final int ricochet;

    public ProjectileEffect(Params p) {
        this.payload = new HitPayload(p);
        this.speed = p.f("speed", 1.6f);
        // Zero or negative counts still fire one projectile.
        this.count = Math.max(1, p.i("count", 1));
        // The spread is in degrees between neighbouring projectiles in a fan, so the default is 8
        // only for multi-shot.
        this.spread = p.f("spread", count > 1 ? 8f : 0f);
        this.gravity = p.b("gravity", false);
        this.homing = p.b("homing", false);
        this.pierce = p.b("pierce", false);
        this.explosion = p.f("explosion", 0f);
        this.breakBlocks = p.b("break_blocks", false);
        this.life = p.i("life", 60);
        this.style = p.s("style", "magic");
        this.particle = p.s("particle", "");
        this.sound = p.s("sound", "");
        this.size = p.f("size", 0.5f);
        this.ricochet = p.i("ricochet", 0);
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        Vec3 look = ctx.look();
        for (int i = 0; i < count; i++) {
            Vec3 dir = look;
            if (spread > 0 && count > 1) {
                // The offsets are centred on the look direction. With count 3 and spread 8 they
                // are -8, 0 and 8 degrees; with count 4 they are -12, -4, 4 and 12.
                double yaw = Math.toRadians((i - (count - 1) / 2.0) * spread);
                dir = rotateY(look, yaw).add(0, (ctx.level.random.nextDouble() - 0.5) * 0.04, 0).normalize();
            } else if (spread > 0) {
                // Each axis moves by up to ±spread×0.005 before normalizing, so spread 10 gives at
                // most ±0.05.
                dir = look.add((ctx.level.random.nextDouble() - 0.5) * spread * 0.01,
                        (ctx.level.random.nextDouble() - 0.5) * spread * 0.01,
                        (ctx.level.random.nextDouble() - 0.5) * spread * 0.01).normalize();
            }
            AbilityProjectile proj = new AbilityProjectile(ctx.level, ctx, payload);
            proj.configure(ctx.color(), style, particle, gravity, homing, pierce,
                    explosion * Math.min(2f, ctx.power), breakBlocks, life, size);
            proj.ricochet(ricochet);
            // Spawn point is 0.6 blocks out along the shot direction and 0.15 below the eye.
            Vec3 start = ctx.eye().add(dir.scale(0.6)).subtract(0, 0.15, 0);
            proj.setPos(start.x, start.y, start.z);
            // The multiplier is 0.85 + 0.15×power, capped at 1.6. Power 1 gives 1.0, power 3 gives
            // 1.3, and the cap is reached at power 5. Inaccuracy is 0 because spread is already
            // applied above.
            proj.shoot(dir.x, dir.y, dir.z, speed * Math.min(1.6f, 0.85f + 0.15f * ctx.power), 0f);
            ctx.level.addFreshEntity(proj);
        }
        Fx.play(ctx.level, ctx.caster.position(), Fx.sound(sound, Fx.styleSound(style)), 0.9f,
                0.9f + ctx.level.random.nextFloat() * 0.3f);
        return true;
    }

    /**
     * Rotates around the vertical axis in the x–z plane, keeping y and the horizontal length
     * unchanged.
     */
    private static Vec3 rotateY(Vec3 v, double rad) {
        double c = Math.cos(rad), s = Math.sin(rad);
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }

    @Override public boolean usableByMobs() { return true; }
    @Override public double mobRange() { return 20; }
}
