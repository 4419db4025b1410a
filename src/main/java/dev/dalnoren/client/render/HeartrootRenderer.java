/*
 * Renders HeartrootEntity through GeckoLib with an anonymous GeoModel whose three getters ignore
 * the entity and return fixed paths in the "lotm" namespace, built by loc. It adds a 0.6 shadow
 * radius and GeckoLib's auto-glowing layer on top of the base model.
 */
package dev.dalnoren.client.render;

import dev.dalnoren.entity.boss.HeartrootEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Renders the Heartroot boss with its GeckoLib model, texture and animations. */
public class HeartrootRenderer extends GeoEntityRenderer<HeartrootEntity> {

    public HeartrootRenderer(EntityRendererProvider.Context context) {
        // Every Heartroot instance resolves to the same geometry, texture and animation files, so
        // per-entity variation can only come from animation state.
        super(context, new GeoModel<HeartrootEntity>() {
            @Override public ResourceLocation getModelResource(HeartrootEntity entity) { return loc("geo/entity/boss/heartroot.geo.json"); }
            @Override public ResourceLocation getTextureResource(HeartrootEntity entity) { return loc("textures/entity/boss/heartroot.png"); }
            @Override public ResourceLocation getAnimationResource(HeartrootEntity entity) { return loc("animations/entity/boss/heartroot.animation.json"); }
        });
        this.shadowRadius = 0.6f;
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    /**
     * Namespace is fixed to "lotm" rather than this package's name, so all three paths resolve
     * under lotm assets.
     */
    private static ResourceLocation loc(String path) { return ResourceLocation.fromNamespaceAndPath("lotm", path); }
}
