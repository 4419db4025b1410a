package dev.dalnoren.block;

import dev.dalnoren.beyonder.BeyonderManager;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A spatial wall panel. While it is not solid, players whose Door sequence is 4 or less walk
 * straight through it.
 */
public class SpatialWallBlock extends Block {

    /**
     * Defaults to non-solid.
     */
    public static final BooleanProperty SOLID = BooleanProperty.create("solid");

    /** Client-side hook: does this entity currently pass through? */
    public static Predicate<Entity> clientPasses = e -> false;

    public SpatialWallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SOLID, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SOLID);
    }

    /** On the client the registered predicate decides; on the server the Door sequence does. */
    public static boolean passes(Entity e) {
        if (e.level().isClientSide) return clientPasses.test(e);
        // On the server, only players pass; other entities always collide.
        return e instanceof Player p && BeyonderManager.get(p).sequenceIn("door") <= 4;
    }

    // Pass-through affects collision only; the outline shape stays.
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // A context with no entity, or a solid wall, gets the normal collision box.
        if (!state.getValue(SOLID) && ctx instanceof EntityCollisionContext ec
                && ec.getEntity() != null && passes(ec.getEntity())) {
            return Shapes.empty();
        }
        return super.getCollisionShape(state, level, pos, ctx);
    }

    /** Solid walls can't be broken; non-solid ones break slowly. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Progress per tick is speed / 90; at speed 1, a non-solid wall takes 90 ticks to break.
        // Solid walls return 0 and never progress.
        return state.getValue(SOLID) ? 0f : player.getDestroySpeed(state) / 3f / 30f;
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction dir) {
        // Faces between adjacent walls are culled, as with glass.
        return adjacent.is(this) || super.skipRendering(state, adjacent, dir);
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // Full brightness means no ambient-occlusion darkening on the panel.
        return 1f;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }
}
