package dev.dalnoren.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The bars of a stone cage raised around a target by terrain abilities: a full, solid block, so
 * the cage holds whatever it closes in until the ledger reverts it or the bars are broken.
 */
public class StoneCageBlock extends Block {

    public StoneCageBlock(BlockBehaviour.Properties props) {
        super(props);
    }
}
