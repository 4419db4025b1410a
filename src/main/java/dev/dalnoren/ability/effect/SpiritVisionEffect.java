/*
 * Gathers living entities in a cube around the casting player, colours each by kind and sends
 * their ids and colours to that player's client with a highlight duration. Entities that are not
 * players are skipped. cast sends a 60-tick highlight and each toggleTick sends a 30-tick one.
 * toggleOff sends empty lists with 0 ticks and removes night vision. Each scan refreshes night
 * vision to 260 ticks if it is enabled.
 */
package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.Params;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.network.HighlightPayload;
import dev.dalnoren.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Sends nearby living things to the client for highlighting, colour-coded by kind
 * (Beyonders by pathway, rogues, undead, hostiles, others).
 */
public class SpiritVisionEffect implements AbilityEffect {
    private final double radius;
    private final boolean nightVision;
    private final boolean beyondersOnly;

    public SpiritVisionEffect(Params p) {
        this.radius = p.f("radius", 24);
        this.nightVision = p.b("night_vision", true);
        this.beyondersOnly = p.b("beyonders_only", false);
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        scan(ctx, 60);
        return true;
    }

    @Override
    public void toggleTick(AbilityContext ctx) {
        scan(ctx, 30);
    }

    @Override
    public void toggleOff(AbilityContext ctx) {
        if (ctx.caster instanceof ServerPlayer sp) {
            // An empty payload with zero duration clears the client's current highlights.
            ModNetwork.send(sp, new HighlightPayload(List.of(), List.of(), 0));
            if (nightVision) sp.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    private void scan(AbilityContext ctx, int ticks) {
        if (!(ctx.caster instanceof ServerPlayer sp)) return;
        if (nightVision) {
            // Kept above 200 ticks, below which vanilla night vision starts flickering on the
            // client.
            sp.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false, false));
        }
        // Radius is scaled by 0.7 + 0.3×power, capped at 2.5. Power 1 gives 24 blocks, and power 6
        // and above gives 60.
        double r = radius * Math.min(2.5f, 0.7f + 0.3f * ctx.power);
        List<Integer> ids = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (LivingEntity e : ctx.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(sp.blockPosition()).inflate(r),
                e -> e != sp && e.isAlive())) {
            int color;
            if (e instanceof Player p) {
                BeyonderData d = BeyonderManager.get(p);
                // For example, with a caster at sequence 5, Beyonder players at sequence 4 and
                // above show their pathway colour, and lower-numbered ones get a fixed colour.
                if (d.isBeyonder() && d.sequence() >= ctx.casterSequence - 1) {
                    color = d.getPathway().color();
                } else if (d.isBeyonder()) {
                    color = 0x6A0DAD;
                } else {
                    color = 0xFFFFFF;
                }
            } else if (e instanceof RogueBeyonderEntity rb) {
                // rogues always show
                color = rb.getPathway() == null ? 0xAA00FF : rb.getPathway().color();
            } else if (beyondersOnly) {
                // With beyondersOnly set, only players and rogues remain; non-Beyonder players are
                // still listed.
                continue;
            } else if (e.getType().is(EntityTypeTags.UNDEAD)) {
                color = 0x55FF55;
            } else if (e instanceof Enemy) {
                color = 0xFF4444;
            } else {
                color = 0xDDDDDD;
            }
            ids.add(e.getId());
            colors.add(color);
            // The list stops at 128 entities, in the order the level returned them.
            if (ids.size() >= 128) break;
        }
        ModNetwork.send(sp, new HighlightPayload(ids, colors, ticks));
    }
}
