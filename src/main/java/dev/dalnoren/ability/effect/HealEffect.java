/*
 * Heals the caster alone when radius is zero or less, or else every living friend inside a
 * power-scaled box around the caster. Each target then gets the optional extras: cleansing, an
 * undying ward status, gear repair, configured effects and reduced loss of control for players.
 * When a player caster touches anyone other than themself, BeyonderManager is told. Crop growth
 * runs once after the loop, followed by a chime.
 */
package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.HitPayload;
import dev.dalnoren.ability.Params;
import dev.dalnoren.beyonder.BeyonderManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

/**
 * Heals the caster, or every friend within radius. Optionally cleanses
 * harmful effects, grants effects, grows crops and saplings around the caster
 * (grow), repairs gear (repair), grants an undying ward (undying_allies) and
 * reduces loss of control (placate).
 */
public class HealEffect implements AbilityEffect {
    private final float amount;
    private final double radius;
    private final boolean cleanse;
    private final float placate;
    private final java.util.List<Params.EffectSpec> effects;
    /**
     * Seconds of the ward_undying status to grant; 0 disables it.
     */
    private final float undyingAllies;
    /**
     * Durability points restored per equipped item before power scaling; 0 disables repair.
     */
    private final int repair;
    /**
     * Horizontal reach in blocks for growAround; 0 disables growth.
     */
    private final float grow;

    public HealEffect(Params p) {
        this.amount = p.f("amount", 6.0f);
        this.radius = p.f("radius", 0.0f);
        this.cleanse = p.b("cleanse", false);
        this.placate = p.f("placate", 0f);
        this.effects = p.effects("effects");
        this.grow = p.f("grow", 0f);
        this.undyingAllies = p.f("undying_allies", 0f);
        this.repair = p.i("repair", 0);
    }

    /** Repairs every damaged piece of equipped gear by the given amount. */
    public static void repairGear(net.minecraft.world.entity.LivingEntity t, int amount) {
        // Damage value counts durability used, so subtracting repairs the item; the floor at 0
        // makes a large amount fully repair it instead of going negative.
        for (net.minecraft.world.entity.EquipmentSlot slot
                : net.minecraft.world.entity.EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack st = t.getItemBySlot(slot);
            if (st.isDamageableItem() && st.isDamaged()) {
                st.setDamageValue(Math.max(0, st.getDamageValue() - amount));
            }
        }
    }

    /** Bonemeal crops and saplings around the caster, within the granted reach. */
    private static void growAround(AbilityContext ctx, float r) {
        BlockPos c = ctx.caster.blockPosition();
        // The radius rounds to whole blocks, so grow 2.4 scans a 5 by 5 area across five layers,
        // from two below to two above the caster.
        int ri = Math.round(r);
        for (BlockPos pos : BlockPos.betweenClosed(
                c.offset(-ri, -2, -ri), c.offset(ri, 2, ri))) {
            net.minecraft.world.level.block.state.BlockState s =
                    ctx.level.getBlockState(pos);
            if (!(s.is(net.minecraft.tags.BlockTags.CROPS)
                    || s.is(net.minecraft.tags.BlockTags.SAPLINGS))) continue;
            // Only blocks that accept bonemeal right now, and that Claims lets the caster modify,
            // are grown.
            if (s.getBlock() instanceof net.minecraft.world.level.block.BonemealableBlock b
                    && b.isValidBonemealTarget(ctx.level, pos, s)
                    && dev.dalnoren.ability.Claims.canModify(ctx.level, ctx.caster, pos)) {
                // immutable() is needed because betweenClosed reuses one mutable position across
                // iterations.
                b.performBonemeal(ctx.level, ctx.level.random, pos.immutable(), s);
                ctx.level.levelEvent(1505, pos, 0); // bonemeal particles
            }
        }
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        List<LivingEntity> targets;
        if (radius <= 0) {
            targets = List.of(ctx.caster);
        } else {
            // Living friends around the caster.
            targets = ctx.level.getEntitiesOfClass(LivingEntity.class,
                    ctx.caster.getBoundingBox().inflate(radius * Math.min(2f, ctx.power)),
                    LivingEntity::isAlive);
            // Copied into an ArrayList so that removeIf can filter it in place whether or not the
            // search result is mutable.
            targets = new java.util.ArrayList<>(targets);
            targets.removeIf(e -> !isFriend(ctx.caster, e));
        }
        for (LivingEntity t : targets) {
            t.heal(ctx.scaled(amount));
            if (cleanse) HitPayload.cleanse(t);
            // Grant the undying ward for undying_allies seconds.
            if (undyingAllies > 0 && !dev.dalnoren.ability.Statuses.has(t, "ward_undying")) {
                dev.dalnoren.ability.Statuses.set(t, "ward_undying",
                        Math.round(undyingAllies * 20), 1);
            }
            // Power is capped at 2 here; e.g. repair 50 at power 3 restores 100 points per damaged
            // item.
            if (repair > 0) repairGear(t, Math.round(repair * Math.min(2f, ctx.power)));
            for (Params.EffectSpec e : effects) t.addEffect(e.instance(ctx.power), ctx.caster);
            if (placate > 0 && t instanceof net.minecraft.server.level.ServerPlayer sp) {
                // The negative amount lowers loss of control by ctx.scaled(placate), tagged with
                // the "placate" source.
                dev.dalnoren.beyonder.BeyonderManager.addLossOfControl(sp, -ctx.scaled(placate), "placate");
            }
            dev.dalnoren.vfx.Vfx.heal(ctx, t);
            if (t != ctx.caster && ctx.caster instanceof ServerPlayer casterPlayer) {
                BeyonderManager.onAbilityConnected(casterPlayer, ctx.ability, t);
            }
        }
        if (grow > 0) growAround(ctx, grow);
        Fx.play(ctx.level, ctx.caster.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.3f);
        return true;
    }

    /** Self, allies, and players not on an opposing team. */
    public static boolean isFriend(net.minecraft.world.entity.LivingEntity caster,
            net.minecraft.world.entity.LivingEntity e) {
        if (e == caster || Allies.isAlly(caster, e)) return true;
        if (e instanceof net.minecraft.world.entity.player.Player other) {
            // A player counts as a friend when either side has no team or the two are allied; with
            // no teams in use, every player is a friend.
            return caster.getTeam() == null || other.getTeam() == null
                    || caster.isAlliedTo(other);
        }
        // Any other entity that is neither the caster nor an ally is never a friend.
        return false;
    }

    @Override
    public boolean usableByMobs() {
        return true;
    }
}
