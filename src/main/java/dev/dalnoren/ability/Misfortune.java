/*
 * Rolls one of seven mishaps at random and applies it to the target, with the caster credited as
 * the source of each effect and damage. Whatever the roll, it then plays the same sound at the
 * target. If the target is a player, it also shows an action-bar message whose translation key
 * ends in the word the chosen branch stored.
 */
package dev.dalnoren.ability;

import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.registry.ModDamageTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Random mishaps: a stumble, a dropped tool, bad luck and the like, applied to a target.
 */
public final class Misfortune {
    private Misfortune() {}

    /** Roll and apply one random mishap on {@code target}. */
    public static void strike(AbilityContext ctx, LivingEntity target) {
        RandomSource rnd = ctx.level.random;
        String key;
        // nextInt(7) gives 0 to 6, and cases 0–5 are listed, so default handles only 6; each
        // outcome has a 1-in-7 chance.
        switch (rnd.nextInt(7)) {
            case 0 -> { // stumble
                // Amplifiers count from zero, so this is Slowness IV for 80 ticks (4 s).
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 3), ctx.caster);
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1), ctx.caster);
                key = "trip";
            }
            case 1 -> { // visual-only bolt plus scaled damage
                // If the bolt cannot be created, only the damage below applies.
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(ctx.level);
                if (bolt != null) {
                    bolt.moveTo(target.getX(), target.getY(), target.getZ());
                    bolt.setVisualOnly(true);
                    ctx.level.addFreshEntity(bolt);
                }
                // Resetting the hurt cooldown stops this hit from being swallowed when the target
                // was damaged moments earlier.
                target.invulnerableTime = 0;
                target.hurt(ModDamageTypes.beyonder(ctx.level, ctx.caster, ctx.caster), ctx.scaled(5));
                key = "lightning";
            }
            case 2 -> { // the grip fails; players only lose the item if PvP theft is enabled
                ItemStack held = target.getItemBySlot(EquipmentSlot.MAINHAND);
                // The item drops when the hand is not empty and either the target is not a player
                // or PvP theft is enabled; in every other case the target gets Mining Fatigue III
                // for 10 s instead.
                if (!held.isEmpty() && !(target instanceof ServerPlayer && !LotmConfig.pvpTheft())) {
                    // A copy is dropped before the slot is emptied.
                    target.spawnAtLocation(held.copy());
                    target.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                } else {
                    target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200, 2), ctx.caster);
                }
                key = "fumble";
            }
            case 3 -> { // an updraft nobody asked for
                // Levitation V for 25 ticks throws the target upward, and the fall afterwards
                // gives the "fall" key its name.
                target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 25, 4), ctx.caster);
                key = "fall";
            }
            case 4 -> { // sparks land
                target.igniteForSeconds(4);
                key = "fire";
            }
            case 5 -> { // the dice turn against you
                // Bad Luck III lasts 600 ticks (30 s) and Hunger III lasts 200 ticks (10 s).
                target.addEffect(new MobEffectInstance(MobEffects.UNLUCK, 600, 2), ctx.caster);
                target.addEffect(new MobEffectInstance(MobEffects.HUNGER, 200, 2), ctx.caster);
                key = "bad_luck";
            }
            default -> { // blinding stumble with scaled damage
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0), ctx.caster);
                target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0), ctx.caster);
                target.invulnerableTime = 0;
                target.hurt(ModDamageTypes.beyonder(ctx.level, ctx.caster, ctx.caster), ctx.scaled(3));
                key = "stumble";
            }
        }
        Fx.play(ctx.level, target.position(), SoundEvents.VILLAGER_NO, 0.6f, 0.6f);
        if (target instanceof ServerPlayer sp) {
            // The key is built as, for example, message.lotm.misfortune.trip; passing true shows
            // it over the action bar instead of in chat.
            sp.displayClientMessage(Component.translatable("message.lotm.misfortune." + key)
                    .withStyle(ChatFormatting.DARK_GRAY), true);
        }
    }
}
