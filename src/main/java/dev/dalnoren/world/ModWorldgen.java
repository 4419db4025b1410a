/*
 * Registers, under the "lotm" namespace, the codec for the terrain chunk generator and a placement
 * type for site structures; each entry only resolves once its DeferredRegister has been attached
 * to the mod event bus.
 */
package dev.dalnoren.world;

import com.mojang.serialization.MapCodec;

import dev.dalnoren.world.structure.SiteStructurePlacement;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModWorldgen {
    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "lotm");
    /**
     * StructurePlacementType is a functional interface that returns a codec, which is why
     * SITE_GRID's supplier is a nested lambda.
     */
    public static final DeferredRegister<StructurePlacementType<?>> PLACEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "lotm");

    /**
     * World data naming "lotm:terrain" decodes through LotmChunkGenerator.CODEC.
     */
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<LotmChunkGenerator>> TERRAIN =
            GENERATORS.register("terrain", () -> LotmChunkGenerator.CODEC);

    /** The structure placement type used for site structures. */
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<SiteStructurePlacement>> SITE_GRID =
            PLACEMENTS.register("site_grid", () -> () -> SiteStructurePlacement.CODEC);

    private ModWorldgen() {}
}
