package dev.dalnoren.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.beyonder.AbilityBar;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.network.ActionPayload;
import dev.dalnoren.network.ClientState;

import java.awt.Color;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/// The tap-vs-hold resolver for the cycle-variant key.
///
/// A quick tap casts the selected slot's ability. Holding the key past
/// the hold threshold opens a radial picker around the screen centre;
/// the mouse points at an option (or the scroll wheel steps through
/// them) and releasing the key commits the chosen variant.
@EventBusSubscriber(modid = "lotm", value = Dist.CLIENT)
public final class VariantWheel {
    /// Hold threshold before a press commits to the wheel.
    private static final long HOLD_NS = 180_000_000L;

    /// Open/close animation times in nanoseconds (open longer than close).
    private static final float OPEN_NS = 140_000_000f;

    private static final float CLOSE_NS = 110_000_000f;

    /// Mouse deflection (gui pixels) below which nothing is chosen.
    private static final float DEAD = 12f;

    /// Radial leash: deflections past this distance clamp here and
    /// don't accumulate.
    private static final float REACH = 40f;

    private static final float R_IN = 34f;

    private static final float R_OUT = 68f;

    private static final float TAU = 6.2831855f;

    /// Hold state: true from press to release, independent of the
    /// wheel's animation.
    private static boolean held;

    private static long pressedAt;

    /// The wheel has actually appeared (past the hold threshold).
    private static boolean open;

    /// The ability in the slot the hold is targeting.
    private static Ability target;

    /// Variant ids on offer for the targeted slot.
    private static List<String> ids = List.of();

    /// -1 = neutral ; otherwise the index of the picked option.
    private static int choice = -1;

    /// The current choice came from the scroll wheel rather than the mouse.
    private static boolean scrolled;

    /// Mouse origin the deflection is measured from; rebased on open,
    /// on scroll and when the leash clamps.
    private static double ox;

    private static double oy;

    /// The leashed mouse deflection in gui pixels, updated by `steer`.
    /// Drives the cursor marker offset.
    private static float cursorX;

    private static float cursorY;

    /// Per-entry smoothed "chosen" 0..1 for push-out + highlight.
    private static float[] glow = new float[0];

    /// 0 closed .. 1 open (eased).
    private static float shown;

    private static long lastFrame;

    private VariantWheel() {
    }

    public static boolean held() {
        return held;
    }

    public static boolean isOpen() {
        return open;
    }

    // ------------------------------------------------------------------ lifecycle

    static void tick(Minecraft mc) {
        int clicks = 0;
        while (Keybinds.CYCLE_VARIANT.consumeClick()) clicks++;
        // An open screen cancels the hold without casting or committing a pick.
        if (mc.screen != null) {
            held = false;
            open = false;
            return;
        }
        boolean down = Keybinds.CYCLE_VARIANT.isDown();
        if (!held && (down || clicks > 0)) {
            held = true;
            pressedAt = System.nanoTime();
            retarget(ClientEvents.selectedSlot());
        }
        if (!held) return;
        if (down) {
            // The wheel only opens when there are at least two variants; with one or none, a long
            // hold still casts on release.
            if (!open && ids.size() > 1 && System.nanoTime() - pressedAt > HOLD_NS) {
                setOpen(mc);
            }
            return;
        }
        // Released: commit the pick if the wheel was open, otherwise cast.
        held = false;
        if (open) {
            open = false;
            // Nothing is sent when the pick is the variant already in use or nothing was chosen.
            // The payload carries the ability id and the option's index, not the variant id.
            if (choice >= 0 && choice != current()) {
                PacketDistributor.sendToServer(new ActionPayload(ActionPayload.SET_VARIANT, target.id() + "|" + choice));
            }
        } else if (target == null) {
            // The slot number is shown 1-based.
            mc.player.displayClientMessage(Component.translatable(
                            "message.lotm.empty_slot_hint",
                            ClientEvents.selected() + 1,
                            Keybinds.OPEN.getTranslatedKeyMessage())
                    .withStyle(ChatFormatting.GRAY), true);
        } else {
            PacketDistributor.sendToServer(new ActionPayload(ActionPayload.CYCLE_VARIANT, target.id()));
        }
    }

    /// Re-read the targeted slot's ability and its variants.
    static void retarget(int newSlot) {
        target = ClientEvents.slotAbility(newSlot);
        ids = target == null ? List.of() : target.variants(ClientState.data.sequenceIn(target.pathway()));
        // The glow array is resized to match ids, because render indexes it with every i below
        // ids.size().
        glow = new float[ids.size()];
        choice = -1;
        scrolled = false;
    }

    private static void setOpen(Minecraft mc) {
        open = true;
        // Anchor from the cursor.
        cursorX = 0f;
        cursorY = 0f;
        ox = mc.mouseHandler.xpos();
        oy = mc.mouseHandler.ypos();
        mc.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 1.8f);
    }

    /// Scrolling while the key is held steps through the options (opening
    /// the wheel if needed). Returns whether the scroll was consumed.
    static boolean scroll(double delta) {
        if (!held || delta == 0) return false;
        Minecraft mc = Minecraft.getInstance();
        // With no options the scroll is still consumed, but the wheel does not open.
        if (ids.isEmpty()) return true;
        if (!open) setOpen(mc);
        // Start from the current variant when nothing is chosen yet.
        if (choice < 0) {
            int curIdx = current();
            choice = curIdx >= 0 ? curIdx : 0;
        }
        // A positive delta steps to the previous index and floorMod wraps around, e.g. choice 0,
        // delta +1, 4 options gives 3.
        choice = Math.floorMod(choice - (int) Math.signum(delta), ids.size());
        scrolled = true;
        // Rebase the mouse origin so steering starts fresh from here.
        ox = mc.mouseHandler.xpos();
        oy = mc.mouseHandler.ypos();
        return true;
    }

    private static int current() {
        if (target == null) return -1;
        BeyonderData d = ClientState.data;
        // The variant that would actually be dispatched.
        return ids.indexOf(target.resolveVariant(d.variant(target.id()), d.sequenceIn(target.pathway())));
    }

    // ------------------------------------------------------------------ input

    /// While the wheel is open the mouse steers the picker instead of the camera.
    @SubscribeEvent
    public static void onTurn(CalculatePlayerTurnEvent event) {
        if (!open) return;
        // Applies only while the wheel is open; the raw mouse position still moves and steer reads
        // it.
        event.setMouseSensitivity(-0.33333332505491076);
        event.setCinematicCameraEnabled(false);
    }

    // ------------------------------------------------------------------ color

    /// A variant's color — the override's `color` param wins; the default
    /// spreads the variants around the hue circle from the pathway color.
    public static int color(Ability a, String variant) {
        return a.params()
                .sub("variants")
                .sub(variant)
                .color("color")
                .orElseGet(() -> {
                    Pathway p = PathwayRegistry.get(a.pathway());
                    int c = p == null ? 0xB090E0 : p.color();
                    float[] hsb = Color.RGBtoHSB((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, null);
                    float hue =
                            hsb[0] + (float) Math.max(0, a.variants().indexOf(variant)) / Math.max(1, a.variants().size());
                    return Mth.hsvToRgb(
                            hue - (float) Math.floor(hue), Math.max(0.45f, hsb[1]), Math.max(0.85f, hsb[2]));
                });
    }

    // ------------------------------------------------------------------ rendering

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        long nowNs = System.nanoTime();
        // The first frame gets dt 0, and dt is capped at 0.1 s so a stall cannot jump the
        // animation.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (nowNs - lastFrame) / 1e9f);
        lastFrame = nowNs;
        // Driven by the render clock so the animation is smooth at any frame rate.
        shown = Mth.clamp(shown + (open ? dt * 1e9f / OPEN_NS : -dt * 1e9f / CLOSE_NS), 0f, 1f);
        // shown keeps easing toward closed before this return, so a hidden GUI does not freeze the
        // animation.
        if (shown <= 0 || mc.player == null || mc.options.hideGui) return;

        int n = ids.size();
        if (open && n > 0) steer(mc, n);

        // Frame-rate independent easing. At 60 fps, k is about 0.234 of the remaining gap per
        // frame.
        float k = 1f - (float) Math.exp(-dt * 16f); // glow easing
        for (int i = 0; i < n; i++) glow[i] += ((i == choice ? 1f : 0f) - glow[i]) * k;

        // Ease-out cubic shared by alpha + scale.
        float e = 1f - (1f - shown) * (1f - shown) * (1f - shown);
        float a = e;
        float scale = 0.80f + 0.20f * e;

        Font font = mc.font;
        int cur = current();
        int accent = target == null ? 0xB090E0 : colorOfPathway(target);

        // ---- the dial --
        g.pose().pushPose();
        // The dial is drawn at z 300, in front of lower-z HUD elements.
        g.pose().translate(g.guiWidth() / 2f, g.guiHeight() / 2f, 300);
        g.pose().scale(scale, scale, 1f);

        // backdrop + centre disc + accent ring
        ring(g, R_IN - 5, R_OUT + 5, 0, TAU, argb(0x000000, 0.50f * a));
        ring(g, 0, R_IN - 8, 0, TAU, argb(0x0E0B14, 0.82f * a));
        ring(g, R_IN - 9, R_IN - 7.5f, 0, TAU, argb(accent, 0.90f * a));

        float step = n == 0 ? 0 : TAU / n;
        // The gap is capped at 0.06 rad or 12% of a slice. A single option gets no gap, so it
        // draws as a full ring.
        float gap = n > 1 ? Math.min(0.06f, step * 0.12f) : 0f;
        for (int i = 0; i < n; i++) {
            int c = color(target, ids.get(i));
            float h = glow[i];
            // Slice i is centred at i*step, clockwise from straight up, so slice 0 sits at the
            // top. steer uses the same layout.
            float a0 = i * step - step / 2 + gap / 2;
            float a1 = i * step + step / 2 - gap / 2;
            float out = R_OUT + 5 * h;
            // body brightens toward the variant color as it is chosen
            ring(g, R_IN, out, a0, a1, argb(mix(c, 0x1A1622, 0.55f - 0.40f * h), (0.72f + 0.25f * h) * a));
            if (i == cur) ring(g, R_IN, R_IN + 3, a0, a1, argb(c, a));
            if (h > 0.01f) ring(g, out - 2, out, a0, a1, argb(0xFFFFFF, 0.60f * h * a));
        }

        // cursor marker at the steering offset; hidden while the scroll wheel picked
        if (open && n > 0 && !scrolled) {
            g.pose().pushPose();
            // A full leash deflection of 40 gui px moves the marker 22 px.
            g.pose().translate(cursorX * 22f / REACH, cursorY * 22f / REACH, 0);
            ring(g, 0, 2.0f, 0, TAU, argb(0xFFFFFF, 0.45f * a));
            g.pose().popPose();
        }
        g.flush(); // wheel quads land before the text

        // labels riding each slice's mid radius
        for (int i = 0; i < n; i++) {
            float mid = i * step;
            float r = (R_IN + R_OUT) / 2 + 2.5f * glow[i];
            float lx = Mth.sin(mid) * r;
            float ly = -Mth.cos(mid) * r;
            // target is non-null here, because n > 0 only when retarget found an ability.
            String name = target.variantName(ids.get(i)).getString();
            float s = 0.70f;
            float arc = r * step;
            // The check compares the scaled name width with 85% of the slice's arc length at this
            // radius. A lone option always shows its name.
            boolean fits = n == 1 || font.width(name) * s < arc * 0.85f;
            if (!fits) s = 0.90f; // names that don't fit become numbers
            text(
                    g,
                    font,
                    fits ? name : Integer.toString(i + 1),
                    lx,
                    ly - 3 * s,
                    s,
                    mix(0xFFFFFF, color(target, ids.get(i)), 0.25f * (1 - glow[i])),
                    a);
        }

        // centre: icon, ability name, chosen variant
        if (target != null) {
            RenderSystem.enableBlend();
            g.pose().pushPose();
            g.pose().translate(-12f, -22f, 0);
            g.pose().scale(1.5f, 1.5f, 1f);
            AbilityIcons.draw(g, target, 0, 0, false, a);
            g.pose().popPose();
            RenderSystem.disableBlend();

            // Setting 0x20 in each channel lightens dark accent colors.
            text(g, font, target.displayName().getString(), 0, 4f, 0.6f, accent | 0x202020, a);
            // with nothing chosen, show the current variant
            int show = choice >= 0 ? choice : cur;
            if (show >= 0 && show < n) {
                text(
                        g,
                        font,
                        target.variantName(ids.get(show)).getString(),
                        0,
                        12f,
                        0.6f,
                        choice >= 0 ? 0xFFFFFF : 0xA898C0,
                        a);
            }
        } else {
            text(g, font, Component.translatable("hud.lotm.variant_wheel_empty").getString(), 0, -3f, 0.6f, 0xA898C0, a);
        }

        // key hint below the dial
        String hint = Component.translatable(
                        "hud.lotm.variant_wheel_hint", Keybinds.label(Keybinds.CYCLE_VARIANT), Keybinds.slotLabel(0) + "-" + Keybinds.slotLabel(Math.max(0, AbilityBar.slotsPerPage() - 1)))
                .getString();
        text(g, font, hint, 0, 78f, 0.5f, 0xB8A8D0, a);

        g.pose().popPose();
    }

    /// Mouse steering: the deflection from the origin (leashed to REACH)
    /// picks the slice it points at; inside the dead zone nothing is
    /// chosen unless the scroll wheel picked.
    private static void steer(Minecraft mc, int n) {
        double s = mc.getWindow().getGuiScale();
        double dx = (mc.mouseHandler.xpos() - ox) / s;
        double dy = (mc.mouseHandler.ypos() - oy) / s;
        double len = Math.sqrt(dx * dx + dy * dy);
        // Excess deflection moves the origin instead, e.g. length 50 shifts the origin by 20% of
        // the offset. Multiplying by s converts gui px back to window px.
        if (len > REACH) {
            // drag the origin along so the deflection never exceeds the leash
            ox += dx * (1.0 - REACH / len) * s;
            oy += dy * (1.0 - REACH / len) * s;
            dx *= REACH / len;
            dy *= REACH / len;
        }
        cursorX = (float) dx;
        cursorY = (float) dy;
        // len is measured before clamping. Inside the dead zone, a scroll pick survives and a
        // mouse pick clears.
        if (len <= DEAD) {
            if (!scrolled) choice = -1;
            return;
        }
        // angle measured clockwise from straight up, matching the slice layout
        double ang = Math.atan2(dx, -dy);
        double step = 2 * Math.PI / n;
        // The half-step shift centres each slice on i*step, e.g. n = 4 and ang = 0.5 rad gives
        // floor(1.285 / 1.571) = 0.
        choice = Math.floorMod((int) Math.floor((ang + step / 2) / step), n);
        // A mouse pick takes over from the scroll wheel and shows the marker again.
        scrolled = false;
    }

    /// One annulus wedge `[r0,r1]` x `[a0,a1]` with half-pixel soft edges.
    /// `a1-a0 == TAU` draws the full ring; `r0 <= 0.5` draws a filled disc.
    private static void ring(GuiGraphics g, float r0, float r1, float a0, float a1, int argb) {
        int clear = argb & 0x00FFFFFF;
        Matrix4f m = g.pose().last().pose();
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        // The inner edge fades in from transparent over one pixel. Discs skip it and start at the
        // centre.
        if (r0 > 0.5f) {
            band(vc, m, r0 - 0.5f, r0 + 0.5f, a0, a1, clear, argb);
            band(vc, m, r0 + 0.5f, r1 - 0.5f, a0, a1, argb, argb);
        } else {
            band(vc, m, 0, r1 - 0.5f, a0, a1, argb, argb);
        }
        band(vc, m, r1 - 0.5f, r1 + 0.5f, a0, a1, argb, clear);
    }

    /// Draw the circular band `[r0,r1]` spanning angular range `[a0,a1]`
    /// as quads of at most 0.05 rad, colored `c0` inside and `c1` outside.
    private static void band(VertexConsumer vc, Matrix4f m, float r0, float r1, float a0, float a1, int c0, int c1) {
        // At least two quads; a full ring of TAU radians needs 126.
        int steps = Math.max(2, (int) Math.ceil((a1 - a0) / 0.05f));
        for (int k = 0; k < steps; k++) {
            float a0k = a0 + (a1 - a0) * k / steps;
            float a1k = a0 + (a1 - a0) * (k + 1) / steps;
            float sa = Mth.sin(a0k), ca = Mth.cos(a0k);
            float sb = Mth.sin(a1k), cb = Mth.cos(a1k);
            // Vertices go outer-inner-inner-outer for each quad, with y negated so angle 0 points
            // up.
            vc.addVertex(m, sa * r1, -ca * r1, 0).setColor(c1);
            vc.addVertex(m, sa * r0, -ca * r0, 0).setColor(c0);
            vc.addVertex(m, sb * r0, -cb * r0, 0).setColor(c0);
            vc.addVertex(m, sb * r1, -cb * r1, 0).setColor(c1);
        }
    }

    private static void text(
            GuiGraphics g, Font font, String s, float x, float y, float scale, int rgb, float a) {
        int alpha = Math.round(a * 255);
        // Text below alpha 8 is skipped rather than drawn nearly invisible.
        if (alpha < 8) return;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1f);
        // x is the horizontal centre of the text.
        g.drawString(font, s, -font.width(s) / 2, 0, alpha << 24 | (rgb & 0xFFFFFF), true);
        g.pose().popPose();
    }

    private static int colorOfPathway(Ability a) {
        Pathway p = PathwayRegistry.get(a.pathway());
        return p == null ? 0xB090E0 : p.color();
    }

    private static int argb(int rgb, float a) {
        return Math.round(Mth.clamp(a, 0f, 1f) * 255) << 24 | (rgb & 0xFFFFFF);
    }

    private static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int gr = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        // Only RGB is returned; callers apply alpha through argb or text.
        return r << 16 | gr << 8 | bl;
    }
}
