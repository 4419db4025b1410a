/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BaseFireBlock extends Block {
    protected final float fireDamage;

    public BaseFireBlock(BlockBehaviour.Properties properties, float fireDamage) {
        super(properties);
        this.fireDamage = fireDamage;
    }

    @Override
    protected MapCodec<? extends BaseFireBlock> codec() {
        return MapCodec.unit(() -> new BaseFireBlock(BlockBehaviour.Properties.of(), fireDamage));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }

    /**
     * Ignores the neighbour-based state that the real FireBlock picks, and tests only soul soil
     * and soul sand instead of the soul fire base tag.
     */
    public static BlockState getState(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos.below()).is(Blocks.SOUL_SOIL) || level.getBlockState(pos.below()).is(Blocks.SOUL_SAND)
                ? Blocks.SOUL_FIRE.defaultBlockState() : Blocks.FIRE.defaultBlockState();
    }

    /**
     * The direction is ignored, and the real method also succeeds where a nether portal could be
     * lit.
     */
    public static boolean canBePlacedAt(Level level, BlockPos pos, Direction dir) {
        return level.getBlockState(pos).isAir() && getState(level, pos).canSurvive(level, pos);
    }
}
