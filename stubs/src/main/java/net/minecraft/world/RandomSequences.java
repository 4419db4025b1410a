/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class RandomSequences {
    private final long worldSeed;
    private final Map<ResourceLocation, RandomSource> sequences = new HashMap<>();

    public RandomSequences(long worldSeed) {
        this.worldSeed = worldSeed;
    }

    public RandomSource get(ResourceLocation id) {
        return sequences.computeIfAbsent(id, k -> RandomSource.create(worldSeed ^ k.hashCode()));
    }
}
