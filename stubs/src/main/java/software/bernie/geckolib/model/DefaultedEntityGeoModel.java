/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;

public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation assetSubpath;
    @Nullable
    private final String headBone;

    public DefaultedEntityGeoModel(ResourceLocation assetSubpath) {
        this(assetSubpath, (String) null);
    }

    public DefaultedEntityGeoModel(ResourceLocation assetSubpath, boolean turnsHead) {
        this(assetSubpath, turnsHead ? "head" : null);
    }

    public DefaultedEntityGeoModel(ResourceLocation assetSubpath, @Nullable String headBone) {
        this.assetSubpath = assetSubpath;
        this.headBone = headBone;
    }

    private ResourceLocation path(String prefix, String suffix) {
        return ResourceLocation.fromNamespaceAndPath(assetSubpath.getNamespace(), prefix + "/entity/" + assetSubpath.getPath() + suffix);
    }

    @Override
    public ResourceLocation getModelResource(T animatable) { return path("geo", ".geo.json"); }

    @Override
    public ResourceLocation getTextureResource(T animatable) { return path("textures", ".png"); }

    @Override
    public ResourceLocation getAnimationResource(T animatable) { return path("animations", ".animation.json"); }

    /** Turns the head bone to the entity's head look. */
    @Override
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) {
        if (headBone == null) return;
        GeoBone head = getAnimationProcessor().getBone(headBone);
        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        if (head == null || data == null) return;
        float d = (float) Math.PI / 180f;
        head.setRotX(data.headPitch() * d);
        head.setRotY(data.netHeadYaw() * d);
    }
}
