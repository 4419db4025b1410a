package dev.dalnoren.client.render;

import dev.dalnoren.entity.BossCreature;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * The model, texture and animation all follow the boss kind. This renderer adds only the shadow,
 * the glow layer and the upright death.
 */
public class BossCreatureRenderer extends GeoEntityRenderer<BossCreature> {

    public BossCreatureRenderer(EntityRendererProvider.Context context) {
        super(context, new BossCreatureModel());
        this.shadowRadius = 1.2F;
        // Emissive parts come from the "_glowmask" texture.
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    protected float getDeathMaxRotation(BossCreature animatable) {
        return 0.0F; // dying bosses stay upright while the death animation plays out
    }
}
