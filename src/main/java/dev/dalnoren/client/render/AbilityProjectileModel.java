/*
 * Supplies GeckoLib with the model, texture, animation and render type for an ability projectile.
 * The model and texture paths both take their name from AbilityProjectileRenderer.sprite, so each
 * style resolves to a matching .geo.json and .png pair under the "lotm" namespace. A single
 * animation file serves all sprites.
 */
package dev.dalnoren.client.render;

import dev.dalnoren.entity.AbilityProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** GeckoLib model: one of 12 {@code .geo.json} sprite cards picked from the projectile's style. */
public class AbilityProjectileModel extends GeoModel<AbilityProjectile> {

    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "lotm", "animations/entity/projectile.animation.json");

    @Override
    public ResourceLocation getModelResource(AbilityProjectile entity) {
        // A null or unknown style falls through to "magic"; for example, "frost" loads
        // geo/entity/projectile/ice.geo.json.
        return ResourceLocation.fromNamespaceAndPath("lotm",
                "geo/entity/projectile/" + AbilityProjectileRenderer.sprite(entity.style()) + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AbilityProjectile entity) {
        String sprite = AbilityProjectileRenderer.sprite(entity.style());
        return ResourceLocation.fromNamespaceAndPath("lotm",
                "textures/entity/projectile/" + sprite + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(AbilityProjectile entity) {
        return ANIMATION;
    }

    @Override
    public RenderType getRenderType(AbilityProjectile animatable, ResourceLocation texture) {
        // The emissive translucent type pairs with the renderer's fullbright block light, so the
        // tinted card glows and blends instead of taking world shading.
        return RenderType.entityTranslucentEmissive(texture);
    }
}
