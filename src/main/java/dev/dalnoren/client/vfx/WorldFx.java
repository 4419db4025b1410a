/*
 * Keeps a client-side list of fading world-space effect shapes and a list of per-tick callbacks,
 * and draws the shapes after particles. Shapes and emitters are registered through add and emit,
 * which ignore new entries once their caps are reached. onTick ages every shape by one tick and
 * removes it when its life ends or its followed entity is removed; it then runs each emitter once.
 * onRender passes the camera position and partial tick to every shape, which writes
 * camera-relative quads into the shared buffer source, and flushes it with endBatch after all
 * shapes. Both lists are static and are emptied whenever no level is loaded.
 */
package dev.dalnoren.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Retained world-space effect shapes: {@link Disc}, {@link Beam} and
 * {@link Flare}, plus texture helpers ({@link #tex}, {@link #circle}). Every
 * shape fades in/out over its life; it is drawn at the position given on
 * creation or pinned to a moving entity via {@link Shape#follow}.
 * {@link #emit} runs a per-tick callback for effects spread over several ticks.
 */
@EventBusSubscriber(modid = "lotm", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class WorldFx {
    // ---- fx textures (assets/lotm/textures/vfx) ----
    public static final ResourceLocation RING = tex("ring");
    public static final ResourceLocation FLARE = tex("flare");
    public static final ResourceLocation BEAM = tex("beam");
    public static final ResourceLocation GLYPH_RING = tex("glyph_ring");

    /** The vfx texture named {@code circle_<name>}. */
    public static ResourceLocation circle(final String name) {
        return tex("circle_" + name);
    }

    /**
     * Builds a lotm path under textures/vfx with a .png suffix: tex("ring") gives
     * lotm:textures/vfx/ring.png, and circle("x") resolves through here to
     * textures/vfx/circle_x.png.
     */
    public static ResourceLocation tex(final String name) {
        return ResourceLocation.fromNamespaceAndPath("lotm", "textures/vfx/" + name + ".png");
    }

    // ---- retained scene ----
    private static final List<Shape> SHAPES = new ArrayList<>();
    /**
     * Pending emitters; onTick rebuilds this list every tick from the ones that survive.
     */
    private static final List<Emitter> EMITTERS = new ArrayList<>();
    /**
     * Cap on live shapes, checked in add; emitters have their own cap of 200 in emit.
     */
    private static final int MAX_SHAPES = 400;

    private WorldFx() {
    }

    /** Register a retained shape to live for its own {@code life} ticks. */
    public static <T extends Shape> T add(final T s) {
        // At the cap the shape is not stored but is still returned, so a builder chain on the
        // result keeps working and the shape is simply never drawn.
        if (SHAPES.size() < MAX_SHAPES) SHAPES.add(s);
        return s;
    }

    /**
     * Call {@code tick} once per client tick with the emitter's age; it stops
     * when {@code tick} returns {@code false} or after {@code maxTicks} calls.
     */
    public static void emit(final int maxTicks, final IntPredicate tick) {
        // Beyond 200 pending emitters the request is ignored. With maxTicks 3 the callback sees
        // ages 0, 1 and 2; after the third call ++age reaches 3 and the emitter is dropped. A
        // maxTicks of 0 or less still gives one call.
        if (EMITTERS.size() < 200) EMITTERS.add(new Emitter(maxTicks, tick));
    }

    /**
     * onTick calls this whenever no level is loaded, so no shape or emitter carries over into the
     * next world.
     */
    public static void clear() {
        SHAPES.clear();
        EMITTERS.clear();
    }

    @SubscribeEvent
    public static void onTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        // While paused nothing ages, so shapes keep their fade state and emitters wait.
        if (mc.isPaused()) return;
        for (final Iterator<Shape> it = SHAPES.iterator(); it.hasNext(); ) {
            final Shape s = it.next();
            s.age++;
            // A shape pinned to an entity is removed with it even if it has life left. Removal
            // goes through the iterator so the list can be changed during the loop.
            if (s.age >= s.life || (s.follow != null && s.follow.isRemoved())) it.remove();
        }
        // snapshot-then-reschedule so an emitter may re-emit from inside tick()
        final List<Emitter> copy = new ArrayList<>(EMITTERS);
        // Clearing before the loop means emitters queued by a callback land in EMITTERS first, and
        // survivors are appended after them; the new ones first run on the next tick.
        EMITTERS.clear();
        for (final Emitter e : copy) {
            boolean keep;
            try {
                // The && short-circuits, so a callback that returns false leaves age unchanged and
                // drops the emitter at once. A callback that throws is also dropped, and the
                // remaining emitters still run.
                keep = e.tick.test(e.age) && ++e.age < e.max;
            } catch (final Exception ex) {
                keep = false;
            }
            if (keep) EMITTERS.add(e);
        }
    }

    @SubscribeEvent
    public static void onRender(final RenderLevelStageEvent event) {
        // Drawing happens only in the after-particles stage; with no shapes the buffer source is
        // not touched.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || SHAPES.isEmpty()) return;
        final Camera camera = event.getCamera();
        final Vec3 cam = camera.getPosition();
        // Fraction of the way into the current tick; progress, alpha and anchor use it to move
        // smoothly between ticks.
        final float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Each shape subtracts the camera position itself, so a fresh identity pose stack adds no
        // further transform.
        final PoseStack ps = new PoseStack();
        final MultiBufferSource.BufferSource buf = Minecraft.getInstance().renderBuffers().bufferSource();
        for (final Shape s : SHAPES) s.render(ps, buf, cam, camera, pt);
        // draw the queued quads now
        buf.endBatch();
    }

    /**
     * age counts successful calls and is the value the callback receives; max is the call limit
     * passed to emit.
     */
    private static final class Emitter {
        final int max;
        final IntPredicate tick;
        int age;
        Emitter(final int max, final IntPredicate tick) {
            this.max = max;
            this.tick = tick;
        }
    }

    // ==================== shapes ====================

    public abstract static class Shape {
        /**
         * onTick advances age; life is the tick count at which onTick removes the shape, and
         * progress divides by it.
         */
        int age;
        int life;
        float r = 1, g = 1, b = 1;
        float intensity = 1;
        /**
         * Sent as the vertex alpha after being scaled by the current fade, while the colour
         * channels are multiplied by the same fade.
         */
        float occlusion = 0.7f;
        int fadeInTicks = 3;
        float fadeOutFrac = 0.35f; // final fraction of life that fades
        Entity follow; // pin the shape to this entity
        Vec3 followOffset = Vec3.ZERO;

        public Shape color(final int rgb) {
            // 0xFF8000 gives r 1, g 128/255 (about 0.5) and b 0; bits above the low 24 are
            // ignored.
            r = ((rgb >> 16) & 0xFF) / 255f;
            g = ((rgb >> 8) & 0xFF) / 255f;
            b = (rgb & 0xFF) / 255f;
            return this;
        }

        public Shape occlusion(final float o) {
            occlusion = o;
            return this;
        }

        public Shape intensity(final float i) {
            intensity = i;
            return this;
        }

        public Shape fade(final int inTicks, final float outFrac) {
            fadeInTicks = inTicks;
            fadeOutFrac = outFrac;
            return this;
        }

        /** Pin the shape to {@code entity} (its per-frame interpolated position + {@code offset}) instead of its fixed build position. */
        public Shape follow(final Entity entity, final Vec3 offset) {
            follow = entity;
            followOffset = offset;
            return this;
        }

        /**
         * Fraction of life used, including the partial tick and clamped to 0..1; for life 20, age
         * 10 and pt 0.5 it is 0.525.
         */
        float progress(final float pt) {
            return Mth.clamp((age + pt) / life, 0f, 1f);
        }

        /**
         * Multiplies a linear fade-in over fadeInTicks by a linear fade-out over the last
         * fadeOutFrac of life. With the defaults and life 20, at age 1 the fade-in gives 1/3. At
         * age 17, t is 0.85 and start is 0.65, so out is 1 - 0.2/0.35 ≈ 0.43. The 0.001 floor
         * stops a zero fadeOutFrac from dividing by zero.
         */
        float alpha(final float pt) {
            final float a = age + pt;
            final float in = fadeInTicks <= 0 ? 1f : Mth.clamp(a / fadeInTicks, 0f, 1f);
            final float t = progress(pt);
            final float start = 1f - fadeOutFrac;
            final float out = t < start ? 1f : (1f - ((t - start) / Math.max(0.001f, fadeOutFrac)));
            return Mth.clamp(in * out, 0f, 1f) * intensity;
        }

        /** World anchor: the entity's interpolated position when {@link #follow}ing, else {@code base}. */
        Vec3 anchor(final Vec3 base, final float pt) {
            // Interpolates between the entity's previous-tick and current coordinates by pt, then
            // adds followOffset; base is ignored while following.
            if (follow == null) return base;
            return new Vec3(Mth.lerp(pt, follow.xo, follow.getX()),
                    Mth.lerp(pt, follow.yo, follow.getY()),
                    Mth.lerp(pt, follow.zo, follow.getZ())).add(followOffset);
        }

        abstract void render(PoseStack ps, MultiBufferSource buf, Vec3 cam, Camera camera, float pt);
    }

    /** Textured quad lying across a normal: can grow, spin about the normal and rise. */
    public static class Disc extends Shape {
        final ResourceLocation texture;
        Vec3 center;
        final Vec3 normal;
        float radius, radiusEnd;
        float spin; // rad/tick about the normal
        float angle0;
        float riseSpeed; // blocks/tick up +y
        boolean easeOut = true;

        public Disc(final ResourceLocation texture, final Vec3 center, final Vec3 normal, final float radius, final int life) {
            this.texture = texture;
            this.center = center;
            // A near-zero normal falls back to +y, so the basis built in render never starts from
            // a zero vector.
            this.normal = normal.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : normal.normalize();
            this.radius = radius;
            this.radiusEnd = radius;
            this.life = life;
            // Random start angle, so several discs with the same texture do not line up.
            this.angle0 = (float) (Math.random() * Math.PI * 2);
        }

        /**
         * render interpolates the radius from from to to over the life, eased unless linear() was
         * called.
         */
        public Disc grow(final float from, final float to) {
            radius = from;
            radiusEnd = to;
            return this;
        }

        public Disc linear() {
            easeOut = false;
            return this;
        }

        public Disc spin(final float radPerTick) {
            spin = radPerTick;
            return this;
        }

        public Disc rise(final float perTick) {
            riseSpeed = perTick;
            return this;
        }

        @Override
        void render(final PoseStack ps, final MultiBufferSource buf, final Vec3 cam, final Camera camera, final float pt) {
            final float a = alpha(pt);
            // Nearly invisible frames emit no vertices.
            if (a <= 0.003f) return;
            final float t = progress(pt);
            // Cubic ease-out, fast early and slow at the end; at t 0.5, e is 1 - 0.125 = 0.875.
            final float e = easeOut ? 1f - (1f - t) * (1f - t) * (1f - t) : t;
            final float rad = Mth.lerp(e, radius, radiusEnd);
            // The rise builds up with age, then the centre is made relative to the camera.
            Vec3 c = anchor(center, pt).add(0, riseSpeed * (age + pt), 0).subtract(cam);
            // basis perpendicular to the normal
            final Vec3 n = normal;
            // The reference axis switches to x when the normal is close to ±y, which keeps the
            // cross product away from zero; u and v then span the disc plane.
            final Vec3 ref = Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            final Vec3 u = ref.cross(n).normalize();
            final Vec3 v = n.cross(u).normalize();
            final float ang = angle0 + spin * (age + pt);
            final float cs = Mth.cos(ang), sn = Mth.sin(ang);
            // Rotates u and v by ang and scales them by the radius; the corners c ± ax ± ay form a
            // square with side 2 × rad.
            final Vec3 ax = u.scale(cs).add(v.scale(sn)).scale(rad);
            final Vec3 ay = v.scale(cs).subtract(u.scale(sn)).scale(rad);
            final VertexConsumer vc = buf.getBuffer(GlowRender.glow(texture));
            final PoseStack.Pose pose = ps.last();
            // Colours are premultiplied by alpha. twoSided is true, so quad adds a reversed copy
            // whenever GlowRender.ready() is false.
            quad(vc, pose,
                    c.subtract(ax).subtract(ay), c.subtract(ax).add(ay),
                    c.add(ax).add(ay), c.add(ax).subtract(ay),
                    r * a, g * a, b * a, occlusion * a, true);
        }
    }

    /**
     * Glowing beam: a wide outer quad and a narrow core quad turned towards
     * the viewer, with a scrolling texture.
     */
    public static class Beam extends Shape {
        /**
         * Endpoints fixed at build time; when following, both are shifted together by the entity's
         * offset from from.
         */
        final Vec3 from, to;
        final float width;
        float coreR = 1, coreG = 1, coreB = 1; // white-hot center
        float scroll = 0.15f; // UV scroll speed per tick
        float growTicks = 2f; // ticks for the beam to shoot out to full length
        float flicker = 0.22f; // width flicker amplitude

        public Beam(final Vec3 from, final Vec3 to, final float width, final int life) {
            this.from = from;
            this.to = to;
            this.width = width;
            this.life = life;
        }

        public Beam core(final int rgb) {
            coreR = ((rgb >> 16) & 0xFF) / 255f;
            coreG = ((rgb >> 8) & 0xFF) / 255f;
            coreB = (rgb & 0xFF) / 255f;
            return this;
        }

        public Beam flicker(final float f) {
            flicker = f;
            return this;
        }

        public Beam extend(final float ticks) {
            growTicks = ticks;
            return this;
        }

        @Override
        void render(final PoseStack ps, final MultiBufferSource buf, final Vec3 cam, final Camera camera, final float pt) {
            final float a = alpha(pt);
            if (a <= 0.003f) return;
            // Tip extension factor; with growTicks 2 and age + pt of 1, the beam is drawn at half
            // its length.
            final float grow = growTicks <= 0f ? 1f : Mth.clamp((age + pt) / growTicks, 0f, 1f);
            final Vec3 base = anchor(from, pt);
            final Vec3 f = base.subtract(cam);
            // The far end moves by the same delta as the start, so a pinned beam keeps its
            // direction and length.
            Vec3 tt = to.add(base.subtract(from)).subtract(cam);
            // growing tip: the far end extends out from the start over growTicks
            final Vec3 d = tt.subtract(f).scale(grow);
            tt = f.add(d);
            final double len = d.length();
            // Zero-length beams are skipped, such as at the very start of growth or when from
            // equals to.
            if (len < 1.0e-3) return;
            final Vec3 mid = f.add(d.scale(0.5));
            // side vector perpendicular to both the beam and the view direction
            final Vec3 side = d.cross(mid).normalize();
            // Skips the frame when the side vector is not finite.
            if (!Double.isFinite(side.x)) return;
            final float t0 = age + pt;
            // At full progress the width is halved. The two sine terms together stay within ±1, so
            // the width varies by ±flicker, ±22% by default.
            final float shrink = (1f - progress(pt) * 0.5f) * // taper towards the end of life
                    (1f + flicker * (0.6f * Mth.sin(t0 * 2.7f) + 0.4f * Mth.sin(t0 * 6.1f + 1.7f)));
            // Texture repeats along the beam: length 8 with width 0.5 gives 8 / 2 = 4 repeats. The
            // 0.2 floor keeps very thin beams from dividing by a tiny value.
            final float u1 = (float) (len / Math.max(0.2, width * 4f)); // ~square segments along the beam
            // The negative offset grows with time, which scrolls the texture along the beam.
            final float off = -(age + pt) * scroll;
            final VertexConsumer vc = buf.getBuffer(GlowRender.glow(BEAM));
            final PoseStack.Pose pose = ps.last();
            // Pass 0 draws the wide halo in the shape colour, and pass 1 draws the narrow core in
            // the core colour on top; both go into the same buffer.
            for (int pass = 0; pass < 2; pass++) {
                final double w = pass == 0 ? width * 1.6 : width * 0.45; // soft outer halo, crisp core strip
                final Vec3 s = side.scale(w * shrink);
                final float ca = pass == 0 ? a : (a * 0.95f);
                final float cr = pass == 0 ? r : coreR;
                final float cg = pass == 0 ? g : coreG;
                final float cb = pass == 0 ? b : coreB;
                final float sc = pass == 0 ? 1f : 1.7f; // core texture scrolls faster
                quadUv(vc, pose, f.subtract(s), f.add(s), tt.add(s), tt.subtract(s),
                        cr * ca, cg * ca, cb * ca, occlusion * ca, off * sc, off * sc + u1);
            }
        }
    }

    /** Camera-facing, slowly spinning quad with a glow texture. */
    public static class Flare extends Shape {
        final Vec3 pos;
        final float size;
        float startMul = 0.3f, endMul = 1f;
        float spin = 0.02f;
        ResourceLocation texture = FLARE;

        public Flare(final Vec3 pos, final float size, final int life) {
            this.pos = pos;
            this.size = size;
            this.life = life;
            // Flares replace the Shape defaults with a one-tick fade-in and a fade-out over the
            // last 70% of life.
            this.fadeInTicks = 1;
            this.fadeOutFrac = 0.7f;
        }

        public Flare curve(final float start, final float end) {
            startMul = start;
            endMul = end;
            return this;
        }

        public Flare texture(final ResourceLocation t) {
            texture = t;
            return this;
        }

        @Override
        void render(final PoseStack ps, final MultiBufferSource buf, final Vec3 cam, final Camera camera, final float pt) {
            final float a = alpha(pt);
            if (a <= 0.003f) return;
            final float t = progress(pt);
            // Quadratic ease-out of the size multiplier; with size 2, curve 0.3 to 1 and t 0.5, e
            // is 0.75 and s is 2 × (0.3 + 0.75 × 0.7) = 1.65.
            final float e = 1f - (1f - t) * (1f - t);
            final float s = size * Mth.lerp(e, startMul, endMul);
            final Vec3 c = anchor(pos, pt).subtract(cam);
            // The camera's left and up vectors keep the quad facing the viewer. Rotating them by
            // ang spins it in the screen plane, with corners at c ± lx ± uy, a square of side 2s.
            final Vector3f l = camera.getLeftVector(), up = camera.getUpVector();
            final float ang = spin * (age + pt);
            final float cs = Mth.cos(ang) * s, sn = Mth.sin(ang) * s;
            final Vec3 lx = new Vec3(l.x() * cs + up.x() * sn, l.y() * cs + up.y() * sn, l.z() * cs + up.z() * sn);
            final Vec3 uy = new Vec3(up.x() * cs - l.x() * sn, up.y() * cs - l.y() * sn, up.z() * cs - l.z() * sn);
            final VertexConsumer vc = buf.getBuffer(GlowRender.glow(texture));
            quad(vc, ps.last(),
                    c.add(lx).subtract(uy), c.add(lx).add(uy),
                    c.subtract(lx).add(uy), c.subtract(lx).subtract(uy),
                    r * a, g * a, b * a, occlusion * a, true);
        }
    }

    // ---- shared quad/vertex emission ----

    static void quad(final VertexConsumer vc, final PoseStack.Pose pose, final Vec3 a, final Vec3 b, final Vec3 c,
                     final Vec3 d, final float r, final float g, final float bl, final float al, final boolean twoSided) {
        // Corners a, b, c and d get UVs (0,0), (0,1), (1,1) and (1,0), so the whole texture maps
        // onto the quad.
        vertex(vc, pose, a, r, g, bl, al, 0, 0);
        vertex(vc, pose, b, r, g, bl, al, 0, 1);
        vertex(vc, pose, c, r, g, bl, al, 1, 1);
        vertex(vc, pose, d, r, g, bl, al, 1, 0);
        // When twoSided is set and GlowRender.ready() returns false, the same corners are emitted
        // again in reverse order, giving a second quad that faces the other way.
        if (twoSided && !GlowRender.ready()) {
            vertex(vc, pose, d, r, g, bl, al, 1, 0);
            vertex(vc, pose, c, r, g, bl, al, 1, 1);
            vertex(vc, pose, b, r, g, bl, al, 0, 1);
            vertex(vc, pose, a, r, g, bl, al, 0, 0);
        }
    }

    /**
     * Works like quad, but u runs from u0 to u1 between the a-b edge and the c-d edge, which lets
     * the beam texture repeat and scroll. The reversed copy depends only on GlowRender.ready().
     */
    static void quadUv(final VertexConsumer vc, final PoseStack.Pose pose, final Vec3 a, final Vec3 b, final Vec3 c,
                       final Vec3 d, final float r, final float g, final float bl, final float al, final float u0, final float u1) {
        vertex(vc, pose, a, r, g, bl, al, u0, 0);
        vertex(vc, pose, b, r, g, bl, al, u0, 1);
        vertex(vc, pose, c, r, g, bl, al, u1, 1);
        vertex(vc, pose, d, r, g, bl, al, u1, 0);
        if (!GlowRender.ready()) {
            vertex(vc, pose, d, r, g, bl, al, u1, 0);
            vertex(vc, pose, c, r, g, bl, al, u1, 1);
            vertex(vc, pose, b, r, g, bl, al, u0, 1);
            vertex(vc, pose, a, r, g, bl, al, u0, 0);
        }
    }

    /**
     * Colour channels are capped at 1 and alpha is clamped to 0..1, so an intensity above 1
     * saturates rather than exceeding the range. Every vertex gets a +y normal.
     */
    static void vertex(final VertexConsumer vc, final PoseStack.Pose pose, final Vec3 p, final float r, final float g,
                       final float b, final float a, final float u, final float v) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), Math.min(1f, Math.max(0f, a)))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                // full brightness
                .setLight(0xF000F0)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
