/*
 * Draws the flying boulder from vanilla block models rather than a texture of its own. One scaled
 * cube and four smaller lumps go through the block renderer inside a pose that tumbles with age.
 * getTextureLocation returns the block atlas, which is where those block models sample their
 * textures.
 */
package dev.dalnoren.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.dalnoren.entity.creature.CreatureBoulder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the {@link CreatureBoulder}: one {@code cobbled_deepslate} mass with four smaller
 * {@code cobbled_deepslate}/{@code mossy_cobblestone} lumps on the surface, tumbling as it flies.
 */
public class CreatureBoulderRenderer extends EntityRenderer<CreatureBoulder> {

    private static final BlockState CORE = Blocks.COBBLED_DEEPSLATE.defaultBlockState();
    private static final BlockState MOSS = Blocks.MOSSY_COBBLESTONE.defaultBlockState();

    public CreatureBoulderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.6F;
    }

    @Override
    public void render(CreatureBoulder boulder, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float size = boulder.size();
        // Age includes partialTick so the tumble advances smoothly between ticks; after 20 ticks
        // it has turned 180° about X and 126° about Z.
        float age = boulder.tickCount + partialTick;
        pose.pushPose();
        // Lift so the tumble pivots around the hitbox centre.
        pose.translate(0.0, size * 0.5, 0.0);
        pose.mulPose(Axis.XP.rotationDegrees(age * 9.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(age * 9.0F * 0.7F));

        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        // Centred core cube, then a smaller lump at each of four offsets, alternating moss and core.
        pose.pushPose();
        pose.scale(size, size, size);
        // renderSingleBlock draws a unit cube spanning 0 to 1, so shifting by half a block after
        // scaling centres the cube on the tumble pivot.
        pose.translate(-0.5, -0.5, -0.5);
        blocks.renderSingleBlock(CORE, pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        // Each lump is 55% of the boulder's size, and its offsets are fractions of size; for a
        // size-2 boulder, the first lump sits 0.9 blocks along X.
        float chip = size * 0.55F;
        float[][] spots = {{0.45F, 0.1F, 0.1F}, {-0.4F, -0.2F, 0.2F}, {0.05F, 0.45F, -0.3F},
                {0.1F, -0.45F, -0.2F}};
        for (int i = 0; i < spots.length; i++) {
            pose.pushPose();
            pose.translate(spots[i][0] * size, spots[i][1] * size, spots[i][2] * size);
            pose.scale(chip, chip, chip);
            pose.translate(-0.5, -0.5, -0.5);
            // Even indices (0 and 2) draw moss and odd ones draw core.
            blocks.renderSingleBlock(i % 2 == 0 ? MOSS : CORE, pose, buffers, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        pose.popPose();
        // Called after the outer pop so the base renderer works in the unrotated, unlifted pose.
        super.render(boulder, entityYaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(CreatureBoulder entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
