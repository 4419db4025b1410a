/*
 * Casts a straight beam from the caster's eyes along the look direction, trimmed by a block
 * raycast to the first collider. Entities whose inflated boxes the segment crosses are sorted
 * nearest first and given the payload. The final stop point then drives the element's block
 * reaction, the beam visual, an optional particle line and an optional visual lightning bolt.
 * Settings are read once in the constructor, and cast keeps no state between calls.
 */
package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.HitPayload;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Reactions;
import dev.dalnoren.vfx.Vfx;

import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** a line from the eyes to the first block in range: entities along it get the payload, nearest first */
public class BeamEffect implements AbilityEffect {
    private final HitPayload payload;
    private final double range;
    private final double width;
    private final boolean pierce;
    /** a visual lightning bolt falls where the beam ends */
    private final boolean strike;
    private final String style;
    private final String particle;
    private final String sound;
    public BeamEffect(Params p) {
        this.payload = new HitPayload(p);
        this.range = p.f("range", 24f);
        this.width = p.f("width", 0.6f);
        this.pierce = p.b("pierce", true);
        this.strike = p.b("strike", false);
        this.style = p.s("style", "light");
        this.particle = p.s("particle", "");
        this.sound = p.s("sound", "");
    }
    @Override
    public boolean cast(AbilityContext ctx) {
        // Range grows with power but is capped at twice the base: with range 24, power 1 gives 24,
        // power 3 gives 0.8 + 0.6 = 1.4 × 24 = 33.6, and power 6 or more gives 48.
        double r = range * Math.min(2f, 0.8f + 0.2f * ctx.power);
        Vec3 from = ctx.eye();
        Vec3 dir = ctx.look();
        Vec3 to = from.add(dir.scale(r));
        // beams stop at the first solid block
        BlockHitResult block = ctx.level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, ctx.caster));
        if (block.getType() == HitResult.Type.BLOCK) {
            to = block.getLocation();
        }
        final Vec3 end = to;
        // The broad box is padded by width plus one, so entities that only touch the line once
        // inflated are still collected; the exact test clips each box, inflated by width, against
        // the segment.
        AABB box = new AABB(from, end).inflate(width + 1.0);
        List<LivingEntity> hits = ctx.level.getEntitiesOfClass(LivingEntity.class, box, e ->
                e != ctx.caster && e.isAlive() && e.getBoundingBox().inflate(width).clip(from, end).isPresent());
        hits.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        Vec3 stop = end;
        for (LivingEntity e : hits) {
            // Entities the caster can't harm still get the payload when it has an ally part, and
            // they never stop the beam, even without pierce.
            if (!Allies.canHarm(ctx.caster, e) && !payload.hasAllyPart()) continue;
            payload.apply(ctx, e, ctx.caster, from);
            // without pierce the first harmable entity stops the beam
            if (!pierce && Allies.canHarm(ctx.caster, e)) { stop = e.getBoundingBox().getCenter(); break; }
        }
        // the element reacts with the block that was hit, if no entity stopped the beam first
        if (stop == end && block.getType() == HitResult.Type.BLOCK) {
            Reactions.onBlock(ctx, payload.element(), block.getBlockPos());
        }
        // The drawn beam starts 0.8 blocks ahead of the eyes and 0.2 blocks lower, and it ends at
        // stop, so a blocking entity cuts the visual short as well.
        Vfx.beam(ctx, from.add(dir.scale(0.8)).subtract(0, 0.2, 0), stop);
        if (!particle.isEmpty()) Fx.line(ctx.level, Fx.particle(particle, ctx.color()),
                from.add(dir.scale(0.8)).subtract(0, 0.2, 0), stop, 0.7);
        if (strike) {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(ctx.level);
            if (bolt != null) {
                bolt.moveTo(stop.x, stop.y, stop.z);
                bolt.setVisualOnly(true);
                ctx.level.addFreshEntity(bolt);
            }
        }
        Fx.play(ctx.level, ctx.caster.position(), Fx.sound(sound, Fx.styleSound(style)), 1f, 1f);
        return true;
    }
    @Override public boolean usableByMobs() { return payload.hasHarmful(); }
    @Override public double mobRange() { return range * 0.9; }
}
