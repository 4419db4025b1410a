package dev.dalnoren.block;

import com.mojang.serialization.MapCodec;

import dev.dalnoren.registry.ModBlockEntities;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The seal at the heart of a structure. Its block entity holds the guardian, the lock and the
 * reward; the block shows the phase, ticks the seal on the server and hands right-clicks, with
 * whatever the player holds, to the block entity.
 */
public class SealBlock extends BaseEntityBlock {

    public static final MapCodec<SealBlock> CODEC = simpleCodec(SealBlock::new);

    /**
     * The seal's life cycle: dormant until woken, awake while its guardian lives, cleared once the
     * guardian falls. The block entity stores the phase by enum name; the block state and
     * commands use the lower-case serialized name.
     */
    public enum Phase implements StringRepresentable {
        DORMANT, AWAKE, CLEARED;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Mirrors the block entity's phase so models and light level can follow it. */
    public static final EnumProperty<Phase> PHASE = EnumProperty.create("phase", Phase.class);

    public SealBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(PHASE, Phase.DORMANT));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PHASE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SealBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only the server runs the seal: proximity wake, guardian watch and reward.
        return level.isClientSide ? null
                : createTickerHelper(type, ModBlockEntities.SEAL.get(), SealBlockEntity::serverTick);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Every right-click goes to the seal, empty hand included, so the stack is whatever the
        // player holds: a relic, an invocation, or nothing for a reseal or a linked crossing. The
        // main hand answers, so the offhand item is never offered a second time.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof SealBlockEntity be) {
            be.interact(player, stack);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
