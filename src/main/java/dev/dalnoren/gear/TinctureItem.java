/*
 * Makes drinkable tinctures: use starts drinking at once, and after 32 ticks finishUsingItem runs
 * the effect for the item's kind on a server player. Outside creative it then removes one tincture
 * and gives back a glass bottle. Each effect goes through BeyonderManager or Consumables, and most
 * are scaled by the drinker's dose.
 */
package dev.dalnoren.gear;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/** A drinkable tincture; each kind applies its own effect and leaves a glass bottle behind. */
public class TinctureItem extends Item {

    /**
     * Each constant has its own branch in apply and its own tooltip key.
     */
    public enum Kind { NIGHTBLOOM, ASHBLOOM, ASTRAL_DEW, STABILIZER }

    /**
     * Set once in the constructor; it picks the branch in apply and the tooltip lines.
     */
    private final Kind kind;

    public TinctureItem(Properties props, Kind kind) {
        super(props);
        this.kind = kind;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Drinking takes 32 ticks, about 1.6 seconds at 20 ticks per second.
        return 32;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only a server player gets the effect; on the client, or for any other entity, the stack
        // comes back unchanged.
        if (entity instanceof ServerPlayer sp) {
            apply(sp);
            // Creative players keep the tincture and get no bottle.
            if (!sp.getAbilities().instabuild) {
                stack.shrink(1);
                // When the last tincture is drunk, the bottle takes its place in the hand;
                // otherwise the bottle goes into the inventory, or is dropped at the player's feet
                // when the inventory is full.
                if (stack.isEmpty()) {
                    return new ItemStack(Items.GLASS_BOTTLE);
                }
                if (!sp.getInventory().add(new ItemStack(Items.GLASS_BOTTLE))) {
                    sp.drop(new ItemStack(Items.GLASS_BOTTLE), false);
                }
            }
        }
        return stack;
    }

    private void apply(ServerPlayer sp) {
        BeyonderData d = BeyonderManager.get(sp);
        switch (kind) {
            case NIGHTBLOOM -> {
                // The dose scales the digestion gain: a dose of 0.5 adds 0.015 digestion, and the
                // message shows 50.
                float f = Consumables.dose(sp);
                // Only Beyonders gain digestion, but every drinker sees the message.
                if (d.isBeyonder()) {
                    BeyonderManager.addDigestion(sp, 0.03F * f);
                }
                sp.displayClientMessage(Component.translatable("message.lotm.tincture.nightbloom",
                        Math.round(f * 100)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
            case ASHBLOOM -> {
                float f = Consumables.dose(sp);
                // The negative amount lowers loss of control for any drinker; a dose of 1 takes
                // off 8.
                BeyonderManager.addLossOfControl(sp, -8.0F * f, "tincture");
                sp.displayClientMessage(Component.translatable("message.lotm.tincture.ashbloom",
                        Math.round(f * 100)).withStyle(ChatFormatting.AQUA), true);
            }
            case ASTRAL_DEW -> {
                float f = Consumables.dose(sp);
                if (d.isBeyonder()) {
                    BeyonderManager.addDigestion(sp, 0.05F * f);
                }
                // grant takes seconds: 30 seconds.
                Consumables.grant(sp, "astral_shelter", 30);
                sp.displayClientMessage(Component.translatable("message.lotm.tincture.astral_dew")
                        .withStyle(ChatFormatting.YELLOW), true);
            }
            case STABILIZER -> {
                // The only kind not scaled by dose, which is why the tooltip leaves out the doses
                // line for it.
                Consumables.grant(sp, "stabilized", 600);
                sp.displayClientMessage(Component.translatable("message.lotm.tincture.stabilizer")
                        .withStyle(ChatFormatting.DARK_AQUA), true);
            }
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // The key comes from the kind's name in lower case, e.g. ASTRAL_DEW gives
        // tooltip.lotm.tincture.astral_dew; Locale.ROOT keeps the casing the same in every locale.
        tooltip.add(Component.translatable("tooltip.lotm.tincture."
                + kind.name().toLowerCase(Locale.ROOT)).withStyle(ChatFormatting.GRAY));
        if (kind != Kind.STABILIZER) {
            tooltip.add(Component.translatable("tooltip.lotm.tincture_doses").withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
