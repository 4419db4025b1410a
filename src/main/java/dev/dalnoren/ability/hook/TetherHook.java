package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.ControlPolicy;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Marks;
import dev.dalnoren.config.LotmConfig;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Tethers the nearest hit targets to anchor blocks near them and pulls
 * them back whenever they stray beyond the tether radius.
 *
 * Each tether is a tracked entry that ends when the target dies, leaves
 * the level, teleports, or its anchor block breaks.
 */
public final class TetherHook implements AbilityHooks.AoeHook {

    @Override
    public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
        // The per-cast count is the smaller of the ability parameter and the config cap.
        int max = Math.min(c.p().i("max_tethers", 8), LotmConfig.maxTethersPerCast());
        float radius = c.p().f("tether_radius", 6f);
        int ticks = Math.round(c.p().f("tether_seconds", 10f) * 20);

        hit.stream()
                .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(center)))
                .limit(max)
                .forEach(t -> {
                    ControlPolicy.Result r = ControlPolicy.check(c, t, ControlPolicy.Kind.TETHER);
                    if (r.denied()) {
                        return;
                    }
                    BlockPos anchor = anchorNear(c.level, t.blockPosition());
                    if (anchor == null) {
                        return; // no anchor block nearby
                    }
                    // Already snared targets are held half as long again.
                    boolean snared = Marks.has(t, Marks.Mark.SNARED);
                    AbilityTracker.add(new Tether(c, t, anchor, radius * r.scale(),
                            r.ticks(snared ? ticks * 3 / 2 : ticks)));
                    // The mark is set after the tether is built, so only a later tether on the
                    // same target gets the longer hold.
                    Marks.apply(t, Marks.Mark.SNARED);
                });
    }

    /** Nearest block within 3 blocks with a sturdy top face and air above it. */
    @Nullable
    static BlockPos anchorNear(ServerLevel level, BlockPos at) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Scans a 7×7×7 cube of 343 positions.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-3, -3, -3), at.offset(3, 3, 3))) {
            if (level.getBlockState(p).isFaceSturdy(level, p, Direction.UP)
                    && level.getBlockState(p.above()).isAir()) {
                double d = p.distSqr(at);
                // d <= 9 trims the cube to a radius-3 sphere; strict < keeps the first position
                // found on ties.
                if (d < bestD && d <= 9) {
                    bestD = d;
                    best = p.immutable();
                }
            }
        }
        return best;
    }

    public static final class Tether extends AbilityTracker.Entry {
        private final LivingEntity target;
        private final BlockPos anchor;
        private final int color;
        private Vec3 last;

        Tether(AbilityContext c, LivingEntity target, BlockPos anchor, double radius, int ticks) {
            super(c.castId, c.caster, c.level, "tether",
                    Vec3.atCenterOf(anchor).add(0, 0.5, 0), radius, ticks);
            this.target = target;
            this.anchor = anchor;
            this.color = c.color();
            // Seeds teleport detection with the starting position.
            this.last = target.position();
            Fx.play(level, target.position(), SoundEvents.CHAIN_PLACE, 1f, 0.7f);
        }

        public BlockPos anchor() {
            return anchor;
        }

        public LivingEntity target() {
            return target;
        }

        @Override
        protected boolean tick(long gameTime) {
            // Ends when the target is gone or the anchor block no longer holds.
            if (!target.isAlive() || target.isRemoved() || target.level() != level) {
                return false;
            }
            // An unloaded anchor also ends the tether.
            if (!level.isLoaded(anchor) || !level.getBlockState(anchor).isFaceSturdy(level, anchor, Direction.UP)) {
                Fx.play(level, center, SoundEvents.CHAIN_BREAK, 1f, 0.8f);
                return false;
            }
            Vec3 pos = target.position();
            // More than 4 blocks in one tick counts as a teleport; the pull, at most 0.6, never
            // causes this.
            if (pos.distanceTo(last) > 4) {
                return false; // teleported: the tether breaks
            }
            // Updated every tick, before the every-other-tick skip, so detection never misses a
            // tick.
            last = pos;

            if (gameTime % 2 != 0) {
                return true;
            }
            Vec3 toAnchor = center.subtract(pos);
            double dist = toAnchor.length();
            if (dist > radius) {
                // Pull grows with the overshoot, capped.
                double pull = Math.min(0.6, (dist - radius) * 0.15);
                Vec3 v = target.getDeltaMovement();
                Vec3 dir = toAnchor.normalize();
                // Only cancel velocity pointing away from the anchor.
                double outward = v.dot(dir.scale(-1));
                if (outward > 0) {
                    v = v.add(dir.scale(outward));
                }
                target.setDeltaMovement(v.add(dir.scale(pull)));
                // Sends the new velocity to clients.
                target.hurtMarked = true;

                // Stop mob pathing while it is being pulled back.
                if (target instanceof Mob mob) {
                    mob.getNavigation().stop();
                }
            }
            if (gameTime % 6 == 0) {
                Fx.line(level, Fx.dust(color, 0.7f), center,
                        target.position().add(0, target.getBbHeight() * 0.5, 0), 0.6);
                if (dist > radius) {
                    Fx.burst(level, ParticleTypes.CRIT, target.position().add(0, 0.2, 0), 2, 0.2, 0);
                }
            }
            return true;
        }
    }
}
