package dev.dalnoren.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A hedge of thorns grown by terrain abilities. Its collision box is one pixel smaller than the
 * block on every side but the bottom, as a cactus is, so whoever presses against it is touching
 * the thorns and takes a little damage.
 */
public class PlantBarrierBlock extends Block {

    private static final VoxelShape COLLISION = Block.box(1, 0, 1, 15, 15, 15);
    /** Damage per contact; the hurt cooldown spaces repeated contacts out. */
    private static final float THORNS = 1.0F;

    public PlantBarrierBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext ctx) {
        return COLLISION;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!level.isClientSide) {
            entity.hurt(level.damageSources().sweetBerryBush(), THORNS);
        }
    }
}
