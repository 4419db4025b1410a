package dev.dalnoren.client.render;

import dev.dalnoren.entity.StatueEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Buffer sources that redirect every render type to a single material: stone or paper cutout,
 *  or translucent glass. */
public final class MaterialBuffers {
    /**
     * NoCull, so back faces of the model still show in the stone or paper look.
     */
    private static final RenderType STONE = RenderType.entityCutoutNoCull(
            ResourceLocation.withDefaultNamespace("textures/block/stone.png"));
    private static final RenderType PAPER = RenderType.entityCutoutNoCull(
            ResourceLocation.withDefaultNamespace("textures/block/white_wool.png"));
    private static final RenderType GLASS = RenderType.entityTranslucent(
            ResourceLocation.withDefaultNamespace("textures/block/light_blue_stained_glass.png"));

    private MaterialBuffers() {}

    /** material: 1 paper, 2 translucent glass, anything else stone. */
    public static MultiBufferSource of(MultiBufferSource delegate, int material) {
        final RenderType rt = material == StatueEntity.PAPER ? PAPER : material == StatueEntity.GLASS ? GLASS : STONE;
        // The requested type is ignored. Every part goes into the one material buffer, replacing
        // its own texture and render type.
        return t -> delegate.getBuffer(rt);
    }
}
