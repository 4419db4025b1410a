/*
 * Draws a HoloEntity's text as camera-facing lines whose opacity multiplies a 4-tick fade-in by a
 * fade-out over the last 6 ticks of life(). When follow() gives a non-negative id that resolves to
 * an entity, the text is moved to 0.4 above that entity's box top. Text wraps at 220 width units
 * and stacks upward from the anchor.
 */
package dev.dalnoren.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dalnoren.entity.HoloEntity;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Floating billboard text with a short rise-in and fade-out, optionally following an entity. */
public class HoloRenderer extends EntityRenderer<HoloEntity> {

    public HoloRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Text has no body to cast a shadow.
        this.shadowRadius = 0;
    }

    @Override
    public void render(HoloEntity h, float yaw, float pt, PoseStack ps,
                       MultiBufferSource buf, int light) {
        // Age in ticks, smoothed by the partial tick so fades and the settle move between ticks.
        float u = h.tickCount + pt;
        float appear = Mth.clamp(u / 4f, 0f, 1f);
        // With life 40, at u 37 this gives (40 - 37) / 6 = 0.5; from u 40 on it is 0.
        float fade = Mth.clamp((h.life() - u) / 6f, 0f, 1f);
        float alpha = appear * fade;
        // Near-invisible frames are skipped outright, e.g. the first 0.2 ticks, where appear is at
        // most 0.05.
        if (alpha <= 0.05f) return;

        ps.pushPose();
        // A negative id means no follow; an id whose entity is not loaded also gives null, and the
        // text stays at its own position.
        Entity f = h.follow() >= 0 ? h.level().getEntity(h.follow()) : null;
        if (f != null) {          // draw above the followed entity's current visual position
            // The pose stack already sits at the holo's render position, so only the difference
            // between the two interpolated positions is applied.
            Vec3 to = f.getPosition(pt).add(0, f.getBbHeight() + 0.4, 0)
                    .subtract(h.getPosition(pt));
            ps.translate(to.x, to.y, to.z);
        }
        // Starts 0.15 blocks high and sinks linearly to 0 by u 6.
        ps.translate(0, 0.15f * (1f - Mth.clamp(u / 6f, 0f, 1f)), 0);   // gentle settle
        ps.mulPose(entityRenderDispatcher.cameraOrientation());
        // Y is negated because font coordinates grow downward.
        ps.scale(0.025f, -0.025f, 0.025f);                              // legible size

        Font font = getFont();
        List<FormattedCharSequence> lines = font.split(h.text(), 220);
        // Alpha goes into the top byte: alpha 1 gives 255, and the background is capped at 120 for
        // a dimmer plate.
        int a = Math.round(alpha * 255) << 24;
        int bg = Math.round(alpha * 120) << 24;
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            // For two lines y is -20 and -10, so the block ends at y 0 and grows upward; x centers
            // each line.
            float x = -font.width(line) / 2f, y = (i - lines.size()) * 10f;
            // The entity color keeps its RGB while its alpha byte is replaced; 0xF000F0 draws the
            // text fully lit.
            font.drawInBatch(line, x, y, a | (h.color() & 0xFFFFFF), false,
                    ps.last().pose(), buf,
                    h.seeThrough() ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL,
                    bg, 0xF000F0);
        }
        ps.popPose();
    }

    @Override public ResourceLocation getTextureLocation(HoloEntity h) {
        return ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    }
}
