package net.minecraft.commands.arguments.blocks;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block state and the block-entity data a command places with it. */
public record BlockInput(BlockState state, @Nullable CompoundTag tag) {
    /** Sets the block, then its block entity loads the data as a saved world's would; false when the block was already so. */
    public boolean place(ServerLevel level, BlockPos pos, int flags) {
        if (!level.setBlock(pos, state, flags)) return false;
        BlockEntity be = tag == null ? null : level.getBlockEntity(pos);
        if (be != null) be.loadWithComponents(tag, level.registryAccess());
        return true;
    }
}
