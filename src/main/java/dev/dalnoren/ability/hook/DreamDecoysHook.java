/*
 * On an area cast, spawns up to the capped decoy count at random ground spots in the area, each
 * disguised as the block beneath its spot. It then starts a Lure over the decoys that were made,
 * with a 200-tick lifetime and a 40-tick hold per mob.
 */
package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.effect.AoeEffect;
import dev.dalnoren.entity.AbilityDecoy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Spawns decoys disguised as the ground block around the center and lures nearby mobs to them. */
public final class DreamDecoysHook implements AbilityHooks.AoeHook {

    @Override
    public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
        int n = Decoys.cap(c.p().i("decoys", 6));
        if (n <= 0) return;
        double r = AoeEffect.radiusOf(c);
        int lifetime = 200;
        List<AbilityDecoy> made = new ArrayList<>();
        // Up to four tries are made per wanted decoy. For example, n = 6 allows 24 tries, and any
        // that fail are simply not made.
        for (int attempt = 0; attempt < n * 4 && made.size() < n; attempt++) {
            double a = c.level.random.nextDouble() * Math.PI * 2;
            // Each spot lies 30–90% of the radius from the center, in a random direction.
            double d = r * (0.3 + c.level.random.nextDouble() * 0.6);
            BlockPos spot = LabyrinthHook.ground(c.level, BlockPos.containing(
                    center.x + Math.cos(a) * d, center.y, center.z + Math.sin(a) * d));
            if (spot == null) continue;
            BlockState look = c.level.getBlockState(spot.below());
            // Only blocks drawn as a normal model are used as the picture; other spots are
            // skipped.
            if (look.getRenderShape() != RenderShape.MODEL) continue;
            AbilityDecoy decoy = Decoys.spawn(c, Vec3.atBottomCenterOf(spot), lifetime, null, look);
            if (decoy != null) made.add(decoy);
        }
        // No lure is started when no decoy could be spawned.
        if (!made.isEmpty()) {
            AbilityTracker.add(new Decoys.Lure(c, center, r, made, lifetime, 40));
        }
    }
}
