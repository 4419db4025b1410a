/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

final class Goals {
    private Goals() {
    }

    /** The nearest living entity of the class within range of the mob that passes the filter. */
    @Nullable
    static <T extends LivingEntity> T nearest(Mob mob, Class<T> type, double range, Predicate<? super T> filter) {
        T best = null;
        double bestDist = Double.MAX_VALUE;
        for (T e : mob.level().getEntitiesOfClass(type, mob.getBoundingBox().inflate(range, 4.0, range), filter::test)) {
            double d = mob.distanceToSqr(e);
            if (d <= range * range && d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /** A random spot within the horizontal and vertical reach of the mob's position. */
    static Vec3 randomPos(Mob mob, int horizontal, int vertical) {
        var r = mob.getRandom();
        return mob.position().add(r.nextInt(2 * horizontal + 1) - horizontal, r.nextInt(2 * vertical + 1) - vertical,
                r.nextInt(2 * horizontal + 1) - horizontal);
    }
}
