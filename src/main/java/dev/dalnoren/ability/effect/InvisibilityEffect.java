/*
 * Makes the caster invisible, optionally speeds it up, and makes nearby mobs that are targeting it
 * lose their target. All three entry points go through the private apply helper. cast sets the
 * length from the configured seconds times power, and can first leave a decoy at the caster's spot
 * and set a "between_spaces" status with a flicker. In toggle mode, toggleOn and each toggleTick
 * re-apply short 50-tick effects, and toggleOff strips invisibility and, if configured, speed.
 */
package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.DoorPowers;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.ability.hook.Decoys;
import dev.dalnoren.vfx.Vfx;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;

/** Vanish (invisible + untargetable + optional speed + decoy). */
public class InvisibilityEffect implements AbilityEffect {
    private final float duration;
    private final boolean untargetable;
    /**
     * Speed amplifier; any negative value, such as the default -1, means no speed effect, while 0
     * gives the first speed level.
     */
    private final int speed;
    private final boolean between;
    private final float decoy;

    public InvisibilityEffect(Params p) {
        this.duration = p.f("duration", 15);
        this.untargetable = p.b("untargetable", true);
        this.speed = p.i("speed", -1);
        this.decoy = p.f("decoy", 0);
        this.between = p.b("between", false);
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        // Seconds become ticks and power is capped at 2x. For example, 15 s at power 1.5 gives 450
        // ticks, and power 3 still gives only 600.
        int ticks = Math.round(duration * 20 * Math.min(2f, ctx.power));
        if (decoy > 0) {
            // The decoy's lifetime is its own seconds value times 20 and does not scale with
            // power; it spawns at the caster's position before the caster vanishes.
            Decoys.spawn(ctx, ctx.caster.position(), Math.round(decoy * 20), ctx.caster, null);
        }
        apply(ctx, ticks);
        if (between) {
            Statuses.set(ctx.caster, "between_spaces", ticks, 1.0F);
            DoorPowers.flicker(ctx.level, ctx.caster.position(), ctx.color());
        }
        Vfx.vanish(ctx);
        Fx.play(ctx.level, ctx.caster.position(), SoundEvents.ILLUSIONER_MIRROR_MOVE, 1F, 1F);
        return true;
    }

    @Override
    public boolean toggleOn(AbilityContext ctx) {
        // These 50 ticks run out after 2.5 seconds unless toggleTick applies them again.
        apply(ctx, 50);
        Vfx.vanish(ctx);
        return true;
    }

    @Override
    public void toggleTick(AbilityContext ctx) {
        apply(ctx, 50); // refresh
    }

    @Override
    public void toggleOff(AbilityContext ctx) {
        ctx.caster.removeEffect(MobEffects.INVISIBILITY);
        if (speed >= 0) ctx.caster.removeEffect(MobEffects.MOVEMENT_SPEED);
    }

    private void apply(AbilityContext ctx, int ticks) {
        // The flags are ambient false, particles hidden and icon shown, so the caster gives off no
        // potion swirl.
        ctx.caster.addEffect(new MobEffectInstance(
                MobEffects.INVISIBILITY, ticks, 0, false, false, true));
        if (speed >= 0) {
            ctx.caster.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SPEED, ticks, speed, false, false, true));
        }
        if (untargetable) {
            for (Mob m : ctx.level.getEntitiesOfClass(Mob.class,
                    ctx.caster.getBoundingBox().inflate(32),
                    m -> m.getTarget() == ctx.caster)) {
                // Only mobs within 32 blocks that are locked onto the caster are checked, and
                // those within 3 blocks keep their target.
                if (m.distanceTo(ctx.caster) > 3) m.setTarget(null);
            }
        }
    }

    @Override public boolean usableByMobs() { return true; }
}
