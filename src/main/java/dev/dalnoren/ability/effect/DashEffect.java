/*
 * Launches the caster along a flattened look vector. It then schedules a per-tick callback that
 * keeps fall distance at zero, optionally clears weak blocks, draws a trail and applies the hit
 * payload to harmable entities near the caster. A UUID set created per cast and captured by that
 * callback makes each entity take the payload at most once per dash. The callback returns false
 * once the caster is dead.
 */
package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.HitPayload;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Scheduler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Dash — launches the caster in their facing direction and applies the hit
 * payload once to each entity they collide with during the dash window.
 * With break_weak, leaves, glass, fences and gates in the way are temporarily
 * broken.
 */
public class DashEffect implements AbilityEffect {
    private final HitPayload payload;
    private final float strength;
    private final int window;
    private final float upward;
    private final String style;
    private final String particle;
    private final String sound;
    private final boolean breakWeak;

    public DashEffect(Params p) {
        this.payload = new HitPayload(p);
        this.strength = p.f("strength", 1.6f);
        // Read from the "duration" key and passed to the scheduler as the repeat length of the
        // per-tick callback.
        this.window = p.i("duration", 12);
        this.upward = p.f("upward", 0.15f);
        this.style = p.s("style", "wind");
        this.particle = p.s("particle", "");
        this.sound = p.s("sound", "");
        this.breakWeak = p.b("break_weak", false);
    }

    /**
     * Checks the blocks at the caster's feet and head, plus the two blocks one movement step ahead
     * horizontally. Each leaf, fence, gate, glass block or pane is swapped for air through a
     * temporary scheduler placement with a duration argument of 200. The break effect only shows
     * when that placement succeeds.
     */
    private static void smashWeak(AbilityContext ctx) {
        BlockPos base = ctx.caster.blockPosition();
        Vec3 d = ctx.caster.getDeltaMovement();
        BlockPos ahead = net.minecraft.core.BlockPos.containing(
                ctx.caster.position().add(d.x, 0, d.z));
        for (BlockPos pos : new BlockPos[]{base, base.above(), ahead, ahead.above()}) {
            net.minecraft.world.level.block.state.BlockState s =
                    ctx.level.getBlockState(pos);
            if (s.is(net.minecraft.tags.BlockTags.LEAVES)
                    || s.is(net.minecraft.tags.BlockTags.FENCES)
                    || s.is(net.minecraft.tags.BlockTags.FENCE_GATES)
                    || s.is(net.neoforged.neoforge.common.Tags.Blocks.GLASS_BLOCKS)
                    || s.is(net.neoforged.neoforge.common.Tags.Blocks.GLASS_PANES)) {
                // Temporarily swap the block for air through the scheduler.
                if (Scheduler.temp(ctx.level, pos.immutable(),
                        net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
                        200).caster(ctx.caster).cast(ctx.castId).swap(true).place()) {
                    // Level event 2001 with the block state id plays the vanilla break particles
                    // and sound for the removed block.
                    ctx.level.levelEvent(2001, pos,
                            net.minecraft.world.level.block.Block.getId(s));
                }
            }
        }
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        // Vertical look is damped to 35% before normalising, so a steep look still sends the
        // caster mostly forward; upward is then added as a flat lift.
        Vec3 dir = ctx.look().multiply(1, 0.35, 1).normalize();
        // Strength scales from 0.85 by 0.15 per power and is capped at 1.8; e.g. power 1 gives
        // 1.6, power 3 gives 1.6 × 1.3 = 2.08, and from about power 6.33 the cap holds at 2.88.
        float s = strength * Math.min(1.8f, 0.85f + 0.15f * ctx.power);
        ctx.caster.setDeltaMovement(dir.scale(s).add(0, upward, 0));
        // Flags the entity so the new velocity is sent to the client; otherwise a player would not
        // see the launch.
        ctx.caster.hurtMarked = true;
        ctx.caster.resetFallDistance();

        // Created per cast and captured by the tick callback, so separate dashes never share their
        // hit records.
        Set<UUID> hit = new HashSet<>();
        ParticleOptions part = particle.isEmpty()
                ? Fx.styleParticle(style, ctx.color())
                : Fx.particle(particle, ctx.color());
        Fx.play(ctx.level, ctx.caster.position(),
                Fx.sound(sound, Fx.styleSound(style)), 1f, 0.8f);
        dev.dalnoren.vfx.Vfx.dash(ctx, ctx.caster.position(),
                ctx.caster.position().add(dir.scale(s * 4)));

        // Each tick of the dash: no fall damage, break weak blocks, hit each touched entity once.
        Scheduler.repeat(1, window, i -> {
            if (!ctx.caster.isAlive()) return false;
            ctx.caster.resetFallDistance();
            if (breakWeak) smashWeak(ctx);
            // The trail is redrawn every third tick, from three movement steps behind the caster
            // up to the caster.
            if (i % 3 == 0) {
                dev.dalnoren.vfx.Vfx.dash(ctx,
                        ctx.caster.position().subtract(ctx.caster.getDeltaMovement().scale(3)),
                        ctx.caster.position());
            }
            // The search box is the caster's bounding box grown by 1.2 blocks each way, excluding
            // the caster and anyone Allies.canHarm rejects.
            List<LivingEntity> knocked = ctx.level.getEntitiesOfClass(LivingEntity.class,
                    ctx.caster.getBoundingBox().inflate(1.2),
                    e -> e != ctx.caster && Allies.canHarm(ctx.caster, e));
            for (LivingEntity e : knocked) {
                if (hit.add(e.getUUID())) {
                    // The point one unit behind the caster along the dash direction is passed as
                    // the hit's source position.
                    payload.apply(ctx, e, ctx.caster,
                            ctx.caster.position().subtract(dir));
                }
            }
            return true;
        });
        return true;
    }

    /**
     * Mobs may cast the dash, and mobRange reports 8 for them.
     */
    @Override
    public boolean usableByMobs() {
        return true;
    }

    @Override
    public double mobRange() {
        return 8;
    }
}
