/*
 * Draws a ritual cauldron's glowing aura only while its BREWING property is true, timed from
 * vfxTicks plus the partial tick. A ground ring, glyph ring, two-plane column and flare share a
 * 30-tick fade-in and a sine pulse and are tinted with the main and accent colors RitualFx derives
 * from the ritual color. Quads go through flat and column, which add a reversed copy of each quad
 * when GlowRender is not ready. v writes fully lit vertices whose alpha follows the brightest
 * channel. Off-screen rendering and an enlarged box keep the aura from being culled.
 */
package dev.dalnoren.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.dalnoren.block.RitualCauldronBlock;
import dev.dalnoren.block.RitualCauldronBlockEntity;
import dev.dalnoren.client.vfx.GlowRender;
import dev.dalnoren.client.vfx.RitualFx;
import dev.dalnoren.client.vfx.WorldFx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/** The ritual's world aura while brewing: an expanding color ring, a counter-rotating glyph ring
 *  over the floor, a narrow column, and a center flare. Colors follow the ritual color. */
public class RitualCauldronRenderer implements BlockEntityRenderer<RitualCauldronBlockEntity> {
    private static final ResourceLocation CIRCLE = WorldFx.circle("ritual");
    private static final ResourceLocation GLYPHS = WorldFx.GLYPH_RING;
    private static final ResourceLocation BEAM = WorldFx.BEAM;
    private static final ResourceLocation FLARE = WorldFx.FLARE;

    public RitualCauldronRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(RitualCauldronBlockEntity be, float pt, PoseStack ps, MultiBufferSource buf,
                       int light, int overlay) {
        // A state without the property, or with it false, draws nothing.
        if (!be.getBlockState().hasProperty(RitualCauldronBlock.BREWING)
                || !be.getBlockState().getValue(RitualCauldronBlock.BREWING)) return;
        float time = be.vfxTicks + pt;
        // Reaches 1 at 30 ticks; at time 15 it is 0.5.
        float in = Mth.clamp(time / 30f, 0f, 1f);                 // field fade-in
        // Swings between 0.64 and 1.0 with a period of about 52 ticks (2π / 0.12).
        float pulse = 0.82f + 0.18f * Mth.sin(time * 0.12f);      // the living throb
        int col = RitualFx.main(be.ritualColor());
        int acc = RitualFx.accent(be.ritualColor());
        // Unpacks the 0xRRGGBB main color into 0 to 1 channels.
        float r = ((col >> 16) & 0xFF) / 255f, g = ((col >> 8) & 0xFF) / 255f, b = (col & 0xFF) / 255f;
        float k = in * pulse;

        ps.pushPose();
        // Moves to the block's center, just above its floor.
        ps.translate(0.5, 0.03, 0.5);

        // Expanding ground ring, eased out
        float radius = 0.6f + 2.2f * (1f - (1f - in) * (1f - in));
        ps.pushPose();
        ps.mulPose(Axis.YP.rotation(time * 0.012f));
        // The radius eases out from 0.6 to 2.8 as in rises: at in 0.5 it is 0.6 + 2.2 * 0.75 =
        // 2.25.
        flat(buf.getBuffer(GlowRender.glow(CIRCLE)), ps, radius,
                r * k, g * k, b * k);
        ps.popPose();

        // Counter-rotating glyph ring over the floor
        ps.pushPose();
        // Lifted slightly so it does not share a plane with the ground ring.
        ps.translate(0, 0.01, 0);
        ps.mulPose(Axis.YP.rotation(-time * 0.025f));
        float wk = k * 0.9f;
        // About half the ground ring's radius, in the accent color at 90% strength.
        flat(buf.getBuffer(GlowRender.glow(GLYPHS)), ps, radius * 0.52f,
                ((acc >> 16) & 0xFF) / 255f * wk,
                ((acc >> 8) & 0xFF) / 255f * wk, (acc & 0xFF) / 255f * wk);
        ps.popPose();
        // The second pop returns to the block corner, so the later 0.5 offsets are again from the
        // corner.
        ps.popPose();

        // Narrow column — two crossed planes fading upward
        ps.pushPose();
        ps.translate(0.5, 0.9, 0.5);
        ps.mulPose(Axis.YP.rotation(time * 0.03f));
        VertexConsumer vc = buf.getBuffer(GlowRender.glow(BEAM));
        // Column height grows to 2.6 with the fade-in, and scroll slides the texture along the
        // beam as time passes.
        float h = 2.6f * in, w = 0.32f, scroll = -time * 0.02f, ck = 0.55f * k;
        for (int i = 0; i < 2; i++) {
            // Rotations accumulate, so the two planes end up 90 degrees apart and form a cross.
            ps.mulPose(Axis.YP.rotationDegrees(90));
            column(vc, ps, w, h, r * ck, g * ck, b * ck, scroll);
        }
        ps.popPose();

        // Center flare
        ps.pushPose();
        ps.translate(0.5, 0.97, 0.5);
        float fk = 0.7f * k;
        // A fixed 0.75 half-size quad just above the column base, at 70% of the shared intensity.
        flat(buf.getBuffer(GlowRender.glow(FLARE)), ps,
                0.75f, r * fk, g * fk, b * fk);
        ps.popPose();
    }

    private static void flat(VertexConsumer vc, PoseStack ps,
                             float rad, float r, float g, float b) {
        PoseStack.Pose pose = ps.last();
        v(vc, pose, -rad, 0, -rad, r, g, b, 0, 0);
        v(vc, pose, -rad, 0, rad, r, g, b, 0, 1);
        v(vc, pose, rad, 0, rad, r, g, b, 1, 1);
        v(vc, pose, rad, 0, -rad, r, g, b, 1, 0);
        // Repeats the corners in reverse order so the quad also gets a back face.
        if (!GlowRender.ready()) {
            v(vc, pose, rad, 0, -rad, r, g, b, 1, 0);
            v(vc, pose, rad, 0, rad, r, g, b, 1, 1);
            v(vc, pose, -rad, 0, rad, r, g, b, 0, 1);
            v(vc, pose, -rad, 0, -rad, r, g, b, 0, 0);
        }
    }

    private static void column(VertexConsumer vc, PoseStack ps,
                               float w, float h, float r, float g, float b, float scroll) {
        PoseStack.Pose pose = ps.last();
        // The texture repeats every 1.5 blocks of height; at full height 2.6 the U range spans
        // about 1.73.
        float u1 = scroll + h / 1.5f;
        v(vc, pose, -w, 0, 0, r, g, b, scroll, 0);
        v(vc, pose, w, 0, 0, r, g, b, scroll, 1);
        v(vc, pose, w, h, 0, r * 0.2f, g * 0.2f, b * 0.2f, u1, 1);   // taper toward transparent
        v(vc, pose, -w, h, 0, r * 0.2f, g * 0.2f, b * 0.2f, u1, 0);
        if (!GlowRender.ready()) {
            v(vc, pose, -w, h, 0, r * 0.2f, g * 0.2f, b * 0.2f, u1, 0);
            v(vc, pose, w, h, 0, r * 0.2f, g * 0.2f, b * 0.2f, u1, 1);
            v(vc, pose, w, 0, 0, r, g, b, scroll, 1);
            v(vc, pose, -w, 0, 0, r, g, b, scroll, 0);
        }
    }

    private static void v(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                          float r, float g, float b, float u, float vv) {
        // Channels are capped at 1 and alpha is 0.85 times the brightest channel, e.g. r 1, g 0.5,
        // b 0.2 gives alpha 0.85; 0xF000F0 makes the vertex fully lit.
        vc.addVertex(pose, x, y, z).setColor(Math.min(1, r), Math.min(1, g), Math.min(1, b),
                        Math.min(1, Math.max(r, Math.max(g, b)) * 0.85f)).setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(pose, 0, 1, 0);
    }

    @Override
    public boolean shouldRenderOffScreen(RitualCauldronBlockEntity be) {
        // Keeps drawing when the block itself is out of view but the aura is not.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(RitualCauldronBlockEntity be) {
        // 3.5 blocks on each side covers the widest ring (2.8 from center), and 3 above covers the
        // column top at 0.9 + 2.6 = 3.5.
        return new AABB(be.getBlockPos()).inflate(3.5, 3, 3.5);
    }
}
