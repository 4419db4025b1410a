package dev.dalnoren.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.dalnoren.entity.SpiritDoor;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Draws a {@link SpiritDoor} as a stone gate with two iron-bound doors. The gate rises out of the
 * ground, the doors swing open onto layers of drifting mist, and sinks back down before the door expires.
 *
 * <p>All geometry is built from textured boxes cut out of a single atlas; a second, emissive pass draws
 * the glow texture over the same geometry.
 */
public final class UnderworldGateRenderer {

    private static final ResourceLocation ATLAS = tex("underworld_gate");
    private static final ResourceLocation GLOW = tex("underworld_gate_glow");
    private static final ResourceLocation MIST = tex("underworld_gate_mist");

    /** Ticks the gate takes to rise out of the ground (and to sink back in). */
    public static final float RISE = 14f;
    /** Ticks the doors take to swing open (and to close again). */
    public static final float SWING = 8f;

    /** Height of the gate's top, in blocks. */
    public static final float TOP = 4.15f;

    // Atlas rectangles in pixels. STONE, IRON and BONE are tiled across the faces they cover.
    private static final int[] STONE = {0, 0, 128, 128};
    private static final int[] PILLAR = {128, 0, 16, 80};
    private static final int[] DOOR = {144, 0, 32, 88}; // atlas x, y, width, height
    private static final int[] KEY = {176, 0, 20, 32};
    private static final int[] SKULL = {196, 0, 16, 16};
    private static final int[] BONE = {212, 0, 32, 32};
    private static final int[] IRON = {176, 32, 32, 32};
    private static final int[] LINTEL = {128, 88, 104, 16};

    /**
     * Pixel rectangles are divided by these, so every rectangle must lie within 256 by 128.
     */
    private static final float ATLAS_W = 256f, ATLAS_H = 128f;
    private static final int TILE_PX = 32; // atlas pixels per block when tiling

    // Extents of the doorway: the mist planes span it and each door leaf covers one half of it.
    private static final float HW = 0.95f; // half-width
    private static final float Y0 = 0.25f; // bottom
    private static final float Y1 = 2.95f; // top of the door leaves

    private static final int[] BANDS = {5, 38, 76}; // iron bands as rows of the door artwork, from its top
    private static final int BAND_H = 6;            // each band's height in artwork rows
    /**
     * Bands must stay inside DOOR's 88 rows; the lowest ends at row 82.
     */
    private static final int[][] BAND_UV = {band(0), band(1), band(2)};

    private static int[] band(int i) {
        return new int[]{DOOR[0], DOOR[1] + BANDS[i], DOOR[2], BAND_H}; // rows counted from the top of the door art
    }

    private UnderworldGateRenderer() {}

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("lotm", "textures/entity/death/" + name + ".png");
    }

    /** Ticks left before the gate closes. While the door may be held past its life and a non-spectator
     *  player is within 16 blocks, at least 26 ticks are kept. */
    public static float left(SpiritDoor door, float tick) {
        float left = door.life() - tick;
        if (door.holdCap() > door.life() && !door.level()
                .getEntitiesOfClass(Player.class, door.getBoundingBox().inflate(16), p -> !p.isSpectator())
                .isEmpty()) {
            // Holding at 26 keeps the doors fully open, since (26 - 14) / SWING exceeds 1, and
            // keeps the gate fully raised.
            left = Math.max(left, 26f);
        }
        return left;
    }

    /** How far the gate has risen out of the ground, 0 to 1. */
    public static float raised(SpiritDoor door, float partialTicks) {
        float tick = door.tickCount + partialTicks;
        // Rise-in and sink-out ramps, whichever is lower, then cubic ease-out. At tick 7 the ramp
        // is 0.5 and the result 0.875.
        float v = Math.min(Mth.clamp(tick / RISE, 0f, 1f), Mth.clamp(left(door, tick) / RISE, 0f, 1f));
        return 1f - (1f - v) * (1f - v) * (1f - v); // out fast, settling down
    }

    /** How wide the doors stand, 0 to 1: they open once the gate has risen and close before it sinks,
     *  smoothstepped and capped by the door's own openness. */
    public static float doorsOpen(SpiritDoor door, float partialTicks) {
        float tick = door.tickCount + partialTicks;
        // The 14-tick offset equals RISE: the doors start only once the gate is up and are shut by
        // the time 14 ticks are left, when sinking begins. They are fully open from tick 22.
        float v = Math.min(Mth.clamp((tick - 14f) / SWING, 0f, 1f),
                Mth.clamp((left(door, tick) - 14f) / SWING, 0f, 1f));
        return Math.min(door.openness(partialTicks), v * v * (3f - 2f * v));
    }

    // ---------------------------------------------------------------------- render

    public static void render(SpiritDoor door, float partialTicks, PoseStack pose,
                              MultiBufferSource buffers, int light) {
        float tick = door.tickCount + partialTicks;
        float up = raised(door, partialTicks);
        // Nothing is drawn before the gate starts rising or once its time has run out.
        if (up <= 0f) {
            return;
        }
        float open = doorsOpen(door, partialTicks);
        // Slow pulse of the glowing parts.
        float pulse = 0.7f + 0.3f * Mth.sin(tick * 0.15f);

        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-door.getYRot()));
        // While rising or sinking the gate shakes sideways and sits partly underground.
        float dip = up < 1f ? 0.012f * Mth.sin(tick * 2.7f) : 0f;
        // At up = 0 the gate sits 4.25 down, which buries everything up to TOP (4.15).
        pose.translate(dip, -4.25f * (1f - up), 0f);

        int full = LightTexture.FULL_BRIGHT;

        // Inside the doorway: an opaque dark backdrop, a faint emissive layer over it, and, once the
        // doors open, a few translucent mist layers scrolling in alternating directions.
        PoseStack.Pose last = pose.last();

        // The backdrop at -0.94 sits just in front of the back wall's front face (-0.95), and the
        // emissive layer at -0.93 is in front of it again, keeping the layers apart in depth.
        VertexConsumer veil = buffers.getBuffer(RenderType.entitySolid(MIST));
        plane(veil, last, -0.94f, 0f, 0f, 0.400f, 0.600f, 0.03f, 0.06f, 0.05f, 1f, full);

        float held = (0.15f + 0.25f * open) * pulse * up;
        VertexConsumer lit = buffers.getBuffer(RenderType.eyes(MIST));
        plane(lit, last, -0.93f, tick * 0.0015f, -tick * 0.002f, 0.400f, 0.600f,
                0.49f * held, held, 0.69f * held, 1f, full);

        if (open > 0.01f) {
            VertexConsumer cloud = buffers.getBuffer(RenderType.entityTranslucent(MIST));
            for (int i = 0; i < 3; i++) {
                // The mist layers sit at -0.8, -0.55 and -0.3 with alpha 0.5, 0.4 and 0.3, scaled
                // by how far the doors stand open.
                float back = -0.8f + i * 0.25f;
                float alpha = (0.5f - i * 0.1f) * open;
                plane(cloud, last, back, i * 0.37f + tick * 0.0025f * (i % 2 == 0 ? 1 : -1),
                        -tick * (0.003f + i * 0.0015f), 0.475f, 0.750f, 0.35f + i * 0.08f,
                        0.60f + i * 0.08f, 0.52f + i * 0.08f, alpha, full);
            }
        }

        // The gate itself under world light, then the glow texture over it at full brightness.
        gate(buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS)), pose, open, 1f, 1f, 1f, light);
        float glow = pulse * up;
        // Same geometry again, with the glow scaled by up so it fades as the gate sinks.
        gate(buffers.getBuffer(RenderType.eyes(GLOW)), pose, open, glow, glow, glow, full);
        pose.popPose();
    }

    // ---------------------------------------------------------------------- the gate

    private static void gate(VertexConsumer vc, PoseStack pose, float open,
                             float r, float g, float b, int light) {
        Box box = new Box(vc, pose.last(), r, g, b, light);

        // Foundation slab.
        box.box(-1.6f, 0f, -1.15f, 1.6f, Y0, 0.6f, STONE, STONE, STONE);
        // One pillar on each side of the doorway.
        float plinthOut = 1.45f;
        for (int d = -1; d <= 1; d += 2) {
            // min/max keep x0 < x1 on the negative side too; a reversed box would give negative
            // sizes and negative UV windows.
            float base = d * HW, face = d * plinthOut;
            // base block
            box.box(Math.min(base, face) - 0.05f, Y0, -1.1f, Math.max(base, face) + 0.05f, Y0 + 0.25f, 0.5f, STONE, STONE, STONE);
            // shaft
            box.box(Math.min(base, face), Y0 + 0.25f, -1.05f, Math.max(base, face), Y0 + 2.75f, 0.45f, PILLAR, STONE, STONE);
            // capital
            box.box(Math.min(base, face) - 0.05f, Y0 + 2.75f, -1.1f, Math.max(base, face) + 0.05f, Y0 + 3f, 0.5f, STONE, STONE, STONE);
            // block reaching in over the doorway
            float neck = d * 0.7f;
            // This block spans from the jamb to ±0.7 between the leaf tops and the lintel,
            // overhanging the doorway.
            box.box(Math.min(base, neck), Y1, -1.0f, Math.max(base, neck), Y0 + 3f, 0.4f, STONE, STONE, STONE);
            // skull on top
            float sx0 = d * 1.05f, sx1 = d * 1.45f;
            box.box(Math.min(sx0, sx1), 3.75f, -0.1f, Math.max(sx0, sx1), TOP, 0.3f, SKULL, BONE, BONE);
        }

        // Back wall of the doorway, lintel, cap stone and key stone.
        box.box(-HW, Y0, -1.05f, HW, 3.25f, -0.95f, STONE, STONE, STONE);
        box.box(-1.6f, 3.25f, -1.1f, 1.6f, 3.75f, 0.5f, LINTEL, STONE, STONE);
        box.box(-1.1f, 3.75f, -0.8f, 1.1f, 4.0f, 0.3f, STONE, STONE, STONE);
        box.box(-0.32f, 3.1f, -0.3f, 0.32f, TOP, 0.58f, KEY, STONE, STONE);

        // The two door leaves, each hinged at its jamb; the right one is the mirrored left one.
        float leftAngle = 88f * open;
        for (int ear = -1; ear <= 1; ear += 2) {
            pose.pushPose();
            pose.translate(ear * HW, 0f, 0f); // hinge at the jamb
            // Turning the right leaf half way round makes it span from +HW back to 0 and, with the
            // angle negated, swing outward like the left one; its art is read mirrored below.
            if (ear > 0) {
                pose.scale(-1f, 1f, -1f);
            }
            pose.mulPose(Axis.YP.rotationDegrees(ear > 0 ? -leftAngle : leftAngle));

            // Box keeps the Pose it was built with, so each leaf needs a fresh Box after the hinge
            // transform; reusing the outer one would draw the leaves unrotated.
            Box leaf = new Box(vc, pose.last(), r, g, b, light);
            leaf.box(0f, Y0, -0.08f, HW, Y1, 0.08f, ear > 0 ? mirrored(DOOR) : DOOR, IRON, IRON);
            // Iron bands stand proud of the panel on both sides, placed at their rows of the door art.
            float px = 2.7f / DOOR[3];
            for (int i = 0; i < BANDS.length; i++) {
                float hi = Y1 - BANDS[i] * px;
                float lo = hi - BAND_H * px;
                int[] bandArt = ear > 0 ? mirrored(BAND_UV[i]) : BAND_UV[i];
                leaf.box(0f, lo, 0.08f, HW, hi, 0.12f, bandArt, IRON, IRON);
                leaf.box(0f, lo, -0.12f, HW, hi, -0.08f, bandArt, IRON, IRON);
            }
            pose.popPose();
        }
    }

    /** The same untiled atlas rectangle read right to left. */
    private static int[] mirrored(int[] m) {
        return new int[]{m[0] + m[2], m[1], -m[2], m[3]};
    }

    /** A quad filling the doorway at depth {@code z}, facing +Z, with explicit texture coordinates. */
    private static void plane(VertexConsumer vc, PoseStack.Pose pose, float z,
                              float u0, float v0, float u1span, float v1span, float r, float g, float b, float alpha,
                              int light) {
        float u1 = u0 + u1span, v1 = v0 + v1span;
        vert(vc, pose, -HW, Y0, z, u0, v1, r, g, b, alpha, light, 0f, 0f, 1f);
        vert(vc, pose, HW, Y0, z, u1, v1, r, g, b, alpha, light, 0f, 0f, 1f);
        // Planes reach 3.25, the top of the back wall, above the leaves' Y1.
        vert(vc, pose, HW, 3.25f, z, u1, v0, r, g, b, alpha, light, 0f, 0f, 1f);
        vert(vc, pose, -HW, 3.25f, z, u0, v0, r, g, b, alpha, light, 0f, 0f, 1f);
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                             float u, float v, float r, float g, float b, float alpha, int light,
                             float nx, float ny, float nz) {
        vc.addVertex(pose, x, y, z).setColor(r, g, b, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    /**
     * Emits axis-aligned boxes into one buffer with a fixed pose, tint and light. Each box takes one
     * atlas rectangle for its Z faces, one for its X faces and one for its top and bottom.
     */
    private record Box(VertexConsumer vc, PoseStack.Pose pose,
                       float r, float g, float b, int light) {
        void box(float x0, float y0, float z0, float x1, float y1, float z1,
                 int[] zMat, int[] xMat, int[] yMat) {
            float sx = x1 - x0, sy = y1 - y0, sz = z1 - z0;
            // Seed from the box position so each face shows its own part of a tiled texture.
            int seed = Math.round((x0 * 31f + y0 * 17f + z0 * 7f) * 16f);
            float[] uv = uv(zMat, sx, sy, seed);
            face(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, uv, 0f, 0f, 1f); // south
            uv = uv(zMat, sx, sy, seed + 5);
            face(x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, uv, 0f, 0f, -1f); // north
            uv = uv(xMat, sz, sy, seed + 11);
            face(x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, uv, 1f, 0f, 0f);  // +x
            uv = uv(xMat, sz, sy, seed + 23);
            face(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, uv, -1f, 0f, 0f); // -x
            uv = uv(yMat, sx, sz, seed + 37);
            face(x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, uv, 0f, 1f, 0f);  // up
            uv = uv(yMat, sx, sz, seed + 41);
            face(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, uv, 0f, -1f, 0f); // down
        }

        /** Corners given counter-clockwise as seen from outside the face. */
        private void face(float ax, float ay, float az, float bx, float by, float bz,
                          float cx, float cy, float cz, float dx, float dy, float dz, float[] uv,
                          float nx, float ny, float nz) {
            // Bottom corners take v1 and top corners v0, so the top row of the art sits at the top
            // of a side face; the band placement depends on this.
            vert(vc, pose, ax, ay, az, uv[0], uv[3], r, g, b, 1f, light, nx, ny, nz);
            vert(vc, pose, bx, by, bz, uv[2], uv[3], r, g, b, 1f, light, nx, ny, nz);
            vert(vc, pose, cx, cy, cz, uv[2], uv[1], r, g, b, 1f, light, nx, ny, nz);
            vert(vc, pose, dx, dy, dz, uv[0], uv[1], r, g, b, 1f, light, nx, ny, nz);
        }

        /**
         * Texture coordinates for a face of the given size in blocks. Tiled materials use a window of
         * {@link #TILE_PX} pixels per block, at most the whole rectangle, placed at a seeded offset inside
         * it; other materials always use their whole rectangle.
         */
        private static float[] uv(int[] m, float a, float b, int seed) {
            // Tiling is decided by array identity, not contents. BAND_UV entries are separate
            // arrays, so bands always stretch their whole strip, and a copy of STONE with equal
            // values would not tile.
            boolean tile = m == STONE || m == IRON || m == BONE;
            float w = tile ? Math.min(m[2], a * TILE_PX) : m[2];
            float h = tile ? Math.min(m[3], b * TILE_PX) : m[3];
            // The offset runs from 0 to the slack between window and rectangle. For example, a
            // 3.2-block STONE face gives w = 102.4, a modulus of 26 and offsets 0..25, so u0 + w
            // stays within 128. floorMod keeps offsets non-negative for negative seeds.
            int ou = tile ? Math.floorMod(seed * 7, (int) (m[2] - w) + 1) : 0;
            int ov = tile ? Math.floorMod(seed * 13, (int) (m[3] - h) + 1) : 0;
            float u0 = m[0] + ou, v0 = m[1] + ov;
            return new float[]{u0 / ATLAS_W, v0 / ATLAS_H, (u0 + w) / ATLAS_W, (v0 + h) / ATLAS_H};
        }
    }
}
