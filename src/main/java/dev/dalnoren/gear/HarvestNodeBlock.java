/*
 * A plant block that grows through ages 0 to 3 on random ticks. When it is used at full age and
 * inside its rule's daily window, it drops a random stack of its yield item and goes back to age
 * 0. Random ticking is on only below age 3, so a ripe node does no growth work until it is
 * harvested. To survive it needs soil-tagged ground with a sturdy top face below it and, for
 * underwater rules, water in its own cell; updateShape turns it to air when the block below
 * changes and that check fails. WATERLOGGED is set at placement from the water already present and
 * controls the fluid the block reports.
 */
package dev.dalnoren.gear;

import com.mojang.serialization.MapCodec;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A harvest node: a plant that only survives on its soil, only yields when ripe and inside its
 * daily window, and resets to unripe after each harvest.
 */
public class HarvestNodeBlock extends Block implements SimpleWaterloggedBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * RIPE is the top value of AGE_3, so growth stops exactly at the property's maximum and
     * randomTick never steps out of range.
     */
    public static final int RIPE = 3;

    /** A daily window, from world day time. */
    public enum Window {
        ANY,
        NIGHT,
        DAWN;

        /**
         * DAWN wraps across midnight: with t the day time mod 24000, it is open for t 22500–23999
         * and 0–1499, so t = 23000 or 500 opens and t = 2000 does not. NIGHT ignores t and asks
         * level.isDay().
         */
        public boolean open(Level level) {
            long t = level.getDayTime() % 24000L;
            return switch (this) {
                case ANY -> true;
                case NIGHT -> !level.isDay();
                case DAWN -> t >= 22500L || t < 1500L;
            };
        }
    }

    /** A node's home: what it grows in, when it yields, how it grows and what it gives. */
    public record Rule(TagKey<Block> soil, Window window, boolean underwater,
                       float growChance, int minYield, int maxYield) {
    }

    /**
     * Resolved with get() only at harvest, so the item need not exist when the block is
     * constructed.
     */
    private final Supplier<? extends Item> yield;
    private final Rule rule;
    private final VoxelShape shape;

    public HarvestNodeBlock(BlockBehaviour.Properties props, Supplier<? extends Item> yield,
                            Rule rule, VoxelShape shape) {
        super(props);
        this.yield = yield;
        this.rule = rule;
        this.shape = shape;
        // New nodes start ripe and dry, and placement changes only WATERLOGGED, so a freshly
        // placed node can be harvested at once.
        registerDefaultState(this.stateDefinition.any()
                .setValue(AGE, RIPE)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        throw new UnsupportedOperationException("HarvestNodeBlock is not data-driven");
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE, WATERLOGGED);
    }

    public Rule rule() {
        return rule;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shape;
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return state.getValue(AGE) < RIPE;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Grows one stage at a time, with the rule's chance per random tick.
        if (random.nextFloat() < rule.growChance()) {
            // Raises AGE by one; because ticking stops at RIPE, the value stays within 0–3.
            // UPDATE_CLIENTS sends the new state to clients.
            level.setBlock(pos, state.setValue(AGE, state.getValue(AGE) + 1), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Unripe and closed-window uses still consume the click on both sides, but only the server
        // sends the action-bar message, so it shows once.
        if (state.getValue(AGE) < RIPE) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable("message.lotm.node_unripe"), true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (!rule.window().open(level)) {
            if (!level.isClientSide) {
                // The key follows the window name, e.g. NIGHT gives
                // "message.lotm.node_closed_night"; ANY never reaches here because it is always
                // open.
                player.displayClientMessage(Component.translatable(
                        "message.lotm.node_closed_" + rule.window().name().toLowerCase(Locale.ROOT)), true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (!level.isClientSide) {
            // Uniform count from minYield to maxYield inclusive: with 1 and 3, nextInt(3) gives
            // 0–2, so 1–3 items. maxYield must not be below minYield, since the bound passed to
            // nextInt must be positive.
            int count = rule.minYield() + level.random.nextInt(rule.maxYield() - rule.minYield() + 1);
            popResource(level, pos, new ItemStack(yield.get(), count));
            // Age 0 makes isRandomlyTicking true again, so regrowth starts.
            level.setBlock(pos, state.setValue(AGE, 0), Block.UPDATE_CLIENTS); // back to unripe
            level.playSound(null, pos, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, SoundSource.BLOCKS,
                    1.0F, 0.8F + level.random.nextFloat() * 0.4F);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        // Both soil checks read the block below. The water check applies only to underwater rules
        // and looks at the node's own cell.
        return level.getBlockState(below).is(rule.soil())
                && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                && (!rule.underwater() || level.getFluidState(pos).is(Fluids.WATER));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Only water in the target cell sets WATERLOGGED; any other fluid leaves it false.
        boolean water = ctx.getLevel().getFluidState(ctx.getClickedPos()).getType() == Fluids.WATER;
        return defaultBlockState().setValue(WATERLOGGED, water);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        if (state.getValue(WATERLOGGED)) {
            // Schedules the contained water's tick so it can spread after neighbour changes, as in
            // other waterlogged blocks.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return dir == Direction.DOWN && !canSurvive(state, level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, dir, neighbour, level, pos, neighbourPos);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged node reports still source water, which gives the water behaviour above and
        // lets scheduled ticks act.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }
}
