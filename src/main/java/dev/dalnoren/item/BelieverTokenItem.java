/*
 * Binds anchors in the user's BeyonderData. Using the token in the air only shows a hint. Used on
 * a living entity, it checks in a set order: server side and not the user, then villager or
 * player, then a sneaking player. If the target is already an anchor it is released; otherwise it
 * is bound, as long as fewer than six anchors are held. A new binding makes the target glow, uses
 * up one token outside creative, and sends messages to both sides.
 */
package dev.dalnoren.item;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.mysticism.AdvancementRite;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Binds villagers, or players who are sneaking to show they are willing, as anchors.
 * Using the token on an already bound target releases it; using it on anything else only
 * explains how it is used.
 */
public class BelieverTokenItem extends Item {

    public BelieverTokenItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.translatable("message.lotm.anchor_use"), true);
        }
        // Passing lets normal item handling go on, and the token is not used up.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                                  InteractionHand hand) {
        // On the client, and when the user targets themselves, nothing happens here.
        if (!(player instanceof ServerPlayer sp) || target == player) {
            return InteractionResult.PASS;
        }
        if (!(target instanceof AbstractVillager) && !(target instanceof Player)) {
            sp.displayClientMessage(Component.translatable("message.lotm.anchor_use"), true);
            return InteractionResult.PASS;
        }
        // A player who is not sneaking is refused. CONSUME ends the interaction with nothing bound
        // and no token spent.
        if (target instanceof Player && !target.isShiftKeyDown()) {
            sp.displayClientMessage(Component.translatable("message.lotm.anchor_unwilling", target.getName()), true);
            return InteractionResult.CONSUME;
        }
        BeyonderData data = BeyonderManager.get(sp);
        // Release is checked before the cap, so an anchor can still be released when all six
        // places are full, and releasing never uses up a token.
        if (data.hasAnchor(target.getUUID())) {
            data.removeAnchor(target.getUUID());
            sp.displayClientMessage(Component.translatable("message.lotm.anchor_released", target.getName()), true);
            return InteractionResult.SUCCESS;
        }
        // The cap is six: with six bound, a seventh is refused without spending a token.
        if (data.anchorCount() >= 6) {
            sp.displayClientMessage(Component.translatable("message.lotm.anchor_full"), true);
            return InteractionResult.CONSUME;
        }
        data.addAnchor(target.getUUID());
        // Glowing for 200 ticks (10 seconds) at amplifier 0, without ambient flag or particles.
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false));
        if (!sp.getAbilities().instabuild) {
            stack.shrink(1);
        }
        // The rite's requirement for the user's Sequence is shown, but never below 1: a
        // requirement of 0 reads as "n of 1".
        int need = AdvancementRite.anchorsRequired(data.sequence());
        sp.sendSystemMessage(Component.translatable("message.lotm.anchor_bound",
                target.getName(), data.anchorCount(), Math.max(need, 1))
                .withStyle(ChatFormatting.GOLD));
        // Only a bound player gets a message of their own; a villager has nothing to receive it.
        if (target instanceof ServerPlayer believer) {
            believer.sendSystemMessage(Component.translatable("message.lotm.anchor_you", sp.getName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("item.lotm.believer_token.lore").withStyle(ChatFormatting.GRAY));
    }
}
