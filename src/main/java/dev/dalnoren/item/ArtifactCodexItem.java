package dev.dalnoren.item;

import dev.dalnoren.client.ClientAccess;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Artifact Codex: a catalogue of every known sealed artifact. Using it opens the Codex
 * screen; the book itself is never spent.
 */
public class ArtifactCodexItem extends Item {

    public ArtifactCodexItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The screen exists only on the client. The server plays the page sound for everyone
        // nearby, so the client does not play it a second time.
        if (level.isClientSide) {
            ClientAccess.openCodex();
        } else {
            level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                    SoundSource.PLAYERS, 1f, 1f);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
