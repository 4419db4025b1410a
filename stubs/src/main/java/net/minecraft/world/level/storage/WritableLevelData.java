package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public interface WritableLevelData extends LevelData {
    void setSpawn(BlockPos pos, float angle);
}
