package dev.dalnoren.client.vfx;

import dev.dalnoren.block.RitualCauldronBlock;
import dev.dalnoren.block.RitualCauldronBlockEntity;
import dev.dalnoren.client.vfx.VfxParticle.Kind;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.vfx.Motif;
import dev.dalnoren.vfx.VfxSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side visuals for rituals: the brewing cauldron, a rite starting and completing,
 * a substitution, losing control and advancing a sequence.
 */
public final class RitualFx {

    private RitualFx() {}

    public static final int DEFAULT_COLOR = 0xB48CFF;

    /**
     * Zero means "no colour" and gives the default colour unbrightened; any other value is
     * brightened.
     */
    static int color(int c) {
        return c == 0 ? DEFAULT_COLOR : VfxSpec.brighten(c);
    }

    /**
     * The motif of the pathway whose palette colour matches {@code c} (ignoring alpha);
     * {@link Motif#ARCANE} when none does.
     */
    static Motif motifFor(int c) {
        // Only the low 24 bits are compared, so an alpha byte on either side is ignored. The first
        // matching pathway wins, and a brightened or blended colour will usually match none.
        for (Pathway p : PathwayRegistry.all())
            if ((p.color() & 0xFFFFFF) == (c & 0xFFFFFF)) return Motif.forPathway(p.id());
        return Motif.ARCANE;
    }


    public static int accent(int c) {
        // Zero gets a fixed accent without consulting any motif. A colour outside the palette gets
        // ARCANE's secondary.
        if (c == 0) return 0x5AC8FF;
        return motifFor(c).secondary;
    }

    /** The main colour: the brightened pathway colour, or — when that is near-grey
     *  (channel spread under 70) — a blend of it with the brightened accent. */
    public static int main(int c) {
        int col = color(c);
        int r = (col >> 16) & 0xFF, g = (col >> 8) & 0xFF, b = col & 0xFF;
        // Spread is taken on the brightened colour. For example, 0xB48CFF gives 180, 140 and 255,
        // a spread of 115, so it is kept; 0x8C8C96 gives a spread of 10, so it is blended.
        int spread = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
        if (spread < 70) return VfxSpec.mix(col, VfxSpec.brighten(accent(c)), 0.55f);
        return col;
    }

    /** Per-candle flame around the cauldron + a slow orbit of motes around the seal. */
    public static void cauldronTick(RitualCauldronBlockEntity be) {
        Level level = be.getLevel();
        if (level == null) return;
        boolean brewing = be.getBlockState().hasProperty(RitualCauldronBlock.BREWING)
                && be.getBlockState().getValue(RitualCauldronBlock.BREWING);
        // Stopping the brew resets the tick counter, so the next brew starts again at t = 0: the
        // candle list is rescanned at once and the orbitals fade in from nothing.
        if (!brewing) { be.vfxTicks = 0; return; }
        // Post-increment: the first brewing tick sees t = 0, which satisfies every "t % n == 0"
        // check below.
        int t = be.vfxTicks++;

        BlockPos pos = be.getBlockPos();
        Vec3 c = Vec3.atBottomCenterOf(pos);
        Vec3 surface = c.add(0, 0.95, 0);
        int col = main(be.ritualColor()), acc = accent(be.ritualColor());
        // The motif is looked up from the raw ritual colour, not from col, because motifFor
        // matches exact palette colours and main() may brighten or blend.
        Motif motif = motifFor(be.ritualColor());

        // The candle list is rescanned every 40 ticks over a 9×3×9 field, keeping at most 12.
        if (t % 40 == 0) {
            be.vfxCandles.clear();
            // betweenClosed reuses one mutable position while iterating, so each kept position
            // must be copied with immutable(). The 12 kept are the first in scan order, not the
            // nearest.
            for (BlockPos p : BlockPos.betweenClosed(pos.offset(-4, -1, -4), pos.offset(4, 1, 4)))
                if (level.getBlockState(p).is(ModBlocks.RITUAL_CANDLE.get())) {
                    be.vfxCandles.add(p.immutable());
                    if (be.vfxCandles.size() >= 12) break;
                }
        }

        // Quality scales the per-tick spawn chances below, so a lower setting thins the brew and
        // flames rather than skipping them.
        float q = VfxClient.quality();

        // THE BREW — motes in the working pathway's colour rising off the surface, with a little dark mist.
        if (VfxClient.R.nextFloat() < 0.6f * q) {
            VfxClient.styled(Kind.MOTE, surface.add(VfxClient.rndDisc(0.3)), col, 1f)
                    .vel(0, VfxClient.rf(0.03f, 0.07f), 0).life(30).spawn();
        }
        if (VfxClient.R.nextFloat() < 0.25f * q) {
            VfxClient.styled(Kind.MIST, surface.add(VfxClient.rndDisc(0.25)), 0x2A1E3A, 0.7f)
                    .vel(0, 0.02, 0).alpha(0.35f).spawn();
        }

        // ORBITALS — two of the motif's particles circling the cauldron at different heights,
        // spiralling inward and fading in over the first few seconds.
        if (t % 3 == 0) {
            // Orbitals reach full size at t = 60, three seconds at 20 ticks per second.
            float ramp = Math.min(1f, t / 60f);
            for (int j = 0; j < 2; j++) {
                // Adding PI for j = 1 keeps the two orbitals on opposite sides of the cauldron.
                double ang = t * 0.07 + j * Math.PI;
                // For example, the radius is 2.6 at t % 60 = 0 and about 1.03 at t % 60 = 59, then
                // jumps back out.
                double rad = 2.6 - (t % 60) / 60d * 1.6;     // spiralling in, resets each cycle
                Vec3 at = c.add(Math.cos(ang) * rad, 0.3 + j * 0.5, Math.sin(ang) * rad);
                Kind k = Palette.main(motif);
                // Additive kinds use the two pathway colours in turn. Other kinds use the smoke
                // colour for dark and fog motifs, and the main colour otherwise.
                int kc = k.additive ? (j == 0 ? col : acc)
                        : ((motif.dark || motif == Motif.FOG) ? Palette.smoke(motif) : col);
                VfxClient.styled(k, at, kc, 1.1f * ramp)
                        .orbit(c.add(0, 0.3 + j * 0.5, 0), rad, ang, 0.09, -0.02, 0.012)
                        .life(34).spawn();
            }
        }
        // …and a sigil turning slowly above it.
        if (t % 7 == 0) {
            VfxClient.styled(Kind.RUNE, c, col, 1.3f)
                    .orbit(c.add(0, VfxClient.rf(1.2f, 1.7f), 0), VfxClient.rf(1.1f, 1.5f),
                            VfxClient.R.nextDouble() * Math.PI * 2, 0.045, 0, 0.004)
                    .life(50).spawn();
        }

        // THE CANDLES: each keeps a small flame going and now and then sends a mote towards the brew.
        for (BlockPos cp : be.vfxCandles) {
            Vec3 flame = Vec3.atBottomCenterOf(cp).add(0, 0.9, 0);
            if (VfxClient.R.nextFloat() < 0.5f * q) {
                VfxClient.styled(Kind.FLAME, flame, 0xFFB050, 0.9f).vel(0, 0.025, 0).life(12).spawn();
            }
            // A mote leaves the wick and spirals in towards the centre, rising to just above the surface.
            if ((t + cp.hashCode()) % 9 == 0) {
                double dx = flame.x - c.x, dz = flame.z - c.z;
                double r = Math.sqrt(dx * dx + dz * dz);
                double ang = Math.atan2(dz, dx);
                int life = 34;
                // The colour alternates between main and accent every 9-tick window.
                VfxClient.styled(Kind.MOTE, flame, (t / 9) % 2 == 0 ? col : acc, 1.3f)
                        .orbit(new Vec3(c.x, flame.y, c.z), r, ang, 0.09,
                                -r / life, ((surface.y + 0.4) - flame.y) / life)
                        .life(life).fade(0.05f, 0.85f).spawn();
                // …and a spark rising from the flame.
                VfxClient.styled(Kind.SPARK, flame, 0xFFD27A, 1f).vel(0, 0.04, 0).spawn();
            }
            if (t % 60 == 0) VfxClient.flare(flame, 0.6f, 14, 0xFFB050).intensity(0.8f);
        }
        // …and a slow ripple spreading from the cauldron.
        if (t % 50 == 0) {
            VfxClient.wave(c.add(0, 0.05, 0), VfxClient.UP, 0.4f, 2.8f, 22, col).intensity(0.6f);
        }
        // Every 40 ticks each candle lays a thread of light from its flame to just above the surface.
        if (t % 40 == 20) for (BlockPos cp : be.vfxCandles) {
            Vec3 flame = Vec3.atBottomCenterOf(cp).add(0, 0.9, 0);
            WorldFx.Beam thread = new WorldFx.Beam(flame, surface.add(0, 0.3, 0), 0.03f, 16)
                    .core(0xFFFFFF).extend(6f).flicker(0.3f);
            thread.color(acc).fade(0, 0.6f).intensity(0.8f).occlusion(0.4f);
            WorldFx.add(thread);
        }
    }

    // ── The rite begins ──────────────────────────────────────────────────────────

    public static void start(Vec3 at, int c) {
        int col = main(c), acc = accent(c);
        // The candles feed the working: motes and threads out of every flame.
        candlesFeed(at, at.add(0, 1.2, 0), acc, 4);
        // The diagram itself scribes outward, in the accent colour.
        WorldFx.Disc d = new WorldFx.Disc(WorldFx.circle("ritual"),
                at.add(0, 0.06, 0), VfxClient.UP, 3f, 30).grow(0.4f, 3f).spin(0.12f);
        d.color(acc).fade(2, 0.6f);
        WorldFx.add(d);
        // A white flare above the centre.
        VfxClient.flare(at.add(0, 1.2, 0), 2f, 14, 0xFFFFFF).intensity(0.7f);
        VfxClient.wave(at.add(0, 0.05, 0), VfxClient.UP, 0.3f, 3.2f, 18, col);
        for (int i = 0; i < VfxClient.n(24); i++)
            VfxClient.styled(Kind.MOTE, at.add(0, 1, 0), col, 1.1f)
                    .vel(VfxClient.rndUnit().scale(0.12).add(0, 0.1, 0)).spawn();
    }

    // ── The rite completes: the pillar of bound energy ────────────────────────────

    public static void complete(Vec3 at, int c) {
        int col = main(c), acc = accent(c);
        CameraShake.add(at, 0.4f, 20);
        candlesFeed(at, at.add(0, 1.2, 0), col, 4);
        Vec3 top = at.add(0, 1.1, 0);

        // A shaft of light rising out of the seal.
        WorldFx.Beam b = new WorldFx.Beam(top, top.add(0, 42, 0), 0.65f, 56)
                .core(0xFFFFFF).extend(8f);
        b.color(col).fade(1, 0.5f);
        WorldFx.add(b);
        VfxClient.flare(top, 3.2f, 18, 0xFFFFFF);
        VfxClient.flare(top, 5.5f, 24, col).intensity(0.6f);
        VfxClient.wave(at.add(0, 0.08, 0), VfxClient.UP, 0.5f, 7f, 26, col);

        // The circle and the glyph ring growing outward off the ground.
        WorldFx.Disc circle = new WorldFx.Disc(WorldFx.circle("ritual"),
                at.add(0, 0.05, 0), VfxClient.UP, 3.2f, 60).grow(2.4f, 3.4f).spin(0.08f);
        circle.color(col).fade(1, 0.5f);
        WorldFx.add(circle);
        WorldFx.Disc glyphs = new WorldFx.Disc(WorldFx.GLYPH_RING,
                at.add(0, 0.07, 0), VfxClient.UP, 2f, 56).grow(1.2f, 2.2f).spin(-0.12f);
        glyphs.color(acc).fade(1, 0.5f);
        WorldFx.add(glyphs);

        // …and a wider, fainter halo beam in the accent colour around it.
        WorldFx.Beam halo = new WorldFx.Beam(top, top.add(0, 30, 0), 1.6f, 40)
                .core(acc).extend(10f);
        halo.color(acc).fade(1, 0.6f).intensity(0.45f).occlusion(0.3f);
        WorldFx.add(halo);

        // A second white wave six ticks in.
        WorldFx.emit(12, age -> {
            if (age == 6) VfxClient.wave(at.add(0, 0.1, 0), VfxClient.UP, 0.5f, 5f, 20, 0xFFFFFF)
                    .intensity(0.7f);
            return true;
        });
        // The two moduli are independent, so index 0 is a white star and index 4 is a star in the
        // main colour.
        for (int i = 0; i < VfxClient.n(60); i++)
            VfxClient.styled(i % 4 == 0 ? Kind.STAR : Kind.MOTE, top,
                            i % 3 == 0 ? 0xFFFFFF : col, 1.2f)
                    .vel(VfxClient.rf(-0.15f, 0.15f), VfxClient.rf(0.2f, 0.55f), VfxClient.rf(-0.15f, 0.15f))
                    .drag(0.92f).life(30 + VfxClient.R.nextInt(20)).spawn();
        // Runes orbiting up off the circle.
        for (int i = 0; i < VfxClient.n(14); i++)
            VfxClient.styled(Kind.RUNE, at, col, 1.5f)
                    .orbit(at.add(0, 0.3, 0), VfxClient.rf(1.2f, 2.6f), VfxClient.R.nextDouble() * Math.PI * 2, 0.08, 0, 0.12)
                    .life(36).spawn();
    }

    // ── A substitution ────────────────────────────────────────────────────────────

    public static void substitute(Vec3 from, Vec3 to) {
        Vec3 c = from.add(0, 1, 0);
        // The old self comes apart into cards…
        for (int i = 0; i < VfxClient.n(20); i++)
            VfxClient.styled(Kind.CARD, c.add(VfxClient.rndUnit().scale(0.3)), 0xF4ECD8, 1.3f)
                    .colorTo(0x2A1C14).vel(VfxClient.rndUnit().scale(VfxClient.rf(0.12f, 0.3f)).add(0, 0.12, 0))
                    .life(40 + VfxClient.R.nextInt(25)).spawn();
        // …flames and sparks…
        for (int i = 0; i < VfxClient.n(10); i++) {
            VfxClient.styled(Kind.FLAME, c.add(VfxClient.rndUnit().scale(0.35)), 0xFF9A3C, 0.8f)
                    .vel(0, 0.04, 0).spawn();
            VfxClient.styled(Kind.SPARK, c, 0xFFD27A, 1f).vel(VfxClient.rndUnit().scale(0.25).add(0, 0.1, 0)).spawn();
        }
        for (int i = 0; i < VfxClient.n(8); i++)
            VfxClient.styled(Kind.FOG, from.add(VfxClient.rndDisc(0.5)).add(0, VfxClient.rf(0.2f, 1.8f), 0), 0xB8BCC8, 1f).spawn();

        // A flare at the old spot, then fog and motes where the new self appears.
        VfxClient.flare(c, 1.6f, 10, 0xFFE6B0);
        Vec3 d = to.add(0, 1, 0);
        for (int i = 0; i < VfxClient.n(10); i++) {
            VfxClient.styled(Kind.FOG, to.add(VfxClient.rndDisc(0.6)).add(0, VfxClient.rf(0.2f, 1.8f), 0), 0xB8BCC8, 1f).spawn();
            VfxClient.styled(Kind.MOTE, d, 0xC9CDD8, 1f).vel(VfxClient.rndUnit().scale(0.12)).spawn();
        }
        VfxClient.wave(to.add(0, 0.07, 0), VfxClient.UP, 0.3f, 2f, 14, 0xC9CDD8);
    }

    // ── helpers ──────────────────────────────────────────────────────────────────

    /**
     * Losing control: the seal breaks apart, a thorn circle closes in and a blood-red beam
     * lands on the spot, then dark mist is drawn in on the entity for 50 ticks.
     */
    public static void lostControl(Entity e, Vec3 at, int c) {
        // This uses color() and not main(), so a near-grey pathway colour is not blended with its
        // accent here.
        int col = color(c);
        int blood = 0xC0102E;
        CameraShake.add(at, 0.9f, 28);
        // The seal breaking apart.
        WorldFx.Disc broken = new WorldFx.Disc(WorldFx.circle("ritual"), at.add(0, 0.05, 0),
                VfxClient.UP, 2.6f, 26).grow(2.2f, 5.5f).spin(0.35f);
        broken.color(col).fade(0, 0.8f).intensity(0.7f);
        WorldFx.add(broken);
        // A thorn circle closing in under it.
        WorldFx.Disc thorn = new WorldFx.Disc(WorldFx.circle("thorn"), at.add(0, 0.07, 0),
                VfxClient.UP, 3.4f, 70).grow(4.2f, 1.1f).spin(-0.14f);
        thorn.color(blood).fade(4, 0.4f).occlusion(0.95f);
        WorldFx.add(thorn);
        VfxClient.flare(at.add(0, 1, 0), 3.6f, 12, 0xFF3050).intensity(0.9f);

        // A blood-red beam driven down onto the spot.
        WorldFx.Beam spike = new WorldFx.Beam(at.add(0, 14, 0), at, 0.5f, 22)
                .core(0xFF8090).extend(3f);
        spike.color(blood).fade(0, 0.5f).occlusion(0.9f);
        WorldFx.add(spike);
        for (int i = 0; i < VfxClient.n(28); i++)
            VfxClient.styled(Kind.MIST, at.add(0, 1, 0).add(VfxClient.rndUnit().scale(0.6)), 0x14040A, 1.6f)
                    .vel(VfxClient.rndUnit().scale(VfxClient.rf(0.04f, 0.1f))).drag(0.86f)
                    .life(36 + VfxClient.R.nextInt(20)).alpha(0.8f).spawn();
        for (int i = 0; i < VfxClient.n(30); i++)
            VfxClient.styled(Kind.SPARK, at.add(0, 1, 0), i % 3 == 0 ? col : 0xFF4060, 1.2f)
                    .vel(VfxClient.rndUnit().scale(VfxClient.rf(0.2f, 0.5f)).add(0, 0.15, 0)).spawn();

        // Dark mist spirals in on the entity (or on the spot once it is gone), with arcs
        // at the chest and waves closing in at the feet.
        WorldFx.emit(50, age -> {
            // The entity is read again on every tick, so the mist follows it. It falls back to the
            // ritual spot once the entity is null or dead.
            Vec3 base = (e != null && e.isAlive()) ? e.position() : at;
            Vec3 chest = base.add(0, 1, 0);
            for (int j = 0; j < 3; j++) {
                // The three streams start 120 degrees apart.
                double ang = age * 0.4 + j * Math.PI * 2 / 3;
                // For example, the radius is 3.6 at age 0 and about 0.46 at age 49, closing in on
                // the entity.
                double rad = 3.2 * (1 - age / 50d) + 0.4;
                Vec3 from = base.add(Math.cos(ang) * rad, 0.2 + j * 0.5, Math.sin(ang) * rad);
                VfxClient.styled(Kind.MIST, from, 0x1C0408, 1.3f).life(12).home(chest).alpha(0.75f).spawn();
            }
            if (age % 4 == 0)
                VfxClient.styled(Kind.ARC, chest.add(VfxClient.rndUnit().scale(0.6)),
                        age % 8 == 0 ? 0xFF2040 : col, 1.4f).spawn();
            if (age % 12 == 0)
                VfxClient.wave(base.add(0, 0.08, 0), VfxClient.UP, 3.5f, 0.3f, 12, blood).occlusion(0.9f);
            return true;
        });
    }

    /**
     * Advancing a sequence: a burst at chest height, a seal and glyph ring beneath the entity,
     * a beam rising from the feet and motes drawn in to the body.
     *
     * {@code ritual} selects the larger version: a wider seal, a taller beam and longer effects.
     */
    public static void advance(Entity e, Vec3 at, int c, boolean ritual) {
        int col = main(c), acc = accent(c);
        // Every size in this effect is scaled from r, so the ritual flag widens all of it
        // together.
        float r = ritual ? 3.4f : 2.4f;
        CameraShake.add(at, ritual ? 0.6f : 0.35f, 24);
        candlesFeed(at, at.add(0, 1.1, 0), col, 6);
        // A ring bursting outward at chest height.
        WorldFx.Disc burstRing = new WorldFx.Disc(WorldFx.RING, at.add(0, 1, 0), VfxClient.UP, r * 2.2f, 16)
                .grow(0.3f, r * 2.6f);
        burstRing.color(col).fade(0, 0.6f);
        WorldFx.add(burstRing);
        for (int i = 0; i < VfxClient.n(ritual ? 50 : 30); i++)
            VfxClient.styled(i % 3 == 0 ? Kind.STAR : Kind.MOTE, at.add(0, 1, 0),
                            i % 4 == 0 ? 0xFFFFFF : col, 1.3f)
                    .vel(VfxClient.rndUnit().scale(VfxClient.rf(0.25f, 0.5f)).multiply(1, 0.4, 1))
                    .drag(0.86f).life(24 + VfxClient.R.nextInt(12)).spawn();
        // The seal and glyph ring turning beneath the entity.
        WorldFx.Disc circle = new WorldFx.Disc(WorldFx.circle("ritual"), at.add(0, 0.05, 0),
                VfxClient.UP, r, ritual ? 90 : 60).grow(0.5f, r).spin(0.05f);
        circle.color(col).fade(6, 0.35f);
        WorldFx.add(circle);
        WorldFx.Disc glyph = new WorldFx.Disc(WorldFx.GLYPH_RING, at.add(0, 0.07, 0),
                VfxClient.UP, r * 0.6f, ritual ? 80 : 50).grow(0.3f, r * 0.6f).spin(-0.09f);
        glyph.color(acc).fade(6, 0.35f).intensity(0.9f);
        WorldFx.add(glyph);
        // A beam rising from the feet.
        WorldFx.Beam b = new WorldFx.Beam(at, at.add(0, ritual ? 34 : 12, 0), ritual ? 0.55f : 0.32f,
                ritual ? 46 : 24).core(0xFFFFFF).extend(6f);
        b.color(col).fade(2, 0.5f);
        WorldFx.add(b);
        VfxClient.flare(at.add(0, 1, 0), ritual ? 3.5f : 2.2f, 16, 0xFFFFFF).intensity(0.8f);
        // Motes circling at the seal's radius and drawn in to the entity's chest.
        WorldFx.emit(ritual ? 40 : 24, age -> {
            // Only null is checked here, so a dead entity's last position is still used.
            Vec3 base = (e != null) ? e.position() : at;
            for (int j = 0; j < 2; j++) {
                double ang = age * 0.3 + j * Math.PI;
                VfxClient.styled(Kind.MOTE,
                                base.add(Math.cos(ang) * r, 0.2, Math.sin(ang) * r), col, 1.1f)
                        .life(14).home(base.add(0, 1.1, 0)).spawn();
            }
            // Runes orbiting up around the entity.
            if (age % 5 == 0)
                VfxClient.styled(Kind.RUNE, base, col, 1.4f)
                        .orbit(base.add(0, 0.2, 0), r * 0.7, VfxClient.R.nextDouble() * Math.PI * 2,
                                0.07, 0, 0.07).life(30).spawn();
            return true;
        });
    }

    /** Candles within {@code radius} of {@code around} (at most 12) flare up and, for 30 ticks,
     *  stream motes and threads of light into {@code into}. */
    static void candlesFeed(Vec3 around, Vec3 into, int col, int radius) {
        // Without a client level no candle can be found, so nothing is drawn.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        BlockPos c = BlockPos.containing(around);
        List<Vec3> flames = new ArrayList<>();
        // The box is (2·radius+1) × 5 × (2·radius+1): 405 positions for radius 4 and 845 for
        // radius 6. The scan stops early after 12 candles.
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-radius, -2, -radius), c.offset(radius, 2, radius))) {
            if (!level.getBlockState(p).is(ModBlocks.RITUAL_CANDLE.get())) continue;
            // A new Vec3 is built from the cursor, so the reused mutable position is never stored.
            flames.add(Vec3.atBottomCenterOf(p).add(0, 0.9, 0));
            if (flames.size() >= 12) break;
        }
        // Each candle flares and throws up a burst of flame.
        for (Vec3 f : flames) {
            VfxClient.flare(f, 1.1f, 22, 0xFFB050).intensity(0.9f);
            VfxClient.flare(f, 0.5f, 30, 0xFFF1C0);
            for (int i = 0; i < VfxClient.n(6); i++)
                VfxClient.styled(Kind.FLAME, f, 0xFFB050, 1.3f)
                        .vel(VfxClient.rndUnit().scale(0.03).add(0, VfxClient.rf(0.05f, 0.12f), 0)).life(16).spawn();
        }
        // The flares above are one-off effects. The 30-tick feed is only scheduled when there is
        // at least one candle.
        if (flames.isEmpty()) return;
        WorldFx.emit(30, age -> {
            for (Vec3 f : flames) {
                // Each candle feeds on one tick in three, offset by its hash so the candles
                // interleave.
                if ((age + f.hashCode()) % 3 != 0) continue;
                // the feed itself: light streaming INTO the working
                VfxClient.styled(Kind.MOTE, f, age % 2 == 0 ? col : 0xFFD27A, 1.2f)
                        .life(14).home(into.add(VfxClient.rndUnit().scale(0.2))).spawn();
            }
            // and every 10 ticks a thread of light from each flame to the centre.
            if (age % 10 == 0) for (Vec3 f : flames) {
                WorldFx.Beam thread = new WorldFx.Beam(f, into, 0.035f, 10).core(0xFFFFFF).extend(4f);
                thread.color(col).fade(0, 0.6f).intensity(0.7f).occlusion(0.4f);
                WorldFx.add(thread);
            }
            return true;
        });
    }
}
