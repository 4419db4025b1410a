/*
 * Gives a Beyonder with a sequence above zero one potion formula for the sequence one below their
 * own, at most once per in-game day, and adds loss of control each time. Use acts only for a
 * server player; the client side returns success and does nothing else. The daily gate is a long
 * in the player's persistent data, so it follows the player, not the item stack. Ticking and
 * tooltips are passed to WorldUniqueItem under the slate id.
 */
package dev.dalnoren.unique;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.item.PotionFormulaItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** The Blasphemy Slate: once per day, gives a Beyonder the potion formula of their next Sequence, at a cost of loss of control. */
public class BlasphemySlateItem extends Item {

    public BlasphemySlateItem(Item.Properties props) {
        super(props);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        WorldUniqueItem.inventoryTick(ModUnique.SLATE_ID, stack, level, entity);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.success(stack);
        }
        BeyonderData data = BeyonderManager.get(sp);
        // Sequence 0 or below is refused, so the formula requested later is always for sequence 0
        // or higher; e.g. sequence 9 receives a sequence 8 formula.
        if (!data.isBeyonder() || data.sequence() <= 0) {
            sp.displayClientMessage(Component.translatable("message.lotm.slate_silent")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        // Stored as day + 1 so that an unset value (0) never matches.
        long day = level.getDayTime() / 24000L;
        // The day index is day time over 24000 ticks; e.g. day time 50000 gives day 2, which is
        // stored as 3. The mark is written before the reward is given.
        if (sp.getPersistentData().getLong("lotm_slate_day") == day + 1) {
            sp.displayClientMessage(Component.translatable("message.lotm.slate_read_today")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        sp.getPersistentData().putLong("lotm_slate_day", day + 1);

        // The upward gift: one potion formula of the NEXT sequence, daily.
        ItemStack formula = PotionFormulaItem.create(data.pathwayId(), data.sequence() - 1);
        // If the inventory cannot take the formula, it is dropped from the player instead of being
        // lost.
        if (!sp.getInventory().add(formula)) {
            sp.drop(formula, false);
        }
        // Adds 4 loss of control under the source tag "slate"; BeyonderManager decides what that
        // amount means.
        BeyonderManager.addLossOfControl(sp, 4f, "slate");
        level.playSound(null, sp.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK,
                SoundSource.PLAYERS, 0.6f, 0.5f);
        sp.sendSystemMessage(Component.translatable("message.lotm.slate_read")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        WorldUniqueItem.tooltip(ModUnique.SLATE_ID, tooltip);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
