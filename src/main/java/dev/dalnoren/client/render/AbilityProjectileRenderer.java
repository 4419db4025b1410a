package dev.dalnoren.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.dalnoren.client.vfx.GlowRender;
import dev.dalnoren.client.vfx.ProjectileVfx;
import dev.dalnoren.client.vfx.WorldFx;
import dev.dalnoren.entity.AbilityProjectile;
import dev.dalnoren.vfx.VfxSpec;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.Color;

/**
 * Renders an {@link AbilityProjectile} as a glowing, oriented card with a procedural glow halo.
 *
 * <p>Shape is a GeckoLib sprite card ({@link #sprite picked} per element) tinted by
 * {@link AbilityProjectile#color()}, fullbright and oriented along the velocity. The halo is three
 * camera-facing billboards layered behind the card. The whole projectile fades out close to the
 * camera: the card is skipped in the near part of the fade band and the halo dims with the approach.
 */
public class AbilityProjectileRenderer extends GeoEntityRenderer<AbilityProjectile> {

    public AbilityProjectileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new AbilityProjectileModel());
        this.shadowRadius = 0.0F;
    }

    /** Element style -> sprite card name, collapsed onto the 12 shipped sprites. */
    public static String sprite(String style) {
        // A null style maps to the empty string and so to "magic", like any unknown style.
        return switch (style == null ? "" : style) {
            case "flame", "fire", "explosion" -> "fire";
            case "black_flame", "soul", "spirit", "ghost" -> "soul";
            case "light", "holy", "sun" -> "light";
            case "shadow", "dark", "corruption", "abyss" -> "dark";
            case "frost", "ice" -> "ice";
            case "lightning", "thunder" -> "lightning";
            case "wind", "air", "sonic" -> "air";
            case "water", "sea" -> "water";
            case "bullet", "paper", "blade" -> "paper";
            case "life", "nature", "poison", "plague" -> "nature";
            case "portal", "space", "door" -> "portal";
            default -> "magic";
        };
    }

    @Override
    protected int getBlockLightLevel(AbilityProjectile entity, BlockPos pos) {
        // Full block light keeps the card fullbright even in darkness.
        return 15;
    }

    @Override
    public Color getRenderColor(AbilityProjectile animatable, float partialTick, int packedLight) {
        // The colour is forced opaque, so any alpha bits in color() are dropped.
        return Color.ofOpaque(animatable.color());
    }

    @Override
    public void preRender(PoseStack poseStack, AbilityProjectile animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int colour) {
        // Apply the scale on the first pass only so it doesn't compound across re-render passes.
        if (!isReRender) {
            // The 0.35 floor keeps a tiny or zero-size projectile visible; the halo in render uses
            // the same floor.
            float s = Math.max(0.35F, animatable.size());
            this.scaleWidth = s;
            this.scaleHeight = s;
            // Lift the card to the centre of the bounding box before GeckoLib scales the pose, so
            // it sits at the halo's height whatever the size.
            poseStack.translate(0.0, animatable.getBbHeight() * 0.5, 0.0);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
        // The rotations below are also first-pass only, for the same reason as the scale.
        if (isReRender) return;
        // Orient the model along the velocity.
        Vec3 v = animatable.getDeltaMovement();
        // Below a speed of 0.01 blocks per tick there is no usable direction, so the card keeps
        // its unrotated facing.
        if (v.lengthSqr() > 1.0e-4) {
            // 57.2957763671875 converts radians to degrees (180/pi).
            float yaw = (float) (Mth.atan2(v.x, v.z) * 57.2957763671875);
            float pitch = (float) (Mth.atan2(v.y, Math.sqrt(v.x * v.x + v.z * v.z)) * 57.2957763671875);
            // Moving along +Z gives yaw 0 and a 180 degree turn; moving along +X gives yaw 90 and
            // a 90 degree turn.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        }
        // Steady spin so the card still reads as live.
        poseStack.mulPose(Axis.YP.rotationDegrees((animatable.tickCount + partialTick) * 14.0F));
    }

    @Override
    public void render(AbilityProjectile entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Fade band: 0 inside 1.2 blocks, ramping to 1 by 3 blocks. The sprite card is only drawn in
        // the last 40% of the ramp, so it never lands in the camera's face.
        Vec3 camPos = this.entityRenderDispatcher.camera.getPosition();
        Vec3 ent = entity.getPosition(partialTick).add(0.0, entity.getBbHeight() * 0.5, 0.0);
        // At 2.1 blocks, (2.1 - 1.2) / 1.8 = 0.5.
        float near = (float) Mth.clamp((ent.distanceTo(camPos) - 1.2) / 1.8, 0.0, 1.0);
        // Within about 1.22 blocks nothing is drawn at all, neither card nor halo.
        if (near <= 0.01F) return;

        // A near value of 0.6 is about 2.28 blocks; closer than that, only the halo shows.
        if (near >= 0.6F) super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);

        // The halo takes its colours and scale from the element's VFX spec.
        VfxSpec s = ProjectileVfx.spec(entity);
        float size = Math.max(0.35F, entity.size()) * s.scale;

        float age = entity.tickCount + partialTick;
        // The outer wash swells between 0.88 and 1.12 of its size.
        float pulse = 1.0F + 0.12F * Mth.sin(age * 0.9F);

        poseStack.pushPose();
        poseStack.translate(0.0, entity.getBbHeight() * 0.5, 0.0);
        // The camera orientation turns the quads to face the camera.
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());

        VertexConsumer glow = bufferSource.getBuffer(GlowRender.glow(WorldFx.FLARE));
        // Outer wash, inner wash, bright spinning core.
        billboard(glow, poseStack, size * 2.8F * pulse, s.primary, 0.8F * near, age * 0.05F);
        billboard(glow, poseStack, size * 1.6F, s.secondary, 0.6F * near, -age * 0.08F);
        billboard(glow, poseStack, size * 0.9F, s.core, 1.0F * near, age * 0.12F);
        poseStack.popPose();
    }

    /**
     * Draws a square with half-size "half" on the current pose, spun "angle" radians about Z.
     * Colour and alpha both scale with k, so k = 0 draws it invisible.
     */
    private static void billboard(VertexConsumer vc, PoseStack ps, float half, int rgb, float k, float angle) {
        // For example, rgb 0xFF8000 with k 0.5 gives r 0.5, g about 0.25 and b 0.
        float r = ((rgb >> 16) & 0xFF) / 255.0F * k;
        float g = ((rgb >> 8) & 0xFF) / 255.0F * k;
        float b = (rgb & 0xFF) / 255.0F * k;
        ps.pushPose();
        ps.mulPose(Axis.ZP.rotation(angle));
        PoseStack.Pose last = ps.last();
        // Each corner is x, y, u, v. The v coordinate runs against y so the texture stands
        // upright.
        float[][] c = {{-half,-half,0,1},{half,-half,1,1},{half,half,1,0},{-half,half,0,0}};
        // Without the glow pipeline, also emit the reversed winding so the quad is double-sided.
        int verts = GlowRender.ready() ? 4 : 8;
        for (int i = 0; i < verts; i++) {
            // For i from 4 to 7, 7 - i walks the corners backwards (3, 2, 1, 0), giving the
            // opposite winding.
            float[] q = c[i < 4 ? i : 7 - i];
            vc.addVertex(last, q[0], q[1], 0.0F).setColor(r, g, b, 0.6F * k)
                    .setUv(q[2], q[3]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880).setNormal(last, 0, 0, 1);
        }
        ps.popPose();
    }
}
