package dev.dalnoren.client.vfx;

import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.vfx.Motif;
import dev.dalnoren.vfx.VfxPayload;
import dev.dalnoren.vfx.VfxSpec;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Client-side effects for spirit doors and the spatial spells: teleports, keyholes, etched frames,
 *  seams, folds, seal releases, anchors and shatters. */
public final class DoorFx {
    private DoorFx() {}

    /**
     * The shared spec builder for the space motif with the given colour.
     */
    static VfxSpec spec(int color) { return VfxSpec.generic(Motif.SPACE, color); }

    /** Load throttle shared by the bursts: the load decays each tick, and once more than four bursts
     *  pile up, particle counts scale down in proportion. */
    private static float budget() {
        ClientLevel level = Minecraft.getInstance().level;
        long now = level == null ? 0L : level.getGameTime();
        if (now != loadTick) {
            // Decay by 0.85 per elapsed tick, capped at 60 ticks (0.85^60 is below 0.01, so the
            // load is effectively cleared). The floor at zero keeps a backwards jump in game time,
            // or a null level reading as 0, from inflating the load.
            load *= (float) Math.pow(0.85, Math.min(60L, Math.max(0L, now - loadTick)));
            loadTick = now;
        }
        load += 1f;
        // Each call counts as one burst. Up to four close together run at full count; the sixth in
        // the same tick gets 4/6, about 0.67 of its particles.
        return load <= 4f ? 1f : 4f / load;
    }

    private static VfxParticle tw(Vec3 at, int color, float scale) {
        return VfxClient.styled(VfxParticle.Kind.TWINKLE, at, color, scale);
    }

    /** Cycles primary, secondary and core colours by index. */
    private static int pick(VfxSpec s, int i) {
        return switch (i % 3) {
            case 0 -> s.primary;
            case 1 -> s.secondary;
            default -> s.core;
        };
    }

    /** Horizontal unit vector perpendicular to {@code dir}; falls back to +X when dir is vertical. */
    private static Vec3 across(Vec3 dir) {
        Vec3 h = new Vec3(-dir.z, 0, dir.x);
        return h.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : h.normalize();
    }

    /** {@code d} flattened to the horizontal plane; falls back to +Z when d is vertical. */
    private static Vec3 flat(Vec3 d) {
        Vec3 h = d.multiply(1, 0, 1);
        return h.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : h.normalize();
    }

    /**
     * Only shapes KEYHOLE to SHATTER are drawn here; any other shape does nothing. For DOOR_SLAM, size
     * carries the door style and color the tint. A seam always lasts at least 4 ticks.
     */
    static void handle(VfxPayload p, VfxSpec s) {
        switch (p.shape()) {
            case VfxPayload.KEYHOLE -> keyhole(s, p.a());
            case VfxPayload.ETCH -> etch(s, p.a(), p.b(), p.flags() == 1);
            case VfxPayload.DOOR_SLAM -> slam(p.a(), p.b(), Math.round(p.size()), p.color());
            case VfxPayload.SEAM -> seam(s, p.a(), p.b(), Math.max(4, Math.round(p.size())));
            case VfxPayload.FOLD -> fold(s, p.a(), p.size());
            case VfxPayload.SEAL_RELEASE -> sealRelease(s, p.a());
            case VfxPayload.ANCHOR -> anchor(s, p.a());
            case VfxPayload.SHATTER -> shatter(s, p.a());
            default -> { }
        }
    }

    // ── Teleport ──

    /** Fold shut at the origin and, unless {@code flags} is 1 (departure only), unfold at the target;
     *  jumps longer than 8 blocks also draw a crease between the two. */
    static void teleport(VfxSpec s, Vec3 from, Vec3 to, int flags) {
        float k = budget();
        Vec3 c0 = from.add(0, 1, 0);
        Vec3 c1 = to.add(0, 1, 0);
        Vec3 dir = flat(to.subtract(from));
        foldShut(s, c0, from, dir, k);
        // With flags 1 the method stops after the departure, skipping both the arrival and the
        // crease.
        if (flags == 1) return;
        unfold(s, c1, to, dir, k);
        double len = c0.distanceTo(c1);
        // The distance is measured between the raised centres, so a purely vertical jump of more
        // than 8 blocks also draws a crease.
        if (len > 8) crease(s, c0, c1, k);
    }

    /** Departure: ring and rune shrink shut, a ground wave closes in, motes collapse into the centre,
     *  a vertical slit, and a final flare once it has closed. */
    private static void foldShut(VfxSpec s, Vec3 c, Vec3 feet, Vec3 dir, float k) {
        WorldFx.Disc ring = new WorldFx.Disc(WorldFx.RING, c, dir, 1.5f, 9).grow(1.5f, 0.05f);
        ring.color(s.primary).fade(1, 0.3f).intensity(0.9f);
        WorldFx.add(ring);
        WorldFx.Disc rune = new WorldFx.Disc(WorldFx.circle(s.circle), c, dir, 1.1f, 10).grow(1.1f, 0.1f).spin(0.3f);
        rune.color(s.secondary).fade(1, 0.3f).intensity(0.75f);
        WorldFx.add(rune);
        VfxClient.wave(feet.add(0, 0.07, 0), VfxClient.UP, 1.6f, 0.1f, 10, s.secondary).intensity(0.6f);
        Vec3 u = across(dir);
        int nm = VfxClient.n(12 * k);
        for (int i = 0; i < nm; i++) {
            double a = Math.PI * 2 * i / nm + VfxClient.R.nextDouble() * 0.3;
            Vec3 at = c.add(u.scale(Math.cos(a) * 1.3)).add(0, Math.sin(a) * 1.3, 0);
            (i % 3 == 0 ? tw(at, s.core, 1f) : VfxClient.styled(VfxParticle.Kind.MOTE, at, pick(s, i), 0.9f))
                    .life(7 + VfxClient.R.nextInt(3)).home(c).spawn(); // collapse into the centre
        }
        WorldFx.Beam slit = new WorldFx.Beam(c.add(0, -0.9, 0), c.add(0, 0.9, 0), 0.06f, 7)
                .core(s.core);
        slit.color(s.primary).fade(0, 0.6f).intensity(0.9f);
        WorldFx.add(slit);
        WorldFx.emit(9, age -> {
            // Fires once at age 7, when the 7-tick slit has run its life.
            if (age == 7) {
                VfxClient.flare(c, 0.9f, 5, s.core).occlusion(0.6f); // the closing flash
                return false;
            }
            return true;
        });
    }

    /** Arrival: flares, an expanding ring and rune facing the travel direction, a rising ground wave,
     *  and an outward burst of twinkles, stars and motes. */
    private static void unfold(VfxSpec s, Vec3 c, Vec3 feet, Vec3 dir, float k) {
        VfxClient.flare(c, 1.6f, 10, s.core).occlusion(0.75f);
        VfxClient.flare(c, 2.6f, 12, s.primary).intensity(0.5f);
        WorldFx.Disc ring = new WorldFx.Disc(WorldFx.RING, c, dir, 1.9f, 12).grow(0.1f, 1.9f);
        ring.color(s.secondary).fade(0, 0.6f).intensity(0.9f);
        WorldFx.add(ring);
        WorldFx.Disc rune = new WorldFx.Disc(WorldFx.circle(s.circle), c, dir, 1.2f, 14).grow(0.2f, 1.2f).spin(-0.2f);
        rune.color(s.primary).fade(1, 0.5f).intensity(0.8f);
        WorldFx.add(rune);
        VfxClient.wave(feet.add(0, 0.07, 0), VfxClient.UP, 0.2f, 2.2f, 14, s.primary).intensity(0.7f);
        // an outward ring of twinkles, then a random burst
        Vec3 u = across(dir);
        int nr = VfxClient.n(12 * k);
        for (int i = 0; i < nr; i++) {
            double a = Math.PI * 2 * i / nr;
            Vec3 v = u.scale(Math.cos(a)).add(0, Math.sin(a), 0);
            tw(c.add(v.scale(0.2)), pick(s, i), 1.1f).vel(v.scale(VfxClient.rf(0.18f, 0.26f))).spawn();
        }
        int nb = VfxClient.n(10 * k);
        for (int i = 0; i < nb; i++) {
            VfxClient.styled(i % 2 == 0 ? VfxParticle.Kind.STAR : VfxParticle.Kind.MOTE, c, pick(s, i + 1), 1f)
                    .vel(VfxClient.rndUnit().scale(VfxClient.rf(0.08f, 0.2f))).spawn();
        }
    }

    /** Between the two ends of a long jump: a faint flickering line with twinkles scattered along it. */
    private static void crease(VfxSpec s, Vec3 c0, Vec3 c1, float k) {
        WorldFx.Beam line = new WorldFx.Beam(c0, c1, 0.05f, 14).core(s.core).flicker(0.25f).extend(3);
        line.color(s.secondary).fade(1, 0.7f).intensity(0.55f).occlusion(0.3f);
        WorldFx.add(line);
        Vec3 d = c1.subtract(c0);
        // One twinkle per 2.5 blocks, scaled by the budget and capped at 16. A 20-block jump at
        // full budget gets 8.
        int nt = Math.min(16, VfxClient.n((float) d.length() / 2.5f * k));
        for (int i = 0; i < nt; i++) {
            tw(c0.add(d.scale(VfxClient.R.nextDouble())), (i % 2 == 0) ? s.core : s.secondary, 0.8f)
                    .vel(VfxClient.rndUnit().scale(0.01)).life(10 + VfxClient.R.nextInt(8)).spawn(); // lingering echoes
        }
    }

    // ── Keyhole: a thin vertical slit with a soft halo and a few twinkles ──

    static void keyhole(VfxSpec s, Vec3 at) {
        float k = budget();
        WorldFx.Beam slit = new WorldFx.Beam(at.add(0, 0.1, 0), at.add(0, 2.0, 0), 0.07f, 8).core(s.core);
        slit.color(s.primary).fade(1, 0.6f);
        WorldFx.add(slit);
        WorldFx.Beam halo = new WorldFx.Beam(at.add(0, 0.2, 0), at.add(0, 1.9, 0), 0.22f, 7)
                .core(s.secondary).flicker(0.3f);
        halo.color(s.secondary).fade(0, 0.7f).intensity(0.4f).occlusion(0.3f);
        WorldFx.add(halo);
        VfxClient.flare(at.add(0, 1.2, 0), 0.45f, 8, s.core).occlusion(0.6f);
        int nt = VfxClient.n(5 * k);
        for (int i = 0; i < nt; i++)
            tw(at.add(0, VfxClient.rf(0.2f, 1.9f), 0), pick(s, i), 0.85f)
                    .vel(VfxClient.rf(-0.04f, 0.04f), 0.005, VfxClient.rf(-0.04f, 0.04f)).spawn();
    }

    // ── Etch: a door frame outline; the ghost variant is a faint, short-lived preview ──

    static void etch(VfxSpec s, Vec3 base, Vec3 side, boolean ghost) {
        // w is half a block along side (along X when side is zero), giving a 1-block-wide frame
        // that is 2 blocks tall.
        Vec3 w = side.lengthSqr() < 1e-6 ? new Vec3(0.5, 0, 0) : side.normalize().scale(0.5);
        Vec3 bl = base.subtract(w), br = base.add(w);
        Vec3 tl = bl.add(0, 2, 0), tr = br.add(0, 2, 0);
        int life = ghost ? 12 : 22;
        float in = ghost ? 0.4f : 0.95f;
        for (Vec3[] e : new Vec3[][]{{bl, tl}, {br, tr}, {tl, tr}}) {
            WorldFx.Beam b = new WorldFx.Beam(e[0], e[1], ghost ? 0.035f : 0.05f, life).core(s.core)
                    .extend(ghost ? 0 : 5);
            b.color(s.primary).fade(ghost ? 3 : 1, 0.5f).intensity(in).occlusion(0.4f);
            WorldFx.add(b);
        }
        // Ghost previews return before budget(), so they never add to the shared load.
        if (ghost) return; // ghost: outline only
        float k = budget();
        for (Vec3 c : new Vec3[]{tl, tr, bl, br})
            tw(c, s.core, 1.1f).life(14).spawn(); // corner twinkles
        int nm = VfxClient.n(8 * k);
        for (int i = 0; i < nm; i++) {
            Vec3 at = switch (i % 3) {
                case 0 -> bl.add(0, VfxClient.R.nextDouble() * 2, 0);
                case 1 -> br.add(0, VfxClient.R.nextDouble() * 2, 0);
                // A random point on the top edge, from tl across 2w to tr.
                default -> tl.add(w.scale(2 * VfxClient.R.nextDouble()));
            };
            VfxClient.styled(VfxParticle.Kind.MOTE, at, pick(s, i), 0.7f)
                    .vel(VfxClient.rndUnit().scale(0.01)).life(16 + VfxClient.R.nextInt(8)).spawn();
        }
        Vec3 mid = base.add(0, 1.0, 0);
        WorldFx.emit(18, age -> {
            if (age == 16) {
                VfxClient.flare(mid, 0.7f, 6, s.core).intensity(0.7f);
                WorldFx.Beam seam = new WorldFx.Beam(base.add(0, 0.1, 0), base.add(0, 1.9, 0),
                        0.04f, 6).core(s.core);
                seam.color(s.secondary).fade(0, 0.6f).intensity(0.8f);
                WorldFx.add(seam); // a short-lived line down the middle of the frame
                return false;
            }
            return true;
        });
    }

    // ── Seam ──

    /** A jagged tear between two points: glowing segments with a halo that leak twinkles, sparks and
     *  flickers for {@code ticks}, then get stitched closed segment by segment near the end. */
    static void seam(VfxSpec s, Vec3 a, Vec3 b, int ticks) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        // Tears shorter than 0.3 are dropped, which also keeps len away from zero for the
        // divisions below.
        if (len < 0.3) return;
        Vec3 cross = d.cross(VfxClient.UP);
        // When the tear is nearly vertical its cross product with UP vanishes, so +X serves as the
        // sideways axis.
        Vec3 pa = cross.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : cross.normalize();
        // pb is perpendicular to both the tear and pa, giving the second jitter axis.
        Vec3 pb = d.cross(pa).normalize();
        // One segment per 0.7 blocks, kept between 4 and 24. A 5-block tear gets 7 segments, and a
        // 1-block tear still gets 4.
        int segs = Mth.clamp((int) (len / 0.7), 4, 24);
        Vec3[] pts = new Vec3[segs + 1];
        for (int i = 0; i <= segs; i++) {
            Vec3 p = a.add(d.scale((double) i / segs));
            if (i > 0 && i < segs) {
                double env = 0.35 + 0.65 * Math.sin(Math.PI * i / segs); // pinch at the ends
                // The alternating sign makes the zigzag. env scales the offset from 0.35 at the
                // ends up to 1 mid-tear.
                double side = ((i % 2 == 0) ? 1 : -1) * VfxClient.rf(0.08f, 0.28f) * env;
                p = p.add(pa.scale(side)).add(pb.scale(VfxClient.rf(-0.08f, 0.08f)));
            }
            pts[i] = p;
        }
        int life = ticks + 8; // the tear outlasts the emitters by 8 ticks
        float out = 8f / life; // fade over those last 8 ticks
        for (int i = 0; i < segs; i++) {
            // Every third segment along the tear lives one tick less.
            int delay = i / 3;
            WorldFx.Beam core = new WorldFx.Beam(pts[i], pts[i + 1], 0.09f, life - delay).core(s.core).extend(2 + delay);
            core.color(s.primary).fade(1, out).occlusion(0.55f);
            WorldFx.add(core);
            WorldFx.Beam halo = new WorldFx.Beam(pts[i], pts[i + 1], 0.28f, life - delay).core(s.secondary)
                    .flicker(0.3f).extend(2 + delay);
            halo.color(s.secondary).fade(2, out).intensity(0.35f).occlusion(0.25f);
            WorldFx.add(halo);
        }
        VfxClient.flare(a, 0.9f, 8, s.core);
        VfxClient.flare(pts[segs], 1.1f, 10, s.secondary).intensity(0.8f);
        float k = budget();
        // At least one twinkle per pulse, even when the budget is nearly used up.
        int leak = Math.max(1, VfxClient.n(2 * k));
        WorldFx.emit(ticks, age -> {
            if (age % 2 == 0) {
                for (int j = 0; j < leak; j++) { // twinkles drifting off the tear
                    // nextInt(segs) stays below segs, so pts[i + 1] is always in range.
                    int i = VfxClient.R.nextInt(segs);
                    Vec3 at = pts[i].add(pts[i + 1].subtract(pts[i]).scale(VfxClient.R.nextDouble()));
                    Vec3 v = pa.scale(VfxClient.rf(-0.05f, 0.05f)).add(pb.scale(VfxClient.rf(-0.05f, 0.05f)))
                            .add(0, -0.01, 0);
                    tw(at, (j % 2 == 0) ? s.core : s.secondary, 0.9f).vel(v).spawn();
                }
            }
            if (age % 5 == 2) { // an occasional spark
                int i = VfxClient.R.nextInt(segs);
                VfxClient.styled(VfxParticle.Kind.SPARK, pts[i], s.core, 1f)
                        .vel(VfxClient.rndUnit().scale(0.12).add(0, 0.08, 0)).spawn();
            }
            if (age % 6 == 3) { // an occasional bright flicker of one segment
                int i = VfxClient.R.nextInt(segs);
                WorldFx.Beam f = new WorldFx.Beam(pts[i], pts[i + 1], 0.14f, 4).core(s.core);
                f.color(s.core).fade(0, 0.7f).intensity(0.7f);
                WorldFx.add(f);
            }
            return true;
        });
        // Stride keeps the stitch pass to about ten ticks on long tears; 24 segments stitch two
        // per tick.
        int stride = Math.max(1, segs / 10);
        // For example, with ticks 20, segs 12 and stride 1, stitching runs from age 16 to 27. The
        // final twinkle fires at 28, within the 34-tick run.
        WorldFx.emit(ticks + segs / stride + 2, age -> { // stitching starts 4 ticks before the end, stride segments per tick
            // Negative until age reaches ticks - 4, so nothing is stitched before then.
            int i = (age - (ticks - 4)) * stride;
            if (i < 0) return true;
            if (i >= segs) {
                tw(pts[segs], s.core, 1.3f).life(10).spawn(); // final twinkle at the far end
                return false;
            }
            Vec3 m = pts[i].add(pts[i + 1]).scale(0.5);
            Vec3 st = pa.scale(0.22).add(d.scale(0.08 / len)); // staple: across + slight lead
            WorldFx.Beam stitch = new WorldFx.Beam(m.subtract(st), m.add(st), 0.035f, 10).core(s.core);
            stitch.color(s.secondary).fade(0, 0.6f).intensity(0.9f);
            WorldFx.add(stitch);
            VfxClient.flare(m, 0.5f, 4, s.core).occlusion(0.5f);
            return true;
        });
    }

    // ── Fold ──

    /** A brief ring flash and core flare with a few twinkles, all scaled by {@code size}
     *  (clamped to 0.3–3). */
    static void fold(VfxSpec s, Vec3 at, float size) {
        float k = budget();
        // For example, size 0.3 asks for 5 * 0.3 = 1.5 twinkles before n() and budget scaling.
        float z = Mth.clamp(size, 0.3f, 3f);
        VfxClient.flare(at, 1.3f * z, 7, s.primary).curve(1f, 0.1f).texture(WorldFx.RING).intensity(0.85f);
        VfxClient.flare(at, 0.6f * z, 5, s.core).occlusion(0.6f);
        int nt = VfxClient.n(5 * z * k);
        for (int i = 0; i < nt; i++)
            tw(at, pick(s, i), 0.8f).vel(VfxClient.rndUnit().scale(VfxClient.rf(0.04f, 0.1f) * z)).spawn();
    }

    // ── Seal release: bright flash, three tilted rings, twinkles, shards and a camera shake ──

    static void sealRelease(VfxSpec s, Vec3 at) {
        float k = budget();
        VfxClient.flare(at, 2.4f, 9, s.core).occlusion(0.8f);
        VfxClient.flare(at, 3.4f, 10, s.secondary).curve(0.2f, 1f).texture(WorldFx.RING).intensity(0.9f);
        Vec3[] axes = {VfxClient.UP, new Vec3(1, 0.3, 0), new Vec3(-0.4, 0.3, 1)};
        for (int i = 0; i < axes.length; i++) {
            WorldFx.Disc r = new WorldFx.Disc(WorldFx.RING, at, axes[i], 2f, 12 + i * 2).grow(0.3f, 2.2f);
            r.color(pick(s, i)).fade(0, 0.5f).intensity(0.85f);
            WorldFx.add(r);
        }
        int nt = VfxClient.n(22 * k);
        for (int i = 0; i < nt; i++)
            tw(at, pick(s, i), 1.1f).vel(VfxClient.rndUnit().scale(VfxClient.rf(0.18f, 0.32f))).spawn();
        int ns = VfxClient.n(8 * k);
        for (int i = 0; i < ns; i++)
            VfxClient.styled(VfxParticle.Kind.SHARD, at, (i % 2 == 0) ? s.primary : s.core, 1.3f)
                    .vel(VfxClient.rndUnit().scale(VfxClient.rf(0.15f, 0.3f))).spawn();
        CameraShake.add(at, 0.25f, 12);
    }

    // ── Anchor: ground circle, ground wave, vertical beam and rising twinkles ──

    static void anchor(VfxSpec s, Vec3 feet) {
        WorldFx.Disc c = new WorldFx.Disc(WorldFx.circle(s.circle), feet.add(0, 0.06, 0), VfxClient.UP, 1.2f, 30)
                .grow(0.3f, 1.2f).spin(0.08f);
        c.color(s.primary).fade(3, 0.4f);
        WorldFx.add(c);
        VfxClient.wave(feet.add(0, 0.08, 0), VfxClient.UP, 0.2f, 1.8f, 12, s.secondary).intensity(0.7f);
        WorldFx.Beam b = new WorldFx.Beam(feet, feet.add(0, 2.6, 0), 0.08f, 16).core(s.core).extend(4);
        b.color(s.primary).fade(1, 0.5f).intensity(0.8f);
        WorldFx.add(b);
        // anchor never calls budget(), so this count is not throttled by other bursts.
        int nt = VfxClient.n(8);
        for (int i = 0; i < nt; i++) { // twinkles rising from a ring around the feet
            double a = Math.PI * 2 * i / nt;
            tw(feet.add(Math.cos(a) * 1.1, 0.1, Math.sin(a) * 1.1), pick(s, i), 0.9f)
                    .vel(0, VfxClient.rf(0.03f, 0.06f), 0).life(18).spawn();
        }
    }

    // ── Shatter ──

    /** Five kinked cracks radiating from the point (a jittered midpoint and an outer tip each),
     *  plus flying shards and twinkles. */
    static void shatter(VfxSpec s, Vec3 at) {
        float k = budget();
        VfxClient.flare(at, 2f, 7, s.core).curve(0.3f, 1f).texture(WorldFx.RING).intensity(0.8f);
        VfxClient.flare(at, 1f, 6, s.core).occlusion(0.6f);
        // A fixed five cracks, not scaled by the budget.
        int nc = 5;
        for (int i = 0; i < nc; i++) {
            Vec3 dir = VfxClient.rndUnit();
            Vec3 mid = at.add(dir.scale(VfxClient.rf(0.3f, 0.5f))).add(VfxClient.rndUnit().scale(0.12));
            Vec3 end = at.add(dir.scale(VfxClient.rf(0.75f, 1.1f)));
            for (Vec3[] e : new Vec3[][]{{at, mid}, {mid, end}}) {
                WorldFx.Beam c = new WorldFx.Beam(e[0], e[1], 0.035f, 9).core(s.core);
                c.color(s.secondary).fade(0, 0.6f).intensity(0.9f);
                WorldFx.add(c);
            }
        }
        int ns = VfxClient.n(12 * k);
        for (int i = 0; i < ns; i++)
            VfxClient.styled(VfxParticle.Kind.SHARD, at, pick(s, i), 1.3f)
                    .vel(VfxClient.rndUnit().scale(VfxClient.rf(0.12f, 0.28f))).spawn();
        int nt = VfxClient.n(6 * k);
        for (int i = 0; i < nt; i++)
            tw(at, s.core, 0.9f).vel(VfxClient.rndUnit().scale(0.1)).spawn();
    }

    // ── Spirit doors ──

    /** Three colours per door style: {main, secondary, highlight}. Unknown styles derive the main
     *  colour from the door's tint mixed with the space motif. */
    static int[] palette(int style, int color) {
        return switch (style) {
            // Style 10 shares style 1's colours. doorTick hands style 10 to DeathFx, but slam
            // still reads it here.
            case SpiritDoor.STYLE_UNDERWORLD, SpiritDoor.STYLE_UNDERWORLD_GATE -> new int[]{0x7CFFB0, 0x9BE3C8, 0xEAFFF2};
            case SpiritDoor.STYLE_BLOOD -> new int[]{0xE0303C, 0xFF8080, 0xFFE0E0};
            case SpiritDoor.STYLE_NETHER -> new int[]{0xFF7A3A, 0xFFC060, 0xFFF0D0};
            case SpiritDoor.STYLE_FORSAKEN -> new int[]{0xC8B8A0, 0x9A8A78, 0xF4EEE6};
            case SpiritDoor.STYLE_FOG -> new int[]{0xC9CDD8, 0xC070B0, 0xFFFFFF};
            case SpiritDoor.STYLE_POCKET -> new int[]{0x9B7BFF, 0xFFD27A, 0xFFF6E0};
            // For unknown styles the main colour is half the brightened door tint and half the
            // space motif's primary.
            default -> new int[]{VfxSpec.mix(VfxSpec.brighten(color), Motif.SPACE.primary, 0.5f),
                    Motif.SPACE.secondary, Motif.SPACE.core};
        };
    }

    /** Door frame half-width and height, and the length of one full trip around the frame. */
    private static final double HW = 0.56, H = 2.06;
    /**
     * Must equal 2 * H + 2 * HW (2.06 + 1.12 + 2.06). rim() relies on it to tell where the right
     * jamb ends, so update it whenever HW or H changes.
     */
    private static final double PERIM = 5.24;

    /** Point at arc length {@code p} around the frame (up the left jamb, across the top, down the
     *  right jamb), wrapping every PERIM; {@code yScale} squashes the height. */
    private static Vec3 rim(Vec3 base, Vec3 side, double p, double yScale) {
        // The double modulo maps any arc length, negative or past PERIM, into [0, PERIM). The
        // sliding mote's target p + 0.7 can pass PERIM and wraps onto the left jamb.
        p = ((p % PERIM) + PERIM) % PERIM;
        double x, y;
        // For example, p = PERIM / 2 = 2.62 lies on the top edge at x = -0.56 + (2.62 - 2.06) = 0,
        // the middle of the lintel.
        if (p < H) { x = -HW; y = p; }
        else if (p < H + 2 * HW) { x = -HW + (p - H); y = H; }
        else { x = HW; y = H - (p - H - 2 * HW); }
        return base.add(side.scale(x)).add(0, y * yScale, 0);
    }

    private static final double RIM_RANGE_SQR = 48.0 * 48;
    private static final int RIM_DOORS_PER_TICK = 10; // cap on doors drawing the steady rim shimmer each tick
    private static float load;
    private static long loadTick, rimTick;
    private static int rimDoors;

    public static void doorTick(SpiritDoor d) {
        Minecraft mc = Minecraft.getInstance();
        // Doors farther than 48 blocks, or any door while paused or with no player, draw nothing.
        if (mc.player == null || mc.isPaused() || d.distanceToSqr(mc.player) > RIM_RANGE_SQR) return;
        // The opening events key on age 0 and age 8, counted from tickCount - 1.
        int age = d.tickCount - 1;
        // style 10 is drawn by DeathFx
        if (d.style() == SpiritDoor.STYLE_UNDERWORLD_GATE) { dev.dalnoren.client.vfx.DeathFx.gateTick(d, age); return; }
        int life = d.life();
        int[] pal = palette(d.style(), d.color());
        Vec3 f = d.forward();
        // Horizontal vector perpendicular to forward, running along the door's width.
        Vec3 side = new Vec3(f.z, 0, -f.x);
        Vec3 base = d.position();
        Vec3 mid = base.add(0, H / 2, 0);

        // Opening: two sparks trace the frame from both feet up to the middle of the top.
        double ys = Mth.clamp(age / 5.0, 0, 1) * Mth.clamp((life - age) / 5.0, 0, 1); // frame grows in over 5 ticks and shrinks over the last 5
        double half = PERIM / 2;
        if (age <= 8) {
            // q runs from 0 to PERIM / 2 over ages 0 to 8, and the point mirrored across the
            // centre (side reversed) climbs the right jamb. Both sparks therefore reach the top
            // centre together at age 8.
            double q = age / 8.0 * half;
            Vec3 l = rim(base, side, q, ys), r = rim(base, side.scale(-1), q, ys);
            tw(l, pal[2], 1.3f).life(10).spawn(); tw(r, pal[2], 1.3f).life(10).spawn();
            VfxClient.styled(VfxParticle.Kind.MOTE, l, pal[0], 0.8f).life(14).spawn();
            VfxClient.styled(VfxParticle.Kind.MOTE, r, pal[0], 0.8f).life(14).spawn();
            if (age == 0) {
                VfxClient.flare(mid, 1.8f, 8, pal[0]).intensity(0.6f);
                var ring = new WorldFx.Disc(WorldFx.RING, mid, f, 1.4f, 10).grow(0.2f, 1.4f);
                ring.color(pal[1]).fade(0, 0.5f).intensity(0.7f);
                WorldFx.add(ring);
            } else if (age == 8) {
                Vec3 top = rim(base, side, half, 1);
                VfxClient.flare(top, 0.9f, 6, pal[2]).occlusion(0.6f); // the sparks meet at the top
                for (int i = 0; i < VfxClient.n(6); i++)
                    tw(top, pal[i % 3], 0.9f).vel(VfxClient.rndUnit().scale(0.08)).spawn();
            }
        } else {
            int left = life - age;
            // This test must stay ahead of the left >= 8 branch, so the steady shimmer only runs
            // while more than 8 ticks remain. Below 8, only left == 2 draws anything.
            if (left == 8) { // closing: twinkles all around the frame collapse into the centre
                for (int i = 0, nc = VfxClient.n(12); i < nc; i++)
                    tw(rim(base, side, PERIM * i / nc, 1), pal[i % 3], 1f).life(7).home(mid).spawn();
            } else if (left == 2) {
                VfxClient.flare(mid, 1.2f, 5, pal[2]).occlusion(0.6f);
                var ring = new WorldFx.Disc(WorldFx.RING, mid, f, 1.4f, 6).grow(1.4f, 0.05f);
                ring.color(pal[0]).fade(0, 0.4f).intensity(0.8f);
                WorldFx.add(ring);
            } else if (left >= 8) {
                // Steady state: only the first RIM_DOORS_PER_TICK doors in a tick shimmer.
                long gt = mc.level.getGameTime();
                if (gt != rimTick) { rimTick = gt; rimDoors = 0; }
                // The counter resets on the first door seen in a new game tick. From the eleventh
                // door on, the rest of the steady-state block is skipped, including the sliding
                // mote and the mist.
                if (++rimDoors > RIM_DOORS_PER_TICK) return;
                // scattered twinkles along the frame, about 1.5 per tick at full quality
                float rate = VfxClient.quality() * 1.5f;
                // The whole part plus one extra with probability equal to the fraction, so the
                // mean equals rate. At quality 1, rate 1.5 gives one twinkle plus a 50% chance of
                // a second.
                int count = (int) rate + (VfxClient.R.nextFloat() < rate - (int) rate ? 1 : 0);
                for (int i = 0; i < count; i++) {
                    Vec3 at = rim(base, side, VfxClient.R.nextDouble() * PERIM, ys);
                    int c = VfxClient.R.nextInt(10);
                    tw(at, c < 5 ? pal[0] : c < 8 ? pal[1] : pal[2], VfxClient.rf(0.75f, 1.05f))
                            .vel(f.scale(VfxClient.rf(-0.006f, 0.006f))).rise(0.0015f).life(14 + VfxClient.R.nextInt(8)).spawn();
                }
                // a mote sliding a short way along the frame
                if (age % 4 == 0) {
                    double p = VfxClient.R.nextDouble() * PERIM;
                    VfxClient.styled(VfxParticle.Kind.MOTE, rim(base, side, p, ys), pal[2], 0.7f)
                            .life(6).home(rim(base, side, p + 0.7, ys)).spawn();
                }
                if (d.style() == SpiritDoor.STYLE_UNDERWORLD && age % 5 == 0) { // style 1: faint mist at the threshold
                    VfxClient.styled(VfxParticle.Kind.MIST, base.add(side.scale(VfxClient.rf(-0.4f, 0.4f)))
                            .add(0, 0.2, 0), 0x16241C, 0.8f).vel(f.scale(VfxClient.rf(-0.02f, 0.02f))
                            .add(0, 0.015, 0)).alpha(0.35f).spawn();
                }
            }
        }
    }

    /** Impact burst at a door: flares, an expanding ring, a ground wave, shards and twinkles flying
     *  out from the frame, and a camera shake. */
    static void slam(Vec3 base, Vec3 forward, int style, int color) {
        int[] pal = palette(style, color);
        // forward is flattened so that a tilted direction still gives an upright frame.
        Vec3 f = flat(forward);
        Vec3 side = new Vec3(f.z, 0, -f.x);
        Vec3 mid = base.add(0, H / 2, 0);
        VfxClient.flare(mid, 2.4f, 8, pal[2]).occlusion(0.8f);
        VfxClient.flare(mid, 3f, 9, pal[0]).curve(0.2f, 1f).texture(WorldFx.RING).intensity(0.85f);
        var ring = new WorldFx.Disc(WorldFx.RING, mid, f, 2.6f, 10).grow(0.4f, 2.6f);
        ring.color(pal[1]).fade(0, 0.5f);
        WorldFx.add(ring);
        VfxClient.wave(base.add(0, 0.08, 0), VfxClient.UP, 0.3f, 3f, 14, pal[0]).intensity(0.8f);
        // outward burst from the frame
        for (int i = 0, nc = VfxClient.n(16); i < nc; i++) {
            Vec3 at = rim(base, side, PERIM * i / nc, 1);
            Vec3 out = at.subtract(mid).normalize().scale(0.12).add(f.scale(VfxClient.rf(-0.25f, 0.25f)));
            VfxClient.styled(i % 2 == 0 ? VfxParticle.Kind.SHARD : VfxParticle.Kind.TWINKLE, at, pal[i % 3], 1.2f)
                    .vel(out).spawn();
        }
        CameraShake.add(base, 0.3f, 12);
    }

}
