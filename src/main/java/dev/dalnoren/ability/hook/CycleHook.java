/*
 * On an area cast, snapshots the position, rotation and motion of up to max_targets targets
 * nearest the center that pass the rewind policy. A tracked Loop then periodically teleports each
 * one back to its snapshot. A temporary lodestone near the caster acts as the anchor: breaking it
 * ends the loop, and ending the loop reverts the block. Each mark expires on its own, and the loop
 * ends when no marks remain.
 */
package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.ControlPolicy;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.Teleports;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Marks each target's position, rotation and motion; at a fixed interval they snap back to it
 * (unless the spot no longer fits them). A lodestone anchor is placed next to the caster.
 */
public final class CycleHook implements AbilityHooks.AoeHook {

    record Mark(LivingEntity target, Vec3 pos, float yRot, float xRot, Vec3 motion, long until) {}

    @Override
    public boolean repeatPayload() {
        return false;
    }

    @Override
    public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
        int lifetime = Math.round(c.p().f("duration", 8f) * 20f);
        // The interval is at least 10 ticks. The default of 2 s gives 40.
        int every = Math.max(10, Math.round(c.p().f("rewind_seconds", 2f) * 20f));
        var loop = new Loop(c, center, lifetime, every);
        // Nearest targets are taken first, and at least one is kept even if max_targets is 0 or
        // negative.
        hit.stream()
                .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(center)))
                .limit(Math.max(1, c.p().i("max_targets", 8)))
                .forEach(t -> {
                    var access = ControlPolicy.check(c, t, ControlPolicy.Kind.REWIND);
                    if (access.denied()) return;
                    loop.marks.add(new Mark(t, t.position(), t.getYRot(), t.getXRot(),
                            t.getDeltaMovement(), c.level.getGameTime() + access.ticks(lifetime)));
                });
        // With no accepted targets, neither the lodestone nor the tracker is created.
        if (loop.marks.isEmpty()) return;
        // Temporary lodestone next to the caster; breaking it ends the loop.
        BlockPos spot = LabyrinthHook.ground(c.level, c.caster.blockPosition().offset(1, 0, 1));
        // The block lasts 20 ticks longer than the loop. The anchor is recorded only if placement
        // succeeded, so onEnd reverts only a block that was placed.
        if (spot != null && Scheduler.temp(c.level, spot, Blocks.LODESTONE.defaultBlockState(), lifetime + 20)
                .caster(c.caster).cast(c.castId).onBreak(p -> AbilityTracker.end(loop)).place()) {
            loop.anchor = spot;
        }
        AbilityTracker.add(loop);
    }

    static final class Loop extends AbilityTracker.Entry {
        final List<Mark> marks = new ArrayList<>();
        final int every;
        final int color;
        BlockPos anchor;

        Loop(AbilityContext c, Vec3 center, int lifetime, int every) {
            super(c.castId, c.caster, c.level, "loop_anchor", center, 0, lifetime);
            this.every = every;
            this.color = c.color();
        }

        @Override
        protected boolean tick(long gameTime) {
            // Marks are dropped for targets that died, changed level or reached their own expiry.
            marks.removeIf(mk -> !mk.target.isAlive() || mk.target.level() != level || gameTime >= mk.until);
            if (marks.isEmpty()) return false;
            if (gameTime % 10 == 0) {
                for (var mk : marks) Fx.burst(level, Fx.dust(color, 1.0f), mk.pos.add(0, 0.1, 0), 3, 0.3, 0);
                if (anchor != null) Fx.burst(level, ParticleTypes.REVERSE_PORTAL, Vec3.atCenterOf(anchor), 6, 0.3, 0.05);
            }
            // Rewinds run on the last tick of each interval. With every = 40, that is ages 39, 79,
            // 119 and so on, counted from createdAt.
            if ((gameTime - createdAt) % every != every - 1) return true;
            for (var m : marks) {
                LivingEntity t = m.target;
                // A saved spot that no longer fits the target skips only that target, for this
                // rewind.
                if (!Teleports.fits(level, t, m.pos)) continue;
                if (t instanceof ServerPlayer sp) {
                    sp.teleportTo(sp.serverLevel(), m.pos.x, m.pos.y, m.pos.z, m.yRot, m.xRot);
                } else {
                    t.moveTo(m.pos.x, m.pos.y, m.pos.z, m.yRot, m.xRot);
                    t.setYHeadRot(m.yRot);
                }
                // Fall distance is cleared so the snap back does not cause fall damage. The saved
                // motion is restored, and hurtMarked makes the new velocity reach clients.
                t.resetFallDistance();
                t.setDeltaMovement(m.motion);
                t.hurtMarked = true;
                Fx.play(level, m.pos, SoundEvents.ENDERMAN_TELEPORT, 0.5f, 0.6f);
                Fx.burst(level, ParticleTypes.REVERSE_PORTAL, m.pos.add(0, 1, 0), 12, 0.3, 0.05);
            }
            return true;
        }

        @Override
        protected void onEnd() {
            if (anchor != null) Scheduler.revertNow(level, anchor);
        }
    }
}
