package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.ControlPolicy;
import dev.dalnoren.ability.Doors;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Teleports;
import dev.dalnoren.entity.SpiritDoor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * "Hand": looking at a lever, a button or a door works it; otherwise it pulls
 * the dropped item closest to the line of sight towards the caster. Failing
 * both, it acts as a targeted effect, and at sequence drag_at or better the
 * target is also moved to a safe spot above it through a pair of doors.
 */
public class HandEffect extends TargetEffect {
    private final boolean things;
    private final int dragAt;
    private final double reach;

    public HandEffect(Params p) {
        // The base search shares the Hand's reach, so it strikes the same target the drag moves.
        super(p, 5.0f);
        this.things = p.b("things", true);
        // Sequence numbers at or below drag_at allow the drag. With the default -1, no sequence of
        // 0 or above drags.
        this.dragAt = p.i("drag_at", -1);
        this.reach = p.f("range", 5.0f);
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        // Working a lever, button, door or item ends the cast before any target is looked for.
        if (things && workThing(ctx)) return true;
        // Reach scales by 0.8 + 0.2 * power, capped at 1.6. For example, range 5 is 5 blocks at
        // power 1 and 8 blocks at power 3 or more. The target is fetched here so the drag below
        // acts on it.
        LivingEntity t = ctx.findTarget(reach * Math.min(1.6f, 0.8f + 0.2f * ctx.power), true);
        // When the base targeted effect fails, no drag happens either.
        if (!super.cast(ctx)) return false;
        // At sequence drag_at or better, the Hand also drags its target skyward.
        if (t != null && ctx.casterSequence <= dragAt && t.isAlive()
                && !ControlPolicy.isBoss(t)
                && !ControlPolicy.check(ctx, t, ControlPolicy.Kind.TELEPORT).denied()) {
            // Looks for a spot about 8 blocks above. With no safe spot, the target stays put and
            // no doors appear.
            Vec3 up = Teleports.safeSpot(ctx.level, t, t.position().add(0, 8, 0));
            if (up != null) {
                Doors.spawn(ctx.level, t.position(), t.getYRot(), 20, SpiritDoor.STYLE_DOOR, ctx.color());
                Doors.spawn(ctx.level, up, t.getYRot(), 20, SpiritDoor.STYLE_DOOR, ctx.color());
                Teleports.move(ctx.level, t, up, false);
            }
        }
        return true;
    }

    /** Levers, buttons and doors on demand; otherwise pull the nearest dropped item. */
    private boolean workThing(AbilityContext ctx) {
        // Uses the same reach scaling as the target search.
        double r = reach * Math.min(1.6f, 0.8f + 0.2f * ctx.power);
        net.minecraft.world.phys.BlockHitResult hit = ctx.lookBlock(r);
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = hit.getBlockPos();
            BlockState s = ctx.level.getBlockState(pos);
            Player who = ctx.caster instanceof Player p ? p : null;
            boolean worked = false;
            if (s.getBlock() instanceof LeverBlock lever) {
                lever.pull(s, ctx.level, pos, who);
                worked = true;
            } else if (s.getBlock() instanceof ButtonBlock button
                    && !s.getValue(ButtonBlock.POWERED)) {
                button.press(s, ctx.level, pos, who);
                worked = true;
            } else if (Doors.openLookedAt(ctx, r)) {
                return true;
            }
            if (worked) {
                Fx.burst(ctx.level, ParticleTypes.ENCHANT, Vec3.atCenterOf(pos), 12, 0.3, 0.2);
                return true;
            }
        }
        // No thing in the way — pull the item closest to the line of sight.
        Vec3 from = ctx.eye();
        Vec3 dir = ctx.look();
        ItemEntity best = null;
        // An item must lie within 1.2 blocks of the sight line. The one nearest that line wins.
        double bestD = 1.2;
        for (ItemEntity item : ctx.level.getEntitiesOfClass(ItemEntity.class,
                ctx.caster.getBoundingBox().inflate(r))) {
            // Aims 0.2 above the item's origin.
            Vec3 rel = item.position().add(0, 0.2, 0).subtract(from);
            double along = rel.dot(dir);
            double off = rel.subtract(dir.scale(along)).length();
            // A positive "along" excludes items behind the caster. Its upper bound caps the
            // distance along the sight line at the reach.
            if (along > 0 && along <= r && off < bestD) {
                bestD = off;
                best = item;
            }
        }
        if (best == null) return false;
        // A speed of 0.9 toward the caster's chest plus a 0.25 lift.
        Vec3 pull = ctx.caster.position().add(0, 1, 0)
                .subtract(best.position()).normalize().scale(0.9);
        best.setDeltaMovement(pull.add(0, 0.25, 0));
        // Makes the server send the new item velocity to clients.
        best.hurtMarked = true;
        Fx.line(ctx.level, ParticleTypes.ENCHANT, best.position(),
                ctx.caster.position().add(0, 1, 0), 0.5);
        Fx.play(ctx.level, best.position(), net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 0.6f, 0.8f);
        return true;
    }
}
