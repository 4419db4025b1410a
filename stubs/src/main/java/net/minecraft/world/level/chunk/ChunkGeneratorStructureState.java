package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.RandomState;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;

    public ChunkGeneratorStructureState(RandomState randomState, long levelSeed) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
    }

    public RandomState randomState() {
        return randomState;
    }

    public long getLevelSeed() {
        return levelSeed;
    }
}
