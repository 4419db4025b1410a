package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.ControlPolicy;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.ability.Teleports;
import dev.dalnoren.ability.effect.AoeEffect;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.vfx.Vfx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Contained movement as a control effect. The caster places several anchors; entrapped creatures
 * are periodically moved between those anchors through the safe-teleport contract, and stay
 * inside the field until released.
 */
public final class LabyrinthHook implements AbilityHooks.AoeHook {
    /** One moving captive: its anchor and its release tick. */
    private static final class Lost {
        /**
         * Updated on every hop. It is also the key for releasing the captive when this anchor's
         * block breaks.
         */
        BlockPos anchor;
        final long until;
        /**
         * Stays 0 until the first teleport, so the target-clearing grace period only applies to
         * mobs that have been moved.
         */
        long graceUntil;
        Lost(BlockPos anchor, long until) { this.anchor = anchor; this.until = until; }
    }

    @Override
    public boolean repeatPayload() { return false; }

    @Override
    public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
        double r = AoeEffect.radiusOf(c);
        // Converts seconds to ticks. The default of 10 s gives 200 ticks.
        int lifetime = Math.round(c.p().f("duration", 10f) * 20);
        // Clamped to at least 2, because a field with fewer anchors is reverted below.
        int wanted = Math.max(2, c.p().i("anchors", 5));
        // The hop interval is floored at 10 ticks. The default of 2.5 s gives 50 ticks between
        // hops.
        Maze maze = new Maze(c, center, r, lifetime, Math.max(10,
            Math.round(c.p().f("hop_seconds", 2.5f) * 20)));
        // Tries at most six times per wanted anchor (5 anchors gives 30 tries), so the field can
        // end up with fewer anchors than requested.
        for (int i = 0; i < wanted * 6 && maze.anchors.size() < wanted; i++) {
            double a = c.level.random.nextDouble() * Math.PI * 2;
            // Anchors fall between 25% and 85% of the radius from the center.
            double d = r * (0.25 + c.level.random.nextDouble() * 0.6);
            BlockPos spot = ground(c.level, BlockPos.containing(center.x + Math.cos(a) * d, center.y, center.z + Math.sin(a) * d));
            if (spot == null || maze.anchors.contains(spot)) continue;
            // Each anchor is a temporary end rod; breaking it removes it from the maze.
            BlockPos at = spot;
            // The block outlives the field by 20 ticks, so anchors are still standing when onEnd
            // reverts the cast.
            var anchor = Scheduler.temp(c.level, at, Blocks.END_ROD.defaultBlockState(), lifetime + 20)
                .caster(c.caster).cast(c.castId).onBreak(maze::anchorBroken);
            // Only blocks that were actually placed become anchors.
            if (anchor.place()) maze.anchors.add(at);
        }
        // One live anchor is not a labyrinth: undo the cast.
        if (maze.anchors.size() < 2) { Scheduler.revertCast(c.level.getServer(), c.castId); return; }
        // Optional spatial partitions: temporary wall blocks laid out as a maze
        if (c.p().b("maze_walls", false)) {
            mazeWalls(c, center, r, lifetime + 20);
            for (LivingEntity t : hit) Statuses.set(t, "space_locked", lifetime, 1f);
        }
        for (LivingEntity t : hit) {
            ControlPolicy.Result res = ControlPolicy.check(c, t, ControlPolicy.Kind.TELEPORT);
            if (res.denied()) continue;
            // Captives are ones control policy allowed. Each starts on a random anchor, and its
            // release tick is the lifetime as adjusted by the policy.
            maze.lost.put(t, new Lost(maze.anchors.get(c.level.random.nextInt(maze.anchors.size())), c.level.getGameTime() + res.ticks(lifetime)));
        }
        AbilityTracker.add(maze);
    }

    /** Builds a grid of 3-block cells around the cast point and opens a two-block gap in every wall
     *  crossed by a randomized depth-first spanning tree, so all cells stay connected. */
    static void mazeWalls(AbilityContext c, Vec3 center, double r, int ticks) {
        // An r of 9 gives n = 6 cells, which is a 19 x 19 lattice of block columns.
        int n = Math.max(2, (int) (r * 2.0 / 3.0));        // grid cells across the field
        // Centers the grid on the cast point. With n = 6 the grid starts 9 blocks before it on
        // each axis.
        int x0 = Mth.floor(center.x) - n * 3 / 2, z0 = Mth.floor(center.z) - n * 3 / 2;
        int y = Mth.floor(center.y);
        boolean[][] open = new boolean[n * 3 + 1][n * 3 + 1];   // lattice columns left open as doors
        // depth-first spanning tree over the cells; each tree edge gets a door
        boolean[][] seen = new boolean[n][n];
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        // The tree grows from the middle cell, and every cell is reached from there.
        stack.push(new int[]{n / 2, n / 2}); seen[n / 2][n / 2] = true;
        int[][] dirs = {{1,0},{-1,0},{0,1},{0,-1}};
        while (!stack.isEmpty()) {
            int[] cell = stack.peek();
            List<int[]> next = new ArrayList<>();
            for (int[] d : dirs) {
                int i = cell[0] + d[0], j = cell[1] + d[1];
                if (i >= 0 && j >= 0 && i < n && j < n && !seen[i][j]) next.add(new int[]{i, j, d[0], d[1]});
            }
            if (next.isEmpty()) { stack.pop(); continue; }
            int[] go = next.get(c.level.random.nextInt(next.size()));
            // The wall between two cells lies on a multiple of 3. Moving +x uses the far wall of
            // the current cell, moving -x uses the near wall, and otherwise offset 1 is used to
            // start the door.
            int wx = cell[0] * 3 + (go[2] > 0 ? 3 : go[2] < 0 ? 0 : 1);
            int wz = cell[1] * 3 + (go[3] > 0 ? 3 : go[3] < 0 ? 0 : 1);
            // Opens the two interior blocks of that 3-block wall segment, at offsets 1 and 2.
            for (int k = 0; k < 2; k++) open[wx + (go[2] == 0 ? k : 0)][wz + (go[3] == 0 ? k : 0)] = true;
            seen[go[0]][go[1]] = true; stack.push(new int[]{go[0], go[1]});
        }
        BlockState wall = ModBlocks.SPATIAL_WALL.get().defaultBlockState();
        for (int gx = 0; gx <= n * 3; gx++) for (int gz = 0; gz <= n * 3; gz++) {
            // Walls stand on every third lattice line unless a door opened them. Columns outside
            // the radius circle are skipped.
            boolean isWall = (gx % 3 == 0 || gz % 3 == 0) && !open[gx][gz];
            double dx = x0 + gx + 0.5 - center.x, dz = z0 + gz + 0.5 - center.z;
            if (!isWall || dx * dx + dz * dz > r * r) continue;
            for (int h = 0; h < 3; h++) {
                BlockPos p = new BlockPos(x0 + gx, y + h, z0 + gz);
                // Only air is filled, so existing terrain is never replaced.
                if (c.level.getBlockState(p).isAir())
                    Scheduler.temp(c.level, p, wall, ticks)
                        .caster(c.caster).cast(c.castId).place();
            }
        }
    }

    /** Highest standing space (two air blocks over a sturdy floor) from 4 above to 6 below the position. */
    @Nullable
    static BlockPos ground(ServerLevel level, BlockPos p) {
        // Scans from top to bottom, so the highest valid spot wins.
        for (int dy = 4; dy >= -6; dy--) {
            BlockPos q = p.above(dy);
            if (level.getBlockState(q).isAir() && level.getBlockState(q.above()).isAir()
                    && level.getBlockState(q.below()).isFaceSturdy(level, q.below(), Direction.UP)) return q.immutable();
        }
        return null;
    }

    /** A player-owned contained movement field. */
    public static final class Maze extends AbilityTracker.Entry {
        final List<BlockPos> anchors = new ArrayList<>();
        final Map<LivingEntity, Lost> lost = new HashMap<>();
        private final int hopTicks;
        Maze(AbilityContext c, Vec3 center, double radius, int lifetime, int hopTicks) {
            super(c.castId, c.caster, c.level, "labyrinth", center, radius, lifetime);
            this.hopTicks = hopTicks;
        }

        public List<BlockPos> anchors() { return anchors; }
        public int lostCount() { return lost.size(); }

        void anchorBroken(BlockPos pos) {
            anchors.remove(pos);
            // Captives bound to the broken anchor are released.
            lost.values().removeIf(l -> l.anchor.equals(pos));
            Fx.play(level, Vec3.atCenterOf(pos), SoundEvents.GLASS_BREAK, 1, 0.6f);
            Vfx.shatter(level, Vec3.atCenterOf(pos), 0);
        }

        @Override protected boolean tick(long gameTime) {
            // Exits before the hop logic runs, because nextInt on an empty anchor list would
            // throw.
            if (anchors.isEmpty()) return false;
            if (gameTime % 20 == 0) for (BlockPos a : anchors) Vfx.fold(level, Vec3.atCenterOf(a), 0.7f, 0);
            lost.entrySet().removeIf(e -> {
                LivingEntity t = e.getKey(); Lost l = e.getValue();
                // A captive is dropped when it is dead, in another level, past its release tick,
                // or more than 1 block outside the radius.
                if (!t.isAlive() || t.level() != level || gameTime >= l.until || t.position().distanceTo(center) > radius + 1) return true;
                if (t instanceof Mob mob && gameTime < l.graceUntil) mob.setTarget(null);
                // Hops fire on the last tick of each period counted from creation. With hopTicks =
                // 50 that is at age 49, 99, and so on.
                if ((gameTime - createdAt) % hopTicks == hopTicks - 1) {
                    BlockPos next = anchors.get(level.random.nextInt(anchors.size()));
                    Vec3 spot = Teleports.safeSpot(level, t, Vec3.atBottomCenterOf(next).add(0, 0, 0));
                    // If the anchor's own block has no safe spot, the block above is tried
                    // instead.
                    if (spot == null) spot = Teleports.safeSpot(level, t, Vec3.atBottomCenterOf(next.above()));
                    // Spots outside the field are refused, which keeps captives inside it.
                    if (spot != null && spot.distanceTo(center) <= radius) {
                        Teleports.move(level, t, spot); l.anchor = next;
                        // Clear the mob's stale goal and give it a short grace window in which its
                        // target keeps being cleared after the teleport.
                        if (t instanceof Mob walker) { walker.getNavigation().stop(); walker.setTarget(null); l.graceUntil = gameTime + 20; }
                    }
                }
                return false;
            });
            return true;
        }

        /**
         * Reverts every temporary block placed under this cast id, which covers both anchors and
         * maze walls.
         */
        @Override protected void onEnd() { Scheduler.revertCast(level.getServer(), castId); }
    }
}
