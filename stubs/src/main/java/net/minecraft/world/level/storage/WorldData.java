/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    ServerLevelData overworldData();

    WorldOptions worldGenOptions();

    boolean isDebugWorld();

    GameRules getGameRules();

    Difficulty getDifficulty();

    boolean isHardcore();

    String getLevelName();
}
