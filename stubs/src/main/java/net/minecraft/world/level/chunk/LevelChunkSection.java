/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonEmpty;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState s = states[(y << 8) | (z << 4) | x];
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = (y << 8) | (z << 4) | x;
        BlockState old = getBlockState(x, y, z);
        if (!old.isAir()) nonEmpty--;
        states[i] = state;
        if (!state.isAir()) nonEmpty++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmpty == 0;
    }
}
