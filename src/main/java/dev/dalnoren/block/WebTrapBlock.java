package dev.dalnoren.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A web spun by terrain abilities and trap hits. It has no collision, so entities walk into it,
 * and anything inside is held almost still, as in a cobweb.
 */
public class WebTrapBlock extends Block {

    /** Movement kept while stuck: a quarter sideways, a twentieth vertically. */
    private static final Vec3 STUCK = new Vec3(0.25, 0.05, 0.25);

    public WebTrapBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext ctx) {
        return Shapes.empty();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        entity.makeStuckInBlock(state, STUCK);
    }
}
