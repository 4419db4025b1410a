package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.Claims;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.HitPayload;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Teleports;
import dev.dalnoren.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Acts on a single being the caster is looking at (or themselves as a fallback).
 *   range      - look-target distance (default 20)
 *   allies_only- only targets allies, falling back to the caster
 *   swap       - swap places with the target
 *   behind     - teleport the caster just behind the target, facing it
 *   steal_container - with no being in sight, pick a random filled slot out of
 *         the container looked at and transfer that one stack to the caster
 *   style      - style used for the default sound (default "mind")
 */
public class TargetEffect implements AbilityEffect {
    private final HitPayload payload;
    private final double range;
    private final boolean alliesOnly;
    private final boolean swap;
    private final boolean behind;
    private final String style;
    private final String particle;
    private final String sound;
    private final String hookId;
    private final boolean stealContainer;

    public TargetEffect(Params p) {
        this(p, 20);
    }

    /** For effects whose look-target distance defaults to less than 20, like the Hand's reach. */
    protected TargetEffect(Params p, float defaultRange) {
        payload = new HitPayload(p);
        range = p.f("range", defaultRange);
        alliesOnly = p.b("allies_only", false);
        swap = p.b("swap", false);
        behind = p.b("behind", false);
        style = p.s("style", "mind");
        particle = p.s("particle", "");
        sound = p.s("sound", "");
        hookId = p.s("hook", "");
        stealContainer = p.b("steal_container", false);
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        // Reach scales by min(1.6, 0.8 + 0.2 × power). Range 20 gives 20 at power 1 and 32 from
        // power 4 upward.
        LivingEntity t = ctx.findTarget(range * Math.min(1.6f, 0.8f + 0.2f * ctx.power), !alliesOnly);
        if (t == null && alliesOnly) t = ctx.caster;          // no ally in sight: fall back to the caster
        // Stealing is tried only when no being was found. With allies_only the caster fallback
        // means it never runs.
        if (t == null && stealContainer
                && stealFromContainer(ctx, range * Math.min(1.6f, 0.8f + 0.2f * ctx.power))) return true;
        if (t == null) {
            // Only players get the message; mob casters fail silently.
            if (ctx.player() != null) ctx.player().displayClientMessage(
                Component.translatable("message.lotm.no_target").withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        AbilityHooks.TargetHook hook = AbilityHooks.target(hookId);
        // A hook can cancel the cast before any effect, visual or movement.
        if (hook != null && !hook.beforeHit(ctx, t)) return false;

        // Positions are captured before the payload runs, so swap and behind use where both stood
        // when the hit landed.
        Vec3 myPos = ctx.caster.position();
        Vec3 theirPos = t.position();
        if (t != ctx.caster) Vfx.link(ctx, t);
        // A hook decides whether the payload lands. afterHit runs either way.
        boolean lands = hook == null || hook.applyPayload(ctx, t);
        if (lands) payload.apply(ctx, t, ctx.caster, myPos);
        if (hook != null) hook.afterHit(ctx, t);

        // Hit FX for a strike on another being; buff FX otherwise.
        if (t != ctx.caster && !alliesOnly) {
            Vfx.hit(ctx, t);
            Vfx.impact(ctx, t.getBoundingBox().getCenter(), 0.7f);
        } else {
            Vfx.buff(ctx, t);
        }

        if (swap && t != ctx.caster) {
            // The target goes to the caster's old spot first, then the caster takes the target's.
            Teleports.move(ctx.level, t, myPos);
            Teleports.move(ctx.level, ctx.caster, theirPos);
        }
        if (behind && t != ctx.caster) {
            // Only the horizontal part of the target's facing is used. The caster lands 1.6 blocks
            // behind.
            Vec3 look = t.getLookAngle().multiply(1, 0, 1).normalize();
            // Land just behind the target, then face it.
            Vec3 spot = Teleports.safeSpot(ctx.level, ctx.caster, theirPos.add(look.scale(-1.6)));
            // If no safe spot exists, the caster stays put.
            if (spot != null) {
                Teleports.move(ctx.level, ctx.caster, spot);
                ctx.caster.lookAt(EntityAnchorArgument.Anchor.EYES, t.getEyePosition());
            }
        }

        // An explicit sound overrides the style's default.
        Fx.play(ctx.level, t.position(), Fx.sound(sound, Fx.styleSound(style)), 1f, 1.1f);
        return true;
    }

    /**
     * Raycast the look line for a container block; if it has contents and the caster may
     * touch it, yank one random stack out and give it to the caster. Returns true when an
     * item actually moved (false = nothing in range, empty box, claimed land, or sealed box).
     */
    private boolean stealFromContainer(AbilityContext ctx, double reach) {
        Vec3 start = ctx.eye();
        net.minecraft.world.phys.BlockHitResult bh = ctx.level.clip(new net.minecraft.world.level.ClipContext(
            start, start.add(ctx.look().scale(reach)),
            net.minecraft.world.level.ClipContext.Block.OUTLINE,
            net.minecraft.world.level.ClipContext.Fluid.NONE, ctx.caster));
        if (bh.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return false;
        if (!(ctx.level.getBlockEntity(bh.getBlockPos())
                instanceof net.minecraft.world.level.block.entity.BaseContainerBlockEntity box)) return false;
        if (!Claims.canModify(ctx.level, ctx.caster, bh.getBlockPos())) return false;
        // Player casters must also pass the container's own open check, such as a lock.
        if (ctx.caster instanceof Player p && !box.canOpen(p)) return false;
        java.util.List<Integer> filled = new java.util.ArrayList<>();
        for (int i = 0; i < box.getContainerSize(); i++) {
            if (!box.getItem(i).isEmpty()) filled.add(i);
        }
        if (filled.isEmpty()) return false;

        // One filled slot is picked uniformly at random, and its whole stack is taken.
        ItemStack stolen = box.removeItemNoUpdate(filled.get(ctx.level.random.nextInt(filled.size())));
        box.setChanged();
        Vec3 from = net.minecraft.world.phys.Vec3.atCenterOf(bh.getBlockPos());
        if (ctx.caster instanceof Player p) {
            // When the inventory is full, the stack drops at the player.
            if (!p.getInventory().add(stolen)) p.drop(stolen, false);
        } else {
            ctx.caster.spawnAtLocation(stolen);
        }
        Fx.line(ctx.level, ParticleTypes.ENCHANT, from, ctx.caster.getEyePosition(), 0.4);
        Fx.play(ctx.level, from, SoundEvents.ITEM_PICKUP, 0.8f, 1.4f);
        return true;
    }

    /**
     * Mobs use this only for a hostile payload or a hooked ability, never for allies-only ones.
     */
    @Override public boolean usableByMobs() { return !alliesOnly && (payload.hasHarmful() || !hookId.isEmpty()); }
    /**
     * Mobs cast from slightly inside the base range, before power scaling.
     */
    @Override public double mobRange() { return range * 0.9; }
}
