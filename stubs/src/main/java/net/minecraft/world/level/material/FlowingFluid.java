/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Ignores level; real lava waits 10 ticks instead of 30 in ultrawarm dimensions.
 */
public class FlowingFluid extends Fluid {
    private final boolean source;
    private final Supplier<FlowingFluid> sourceFluid;
    private final Supplier<FlowingFluid> flowingFluid;
    private final Supplier<Block> block;
    private final int tickDelay;

    public FlowingFluid(boolean source, Supplier<FlowingFluid> sourceFluid, Supplier<FlowingFluid> flowingFluid,
                        Supplier<Block> block, int tickDelay) {
        this.source = source;
        this.sourceFluid = sourceFluid;
        this.flowingFluid = flowingFluid;
        this.block = block;
        this.tickDelay = tickDelay;
    }

    public Fluid getSource() {
        return sourceFluid.get();
    }

    public Fluid getFlowing() {
        return flowingFluid.get();
    }

    public FluidState getSource(boolean falling) {
        return new FluidState(sourceFluid.get(), 8, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(flowingFluid.get(), amount, falling);
    }

    @Override
    public FluidState defaultFluidState() {
        return source ? new FluidState(this, 8, false) : new FluidState(this, 7, false);
    }

    public boolean isSource(FluidState state) {
        return source;
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == sourceFluid.get() || other == flowingFluid.get();
    }

    @Override
    public int getTickDelay(LevelReader level) {
        return tickDelay;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        int level = source ? 0 : Math.max(1, 8 - state.getAmount());
        // A falling state always gives LEVEL 8 here; real Minecraft gives 0 for any source and 16
        // - amount for a falling flowing state.
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, state.isFalling() ? 8 : level);
    }
}
