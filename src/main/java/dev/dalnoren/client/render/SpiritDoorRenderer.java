/*
 * Draws a spirit door as a two-block opening in the entity's local space, spanning x -0.5 to 0.5
 * and y 0 to 2. The underworld-gate style is handed to UnderworldGateRenderer; every other style
 * is scaled by a grow-in factor, then gets an end-portal quad once partly open, two glowing frame
 * rings tinted by the door colour, and a hinged wooden leaf. The rect and bar helpers emit
 * coloured quads twice with reversed winding so both sides show, while quad, quadEdge and vert
 * emit textured, lit vertices with normals.
 */
package dev.dalnoren.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.dalnoren.entity.SpiritDoor;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/// Spirit doors: a wooden door leaf that swings open onto an end-portal
/// surface, framed in the door's colour. Style 10 is drawn by
/// UnderworldGateRenderer instead.
public class SpiritDoorRenderer extends EntityRenderer<SpiritDoor> {

    /// Door texture wood per style.
    private static final String[] WOOD = {
            "warped", "dark_oak", "crimson", "crimson", "cherry",
            "weathered_copper", "copper", "iron", "birch", "oak"};

    /// Thickness of a door leaf.
    private static final float T = 0.09375F;

    /**
     * Shadow radius zero means no ground shadow is drawn under the door.
     */
    public SpiritDoorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0F;
    }

    private static ResourceLocation tex(SpiritDoor door, boolean top) {
        // Out-of-range styles are clamped to the ends of WOOD, so a negative style uses warped and
        // anything above 9 uses oak; style 4 gives textures/block/cherry_door_bottom.png.
        String wood = WOOD[Mth.clamp(door.style(), 0, WOOD.length - 1)];
        return ResourceLocation.withDefaultNamespace(
                "textures/block/" + wood + "_door_" + (top ? "top" : "bottom") + ".png");
    }

    @Override
    public void render(SpiritDoor door, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (door.style() == SpiritDoor.STYLE_UNDERWORLD_GATE) {
            UnderworldGateRenderer.render(door, pt, pose, buffers, light);
            return;
        }
        // Age includes the partial tick so the grow and pulse animations move smoothly between
        // ticks.
        float age = door.tickCount + pt;
        // Grow in over the first 5 ticks and shrink away over the last 5.
        float grow = Mth.clamp(age / 5.0F, 0.0F, 1.0F)
                * Mth.clamp((door.life() - age) / 5.0F, 0.0F, 1.0F);
        // With life 100, age 2.5 gives 0.5 × 1 = 0.5 and age 97 gives 1 × 0.6 = 0.6; from age 100
        // on the factor is zero and nothing is drawn.
        if (grow <= 0.0F) return;
        float open = door.openness(pt);
        int c = door.color();
        // Only the low 24 bits are read as 0xRRGGBB, so 0xFF8000 gives r 1.0, g about 0.502 and b
        // 0.
        float r = ((c >> 16) & 0xFF) / 255.0F;
        float g = ((c >> 8) & 0xFF) / 255.0F;
        float b = (c & 0xFF) / 255.0F;
        // Pulse swings between 0.5 and 1.0 with a period of about 21 ticks (2π / 0.3).
        float pulse = 0.75F + 0.25F * Mth.sin(age * 0.3F);

        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-door.getYRot()));
        // Only Y is scaled, so the door grows upward from its base at y 0.
        pose.scale(1.0F, grow, 1.0F);

        // The portal surface, behind the swung-open leaf.
        if (open > 0.02F) {
            // The end-portal type only takes positions here, so no colour, UV or light is set on
            // these vertices.
            VertexConsumer portal = buffers.getBuffer(RenderType.endPortal());
            PoseStack.Pose p = pose.last();
            float w = 0.5F;
            portal.addVertex(p, -w, 0, 0);
            portal.addVertex(p, w, 0, 0);
            portal.addVertex(p, w, 2, 0);
            portal.addVertex(p, -w, 2, 0);
            // Reversed winding so the back face shows too.
            portal.addVertex(p, -w, 2, 0);
            portal.addVertex(p, w, 2, 0);
            portal.addVertex(p, w, 0, 0);
            portal.addVertex(p, -w, 0, 0);
        }

        // Glowing frame ring around the opening.
        VertexConsumer glow = buffers.getBuffer(RenderType.lightning());
        // Inner ring sits 0.06 outside the 0.5 half-width opening; the wider, fainter outer ring
        // (alpha 0.25 × pulse) reads as a halo.
        frame(glow, pose.last(), 0.56F, 2.06F, 0.07F, r, g, b, 0.85F * pulse);
        frame(glow, pose.last(), 0.66F, 2.16F, 0.12F, r, g, b, 0.25F * pulse);

        // One leaf, on its hinge along the left edge.
        pose.pushPose();
        // Moving the origin to the left edge makes the next rotation swing the leaf about its
        // hinge, since the leaf geometry spans x 0 to 1 from here.
        pose.translate(-0.5F, 0.0F, 0.0F);
        // Full openness turns the leaf 100 degrees, a little past perpendicular, clear of the
        // portal.
        pose.mulPose(Axis.YP.rotationDegrees(-100.0F * open));
        // Block and sky light are each raised to at least 10, so block 3 and sky 15 become block
        // 10 and sky 15, keeping the leaf visible in the dark.
        int leafLight = LightTexture.pack(Math.max(LightTexture.block(light), 10),
                Math.max(LightTexture.sky(light), 10));
        // The bottom texture covers y 0 to 1 and the top texture y 1 to 2, matching a vanilla
        // two-block door.
        leaf(buffers.getBuffer(RenderType.entityCutoutNoCull(tex(door, false))),
                pose.last(), 0.0F, 1.0F, leafLight);
        leaf(buffers.getBuffer(RenderType.entityCutoutNoCull(tex(door, true))),
                pose.last(), 1.0F, 2.0F, leafLight);
        // Style 9 gets a glowing keyhole on both faces of the leaf.
        if (door.style() == SpiritDoor.STYLE_POCKET) {
            VertexConsumer key = buffers.getBuffer(RenderType.lightning());
            // A z of ±0.050875 sits 0.004 beyond the leaf's half-thickness T/2 = 0.046875, so the
            // keyhole floats just off each face without z-fighting.
            keyhole(key, pose.last(), 0.78F, 1.0F, 0.050875F, r, g, b, 0.95F * pulse);
            keyhole(key, pose.last(), 0.78F, 1.0F, -0.050875F, r, g, b, 0.95F * pulse);
        }
        // Pops only the hinge transform; the pop at the end undoes the yaw and grow scale, and the
        // two must stay balanced with the pushes.
        pose.popPose();

        pose.popPose();
    }

    /// Escutcheon and shaft of a keyhole.
    private static void keyhole(
            VertexConsumer c, PoseStack.Pose p,
            float cx, float cy, float z,
            float r, float g, float b, float a) {
        // The shaft overlaps the escutcheon by 0.02 (cy + 0.02 to cy + 0.04), so the two read as
        // one shape.
        rect(c, p, cx - 0.07F, cy + 0.02F, cx + 0.07F, cy + 0.16F, z, r, g, b, a);
        rect(c, p, cx - 0.03F, cy - 0.16F, cx + 0.03F, cy + 0.04F, z, r, g, b, a);
    }

    private static void rect(
            VertexConsumer c, PoseStack.Pose p,
            float x0, float y0, float x1, float y1, float z,
            float r, float g, float b, float a) {
        // The second four vertices repeat the quad in reverse order so it shows from both sides at
        // the same z.
        c.addVertex(p, x0, y0, z).setColor(r, g, b, a);
        c.addVertex(p, x1, y0, z).setColor(r, g, b, a);
        c.addVertex(p, x1, y1, z).setColor(r, g, b, a);
        c.addVertex(p, x0, y1, z).setColor(r, g, b, a);
        c.addVertex(p, x0, y1, z).setColor(r, g, b, a);
        c.addVertex(p, x1, y1, z).setColor(r, g, b, a);
        c.addVertex(p, x1, y0, z).setColor(r, g, b, a);
        c.addVertex(p, x0, y0, z).setColor(r, g, b, a);
    }

    /// Three bars around a door opening, centred on the block, two-sided.
    private static void frame(VertexConsumer c, PoseStack.Pose p,
                              float hw, float h, float th,
                              float r, float g, float b, float a) {
        // Left and right posts run the full height and the lintel spans the full width, so the
        // corners overlap in th × th squares; no bottom bar is drawn.
        bar(c, p, -hw, 0, -hw + th, h, r, g, b, a);
        bar(c, p, hw - th, 0, hw, h, r, g, b, a);
        bar(c, p, -hw, h - th, hw, h, r, g, b, a);
    }

    private static void bar(VertexConsumer c, PoseStack.Pose p,
                            float x0, float y0, float x1, float y1,
                            float r, float g, float b, float a) {
        // Drawing at +0.01 and -0.01 keeps the bars just off the portal plane at z 0 on each side.
        float z = 0.01F;
        for (float s : new float[]{z, -z}) {
            c.addVertex(p, x0, y0, s).setColor(r, g, b, a);
            c.addVertex(p, x1, y0, s).setColor(r, g, b, a);
            c.addVertex(p, x1, y1, s).setColor(r, g, b, a);
            c.addVertex(p, x0, y1, s).setColor(r, g, b, a);
            c.addVertex(p, x0, y1, s).setColor(r, g, b, a);
            c.addVertex(p, x1, y1, s).setColor(r, g, b, a);
            c.addVertex(p, x1, y0, s).setColor(r, g, b, a);
            c.addVertex(p, x0, y0, s).setColor(r, g, b, a);
        }
    }

    /// One door leaf section: front keeps the panels, back mirrors them,
    /// and two side edge quads carry the texture's outer pixel column.
    private static void leaf(VertexConsumer c, PoseStack.Pose p,
                             float y0, float y1, int light) {
        // Half-thickness centres the leaf on z 0; the back face lists x from 1 to 0 with u from 1
        // to 0, so each texel stays over the same spot while the winding flips.
        float h = T * 0.5F;
        // +Z face (texture panels as-is).
        quad(c, p, 0, y0, h, 1, y1, h, 0, 0, 1, 0, 1, 0, 1, light);
        // -Z face: the same panels, viewed from behind.
        quad(c, p, 1, y0, -h, 0, y1, -h, 0, 0, -1, 1, 0, 0, 1, light);
        // Side edges, textured with the outer column.
        quadEdge(c, p, 0, y0, -h, 0, y1, h, -1, light);
        // The right edge uses the texture's last pixel column, the left edge its first.
        quadEdge(c, p, 1, y0, h, 1, y1, -h, 1, light);
    }

    private static void quad(
            VertexConsumer c, PoseStack.Pose p,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float nx, float ny, float nz,
            float u0, float u1, float v0, float v1,
            int light) {
        // v1 goes on the bottom vertices because texture v grows downward.
        vert(c, p, x0, y0, z0, u0, v1, nx, ny, nz, light);
        vert(c, p, x1, y0, z1, u1, v1, nx, ny, nz, light);
        vert(c, p, x1, y1, z1, u1, v0, nx, ny, nz, light);
        vert(c, p, x0, y1, z0, u0, v0, nx, ny, nz, light);
    }

    private static void quadEdge(
            VertexConsumer c, PoseStack.Pose p,
            float x, float y0, float z0, float x1, float y1, float z1,
            float nx, int light) {
        // A one-pixel-wide strip of the panelled texture's outer column.
        float u0 = nx < 0 ? 0.0F : 15.0F / 16.0F;
        // Each edge strip is one sixteenth of the texture wide: u 0 to 1/16 on the left, 15/16 to
        // 1 on the right.
        float u1 = u0 + 1.0F / 16.0F;
        vert(c, p, x, y0, z0, u0, 1, nx, 0, 0, light);
        vert(c, p, x1, y0, z1, u1, 1, nx, 0, 0, light);
        vert(c, p, x1, y1, z1, u1, 0, nx, 0, 0, light);
        vert(c, p, x, y1, z0, u0, 0, nx, 0, 0, light);
    }

    private static void vert(VertexConsumer c, PoseStack.Pose p,
                             float x, float y, float z, float u, float v,
                             float nx, float ny, float nz, int light) {
        // Opaque white colour leaves the texture's colours unchanged.
        c.addVertex(p, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }

    @Override
    public ResourceLocation getTextureLocation(SpiritDoor door) {
        // Reports the bottom texture of the clamped wood, the same one render uses for the lower
        // leaf section.
        return tex(door, false);
    }
}
