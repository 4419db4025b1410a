/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.Color;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected T animatable;
    protected float scaleWidth = 1f;
    protected float scaleHeight = 1f;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    public GeoEntityRenderer<T> withScale(float scale) {
        this.scaleWidth = scale;
        this.scaleHeight = scale;
        return this;
    }

    @Override
    public GeoModel<T> getGeoModel() { return model; }

    @Override
    public T getAnimatable() { return animatable; }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
        return model.getRenderType(animatable, texture);
    }

    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.WHITE;
    }

    public float getMotionAnimThreshold(T animatable) {
        return 0.015f;
    }

    /**
     * Nothing in this stub reads this value; GeckoLib uses it to tilt a dying entity over its
     * death animation.
     */
    protected float getDeathMaxRotation(T animatable) {
        return 90f;
    }

    /** Scales the pose by scaleWidth/scaleHeight before the model is drawn. */
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable MultiBufferSource bufferSource,
                          @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, int colour) {
        poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
    }

    /** Runs the animation controllers and custom bone animations for this frame, then the render layers. */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // This stub draws no geometry: layers get an empty baked model and controllers only choose
        // animations, so no keyframes reach the bones, unlike GeckoLib, which animates and renders
        // the loaded model.
        this.animatable = entity;
        Vec3 v = entity.getDeltaMovement();
        float threshold = getMotionAnimThreshold(entity);
        boolean moving = v.x * v.x + v.z * v.z > threshold * threshold;
        // Limb swing is fixed at zero and no tick data is set here, whereas GeckoLib fills both
        // from a living entity.
        AnimationState<T> state = new AnimationState<>(entity, 0f, 0f, partialTick, moving);
        float headYaw = entity instanceof LivingEntity le ? le.yHeadRot - le.yBodyRot : 0f;
        // The sitting and child flags are always false here; GeckoLib derives them from the
        // entity.
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(false, false, headYaw, entity.getXRot()));
        long id = entity.getId();
        AnimatableManager<T> manager = entity.getAnimatableInstanceCache().getManagerForId(id);
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) controller.process(state);
        model.setCustomAnimations(entity, id, state);

        ResourceLocation texture = getTextureLocation(entity);
        RenderType type = getRenderType(entity, texture, bufferSource, partialTick);
        VertexConsumer buffer = type == null ? null : bufferSource.getBuffer(type);
        BakedGeoModel baked = new BakedGeoModel(List.of());
        int colour = getRenderColor(entity, partialTick, packedLight).argbInt();
        poseStack.pushPose();
        preRender(poseStack, entity, baked, bufferSource, buffer, false, partialTick, packedLight, OverlayTexture.NO_OVERLAY, colour);
        for (GeoRenderLayer<T> layer : renderLayers) {
            layer.render(poseStack, entity, baked, type, bufferSource, buffer, partialTick, packedLight, OverlayTexture.NO_OVERLAY);
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
