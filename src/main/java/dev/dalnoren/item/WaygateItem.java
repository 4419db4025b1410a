package dev.dalnoren.item;

import dev.dalnoren.world.DimensionTravel;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A realm key: using it carries the player into its realm, and using it inside that realm takes
 * the player back home. The key is never spent.
 */
public class WaygateItem extends Item {

    /** Ticks before the same kind of key can be used again. */
    private static final int COOLDOWN = 60;

    private final ResourceKey<Level> destination;

    public WaygateItem(Properties props, ResourceKey<Level> destination) {
        super(props);
        this.destination = destination;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Travel happens on the server only. DimensionTravel decides both directions: inside the
        // key's own realm it returns the player home, elsewhere it enters the realm, and it refuses
        // with a message when the realm bars the player or is missing.
        if (player instanceof ServerPlayer sp) {
            if (DimensionTravel.travel(sp, destination)) {
                // The cooldown is only set after a crossing, so a refused key can be retried.
                sp.getCooldowns().addCooldown(this, COOLDOWN);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
