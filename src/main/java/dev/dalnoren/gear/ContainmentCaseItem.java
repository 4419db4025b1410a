/*
 * Implements a case that stores one sealed artifact as a colon-separated string component and
 * restores it later. Using it empty with an artifact in the other hand packs the catalog id,
 * charges, unsealed flag, use count and underworld flag into CONTAINED and empties that hand.
 * Using it full with the other hand empty rebuilds the artifact from those fields and removes
 * CONTAINED. The tooltip and the glint read the same component.
 */
package dev.dalnoren.gear;

import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.item.SealedArtifactItem;
import dev.dalnoren.registry.ModComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A case that holds one artifact, stored from and retrieved into the other
 * hand by right-click. The stored entry keeps the catalog id, charges and
 * unsealed state.
 */
public class ContainmentCaseItem extends Item {
    public ContainmentCaseItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack box = player.getItemInHand(hand);
        // The other hand is the opposite of whichever hand holds the case, so the case works from
        // either hand.
        InteractionHand otherHand = hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack other = player.getItemInHand(otherHand);
        // The client only reports success; all storing and retrieving happens on the server.
        if (level.isClientSide) return InteractionResultHolder.success(box);

        // An absent component reads as empty, meaning the case holds nothing.
        String held = box.getOrDefault(ModGear.CONTAINED.get(), "");
        if (held.isEmpty()) {
            // Store: the other hand's artifact goes into the box.
            var info = SealedArtifactItem.info(other);
            // When SealedArtifactItem.info gives null for the other stack, the case is left
            // unchanged and the use fails.
            if (info == null) {
                player.displayClientMessage(Component.translatable("message.lotm.case_empty")
                        .withStyle(ChatFormatting.GRAY), true);
                return InteractionResultHolder.fail(box);
            }
            // Stored as "id:charges:unsealed:uses:underworld".
            int charges = Artifacts.charges(other, info);
            // Example: id tideline_anchor with 3 charges, unsealed, 5 uses, not underworld-sealed
            // is stored as tideline_anchor:3:1:5:0. Retrieval splits on ':', so the id itself must
            // hold no colon.
            box.set(ModGear.CONTAINED.get(), info.id() + ":" + charges + ":"
                    + (Artifacts.unsealed(other) ? 1 : 0) + ":"
                    + other.getOrDefault(ModComponents.ARTIFACT_USES.get(), 0) + ":"
                    + (Artifacts.underworldSealed(other) ? 1 : 0));
            // The artifact stack is removed from the hand, so the case becomes its only holder.
            player.setItemInHand(otherHand, ItemStack.EMPTY);
            level.playSound(null, player.blockPosition(), SoundEvents.IRON_TRAPDOOR_CLOSE,
                    SoundSource.PLAYERS, 0.8f, 1.2f);
            return InteractionResultHolder.consume(box);
        }
        // Retrieve into the empty hand.
        if (!other.isEmpty()) {
            // Retrieval needs an empty other hand so the artifact never replaces a held stack.
            player.displayClientMessage(Component.translatable("message.lotm.case_hand_full")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(box);
        }
        // Fields are read by position; any missing trailing field leaves the rebuilt stack at
        // SealedArtifactItem.create's value for it.
        String[] parts = held.split(":");
        ItemStack out = SealedArtifactItem.create(parts[0]);
        if (parts.length > 1) {
            out.set(ModGear.CHARGES.get(), Integer.parseInt(parts[1]));
        }
        if (parts.length > 2 && parts[2].equals("1")) {
            out.set(ModGear.UNSEALED.get(), true);
        }
        if (parts.length > 3) out.set(ModComponents.ARTIFACT_USES.get(), Integer.parseInt(parts[3]));
        if (parts.length > 4 && parts[4].equals("1")) out.set(ModGear.UNDERWORLD_SEALED.get(), true);
        // Removing the component makes the case read as empty again and turns off its glint.
        box.remove(ModGear.CONTAINED.get());
        player.setItemInHand(otherHand, out);
        level.playSound(null, player.blockPosition(), SoundEvents.IRON_TRAPDOOR_OPEN,
                SoundSource.PLAYERS, 0.8f, 1.2f);
        return InteractionResultHolder.consume(box);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        String held = stack.getOrDefault(ModGear.CONTAINED.get(), "");
        if (held.isEmpty()) {
            tip.add(Component.translatable("tooltip.lotm.case_empty").withStyle(ChatFormatting.GRAY));
        } else {
            // Only the id field is needed for the name; an id not in ArtifactCatalog shows "?".
            var info = ArtifactCatalog.get(held.split(":")[0]);
            tip.add(Component.translatable("tooltip.lotm.case_holds",
                            info == null ? "?" : info.name())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        tip.add(Component.translatable("tooltip.lotm.case_use").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint shows exactly while the case holds something, since retrieval removes the
        // component instead of setting it empty.
        return stack.has(ModGear.CONTAINED.get());
    }
}
