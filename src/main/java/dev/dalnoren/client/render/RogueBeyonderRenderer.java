/*
 * GeckoLib renderer for RogueBeyonderEntity using a defaulted "lotm" model with a "head" bone and
 * an auto-glowing layer. It tints the whole model with the entity's pathway color blended halfway
 * toward white, using a fixed lavender when there is no pathway.
 */
package dev.dalnoren.client.render;

import dev.dalnoren.data.Pathway;
import dev.dalnoren.entity.RogueBeyonderEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.Color;

public class RogueBeyonderRenderer extends GeoEntityRenderer<RogueBeyonderEntity> {

    public RogueBeyonderRenderer(EntityRendererProvider.Context ctx) {
        // The "head" argument names the bone GeckoLib turns to follow the entity's look.
        super(ctx, new DefaultedEntityGeoModel<>(ResourceLocation.fromNamespaceAndPath("lotm", "rogue_beyonder"), "head"));
        this.shadowRadius = 0.5f;
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public Color getRenderColor(RogueBeyonderEntity animatable, float partialTick, int packedLight) {
        Pathway pw = animatable.getPathway();
        // Example: pathway color 0x804020 has r 128, g 64, b 32, which become 191, 159 and 143
        // after the blend.
        int color = pw == null ? 0xC8B8D8 : pw.color();
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        // Blend the pathway color halfway toward white
        return Color.ofRGB((r + 255) / 2, (g + 255) / 2, (b + 255) / 2);
    }
}
