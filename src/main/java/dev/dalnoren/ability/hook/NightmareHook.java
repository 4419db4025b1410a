/*
 * Each pulse scans hostile mobs within the radius that the caster can harm, and acts only on those
 * standing in block light below 7. A mob that cannot see the caster only drops its pursuit of the
 * caster's side. A mob that can see the caster is sent once toward a random spot 8 blocks away and
 * marked with a short status. While that status lasts, later pulses only clear its target.
 */
package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.ability.effect.AoeEffect;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Confuses hostile mobs standing in darkness inside the area: they lose their target and are sent
 *  wandering toward a random false point. */
public final class NightmareHook implements AbilityHooks.AoeHook {
    private static final String FALSE_POINT = "nightmare_false_point";

    @Override public void onPulse(AbilityContext c, Vec3 center, boolean first, List<LivingEntity> hit) {
        double r = AoeEffect.radiusOf(c);
        // The box query covers a cube, so the distance check in the filter trims the result to a
        // sphere of radius r.
        for (Mob m : c.level.getEntitiesOfClass(Mob.class, new AABB(center, center).inflate(r),
                m -> m.isAlive() && m instanceof Enemy && Allies.canHarm(c.caster, m) && m.position().distanceTo(center) <= r)) {
            BlockPos at = m.blockPosition();
            // Only block light counts here. For example, a mob at block light 6 is acted on, while
            // one at 7 or more is skipped.
            if (c.level.getBrightness(LightLayer.BLOCK, at) >= 7) continue;
            // Out of sight of the caster: drop pursuit of the caster's side, leave other targets alone.
            LivingEntity target = m.getTarget();
            boolean huntingCaster = target == c.caster || (target != null && Allies.isAlly(c.caster, target));
            if (!m.hasLineOfSight(c.caster)) {
                // A mob that is chasing some other target keeps it.
                if (huntingCaster || target == null) {
                    m.setTarget(null);
                    m.getNavigation().stop();
                }
                continue;
            }
            // The 40-tick status lasts two seconds before a new false point can be chosen.
            if (!Statuses.has(m, FALSE_POINT)) {
                double a = c.level.random.nextDouble() * Math.PI * 2;
                Vec3 away = m.position().add(Math.cos(a) * 8, 0, Math.sin(a) * 8);
                m.setTarget(null); m.getNavigation().moveTo(away.x, away.y, away.z, 1f);
                Statuses.set(m, FALSE_POINT, 40, 1f);
            } else m.setTarget(null);
        }
    }
}
