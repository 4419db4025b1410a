/*
 * GeckoLib renderer for LotmCreature that takes its resources from LotmCreatureModel and always
 * draws into translucent buffers, so the alpha chosen in getRenderColor takes effect. The tint is
 * picked in a fixed order from flags and catalog traits, and the shadow radius is recomputed from
 * the creature's width on each frame before delegating.
 */
package dev.dalnoren.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.entity.creature.LotmCreature;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.Color;

/** GeckoLib renderer for LotM creatures: translucent buffers for see-through creatures, glowing
 *  parts via {@link AutoGlowingGeoLayer}, and a near-zero motion animation threshold. */
public class LotmCreatureRenderer extends GeoEntityRenderer<LotmCreature> {

    public LotmCreatureRenderer(EntityRendererProvider.Context context) {
        super(context, new LotmCreatureModel());
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public RenderType getRenderType(LotmCreature animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Used even for fully opaque creatures, so one render type serves every tint; opaque cases
        // just return alpha 255.
        return RenderType.entityTranslucent(texture);
    }

    /** Flag 2 renders faint, incorporeal creatures semi-transparent, flag 4 slightly greyed. */
    @Override
    public Color getRenderColor(LotmCreature c, float partialTick, int packedLight) {
        // Flag 2 is checked first, so alpha 70 wins even for an incorporeal creature; a creature
        // without catalog info skips the trait check.
        if (c.flag(2)) return Color.ofARGB(70, 255, 255, 255);
        CreatureCatalog.CreatureInfo info = c.info();
        // Incorporeal creatures keep full color at alpha 205.
        if (info != null && info.hasTrait("incorporeal")) return Color.ofARGB(205, 255, 255, 255);
        // Flag 4 is reached only when neither earlier case matched.
        return c.flag(4) ? Color.ofARGB(255, 200, 200, 205) : Color.WHITE;
    }

    /**
     * A low threshold makes even slight limb motion count as moving in GeckoLib's animation state,
     * so slow creatures still trigger movement animations.
     */
    @Override
    public float getMotionAnimThreshold(LotmCreature animatable) { return 0.008f; }

    /** Suppress geckolib's death rotation. */
    @Override
    protected float getDeathMaxRotation(LotmCreature animatable) { return 0f; }

    /** Shadow sized to the creature's width. */
    @Override
    public void render(LotmCreature entity, float entityYaw, float partialTick,
                       com.mojang.blaze3d.vertex.PoseStack poseStack,
                       net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight) {
        // The field is shared by every creature this renderer draws, so it is reset on each frame;
        // a width of 2 gives a radius of 1.1.
        this.shadowRadius = entity.getBbWidth() * 0.55f;
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
