package dev.dalnoren.block;

import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A wall of conjured ice raised by terrain abilities. Like vanilla ice it is see-through and hides
 * the faces it shares with the next ice block, so a wall reads as one sheet. It is placed
 * temporarily by id and reverted by the ability ledger.
 */
public class IceWallBlock extends HalfTransparentBlock {

    public IceWallBlock(BlockBehaviour.Properties props) {
        super(props);
    }
}
