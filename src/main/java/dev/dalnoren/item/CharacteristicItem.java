/*
 * Stores a pathway and Sequence on each stack in the SEQUENCE component. The uniqueness flag
 * splits the item's behaviour: a plain characteristic only shows lore and, while carried, pulls at
 * a Beyonder of another pathway, while a Uniqueness grants itself on use. The static create
 * methods build stacks of each item. getName and the tooltip read the component back and fall back
 * to default text when it is missing or cannot be resolved.
 */
package dev.dalnoren.item;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.Sequence;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A Beyonder characteristic of a pathway and Sequence, or, when {@code uniqueness} is set, a
 * pathway's Uniqueness, which grants that uniqueness to the player who uses it.
 */
public class CharacteristicItem extends Item {

    /**
     * Chosen per registered item; it decides the branch in use, getName and appendHoverText.
     */
    private final boolean uniqueness;

    public CharacteristicItem(Properties props, boolean uniqueness) {
        super(props);
        this.uniqueness = uniqueness;
    }

    /**
     * The rarity comes from Lore.rarity for the same pathway and Sequence.
     */
    public static ItemStack create(String pathway, int sequence) {
        ItemStack stack = new ItemStack(ModItems.CHARACTERISTIC.get());
        stack.set(ModComponents.SEQUENCE.get(), new SequenceRef(pathway, sequence));
        stack.set(DataComponents.RARITY, Lore.rarity(new SequenceRef(pathway, sequence)));
        return stack;
    }

    /**
     * A Uniqueness always records Sequence 0 and gets no rarity component.
     */
    public static ItemStack createUniqueness(String pathway) {
        ItemStack stack = new ItemStack(ModItems.UNIQUENESS.get());
        stack.set(ModComponents.SEQUENCE.get(), new SequenceRef(pathway, 0));
        return stack;
    }

    public boolean isUniqueness() {
        return uniqueness;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A plain characteristic uses the default Item behaviour.
        if (!uniqueness) {
            return super.use(level, player, hand);
        }
        SequenceRef ref = stack.get(ModComponents.SEQUENCE.get());
        Pathway p = ref == null ? null : ref.getPathway();
        // Fails when the component is missing or names no known pathway.
        if (p == null) {
            return InteractionResultHolder.fail(stack);
        }
        // The grant runs only on the server; the client just gets the sided success result.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            Component pname = Component.literal(p.displayName()).withColor(p.color());
            // When grantUniqueness reports true, the data is synced and one item is used up, with
            // no creative exception; a false result keeps the item and shows the "already"
            // message.
            if (BeyonderManager.get(sp).grantUniqueness(p.id())) {
                BeyonderManager.sync(sp);
                stack.shrink(1);
                sp.displayClientMessage(Component.translatable("message.lotm.uniqueness.granted", pname)
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            } else {
                sp.displayClientMessage(Component.translatable("message.lotm.uniqueness.already", pname)
                        .withStyle(ChatFormatting.GRAY), false);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public Component getName(ItemStack stack) {
        SequenceRef ref = stack.get(ModComponents.SEQUENCE.get());
        if (ref == null) {
            return super.getName(stack);
        }
        if (uniqueness) {
            Pathway p = ref.getPathway();
            return p == null ? super.getName(stack)
                    : Component.translatable("item.lotm.uniqueness.named", p.displayName())
                            .withColor(p.color());
        }
        Sequence s = ref.getSequence();
        return s == null ? super.getName(stack)
                : Component.translatable("item.lotm.beyonder_characteristic.named", s.name());
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Every characteristic and Uniqueness glints.
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        SequenceRef ref = stack.get(ModComponents.SEQUENCE.get());
        Sequence s = ref == null ? null : ref.getSequence();
        // Without a resolvable Sequence, no tooltip lines are added at all.
        if (s == null) {
            return;
        }
        // The pathway comes from the Sequence itself, not from the stored pathway id.
        Pathway p = s.pathwayRef();
        tooltip.add(Component.translatable("tooltip.lotm.sequence_of", s.rank(),
                Component.literal(p.displayName()).withColor(p.color())).withStyle(ChatFormatting.GRAY));
        if (uniqueness) {
            tooltip.add(Component.translatable("tooltip.lotm.uniqueness").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            if (!s.characteristic().isEmpty()) {
                // The lore is clipped to 160 characters, then wrapped into lines of 40.
                for (String line : Lore.wrap(Lore.clip(s.characteristic(), 160), 40)) {
                    tooltip.add(Component.literal(line)
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                }
            }
            tooltip.add(Component.translatable("tooltip.lotm.characteristic_use").withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    /**
     * Carrying another pathway's characteristic invites loss of control. Every 600 ticks, a Beyonder
     * who lacks the characteristic's pathway takes a pull that grows with the characteristic's
     * Sequence and doubles when it is higher than the carrier's own.
     */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Each stack fires only when the game time modulo 600 equals its slot modulo 600, so every
        // slot triggers once every 600 ticks but on its own tick: slot 5 fires at times 5, 605,
        // 1205.
        if (level.isClientSide || !(entity instanceof ServerPlayer sp) || level.getGameTime() % 600 != slot % 600) {
            return;
        }
        SequenceRef ref = stack.get(ModComponents.SEQUENCE.get());
        BeyonderData d = BeyonderManager.get(sp);
        // A non-Beyonder, or a carrier who already has this pathway, takes no pull.
        if (ref == null || !d.isBeyonder() || d.hasPathway(ref.pathway())) {
            return;
        }
        // A carried Sequence 9 pulls (10 − 9) × 0.15 = 0.15. A Sequence 5 carried by a Sequence 7
        // Beyonder pulls 5 × 0.15 × 2 = 1.5, because a lower number is a higher Sequence.
        float pull = (10 - ref.sequence()) * 0.15f * (ref.sequence() < d.sequence() ? 2.0f : 1.0f);
        BeyonderManager.addLossOfControl(sp, pull, "characteristic");
        // The whisper shows only for pulls of 1 or more, e.g. 1.5 but not 0.75. Without doubling,
        // this means Sequence 3 or higher.
        if (pull >= 1.0f) {
            sp.displayClientMessage(Component.translatable("message.lotm.characteristic_whisper")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }
    }
}
