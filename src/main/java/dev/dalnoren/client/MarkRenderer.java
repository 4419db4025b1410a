/*
 * After each living entity is drawn, looks up its ClientState.MARKS entry, where index 0 holds a
 * Marks.Mark ordinal and index 1 the game time it lasts until. It then draws that mark's glyph
 * above the entity, facing the camera. Expired entries are removed only when their entity is
 * rendered.
 */
package dev.dalnoren.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dalnoren.ability.Marks;
import dev.dalnoren.network.ClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;

/** Floats the combat mark glyph above a marked living entity. */
@EventBusSubscriber(modid = "lotm", value = Dist.CLIENT)
public final class MarkRenderer {
    private MarkRenderer() {}

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        if (ClientState.MARKS.isEmpty()) return;
        LivingEntity e = event.getEntity();
        long[] m = ClientState.MARKS.get(e.getId());
        if (m == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Expiry is inclusive: at a game time equal to m[1] the glyph still shows.
        if (mc.level == null || mc.level.getGameTime() > m[1]) {     // expired, or no level
            ClientState.MARKS.remove(e.getId());
            return;
        }
        Marks.Mark[] all = Marks.Mark.values();
        // Out-of-range ordinals are skipped but left in the map.
        if (m[0] < 0 || m[0] >= all.length) return;
        Marks.Mark mark = all[(int) m[0]];
        PoseStack p = event.getPoseStack();
        p.pushPose();
        p.translate(0, e.getBbHeight() + (e.hasCustomName() || e instanceof Player ? 0.85 : 0.45), 0);
        p.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative y flips the font's downward y axis upright.
        p.scale(0.035f, -0.035f, 0.035f);
        Matrix4f matrix = p.last().pose();
        Font font = mc.font;
        // Centres the text: a 10-pixel-wide glyph starts at x = -5.
        float x = -font.width(mark.glyph) / 2f;
        font.drawInBatch(mark.glyph, x, 0, 0xFF000000 | mark.color, true,
                matrix, event.getMultiBufferSource(), Font.DisplayMode.NORMAL, 0, event.getPackedLight());
        p.popPose();
    }
}
