package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.Doors;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.ability.hook.DeathHooks;
import dev.dalnoren.vfx.Vfx;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

/**
 * Temporary defenses applied as timed statuses, one status per {@code kind}:
 * <ul>
 *   <li>{@code reduce} and {@code reflect} — value scales {@code amount} with power, capped at 0.85</li>
 *   <li>{@code undying} and {@code substitute} — value is {@code charges}, one more at power 2+</li>
 *   <li>{@code projectile}, {@code mental}, {@code fire} — value is {@code amount}</li>
 *   <li>{@code door} — also sets a reflect ward ({@code reflect} param) and a door ward</li>
 * </ul>
 * Config: {@code duration} seconds, {@code amount}, {@code charges}, {@code allies} (ward a friendly
 * target within 16 blocks instead of the caster), {@code lock_doors} (toggle the lock on looked-at doors).
 */
public class WardEffect implements AbilityEffect {
    private final String kind;
    private final float duration, amount, lockDoors;
    private final int charges;
    private final boolean allies;

    public WardEffect(Params p) {
        this.lockDoors = p.f("lock_doors", 0.0f);
        this.kind = p.s("kind", "reduce");
        this.duration = p.f("duration", 20.0f);
        this.amount = p.f("amount", 0.4f);
        this.charges = p.i("charges", 1);
        this.allies = p.b("allies", false);
    }

    /**
     * Unknown kinds, including door, map to ward_reduce.
     */
    public static String key(String kind) {
        return switch (kind) {
            case "projectile" -> "ward_projectile";
            case "substitute" -> "ward_substitute";
            case "undying" -> "ward_undying";
            case "reflect" -> "ward_reflect";
            case "mental" -> "ward_mental";
            case "fire" -> "ward_fire";
            default -> "ward_reduce";
        };
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        if (lockDoors > 0) Doors.toggleLockLookedAt(ctx, lockDoors);
        LivingEntity target = ctx.caster;
        if (allies) {
            LivingEntity ally = ctx.findTarget(16, false);
            // Falls back to the caster when no target is found or the target is not a friend.
            if (ally != null && HealEffect.isFriend(ctx.caster, ally)) target = ally;
        }
        // Seconds become ticks, scaled by power up to double: 20 s at power 3 gives 800 ticks.
        // Below power 1 the ward is shorter.
        apply(ctx, target, Math.round(duration * 20 * Math.min(2f, ctx.power)));
        return true;
    }

    @Override
    public boolean toggleOn(AbilityContext ctx) {
        apply(ctx, ctx.caster, 45);
        return true;
    }

    @Override
    public void toggleTick(AbilityContext ctx) {
        // While toggled on, the main status and its side statuses are reset to 45 ticks every tick
        // with a freshly computed value, so they never lapse and they follow power changes.
        statuses(ctx, ctx.caster, 45);
    }

    @Override
    public void toggleOff(AbilityContext ctx) {
        Statuses.remove(ctx.caster, key(kind));
    }

    private float value(AbilityContext ctx) {
        return switch (kind) {
            // An amount of 0.4 at power 3 gives 0.4 × 1.4 = 0.56. The power factor caps at 1.6
            // from power 4, so the 0.85 cap is reached only from an amount of about 0.53 up.
            case "reduce", "reflect" -> Math.min(0.85f, amount * Math.min(1.6f, 0.8f + 0.2f * ctx.power));
            case "undying", "substitute" -> charges + (ctx.power >= 2 ? 1 : 0);
            // The door kind lands here and stores amount as ward_reduce.
            default -> amount;
        };
    }

    private void apply(AbilityContext ctx, LivingEntity target, int ticks) {
        statuses(ctx, target, ticks);
        if (ctx.p().b("pale_girl", false)) DeathHooks.paleGirl(target, ticks);
        Vfx.ward(ctx, target);
        Fx.play(ctx.level, target.position(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1, 1.4f);
    }

    /** The ward's main status and its side statuses, for the given ticks. */
    private void statuses(AbilityContext ctx, LivingEntity target, int ticks) {
        Statuses.set(target, key(kind), ticks, value(ctx));
        var p = ctx.p();
        if ("door".equals(kind)) {   // door wards also reflect part of the damage
            // The reflect share is capped at 1.
            Statuses.set(target, "ward_reflect", ticks, Math.min(1f, p.f("reflect", 0.3f)));
            Statuses.set(target, "ward_door", ticks, 1f);
        }
        if (p.b("wall_walk", false)) Statuses.set(target, "wall_walk", ticks, 1f);
        if (p.b("record", false)) Statuses.set(target, "recording", ticks, 1f);
        if (p.b("divination_decoy", false)) Statuses.set(target, "divine_decoy", ticks, 1f);
        // paper-style or figurine substitutes carry the paper marker; other substitutes clear it
        if ("substitute".equals(kind)) {
            if ("paper".equals(ctx.p().s("style", "")) || ctx.ability.localId().contains("figurine")) {
                Statuses.set(target, "ward_paper", ticks, 1f);
            } else {
                // Removing the marker keeps one from an earlier paper substitute from lingering.
                Statuses.remove(target, "ward_paper");
            }
        }
    }

    // wards aimed at allies are not used by mobs
    @Override public boolean usableByMobs() { return !allies; }
    @Override public double mobRange() { return 14; }
}
