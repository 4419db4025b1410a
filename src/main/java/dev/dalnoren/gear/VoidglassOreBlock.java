/*
 * Defines an ore block that drops 4 to 9 experience when mined. When a server player who is not in
 * creative breaks it, BeyonderManager adds loss of control: 0.5 if Consumables reports the player
 * stabilized, otherwise 4.
 */
package dev.dalnoren.gear;

import dev.dalnoren.beyonder.BeyonderManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Breaking this ore costs a touch of control, much less while stabilized. */
public class VoidglassOreBlock extends DropExperienceBlock {

    public VoidglassOreBlock(BlockBehaviour.Properties props) {
        super(UniformInt.of(4, 9), props);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs before the superclass handling, so the cost is added whether or not the block then
        // drops anything.
        if (player instanceof ServerPlayer sp && !sp.getAbilities().instabuild) {
            BeyonderManager.addLossOfControl(sp, Consumables.stabilized(sp) ? 0.5F : 4.0F, "voidglass");
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
