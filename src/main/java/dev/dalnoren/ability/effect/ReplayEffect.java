/*
 * Takes a stored ability page from the caster and casts that ability once in a new context. That
 * context uses the page's own sequence, and its power is the page's sequence power times the
 * configured factor. With no page, a player gets a grey notice and the cast fails. Otherwise the
 * page's cast result is returned, along with a gold message and a page-turn sound.
 */
package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.DoorPowers;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Params;
import dev.dalnoren.beyonder.BeyonderStats;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** Casts the ability taken from a stored page once, at reduced power. */
public class ReplayEffect implements AbilityEffect {
    private final float power;

    public ReplayEffect(Params p) {
        // Multiplier on the page's power; the default 0.7 casts it at 70%.
        this.power = p.f("power", 0.7f);
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        Ability a = DoorPowers.takePage(ctx.caster);
        if (a == null) {
            if (ctx.player() != null) {
                ctx.player().displayClientMessage(Component
                        .translatable("message.lotm.no_pages").withStyle(ChatFormatting.GRAY), true);
            }
            // No sound plays on this path, and returning false reports the cast as failed.
            return false;
        }
        AbilityContext page = new AbilityContext(ctx.level, ctx.caster, a, a.sequence(),
                BeyonderStats.power(a.sequence(), a.sequence()) * power, null, null);
        // The variant comes from the new page context, not the caster's original one.
        boolean ok = a.effectFor(page.variant).cast(page);
        if (ctx.player() != null) {
            ctx.player().displayClientMessage(Component
                    .translatable("message.lotm.page_read", a.displayName())
                    .withStyle(ChatFormatting.GOLD), true);
        }
        Fx.play(ctx.level, ctx.caster.position(),
                SoundEvents.BOOK_PAGE_TURN, 1f, 0.8f);
        // The message and sound above happen even when the replayed cast reports failure.
        return ok;
    }
}
