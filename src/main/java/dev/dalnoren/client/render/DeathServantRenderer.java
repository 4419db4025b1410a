/*
 * One MobRenderer class, built through four factories, draws the Death pathway summons. Each
 * factory picks a body model, a texture name under textures/entity/death, a shadow radius and
 * whether the mob is a spirit. Each instance adds an eyes layer and a held-item layer, and the
 * item layer places items through the model's translateToHand. SpiritModel adapts the vanilla vex
 * layer into either a winged or a standing figure that can hold items.
 */
package dev.dalnoren.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dalnoren.entity.DeathServant;
import dev.dalnoren.entity.PaleGirl;

import net.minecraft.client.model.AbstractZombieModel;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;

/**
 * One parameterized renderer for the Death pathway's summons — humanoids that differ only in
 * model/texture/glow. {@code corpse}/{@code archer} use vanilla undead bodies; the wraith and the
 * pale girl use a vex-based spirit model. Glowing eyes use {@link RenderType#eyes} with the
 * matching {@code *_eyes} textures so they light up in the dark.
 */
public class DeathServantRenderer<T extends Mob, M extends EntityModel<T> & ArmedModel> extends MobRenderer<T, M> {

    /**
     * Resolved once in the constructor; getTextureLocation returns it for each entity this
     * renderer draws.
     */
    private final ResourceLocation texture;
    private final boolean spirit;

    private DeathServantRenderer(EntityRendererProvider.Context ctx, M model, String texName, float shadow,
                                 boolean spirit) {
        super(ctx, model, shadow);
        this.texture = tex(texName);
        this.spirit = spirit;
        // The eyes texture must sit beside the body texture as name plus "_eyes", for example
        // risen_corpse_eyes.png.
        RenderType eyes = RenderType.eyes(tex(texName + "_eyes"));
        this.addLayer(new EyesLayer<T, M>(this) {
            @Override
            public RenderType renderType() {
                return eyes;
            }
        });
        // The item layer positions items through ArmedModel.translateToHand, which is why M is
        // bounded by ArmedModel.
        this.addLayer(new ItemInHandLayer<>(this, ctx.getItemInHandRenderer()));
    }

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("lotm", "textures/entity/death/" + name + ".png");
    }

    public static DeathServantRenderer<DeathServant, ?> corpse(EntityRendererProvider.Context ctx) {
        // Subclassed inline because AbstractZombieModel is abstract; the arm pose follows the
        // servant's own aggressive flag.
        return new DeathServantRenderer<>(ctx, new AbstractZombieModel<DeathServant>(ctx.bakeLayer(ModelLayers.ZOMBIE)) {
            @Override
            public boolean isAggressive(DeathServant mob) {
                return mob.isAggressive();
            }
        }, "risen_corpse", 0.5F, false);
    }

    public static DeathServantRenderer<DeathServant, ?> archer(EntityRendererProvider.Context ctx) {
        // This goes through the HumanoidModel type, which is also an ArmedModel, to fit the renderer's generic bounds.
        return new DeathServantRenderer<>(ctx,
                (HumanoidModel<DeathServant>) new SkeletonModel(ctx.bakeLayer(ModelLayers.SKELETON)), "bone_archer", 0.5F, false);
    }

    public static DeathServantRenderer<DeathServant, ?> wraith(EntityRendererProvider.Context ctx) {
        return new DeathServantRenderer<>(ctx, new SpiritModel<DeathServant>(
                ctx.bakeLayer(ModelLayers.VEX), true), "wraith", 0.3F, true);
    }

    /**
     * The pale girl uses the wingless standing pose and casts no shadow, but gets spirit lighting
     * like the wraith.
     */
    public static DeathServantRenderer<PaleGirl, ?> paleGirl(EntityRendererProvider.Context ctx) {
        return new DeathServantRenderer<>(ctx, new SpiritModel<>(
                ctx.bakeLayer(ModelLayers.VEX), false), "pale_girl", 0.0F, true);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return texture;
    }

    @Override
    protected int getBlockLightLevel(T entity, BlockPos pos) {
        // Spirits use block light 15 so they read as lit in any darkness; the undead bodies take
        // the world's light.
        return spirit ? 15 : super.getBlockLightLevel(entity, pos);
    }

    /** Vex-based model for spectral servants: winged and hovering, or a wingless standing pose. */
    public static class SpiritModel<T extends Mob> extends HierarchicalModel<T> implements ArmedModel {
        private final ModelPart root;
        private final ModelPart body;
        private final ModelPart head;
        private final ModelPart rightArm;
        private final ModelPart leftArm;
        private final ModelPart rightWing;
        private final ModelPart leftWing;
        /** Winged: raised arms and flapping wings; otherwise arms at the sides and wings hidden. */
        private final boolean winged;

        /**
         * Expects the vex layer hierarchy: a root holding body and head, with both arms and both
         * wings under body.
         */
        public SpiritModel(ModelPart part, boolean winged) {
            // A translucent render type lets the spectral texture's alpha show through.
            super(RenderType::entityTranslucent);
            this.root = part.getChild("root");
            this.body = root.getChild("body");
            this.head = root.getChild("head");
            this.rightArm = body.getChild("right_arm");
            this.leftArm = body.getChild("left_arm");
            this.rightWing = body.getChild("right_wing");
            this.leftWing = body.getChild("left_wing");
            this.winged = winged;
        }

        @Override
        public ModelPart root() {
            return root;
        }

        @Override
        public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                              float headPitch) {
            // Each frame starts from the baked pose, so rotations a branch leaves untouched, such
            // as arm xRot when not aggressive, don't keep the previous frame's values.
            root.getAllParts().forEach(ModelPart::resetPose);
            head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
            head.xRot = headPitch * Mth.DEG_TO_RAD;
            // Waver swings ±0.1 rad over a cycle of about 65 ticks (360 / 5.5).
            float waver = Mth.cos(ageInTicks * 5.5F * Mth.DEG_TO_RAD) * 0.1F;
            if (winged) {
                // 0.62831855 rad is 36°, so the raised arms splay about 36°, plus or minus roughly
                // 6° of waver.
                rightArm.zRot = 0.62831855F + waver;
                leftArm.zRot = -(0.62831855F + waver);
                // When aggressive, both arms swing forward to -1.22 rad (about -70°) and the body
                // straightens; otherwise the body leans forward 0.157 rad (9°).
                if (entity.isAggressive()) {
                    rightArm.xRot = -1.22F;
                    leftArm.xRot = -1.22F;
                    body.xRot = 0.0F;
                } else {
                    body.xRot = 0.15707964F;
                }
                // One beat is about 7.85 ticks (360 / 45.836624). Times Mth.DEG_TO_RAD here and 16.2
                // below, the wings swing about ±0.28 rad.
                float flap = Mth.cos(ageInTicks * 45.836624F * Mth.DEG_TO_RAD) * Mth.DEG_TO_RAD;
                leftWing.yRot = 1.0995574F + flap * 16.2F;
                // The right wing mirrors the left wing's yaw so both flap symmetrically.
                rightWing.yRot = -leftWing.yRot;
                leftWing.xRot = 0.47123888F;
                leftWing.zRot = -0.47123888F;
                rightWing.xRot = 0.47123888F;
                rightWing.zRot = 0.47123888F;
            } else {
                // Standing pose: arms relaxed at the sides (a faint sway only), body upright, no wings.
                rightArm.zRot = 0.18F + waver * 0.5F;
                leftArm.zRot = -0.18F - waver * 0.5F;
                body.xRot = 0.10471976F;
                // A slow head tilt of ±0.08 rad, with one cycle taking about 157 ticks (2π /
                // 0.04).
                head.zRot = Mth.sin(ageInTicks * 0.04F) * 0.08F;
                // winged is fixed per instance, so wings hidden here never need to be shown again.
                rightWing.visible = false;
                leftWing.visible = false;
            }
        }

        /** Place the held item in the hand's grip. */
        @Override
        public void translateToHand(HumanoidArm arm, PoseStack pose) {
            boolean right = arm == HumanoidArm.RIGHT;
            // Walks the same chain setupAnim posed (root, then body, then arm), so the item
            // follows the arm's current rotation.
            root.translateAndRotate(pose);
            body.translateAndRotate(pose);
            (right ? rightArm : leftArm).translateAndRotate(pose);
            // Scale and offsets (in scaled units) move the item from the arm's pivot into the
            // grip, mirrored on X for the left arm.
            pose.scale(0.55F, 0.55F, 0.55F);
            pose.translate(right ? 0.046875 : -0.046875, -0.15625, 0.078125);
        }
    }
}
