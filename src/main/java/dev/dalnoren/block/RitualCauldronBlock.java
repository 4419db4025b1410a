package dev.dalnoren.block;

import com.mojang.serialization.MapCodec;

import dev.dalnoren.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Ritual Cauldron. Its block entity holds the formula, ingredients and water and brews the
 * potion; the block opens the brewing menu, ticks the brew on the server and the ritual visuals
 * on the client, and spills its contents when broken.
 */
public class RitualCauldronBlock extends BaseEntityBlock {

    public static final MapCodec<RitualCauldronBlock> CODEC = simpleCodec(RitualCauldronBlock::new);

    /**
     * True while a brew runs. The block entity sets it, the block's light level and the client
     * visuals read it.
     */
    public static final BooleanProperty BREWING = BooleanProperty.create("brewing");

    public RitualCauldronBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(BREWING, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BREWING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The cauldron itself is a block model; the ritual field is drawn on top by its renderer.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RitualCauldronBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The server runs the brew; the client runs the visuals, including the aura's fade-in.
        return level.isClientSide
                ? createTickerHelper(type, ModBlockEntities.RITUAL_CAULDRON.get(),
                        RitualCauldronBlockEntity::clientTick)
                : createTickerHelper(type, ModBlockEntities.RITUAL_CAULDRON.get(),
                        RitualCauldronBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The menu is opened from the server; the client only swings the hand. The position is
        // sent along with the menu, as menus built through IMenuTypeExtension expect a buffer.
        if (player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof RitualCauldronBlockEntity be) {
            sp.openMenu(be, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean movedByPiston) {
        // Only a real removal spills the contents. A BREWING toggle keeps the same block and must
        // leave the items in place.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof RitualCauldronBlockEntity be) {
            Containers.dropContents(level, pos, be.container());
            level.updateNeighbourForOutputSignal(pos, this);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
