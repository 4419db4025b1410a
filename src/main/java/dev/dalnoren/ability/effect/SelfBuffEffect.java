/*
 * Applies a bundle of self-buffs to the caster: potion effects, heal, absorption, cleanse,
 * extinguish and attribute modifiers. It can also set a status, set a two-minute "lucky_drop"
 * status, and recast an ability recently seen near the player. cast and toggleOn both go through
 * apply. In toggle mode, effects last 50 ticks and toggleTick refreshes them, while attribute
 * modifiers stay until toggleOff removes them by id. In cast mode, a scheduled task undoes the
 * modifiers after the duration. Modifier ids are stable per ability and attribute key, so a repeat
 * cast replaces a modifier rather than stacking it.
 */
package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.CastLog;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.HitPayload;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Flat enhancement: effects, heal, absorption, attributes, cleanse. */
public class SelfBuffEffect implements AbilityEffect {
    private final List<Params.EffectSpec> effects;
    private final float heal;
    private final float absorption;
    private final boolean cleanse;
    private final boolean extinguish;
    private final List<Attrs.Entry> attributes;
    /**
     * Seconds; sets the length of the status, the absorption and the attribute modifiers in cast
     * mode.
     */
    private final float duration;
    private final String style;
    private final String particle, sound;
    private final String status;
    private final boolean imitate, luckyDrops;

    public SelfBuffEffect(Params p) {
        this.effects = p.effects("effects");
        this.imitate = p.b("imitate", false);
        this.luckyDrops = p.b("lucky_drops", false);
        this.heal = p.f("heal", 0);
        this.absorption = p.f("absorption", 0);
        this.cleanse = p.b("cleanse", false);
        this.extinguish = p.b("extinguish", false);
        this.attributes = Attrs.parse(p.sub("attributes"));
        this.duration = p.f("duration", 15);
        this.style = p.s("style", "magic");
        this.particle = p.s("particle", "");
        this.sound = p.s("sound", "");
        this.status = p.s("status", "");
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        apply(ctx, ctx.caster, true);
        if (!status.isEmpty()) {
            Statuses.set(ctx.caster, status, Math.round(duration * 20), 1.0F);
        }
        if (luckyDrops) {
            // 2 min
            Statuses.set(ctx.caster, "lucky_drop", 2400, 1.0F);
        }
        if (imitate && ctx.caster instanceof ServerPlayer sp) {
            // Only server players can imitate; if nothing is found, the buff still counts as cast.
            Ability seen = CastLog.lastSeen(ctx.level, sp, 32.0, 600L);
            if (seen != null) {
                sp.displayClientMessage(Component.translatable("message.lotm.imitated", seen.displayName())
                        .withStyle(ChatFormatting.AQUA), true);
                // The seen ability runs with the imitating player's own Beyonder context, and its
                // result is ignored.
                var seenCtx = BeyonderManager.context(sp, BeyonderManager.get(sp), seen, null);
                seen.effectFor(seenCtx.variant).cast(seenCtx);
            }
        }
        return true;
    }

    @Override
    public boolean toggleOn(AbilityContext ctx) {
        apply(ctx, ctx.caster, true);
        return true;
    }

    @Override
    public void toggleTick(AbilityContext ctx) {
        for (Params.EffectSpec e : effects) {
            // Above power 2.2, each ticked effect gets one extra amplifier level. toggleOn uses
            // the base level, so the boost appears from the first tick.
            ctx.caster.addEffect(new MobEffectInstance(e.effect(), 50,
                    e.amplifier() + (ctx.power >= 2.2f ? 1 : 0), true, false, true));
        }
    }

    @Override
    public void toggleOff(AbilityContext ctx) {
        // Removal works by the same id used when adding, so modifiers from toggleOn are found
        // again.
        removeAttributes(ctx, ctx.caster);
        for (Params.EffectSpec e : effects) {
            ctx.caster.removeEffect(e.effect());
        }
    }

    private void apply(AbilityContext ctx, LivingEntity target, boolean visuals) {
        // In toggle mode, effects get short 50-tick ambient instances that toggleTick keeps alive;
        // otherwise each spec builds its own instance from power.
        boolean toggle = ctx.ability.isToggle();
        for (Params.EffectSpec e : effects) {
            target.addEffect(toggle
                    ? new MobEffectInstance(e.effect(), 50, e.amplifier(), true, false, true)
                    : e.instance(ctx.power), ctx.caster);
        }
        if (heal > 0) {
            target.heal(ctx.scaled(heal));
        }
        if (absorption > 0) {
            // amplifier from the scaled amount, capped at 9
            int amp = Math.max(0, Math.round(ctx.scaled(absorption) / 2) - 1);
            target.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, Math.round(duration * 20), Math.min(amp, 9)), ctx.caster);
        }
        if (cleanse) {
            HitPayload.cleanse(target);
        }
        if (extinguish) {
            target.clearFire();
        }
        if (!attributes.isEmpty()) {
            List<Runnable> undo = new ArrayList<>();
            for (Attrs.Entry a : attributes) {
                AttributeInstance inst = target.getAttribute(a.attribute());
                if (inst == null) continue;
                // Power multiplies the amount, capped at 2.5, unless the key contains "scale". For
                // example, +4 at power 3 becomes 10.
                double amount = a.amount() * (a.key().contains("scale") ? 1.0F : Math.min(2.5F, ctx.power));
                AttributeModifier mod = new AttributeModifier(id(ctx, a), amount, a.op());
                // Transient modifiers are not saved with the entity, and one with the same id
                // replaces the earlier one.
                inst.addOrUpdateTransientModifier(mod);
                // a later cast replaces the modifier; only remove the one added here
                undo.add(() -> {
                    if (inst.getModifier(mod.id()) == mod) {
                        inst.removeModifier(mod.id());
                    }
                });
            }
            // Toggle mode schedules no undo; toggleOff removes the modifiers instead.
            if (!toggle) {
                Scheduler.later(Math.round(duration * 20), () -> {
                    undo.forEach(Runnable::run);
                    // A max-health modifier running out could leave health above the new maximum.
                    if (target.getHealth() > target.getMaxHealth()) {
                        target.setHealth(target.getMaxHealth());
                    }
                });
            }
            // Also clamps right away, for modifiers that lower max health on apply.
            if (target.getHealth() > target.getMaxHealth()) {
                target.setHealth(target.getMaxHealth());
            }
        }
        if (visuals) {
            Vfx.buff(ctx, target);
            Fx.play(ctx.level, target.position(), Fx.sound(sound, Fx.styleSound(style)), 0.9f, 1.2f);
        }
    }

    private void removeAttributes(AbilityContext ctx, LivingEntity target) {
        for (Attrs.Entry a : attributes) {
            AttributeInstance inst = target.getAttribute(a.attribute());
            if (inst != null) {
                inst.removeModifier(id(ctx, a));
            }
        }
        if (target.getHealth() > target.getMaxHealth()) {
            target.setHealth(target.getMaxHealth());
        }
    }

    /**
     * Builds "lotm:buff/<pathway>/<localId>/<key>", the same on every cast of this ability, which
     * lets both replacement and toggleOff removal find the modifier.
     */
    private static ResourceLocation id(AbilityContext ctx, Attrs.Entry a) {
        return ResourceLocation.fromNamespaceAndPath("lotm",
                "buff/" + ctx.ability.pathway() + "/" + ctx.ability.localId() + "/" + a.key());
    }

    @Override public boolean usableByMobs() { return true; }
    @Override public double mobRange() { return 12; }
}
