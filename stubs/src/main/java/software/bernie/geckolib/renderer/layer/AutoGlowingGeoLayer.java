/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package software.bernie.geckolib.renderer.layer;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /** The animatable's texture with _glowmask appended to its file name. */
    public ResourceLocation getGlowmaskTexture(T animatable) {
        ResourceLocation tex = renderer.getGeoModel().getTextureResource(animatable);
        String path = tex.getPath();
        int dot = path.lastIndexOf('.');
        String glow = dot < 0 ? path + "_glowmask" : path.substring(0, dot) + "_glowmask" + path.substring(dot);
        return ResourceLocation.fromNamespaceAndPath(tex.getNamespace(), glow);
    }
}
