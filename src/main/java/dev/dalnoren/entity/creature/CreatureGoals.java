/*
 * AI goals for LotmCreature that coordinate through counters on the creature rather than through
 * each other. ChaseGoal and KiteGoal stand down while retreatTicks is positive, which lets
 * RetreatGoal run. CircleGoal starts only when engageTicks is zero and sets engageTicks again when
 * it stops, and ChaseGoal's tick counts it down. CastGoal claims only LOOK, so a cast can run
 * while a movement goal keeps steering. Every movement goes through moveToward and every swing
 * through startMelee, with melee gated on isAttacking and isCasting so the two never overlap.
 */
package dev.dalnoren.entity.creature;

import dev.dalnoren.data.CreatureCatalog;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Reusable behaviors. Each reads the creature's data fields at runtime; none hardcode a species. */
public final class CreatureGoals {

    private CreatureGoals() {}

    /**
     * False for a missing or dead target and for creative or spectator players, so every goal
     * drops such targets the same way.
     */
    static boolean validTarget(LotmCreature c) {
        LivingEntity t = c.getTarget();
        return t != null && t.isAlive() && !(t instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    /** Starts a picked ability cast against the target and runs until the cast ends. */
    public static class CastGoal extends Goal {
        private final LotmCreature c;
        /**
         * Chosen in canUse and consumed by start in the same goal-selection pass, so start always
         * gets a non-null pick.
         */
        private CreatureCatalog.AbilityUse pick;

        public CastGoal(LotmCreature c) {
            this.c = c;
            // LOOK only, so a movement goal holding MOVE keeps running during the cast.
            setFlags(EnumSet.of(Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The isCasting check stops a second cast from being picked while one is in progress.
            if (!c.canAct() || c.isCasting() || !validTarget(c)) { return false; }
            pick = c.pickCast(c.getTarget());
            return pick != null;
        }

        @Override public void start() { c.beginCast(pick, c.getTarget()); }

        /**
         * Ends only when the creature says the cast is over; a target that dies mid-cast does not
         * cut it short.
         */
        @Override public boolean canContinueToUse() { return c.isCasting(); }

        @Override public boolean requiresUpdateEveryTick() { return true; }
    }

    /** Engage: face the target, close to melee range and swing when in reach. */
    public static class ChaseGoal extends Goal {
        private final LotmCreature c;
        /**
         * Countdown to the next path request; start zeroes it so the first tick paths at once.
         */
        private int repath;

        public ChaseGoal(LotmCreature c) {
            this.c = c;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override public boolean canUse() {
            // A positive retreatTicks hands movement over to RetreatGoal.
            return c.canAct() && validTarget(c) && !c.isRooted() && c.retreatTicks <= 0;
        }

        @Override public boolean canContinueToUse() { return canUse(); }

        @Override public void start() { repath = 0; }

        @Override public void stop() { c.getNavigation().stop(); }

        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            LivingEntity t = c.getTarget();
            if (t == null) { return; }
            c.getLookControl().setLookAt(t, 30, 30);
            if (--repath <= 0) {
                // Paths are refreshed every 4 to 9 ticks rather than every tick; requests are
                // skipped while a melee attack is running.
                repath = 4 + c.getRandom().nextInt(6);
                if (!c.isAttacking()) {
                    // Walkers close in faster, 1.15 against 1.0 for fliers.
                    c.moveToward(t, c.flies() ? 1.0 : 1.15);
                }
            }
            // Counts down the lockout that CircleGoal.stop sets, so circling can start again once
            // it reaches zero.
            if (c.engageTicks > 0) { c.engageTicks--; }
            // Swing whenever the target is in reach and visible and no attack or cast is running.
            if (!c.isAttacking() && !c.isCasting() && c.isWithinMeleeAttackRange(t) && c.hasLineOfSight(t)) {
                c.startMelee(t);
            }
        }
    }

    /** Orbit the target at the given radius for a while, then hold off engaging again for a bit. */
    public static class CircleGoal extends Goal {
        private final LotmCreature c;
        /**
         * Also sets the engage range: canUse refuses when the target is over 3 × radius away, e.g.
         * 12 blocks for radius 4.
         */
        private final float radius;
        /**
         * Radians around the target, using the same atan2(z, x) convention as the cos/sin
         * placement in tick.
         */
        private double angle;
        private int dir;

        public CircleGoal(LotmCreature c, float radius) {
            this.c = c;
            this.radius = radius;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (!c.canAct() || !validTarget(c) || c.isRooted() || c.engageTicks > 0 || c.isAttacking()) { return false; }
            if (c.distanceTo(c.getTarget()) > radius * 3) { return false; }
            // Picks a 30 to 79 tick circling spell unless one is still counting down.
            if (c.circleTicks <= 0) { c.circleTicks = 30 + c.getRandom().nextInt(50); }
            return true;
        }

        @Override public boolean canContinueToUse() { return c.canAct() && validTarget(c) && c.circleTicks > 0 && !c.isRooted(); }

        @Override
        public void start() {
            LivingEntity t = c.getTarget();
            // Starts from the creature's current bearing so the first orbit point lies beside it
            // instead of across the circle.
            angle = Math.atan2(c.getZ() - t.getZ(), c.getX() - t.getX());
            dir = c.getRandom().nextBoolean() ? 1 : -1;
        }

        /**
         * Every exit, including loss of the target, arms a 50 to 109 tick lockout that keeps
         * canUse false until it runs out.
         */
        @Override public void stop() { c.circleTicks = 0; c.engageTicks = 50 + c.getRandom().nextInt(60); }

        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            LivingEntity t = c.getTarget();
            if (t == null) { return; }
            c.circleTicks--;
            // 0.07 rad per tick is about 4°, so a full orbit takes about 90 ticks.
            angle += dir * 0.07;
            // Fliers orbit 2 to 4 blocks above the target, bobbing on a sine of their age.
            double y = t.getY() + (c.flies() ? 3.0 + Math.sin(c.tickCount * 0.1) : 0.0);
            double x = t.getX() + Math.cos(angle) * radius;
            double z = t.getZ() + Math.sin(angle) * radius;
            // The orbit point moves every tick, but a new move order is issued only every fifth
            // tick.
            if (c.tickCount % 5 == 0) {
                c.moveToward(x, y, z, 1.05);
            }
            c.getLookControl().setLookAt(t, 30, 30);
        }
    }

    /** Hold a distance band: back off when too close, close in when too far or out of sight, strafe otherwise. */
    public static class KiteGoal extends Goal {
        private final LotmCreature c;
        /**
         * Distance band in blocks: closer than min backs off, farther than max or out of sight
         * closes in.
         */
        private final float min;
        private final float max;
        private int strafeDir = 1;
        private int strafeTicks;

        public KiteGoal(LotmCreature c, float min, float max) {
            this.c = c;
            this.min = min;
            this.max = max;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override public boolean canUse() { return c.canAct() && validTarget(c) && !c.isRooted() && c.retreatTicks <= 0; }

        @Override public boolean canContinueToUse() { return canUse(); }

        @Override public void stop() { c.getNavigation().stop(); c.getMoveControl().strafe(0, 0); }

        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            LivingEntity t = c.getTarget();
            if (t == null) { return; }
            double d = c.distanceTo(t);
            boolean sight = c.hasLineOfSight(t);
            c.getLookControl().setLookAt(t, 30, 30);
            // Melee is checked every tick, not only on the slower repositioning beat below.
            if (c.isWithinMeleeAttackRange(t) && !c.isAttacking() && !c.isCasting()) { c.startMelee(t); }
            // Movement orders run only every fifth tick, which also slows the strafe countdown
            // below.
            if (c.tickCount % 5 != 0) { return; }
            if (d < min) {
                // Too close: back away
                Vec3 away = c.position().subtract(t.position()).multiply(1, 0, 1).normalize();
                // The destination is 5 blocks straight away from the target on the horizontal
                // plane; fliers also aim 3 blocks above the target.
                Vec3 dest = c.position().add(away.scale(5));
                c.moveToward(dest.x, c.flies() ? t.getY() + 3 : dest.y, dest.z, 1.2);
            } else if (d > max || !sight) {
                c.moveToward(t, 1.0); // close the gap
            } else {
                // In the band: strafe
                if (--strafeTicks <= 0) {
                    strafeTicks = 6 + c.getRandom().nextInt(10);
                    strafeDir = c.getRandom().nextBoolean() ? 1 : -1;
                }
                Vec3 to = t.position().subtract(c.position()).multiply(1, 0, 1).normalize();
                // (-z, x) is the horizontal direction to the target turned 90°; strafeDir picks
                // the side and the step is 3 blocks.
                Vec3 side = new Vec3(-to.z, 0, to.x).scale(strafeDir * 3);
                Vec3 dest = c.position().add(side);
                c.moveToward(dest.x, c.flies() ? t.getY() + 2.5 : dest.y, dest.z, 0.9);
            }
        }
    }

    /** While retreatTicks is set, move away from the target. */
    public static class RetreatGoal extends Goal {
        private final LotmCreature c;

        public RetreatGoal(LotmCreature c) {
            this.c = c;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override public boolean canUse() { return c.retreatTicks > 0 && validTarget(c) && c.canAct(); }

        @Override public boolean canContinueToUse() { return canUse(); }

        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            // Orders are reissued every fifth tick; canUse has already ensured the target is
            // non-null.
            if (c.tickCount % 5 != 0) { return; }
            LivingEntity t = c.getTarget();
            Vec3 away = c.position().subtract(t.position()).multiply(1, 0, 1);
            // Standing on the target leaves no direction to flee, so +X is used.
            if (away.lengthSqr() < 0.01) { away = new Vec3(1, 0, 0); }
            // Flees 8 blocks per order; fliers also climb to 6 above the target.
            Vec3 dest = c.position().add(away.normalize().scale(8));
            c.moveToward(dest.x, c.flies() ? t.getY() + 6 : dest.y, dest.z, 1.3);
        }
    }

    /** Idle wandering to a random nearby spot while there is no target. */
    public static class DriftGoal extends Goal {
        private final LotmCreature c;
        private Vec3 dest;
        private int ticks;

        public DriftGoal(LotmCreature c) {
            this.c = c;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // A 1-in-30 roll per check keeps idle wandering occasional.
            if (!c.canAct() || c.getTarget() != null || c.getRandom().nextInt(30) != 0) { return false; }
            // Picks a spot up to 8 blocks away horizontally and 2 vertically.
            double x = c.getX() + (c.getRandom().nextDouble() - 0.5) * 16;
            double z = c.getZ() + (c.getRandom().nextDouble() - 0.5) * 16;
            double y = c.getY() + (c.getRandom().nextDouble() - 0.5) * 4;
            // Settle the height just above the first solid block found below.
            BlockPos ground = BlockPos.containing(x, c.getY() + 2, z);
            // Scans down 10 blocks from 2 above the creature; if nothing solid is found, the
            // random height picked above stands.
            for (int i = 0; i < 10; i++) {
                // Puts the destination 1 to 3 blocks above the first non-air block.
                if (!c.level().getBlockState(ground.below()).isAir()) { y = ground.getY() + 1 + c.getRandom().nextDouble() * 2; break; }
                ground = ground.below();
            }
            // Only phasing creatures may pick a destination inside a block.
            if (!"phase".equals(c.move())
                    && !c.level().getBlockState(BlockPos.containing(x, y, z)).isAir()) { return false; }
            dest = new Vec3(x, y, z);
            return true;
        }

        @Override public void start() { ticks = 0; c.moveToward(dest.x, dest.y, dest.z, 0.7); }

        /**
         * The tick counter is advanced here, so the goal gives up after 100 checks, on gaining a
         * target, or within √1.5 ≈ 1.22 blocks of the spot.
         */
        @Override
        public boolean canContinueToUse() { return ++ticks < 100 && c.getTarget() == null && c.position().distanceToSqr(dest) > 1.5; }

        @Override
        public void tick() {
            // Reissues the move every 20 ticks in case the first path request was dropped.
            if (ticks % 20 == 0) { c.moveToward(dest.x, dest.y, dest.z, 0.7); }
            c.getLookControl().setLookAt(dest.x, dest.y, dest.z);
        }

        @Override public void stop() { c.getNavigation().stop(); }
    }

    /**
     * Returns radians measured with atan2(z, x), the same convention CircleGoal uses for its orbit
     * angle.
     */
    static double horizontalAngle(Vec3 v) { return Mth.atan2(v.z, v.x); }
}
