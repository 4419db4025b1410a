/*
 * Defines an anchor block that renders nothing, has no collision and does not block sky light, and
 * can be targeted only by a player holding the creature anchor item. Each placed block gets a
 * CreatureAnchorBlockEntity, which is ticked through its serverTick on the server side only.
 */
package dev.dalnoren.block;

import com.mojang.serialization.MapCodec;

import dev.dalnoren.registry.ModBlockEntities;
import dev.dalnoren.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Invisible guardian anchor without collision. It can only be selected while
 * holding the creature anchor item, and its BlockEntity summons guardian
 * creatures whenever a player comes near.
 */
public class CreatureAnchorBlock extends BaseEntityBlock {
    /**
     * Built with simpleCodec from the Properties constructor and returned by codec() for block
     * serialization.
     */
    public static final MapCodec<CreatureAnchorBlock> CODEC = simpleCodec(CreatureAnchorBlock::new);

    public CreatureAnchorBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Completely invisible normally; the guardian entities are the tell
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Only selectable/hittable while holding the creature anchor item
        return ctx.isHoldingItem((Item) ModItems.CREATURE_ANCHOR.get()) ? Shapes.block() : Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Entities always pass through, even while the outline is shown to a player holding the
        // anchor item.
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Lets sky light continue down past the block as if nothing were there.
        return true;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed block gets its own entity, which holds the spawn settings and tracked
        // guardians.
        return new CreatureAnchorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker; createTickerHelper supplies the ticker only when the type matches
        // the registered creature anchor entity type.
        return level.isClientSide ? null
                : BaseEntityBlock.createTickerHelper(type, ModBlockEntities.CREATURE_ANCHOR.get(),
                        (lvl, pos, st, be) -> CreatureAnchorBlockEntity.serverTick(lvl, pos, st, be));
    }
}
