/*
 * Builds the level stems the gametest server uses for the Lotm worlds, keyed by dimension and kept
 * in insertion order. The six procedural worlds each get a LotmChunkGenerator over one named lotm
 * biome, with the style LotmDimensions gives for that key. Concealed Space gets vanilla's flat
 * generator over the void biome. Each stem is built inside its own try block, so a missing
 * dimension type or biome drops only that entry with a logged warning, and the returned map can
 * lack any of them or be empty.
 */
package dev.dalnoren.world;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

import org.slf4j.Logger;

/**
 * Dimension stems for the gametest server. Dimensions whose types or
 * biomes are missing are skipped with a warning.
 */
public final class GameTestDimensions {

    private static final Logger LOGGER = LogUtils.getLogger();

    private GameTestDimensions() {}

    public static Map<ResourceKey<Level>, LevelStem> stems(RegistryAccess registries) {
        // These two lookups are outside any try block and feed only the Concealed Space entry
        // below; terrain() fetches its own copies.
        Registry<DimensionType> types = registries.registryOrThrow(Registries.DIMENSION_TYPE);
        Registry<Biome> biomes = registries.registryOrThrow(Registries.BIOME);
        Map<ResourceKey<Level>, LevelStem> out = new LinkedHashMap<>();
        // Each call adds an entry only if both the dimension type with the same id as the level
        // key and the named lotm biome exist.
        terrain(out, registries, LotmDimensions.SPIRIT, "spirit_wilds");
        terrain(out, registries, LotmDimensions.FORSAKEN, "forsaken_wilds");
        terrain(out, registries, LotmDimensions.ASTRAL, "astral_expanse");
        terrain(out, registries, LotmDimensions.GRAY_FOG, "gray_fog");
        terrain(out, registries, LotmDimensions.COSMOS, "cosmos");
        terrain(out, registries, LotmDimensions.UNDERWORLD, "underworld");
        try {
            // The pocket's dimension type is expected under the same resource location as its
            // level key.
            Holder<DimensionType> type = types.getHolderOrThrow(
                    ResourceKey.create(Registries.DIMENSION_TYPE, LotmDimensions.POCKET.location()));
            // No structure override and an empty layer list, so the flat source places no blocks
            // and the space starts as pure void.
            FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(Optional.empty(),
                    biomes.getHolderOrThrow(Biomes.THE_VOID), List.of());
            out.put(LotmDimensions.POCKET, new LevelStem(type, new FlatLevelSource(flat)));
        } catch (Exception e) {
            LOGGER.warn("Gametest: skipping concealed_space dimension: {}", e.toString());
        }
        return out;
    }

    /**
     * The dimension type is looked up by the level key's own location, and the biome by the lotm
     * namespace plus biomePath. The generator style comes from LotmDimensions.style, which falls
     * back to spirit for any key it does not list. Any exception, including the one
     * getHolderOrThrow raises for an absent key, is logged and nothing is put, so callers never
     * receive a partial stem.
     */
    private static void terrain(Map<ResourceKey<Level>, LevelStem> out,
                                RegistryAccess registries, ResourceKey<Level> dim, String biomePath) {
        try {
            Registry<DimensionType> types = registries.registryOrThrow(Registries.DIMENSION_TYPE);
            Registry<Biome> biomes = registries.registryOrThrow(Registries.BIOME);
            Holder<DimensionType> type = types.getHolderOrThrow(
                    ResourceKey.create(Registries.DIMENSION_TYPE, dim.location()));
            Holder<Biome> biome = biomes.getHolderOrThrow(
                    ResourceKey.create(Registries.BIOME,
                            ResourceLocation.fromNamespaceAndPath("lotm", biomePath)));
            out.put(dim, new LevelStem(type, new LotmChunkGenerator(biome, LotmDimensions.style(dim).id)));
        } catch (Exception e) {
            LOGGER.warn("Gametest: skipping dimension {}: {}", dim.location(), e.toString());
        }
    }
}
