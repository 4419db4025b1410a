package dev.dalnoren.block;

import dev.dalnoren.world.DimensionTravel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The way home, placed at each realm's arrival point: using it returns the player to where they
 * stood before crossing, or to spawn when no crossing was recorded.
 */
public class WayhomeBlock extends Block {

    public WayhomeBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server moves the player; the client still swings the hand.
        if (player instanceof ServerPlayer sp) DimensionTravel.returnHome(sp);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
