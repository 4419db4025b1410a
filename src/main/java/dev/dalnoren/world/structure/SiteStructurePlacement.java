/*
 * A structure placement that hands the choice of chunk to the site grid. For each chunk the
 * generator asks about, it looks up this structure's definition, turns the definition's dimension
 * into a terrain style, asks LotmSites which site owns that chunk in that style, and accepts the
 * chunk only when that site is this structure's. The codec adds one "structure" string to the
 * usual placement fields, and that id drives both lookups.
 */
package dev.dalnoren.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dalnoren.world.LotmDimensions;
import dev.dalnoren.world.LotmSites;
import dev.dalnoren.world.ModWorldgen;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Places a structure only in the chunk that {@link LotmSites} assigns to a site of that
 * structure in the structure's dimension style.
 */
public class SiteStructurePlacement extends StructurePlacement {
    /**
     * Reads the base placement fields plus a required "structure" string; the constructor's
     * parameter order must match this field order.
     */
    public static final MapCodec<SiteStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(i ->
            placementCodec(i).and(Codec.STRING.fieldOf("structure").forGetter(p -> p.structure))
                    .apply(i, SiteStructurePlacement::new));

    private final String structure;

    public SiteStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod method, float frequency,
                                  int salt, Optional<ExclusionZone> exclusion, String structure) {
        super(locateOffset, method, frequency, salt, exclusion);
        this.structure = structure;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // With no definition for the id, for example when the roster failed to load, the structure
        // is never placed.
        StructureDefs.Def def = StructureDefs.get(structure);
        if (def == null) return false;
        LotmSites.Site site = LotmSites.siteForChunk(
                LotmDimensions.style(def.dimension()), chunkX, chunkZ);
        // Comparing ids lets several structures share one style's grid while each claims only its
        // own sites; a chunk with no site gives null and is rejected.
        return site != null && site.def().id().equals(structure);
    }

    @Override
    public StructurePlacementType<?> type() {
        return ModWorldgen.SITE_GRID.get();
    }
}
