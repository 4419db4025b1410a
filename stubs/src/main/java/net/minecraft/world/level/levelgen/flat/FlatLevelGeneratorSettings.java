/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.levelgen.flat;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class FlatLevelGeneratorSettings {
    private final Optional<?> structureOverrides;
    private final Holder<Biome> biome;
    private final List<BlockState> layers;

    public FlatLevelGeneratorSettings(Optional<?> structureOverrides, Holder<Biome> biome, List<?> layersInfo) {
        this.structureOverrides = structureOverrides;
        this.biome = biome;
        this.layers = new java.util.ArrayList<>();
    }

    public Holder<Biome> getBiome() {
        return biome;
    }

    public List<BlockState> getLayers() {
        return layers;
    }
}
