/*
 * Supplies the Fog Condenser's block side: it creates a FogCondenserBlockEntity for each placed
 * block, gives that entity a ticker on the server only, and on an empty-hand use passes the player
 * to the entity's collect method on the server.
 */
package dev.dalnoren.gear;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Fog Condenser. While it stands in the Gray Fog its block entity condenses fogsalt and, now
 * and then, a mistpearl; right-clicking it collects what has gathered.
 */
public class FogCondenserBlock extends BaseEntityBlock {

    /**
     * Built by simpleCodec from the properties constructor; codec() returns it, as BaseEntityBlock
     * requires.
     */
    public static final MapCodec<FogCondenserBlock> CODEC = simpleCodec(FogCondenserBlock::new);

    public FogCondenserBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default, so MODEL is needed for the block model to be
        // drawn at all.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FogCondenserBlockEntity(pos, state);
    }

    /**
     * createTickerHelper returns null unless the requested type is FOG_CONDENSER_BE, so only this
     * block's own entity is ticked.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Condensing is server-side; the client only sees the particles the server sends.
        return level.isClientSide ? null
                : createTickerHelper(type, ModGear.FOG_CONDENSER_BE.get(), FogCondenserBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The pattern match skips a missing or foreign block entity, so the use then does nothing
        // but still reports success.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof FogCondenserBlockEntity be) {
            be.collect(player);
        }
        // Gives SUCCESS on the client, which swings the hand, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
