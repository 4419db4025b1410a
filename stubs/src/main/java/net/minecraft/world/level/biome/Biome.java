/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public class Biome {
    /** A biome is referred to by its key; decoding yields a stand-alone holder for that key. */
    public static final Codec<Holder<Biome>> CODEC = ResourceKey.codec(Registries.BIOME)
            .xmap(Biome::standAlone, h -> h.unwrapKey().orElseThrow());
    public static final Holder<Biome> PLAINS_HOLDER = standAlone(Biomes.PLAINS);

    private final float baseTemperature;
    private final boolean hasPrecipitation;

    public Biome(float baseTemperature, boolean hasPrecipitation) {
        this.baseTemperature = baseTemperature;
        this.hasPrecipitation = hasPrecipitation;
    }

    private static Holder<Biome> standAlone(ResourceKey<Biome> key) {
        return Holder.Reference.createStandAlone(key, new Biome(0.8F, true));
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }
}
