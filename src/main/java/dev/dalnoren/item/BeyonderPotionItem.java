package dev.dalnoren.item;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.mysticism.AdvancementRite;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

/**
 * A bottle of concentrated pathway. Carries its {@link SequenceRef}; the tooltip shows the Sequence
 * lore, the urge to drink, and the rite this Sequence demands for advancement. Drinking is refused
 * when the potion is not above the drinker's Sequence (save another pathway's Sequence 0 to absorb)
 * or the rite rejects it.
 */
public class BeyonderPotionItem extends Item {

    public BeyonderPotionItem(Properties props) {
        super(props);
    }

    public static ItemStack create(String pathway, int sequence) {
        ItemStack stack = new ItemStack(ModItems.BEYONDER_POTION.get());
        stack.set(ModComponents.SEQUENCE.get(), new SequenceRef(pathway, sequence));
        // The rarity is stored on the stack when it is created.
        stack.set(net.minecraft.core.component.DataComponents.RARITY, Lore.rarity(new SequenceRef(pathway, sequence)));
        return stack;
    }

    /** Name the bottle in the Sequence's potion colour; a colour of 0 stays white. */
    @Override
    public Component getName(ItemStack stack) {
        SequenceRef ref = stack.get(ModComponents.SEQUENCE.get());
        dev.dalnoren.data.Sequence s = ref == null ? null : ref.getSequence();
        if (s == null) {
            return super.getName(stack);
        }
        return Component.translatable("item.lotm.beyonder_potion.named", s.name())
                .withColor(s.potionColor() == 0 ? 0xFFFFFF : brighten(s.potionColor()));
    }

    /** Lift dark hues into the lit upper range; colours with a channel of 150 or more pass unchanged. */
    static int brighten(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        if (max >= 150) {
            return rgb;
        }
        // Math.max(1, max) avoids dividing by zero for pure black. For example, 0x402010 gives f =
        // 150/64 = 2.34, and the channels become 190, 115 and 77, which is 0xBE734D.
        float f = 150f / Math.max(1, max);
        return (Math.min(255, (int) (r * f + 40)) << 16)
                | (Math.min(255, (int) (g * f + 40)) << 8)
                | Math.min(255, (int) (b * f + 40));
    }

    /** Sequence 4..0 potions glint. */
    @Override
    public boolean isFoil(ItemStack stack) {
        SequenceRef ref = stack.get(ModComponents.SEQUENCE.get());
        // Lower numbers are higher Sequences, so 4 down to 0 glint.
        return ref != null && ref.sequence() <= 4;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip,
                                TooltipFlag flag) {
        SequenceRef ref = stack.get(ModComponents.SEQUENCE.get());
        var s = ref == null ? null : ref.getSequence();
        var p = ref == null ? null : ref.getPathway();
        if (s == null || p == null) {
            tooltip.add(Component.translatable("tooltip.lotm.unknown_potion").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        tooltip.add(Component.translatable("tooltip.lotm.sequence_of", s.rank(),
                Component.literal(p.displayName()).withColor(p.color())).withStyle(ChatFormatting.GRAY));

        if (!s.potionDescription().isEmpty()) {
            // Only the first description line is shown, clipped to 140 characters.
            tooltip.add(Component.literal(Lore.clip(s.potionDescription().get(0), 140))
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        // Rank 9 is the first potion of a pathway; every other rank shows the advancement line.
        tooltip.add(Component.translatable(s.rank() == 9 ? "tooltip.lotm.potion_first" : "tooltip.lotm.potion_advance")
                .withStyle(ChatFormatting.DARK_PURPLE));

        if (!s.ritual().isEmpty()) {
            tooltip.add(Component.translatable("tooltip.lotm.rite_header").withStyle(ChatFormatting.DARK_RED));
            for (var need : AdvancementRite.detect(s.ritual(), s.rank())) {
                tooltip.add(Component.translatable("message.lotm.rite." + need.id())
                        .withStyle(ChatFormatting.RED));
            }
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 48 ticks, 2.4 seconds.
        return 48;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        SequenceRef ref = stack.get(ModComponents.SEQUENCE.get());
        // Non-players and stacks without a Sequence are handed back untouched, so nothing is
        // consumed.
        if (!(entity instanceof ServerPlayer sp) || ref == null) {
            return stack;
        }
        BeyonderData d = BeyonderManager.get(sp);
        // A Beyonder can only drink a lower-numbered Sequence. A Sequence 7 drinker may take 6,
        // but not 7 or 8. Non-Beyonders skip this check, and so does another pathway's Sequence 0
        // at Sequence 0, which drinkPotion absorbs.
        if (d.isBeyonder() && ref.sequence() >= d.sequence() && !(ref.sequence() == 0 && !d.hasPathway(ref.pathway()))) {
            sp.displayClientMessage(Component.translatable("message.lotm.potion_useless")
                    .withStyle(ChatFormatting.GRAY), true);
            return stack;
        }
        if (AdvancementRite.reject(sp, ref.pathway(), ref.sequence())) {
            return stack; // refused by the rite; the potion is kept whole
        }
        level.playSound(null, sp.blockPosition(), SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 1f, 0.8f);
        // In survival the held stack itself is reduced, so a lethal drink cannot leave it whole
        // for the death loot. In creative the held stack is returned as it is.
        ItemStack result = stack;
        if (!sp.getAbilities().instabuild) {
            result.shrink(1);
        }
        // This runs after the count is reduced, so the potion is spent even if drinking kills the
        // player.
        BeyonderManager.drinkPotion(sp, ref.pathway(), ref.sequence());
        // Return the empty bottle if the drinker survived the potion.
        if (sp.isAlive() && !sp.getAbilities().instabuild) {
            if (result.isEmpty()) {
                return new ItemStack(Items.GLASS_BOTTLE);
            }
            // The bottle goes to the inventory only when other potions remain in the hand; it is
            // dropped if the inventory is full.
            if (!sp.getInventory().add(new ItemStack(Items.GLASS_BOTTLE))) {
                sp.drop(new ItemStack(Items.GLASS_BOTTLE), false);
            }
        }
        return result;
    }
}
