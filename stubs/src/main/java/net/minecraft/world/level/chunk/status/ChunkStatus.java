package net.minecraft.world.level.chunk.status;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references", 2);
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes", 3);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", 4);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", 5);
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers", 6);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 7);
    /**
     * In the game, the light and spawn stages sit between FEATURES and FULL, so FULL has a higher
     * index there than the 8 given here.
     */
    public static final ChunkStatus FULL = new ChunkStatus("full", 8);
    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
