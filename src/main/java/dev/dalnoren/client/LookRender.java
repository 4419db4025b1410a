package dev.dalnoren.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.dalnoren.client.render.MaterialBuffers;
import dev.dalnoren.entity.StatueEntity;
import dev.dalnoren.network.ClientState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/** Client-side rendering of looks: disguises, stone, halos, spirit-vision highlights and sky effects. */
@EventBusSubscriber(modid = "lotm", value = Dist.CLIENT)
public final class LookRender {

    private LookRender() {}

    @SubscribeEvent
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        // draw calls the renderer again, which fires this Pre event a second time; busy lets that
        // nested event pass so the entity renders normally instead of recursing.
        if (busy) return;
        LivingEntity e = event.getEntity();
        long now = e.level().getGameTime();
        // a player with a chosen disguise draws as that entity instead
        if (e instanceof Player p) {
            var m = mimic(p);
            if (m != null) {
                event.setCanceled(true);
                draw(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(m), m,
                    event, event.getMultiBufferSource());
                return;
            }
        }
        // A null result means no stone look applies, and the vanilla render goes ahead.
        long[] stone = ClientState.look(e.getId(), "stone", now);
        if (stone == null) return;
        event.setCanceled(true);
        // redraw through the stone material buffers
        draw((EntityRenderer) event.getRenderer(), e, event, MaterialBuffers.of(event.getMultiBufferSource(), StatueEntity.STONE));
    }

    /** Redraws an entity with the given renderer and buffers, guarding against re-entry. */
    private static boolean busy;
    private static void draw(EntityRenderer r, Entity e, RenderLivingEvent<?, ?> event,
                             net.minecraft.client.renderer.MultiBufferSource buffers) {
        busy = true;
        // Remembers the current top pose so that a failed render can unwind back to exactly this
        // depth.
        PoseStack.Pose top = event.getPoseStack().last();
        try {
            // same yaw and partial tick as the event's render
            float yaw = Mth.lerp(event.getPartialTick(), e.yRotO, e.getYRot());
            r.render(e, yaw, event.getPartialTick(), event.getPoseStack(),
                buffers, event.getPackedLight());
        } catch (Exception ex) {
            // A failed redraw is logged and skips this frame; poses it left pushed are popped.
            dev.dalnoren.LotmMod.LOGGER.error("Failed to redraw {}", e, ex);
            // PoseStack.clear() reports whether only the base pose remains, so this loop stops
            // either at the remembered pose or before popping the base.
            while (event.getPoseStack().last() != top && !event.getPoseStack().clear()) {
                event.getPoseStack().popPose();
            }
        } finally {
            // Clearing the flag in finally keeps the Pre handler working even if logging itself
            // throws.
            busy = false;
        }
    }

    /** One client-side stand-in per disguised player, synced from the real player each frame. */
    private static final java.util.Map<java.util.UUID, LivingEntity> MIMICS = new java.util.HashMap<>();

    private static LivingEntity mimic(Player p) {
        String look = ClientState.DISGUISE_LOOKS.get(p.getUUID());
        if (look == null || !look.startsWith("entity:")) {
            MIMICS.remove(p.getUUID());
            return null;
        }
        // Strips the 7-character "entity:" prefix, so "entity:minecraft:cow" gives
        // "minecraft:cow".
        String type = look.substring(7);
        LivingEntity m = MIMICS.get(p.getUUID());
        if (m == null || !EntityType.getKey(m.getType()).toString().equals(type)
                || m.level() != p.level()) {
            Entity made = EntityType.byString(type).map(t -> t.create(p.level())).orElse(null);
            // A failed creation is not cached, so creation is attempted again on the next frame.
            if (!(made instanceof LivingEntity l)) return null;
            m = l;
            MIMICS.put(p.getUUID(), m);
        }
        m.setPos(p.getX(), p.getY(), p.getZ());
        m.xo = p.xo; m.yo = p.yo; m.zo = p.zo;
        m.setYRot(p.getYRot()); m.yRotO = p.yRotO;
        m.setXRot(p.getXRot()); m.xRotO = p.xRotO;
        m.yBodyRot = p.yBodyRot; m.yBodyRotO = p.yBodyRotO;
        m.yHeadRot = p.yHeadRot; m.yHeadRotO = p.yHeadRotO;
        m.setOnGround(p.onGround());
        m.setPose(p.getPose());
        m.tickCount = p.tickCount;
        m.setItemSlot(EquipmentSlot.MAINHAND, p.getMainHandItem());
        return m;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            MIMICS.clear();
            return;
        }
        // drop mimics of players who left
        MIMICS.entrySet().removeIf(en -> {
            Player p = mc.level.getPlayerByUUID(en.getKey());
            if (p == null) return true;
            en.getValue().walkAnimation.update(p.walkAnimation.speed(), 1F); // keep the gait swinging
            return false;
        });
        // periodic sweep of expired looks
        if (mc.level.getGameTime() % 200 != 0) return;
        long now = mc.level.getGameTime();
        // v[0] is the look's expiry tick; expired entries are removed, and then entities whose
        // maps became empty are dropped. This runs every 200 ticks.
        ClientState.LOOKS.values().forEach(m -> m.values().removeIf(v -> v[0] <= now));
        ClientState.LOOKS.values().removeIf(java.util.Map::isEmpty);
    }

    /** Draws a spinning halo with rays behind entities that have the halo look. */
    @SubscribeEvent
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity e = event.getEntity();
        LivingEntity o = owner(e);
        long[] halo = ClientState.look(o.getId(), "halo", e.level().getGameTime());
        if (halo == null || o.isInvisible()) return;
        float pt = event.getPartialTick();
        // The halo spins 2 degrees per tick, so it makes a full turn every 180 ticks.
        float t = e.tickCount + pt;
        float yaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        int c = (int) halo[1];
        // halo[1] is unpacked as 0xRRGGBB, so 0xFF8000 gives 1.0, about 0.5 and 0.0.
        float cr = ((c >> 16) & 0xFF) / 255f, cg = ((c >> 8) & 0xFF) / 255f, cb = (c & 0xFF) / 255f;

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Rotating by the body yaw keeps the halo behind the back rather than facing the camera.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw)); // anchor to the body
        float s = e.getScale();
        // The offset is placed at 88% of the hitbox height and 0.32 blocks back, scaled for entity
        // size.
        pose.translate(0, e.getBbHeight() * 0.88f, -0.32f * s); // just behind the shoulders
        pose.scale(s, s, s);
        // quad draws in the XY plane, so turning about Z spins the halo within its own plane.
        pose.mulPose(Axis.ZP.rotationDegrees(t * 2f));

        VertexConsumer v = event.getMultiBufferSource().getBuffer(RenderType.lightning());
        var p = pose.last();
        // halo band
        ring(v, p, 0.30f, 0.37f, cr, cg, cb, 0.9f);
        // The aura alpha pulses between 0.12 and 0.24.
        ring(v, p, 0.37f, 0.55f, cr, cg, cb, 0.18f + 0.06f * Mth.sin(t * 0.2f)); // soft aura
        // 12 radial rays
        for (int i = 0; i < 12; i++) {
            float a = (float) (2 * Math.PI * i / 12);
            float cx = Mth.cos(a), cz = Mth.sin(a);
            float w = 0.025f, fy = 0.38f; // ray half-width; inner radius
            // Each ray is a spike: two base corners lie at radius 0.38, spread ±0.025 across the
            // ray's direction, and both outer corners meet at radius 0.62.
            quad(v, p, cx * fy - cz * w, cz * fy + cx * w,
                cx * 0.62f, cz * 0.62f,
                cx * 0.62f, cz * 0.62f,
                cx * fy + cz * w, cz * fy - cx * w,
                cr, cg, cb, 0.45f);
        }
        pose.popPose();
    }

    /** Spirit vision: a soft disc in the highlight colour behind each highlighted entity, facing the camera. */
    @SubscribeEvent
    public static void onRenderHighlight(RenderLivingEvent.Post<?, ?> event) {
        if (ClientState.HIGHLIGHTS.isEmpty()) return;
        LivingEntity e = event.getEntity();
        // -1 means the owner has no highlight right now.
        int c = ClientState.highlightColor(owner(e).getId(), e.level().getGameTime());
        if (c == -1) return;
        float cr = ((c >> 16) & 0xFF) / 255f, cg = ((c >> 8) & 0xFF) / 255f, cb = (c & 0xFF) / 255f;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(0, e.getBbHeight() * 0.5f, 0);
        // The camera's orientation turns the disc to face the viewer from any angle.
        pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        // The disc reaches a little past the body's half height.
        float h = e.getBbHeight() * 0.5f + 0.2f;
        pose.scale(h, h, h);
        // An inner radius of 0 fills the ring into a solid disc; scaled by h, a 1.8-tall entity
        // gets a disc of radius 1.1.
        ring(event.getMultiBufferSource().getBuffer(RenderType.lightning()), pose.last(), 0f, 1f, cr, cg, cb, 0.3f);
        pose.popPose();
    }

    /** The player a disguise stand-in is drawn for, or the entity itself. */
    private static LivingEntity owner(LivingEntity e) {
        // This is a linear scan matching by identity, and it is used by both post-render handlers
        // for every living entity drawn.
        for (var en : MIMICS.entrySet()) {
            if (en.getValue() == e) {
                Player p = e.level().getPlayerByUUID(en.getKey());
                if (p != null) return p;
            }
        }
        return e;
    }

    private static void ring(VertexConsumer v, com.mojang.blaze3d.vertex.PoseStack.Pose p,
                              float in, float out, float r, float g, float b, float a) {
        // 40 segments of 9 degrees each, with each segment an annulus slice from the inner to the
        // outer radius.
        int n = 40;
        for (int i = 0; i < n; i++) {
            float a0 = (float) (2 * Math.PI * i / n), a1 = (float) (2 * Math.PI * (i + 1) / n);
            quad(v, p, Mth.cos(a0) * in, Mth.sin(a0) * in, Mth.cos(a0) * out, Mth.sin(a0) * out,
                Mth.cos(a1) * out, Mth.sin(a1) * out, Mth.cos(a1) * in, Mth.sin(a1) * in, r, g, b, a);
        }
    }

    private static void quad(VertexConsumer v, com.mojang.blaze3d.vertex.PoseStack.Pose p,
                              float x0, float y0, float x1, float y1, float x2, float y2,
                              float x3, float y3, float r, float g, float b, float a) {
        // The four corners are emitted in both windings, so the face shows from either side
        // whatever the culling.
        v.addVertex(p, x0, y0, 0).setColor(r, g, b, a);
        v.addVertex(p, x1, y1, 0).setColor(r, g, b, a);
        v.addVertex(p, x2, y2, 0).setColor(r, g, b, a);
        v.addVertex(p, x3, y3, 0).setColor(r, g, b, a);
        v.addVertex(p, x3, y3, 0).setColor(r, g, b, a);
        v.addVertex(p, x2, y2, 0).setColor(r, g, b, a);
        v.addVertex(p, x1, y1, 0).setColor(r, g, b, a);
        v.addVertex(p, x0, y0, 0).setColor(r, g, b, a);
    }

    private static final double SKY_RANGE = 48;

    /** The sky look kinds: 0 red moon, 1 full moon, 2 night. */
    private static final String[] SKY_KINDS = {"red_moon", "full_moon", "night"};

    /** The strongest sky look on an entity within SKY_RANGE blocks of the camera,
        as {kindIndex, strength 0-1}, or null. */
    private static float[] sky() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || ClientState.LOOKS.isEmpty()) return null;
        long now = mc.level.getGameTime();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        float[] best = null;
        for (var en : ClientState.LOOKS.entrySet()) {
            for (int k = 0; k < SKY_KINDS.length; k++) {
                long[] v = en.getValue().get(SKY_KINDS[k]);
                if (v == null || v[0] <= now) continue;
                Entity e = mc.level.getEntity(en.getKey());
                if (e == null) continue;
                double d = e.position().distanceTo(cam);
                if (d > SKY_RANGE) continue;
                // Strength is a distance fade times an expiry fade: full within 32 blocks, falling
                // to 0 at 48, and fading over the last 20 ticks. At 40 blocks with 100 ticks left,
                // the result is 0.5 × 1 = 0.5.
                float strength = (float) Math.min(1, (SKY_RANGE - d) / 16)
                    * Math.min(1f, (v[0] - now) / 20f);
                // On equal strength the first match is kept.
                if (best == null || strength > best[1]) best = new float[]{k, strength};
            }
        }
        return best;
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float[] s = sky();
        if (s == null) return;
        float[] tint = s[0] == 0 ? new float[]{0.45f, 0.04f, 0.06f}   // red moon
            : s[0] == 1 ? new float[]{0.55f, 0.58f, 0.75f}            // full moon: pallor
            : new float[]{0.04f, 0.02f, 0.08f};                       // night: deep violet
        // The fog colour is pulled at most 80% of the way toward the tint.
        float k = s[1] * 0.8f;
        event.setRed(Mth.lerp(k, event.getRed(), tint[0]));
        event.setGreen(Mth.lerp(k, event.getGreen(), tint[1]));
        event.setBlue(Mth.lerp(k, event.getBlue(), tint[2]));
    }

    /** Night: pull the fog in close. */
    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        float[] s = sky();
        if (s == null || s[0] != 2) return;
        // At full strength the fog runs from 0 to 20 blocks; cancelling is what makes the changed
        // distances take effect.
        event.setFarPlaneDistance(Mth.lerp(s[1], event.getFarPlaneDistance(), 20f));
        event.setNearPlaneDistance(Mth.lerp(s[1], event.getNearPlaneDistance(), 0f));
        event.setCanceled(true);
    }

    /** Red or full moon: a glowing disc drawn after the sky, turning with the time of day. */
    @SubscribeEvent
    public static void onSky(RenderLevelStageEvent event) {
        // Drawing at AFTER_SKY puts the disc over the sky but under the world.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        float[] s = sky();
        if (s == null || s[0] == 2) return;
        var mc = Minecraft.getInstance();
        // Used only for the time-of-day angle, so the disc moves smoothly between ticks.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack ps = new PoseStack();
        ps.mulPose(event.getModelViewMatrix());
        ps.mulPose(Axis.YP.rotationDegrees(-90));
        // Time of day maps to a full turn, so 0.5 rotates the disc 180 degrees.
        ps.mulPose(Axis.XP.rotationDegrees(mc.level.getTimeOfDay(pt) * 360f)); // arc over the day
        Matrix4f m = ps.last().pose();
        float cr = s[0] == 0 ? 1f : 0.95f, cg = s[0] == 0 ? 0.12f : 0.95f, cb = s[0] == 0 ? 0.15f : 1f;
        RenderSystem.enableBlend();
        // Additive blending brightens the sky behind the disc instead of covering it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // With depth writes off, the disc never hides terrain drawn later.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        var buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);
        disc(buf, m, 34f, cr, cg, cb, 0.95f * s[1]);  // core
        disc(buf, m, 60f, cr, cg, cb, 0.22f * s[1]);  // corona
        BufferUploader.drawWithShader(buf.buildOrThrow());
        // Blend and depth state are reset so later rendering is unaffected.
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static void disc(com.mojang.blaze3d.vertex.BufferBuilder buf, Matrix4f m,
                             float rad, float r, float g, float b, float a) {
        // The disc lies in a plane 100 units from the origin, and the rotations above swing it
        // across the sky.
        float y = -100f;
        int n = 32;
        for (int i = 0; i < n; i++) {
            float a0 = (float) (2 * Math.PI * i / n), a1 = (float) (2 * Math.PI * (i + 1) / n);
            // Repeating the centre as the fourth vertex collapses each quad into a triangle wedge,
            // and the rim is 80% as opaque as the centre.
            buf.addVertex(m, 0, y, 0).setColor(r, g, b, a);
            buf.addVertex(m, Mth.cos(a0) * rad, y, Mth.sin(a0) * rad).setColor(r, g, b, a * 0.8f);
            buf.addVertex(m, Mth.cos(a1) * rad, y, Mth.sin(a1) * rad).setColor(r, g, b, a * 0.8f);
            buf.addVertex(m, 0, y, 0).setColor(r, g, b, a); // quad (degenerate triangle)
        }
    }

}
