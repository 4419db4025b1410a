/*
 * Turns effect packets received on the client into short-lived particles and world primitives.
 * handle reads a packet, resolves a VfxSpec from the named ability or from the packet color, and
 * dispatches on the shape number. Shape numbers go to one of the shape methods here or to
 * RitualFx, DoorFx or DeathFx. The shape methods build on shared helpers: styled gives each
 * particle kind its size and motion, main, accent and glow choose kinds through Palette and colors
 * through tint, and circle, wave, flare, pillar and jagged register WorldFx primitives. Every
 * particle count passes through n, which scales it by the player's particles option, and every
 * random choice draws from the shared R.
 */
package dev.dalnoren.client.vfx;

import dev.dalnoren.LotmMod;
import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.vfx.Motif;
import dev.dalnoren.vfx.VfxPayload;
import dev.dalnoren.vfx.VfxSpec;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Client effect handler: builds VfxParticles and WorldFx primitives.
 *  Particle counts are quality-scaled. */
public final class VfxClient {

    /**
     * One random source shared by every helper and by every emitter callback below; all jitter,
     * random sizes, lifetimes, angles and start phases draw from it.
     */
    static final RandomSource R = RandomSource.create();

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private VfxClient() {}

    /** Particle count multiplier derived from the player's particles setting. */
    static float quality() {
        // A switch expression without a default, so it must name every constant of the particles
        // option; the factor it returns is applied to every count through n.
        return switch (Minecraft.getInstance().options.particles().get()) {
            case ALL -> 1F;
            case DECREASED -> 0.5F;
            case MINIMAL -> 0.2F;
        };
    }

    /** A quality-scaled particle count, at least 1. */
    static int n(float base) {
        // Rounds the scaled count and never returns less than 1. For a base of 10: ALL gives 10,
        // DECREASED gives 5 and MINIMAL gives 2. A base of 1 at MINIMAL scales to 0.2, which
        // rounds to 0 and is raised to 1, so every effect spawns at least one of each layer.
        return Math.max(1, Math.round(base * quality()));
    }

    /**
     * Maps nextFloat in [0, 1) linearly onto [min, max); rf(0.4F, 1.0F) with a draw of 0.5 gives
     * 0.7. Callers pass symmetric ranges such as rf(-1, 1) for signed offsets.
     */
    static float rf(float min, float max) {
        return min + R.nextFloat() * (max - min);
    }

    static Vec3 rndUnit() {
        // Yields a uniformly spread direction on the unit sphere. The height u is uniform in [-1,
        // 1), th picks the angle around the vertical axis, and s is the radius of the horizontal
        // circle at that height. For example, u = 0.6 gives s = 0.8, so the vector has length
        // sqrt(0.64 + 0.36) = 1.
        double u = R.nextDouble() * 2 - 1;
        double th = R.nextDouble() * Math.PI * 2;
        double s = Math.sqrt(1 - u * u);
        return new Vec3(s * Math.cos(th), u, s * Math.sin(th));
    }

    static Vec3 rndDisc(double radius) {
        // The square root spreads the points evenly over the disc's area rather than bunching them
        // at the center. With radius 2, a draw of 0.25 lands at r = 1, and half of all points fall
        // within about 1.41. The y component is always 0, so callers add the height themselves.
        double r = Math.sqrt(R.nextDouble()) * radius;
        double a = R.nextDouble() * Math.PI * 2;
        return new Vec3(Math.cos(a) * r, 0, Math.sin(a) * r);
    }

    /**
     * World up axis, used as the normal of discs that lie on the ground and as the cross-product
     * partner when deriving sideways vectors.
     */
    static final Vec3 UP = new Vec3(0, 1, 0);

    /** Creates a particle of the given kind with kind-specific size and motion
     *  already applied. Callers chain the remaining setters. */
    static VfxParticle styled(VfxParticle.Kind k, Vec3 at, int color, float scale) {
        // Color is applied first, and the switch then adds only the kind's size, lifetime and
        // motion, so callers can still override any of these with later setters. scale multiplies
        // the size alone. For example, FLAME at scale 2 gets a size of 0.32 to 0.56 and a life of
        // 14 to 23.
        VfxParticle p = VfxParticle.of(k, at).color(color);
        // Most kinds draw their size and life from a random range. RING and GLOW get a fixed size
        // and life, so every one of them animates identically. Only SPARK, DROPLET, CARD, SHARD
        // and LEAF get gravity; FLAME, RUNE, MIST and FOG get rise.
        switch (k) {
            case FLAME -> p.size(rf(0.16F, 0.28F) * scale).life(14 + R.nextInt(10))
                    .rise(0.004F).drag(0.88F).scaleCurve(1F, 0.25F);
            case SPARK -> p.size(rf(0.04F, 0.08F) * scale).life(10 + R.nextInt(10))
                    .gravity(0.25F).drag(0.93F).scaleCurve(1F, 0.4F);
            case MOTE -> p.size(rf(0.07F, 0.13F) * scale).life(18 + R.nextInt(15))
                    .drag(0.9F).scaleCurve(1F, 0.3F);
            case STAR -> p.size(rf(0.1F, 0.18F) * scale).life(14 + R.nextInt(10))
                    .drag(0.88F).spin(rf(-0.15F, 0.15F)).scaleCurve(0.6F, 0.2F);
            case RUNE -> p.size(rf(0.15F, 0.22F) * scale).life(26 + R.nextInt(14))
                    .drag(0.90F).rise(0.002F).spin(rf(-0.04F, 0.04F)).scaleCurve(0.7F, 1.0F);
            case RING -> p.size(0.4F * scale).life(10).drag(0.80F)
                    .scaleCurve(0.2F, 2.2F).fade(0.05F, 0.2F).occlusion(0.15F);
            case ARC -> p.size(rf(0.25F, 0.45F) * scale).life(6 + R.nextInt(4))
                    .drag(0.70F).flicker(2).scaleCurve(1F, 1F).fade(0.01F, 0.5F);
            case DROPLET -> p.size(rf(0.06F, 0.10F) * scale).life(18 + R.nextInt(10))
                    .gravity(0.9F).drag(0.97F).scaleCurve(1F, 0.6F).fade(0.05F, 0.7F);
            case CARD -> p.size(rf(0.12F, 0.18F) * scale).life(30 + R.nextInt(15))
                    .gravity(0.12F).drag(0.93F).spin(rf(-0.25F, 0.25F)).scaleCurve(1F, 0.9F)
                    .fade(0.05F, 0.7F);
            case MIST -> p.size(rf(0.5F, 0.85F) * scale).life(28 + R.nextInt(15))
                    .drag(0.90F).rise(0.0015F).spin(rf(-0.03F, 0.03F)).scaleCurve(0.6F, 1.4F)
                    .alpha(0.60F);
            case FOG -> p.size(rf(0.7F, 1.2F) * scale).life(40 + R.nextInt(20))
                    .drag(0.92F).rise(0.001F).spin(rf(-0.02F, 0.02F)).scaleCurve(0.6F, 1.5F)
                    .alpha(0.42F);
            case GLOW -> p.size(0.5F * scale).life(8).drag(0.8F).scaleCurve(0.5F, 1.2F)
                    .fade(0.05F, 0.3F).occlusion(0.35F);
            case SHARD -> p.size(rf(0.08F, 0.14F) * scale).life(16 + R.nextInt(8))
                    .gravity(0.5F).drag(0.94F).spin(rf(-0.3F, 0.3F)).scaleCurve(1F, 0.7F);
            case TWINKLE -> p.size(rf(0.09F, 0.15F) * scale).life(12 + R.nextInt(8))
                    .drag(0.86F).scaleCurve(1F, 0.8F).fade(0.05F, 0.75F);
            case LEAF -> p.size(rf(0.10F, 0.15F) * scale).life(34 + R.nextInt(20))
                    .gravity(0.06F).drag(0.95F).spin(rf(-0.15F, 0.15F)).scaleCurve(1F, 0.8F)
                    .fade(0.08F, 0.7F);
        }
        return p;
    }

    /** Color for a particle kind: smoke kinds take the motif's smoke color for
     *  dark and fog motifs, cards a fixed paper tone, everything else the
     *  spec's primary or secondary color. */
    static int tint(VfxSpec s, VfxParticle.Kind k, boolean accent) {
        // MIST and FOG are recolored only when their kind is not additive. They take the motif's
        // smoke color when the motif is dark or FOG, and the spec's primary color otherwise,
        // whatever the accent flag.
        if (!k.additive && (k == VfxParticle.Kind.MIST || k == VfxParticle.Kind.FOG)) {
            return (s.motif.dark || s.motif == Motif.FOG) ? Palette.smoke(s.motif) : s.primary;
        }
        // Cards always use the same paper tone, ignoring both the spec colors and the accent flag.
        if (k == VfxParticle.Kind.CARD) return 0xF4ECD8;
        return accent ? s.secondary : s.primary;
    }

    static VfxParticle main(VfxSpec s, Vec3 at, float scale) {
        // Main particles take their kind from the motif through Palette and are tinted as
        // non-accent, which usually gives the primary color.
        VfxParticle.Kind k = Palette.main(s.motif);
        return styled(k, at, tint(s, k, false), scale);
    }

    static VfxParticle accent(VfxSpec s, Vec3 at, float scale) {
        // Same as main, but with the motif's accent kind and the accent tint, which usually gives
        // the secondary color.
        VfxParticle.Kind k = Palette.accent(s.motif);
        return styled(k, at, tint(s, k, true), scale);
    }

    static VfxParticle glow(VfxSpec s, Vec3 at, float scale) {
        VfxParticle.Kind k = Palette.glow(s.motif);
        // The glow kind comes from Palette. When it is the same kind as the main particles, it
        // takes the primary color like them; otherwise it takes the secondary color. Unlike main
        // and accent, it skips tint, so smoke and card recoloring never apply here.
        return styled(k, at, k == Palette.main(s.motif) ? s.primary : s.secondary, scale);
    }

    static WorldFx.Disc circle(VfxSpec s, Vec3 at, Vec3 normal, float radius, int life) {
        // Registers a disc with the spec's own circle texture, colored primary. Callers chain
        // grow, spin and fade on the returned disc, which is why circle calls are usually followed
        // by those setters.
        return (WorldFx.Disc) WorldFx.add(new WorldFx.Disc(WorldFx.circle(s.circle), at, normal, radius, life))
                .color(s.primary);
    }

    static WorldFx.Disc wave(Vec3 at, Vec3 normal, float from, float to, int life, int color) {
        // The disc's base radius is `to`, and grow animates it from `from` to `to`. For example,
        // wave(..., 0.3F, 2.2F, ...) expands from 0.3 to 2.2 blocks. The RING texture and fade(1,
        // 0.6F) are set here, so callers only adjust intensity or occlusion.
        WorldFx.Disc d = new WorldFx.Disc(WorldFx.RING, at, normal, to, life).grow(from, to);
        d.color(color).fade(1, 0.6F);
        return WorldFx.add(d);
    }

    static WorldFx.Flare flare(Vec3 at, float size, int life, int color) {
        // Builds, colors and registers a flare in one call. The returned object lets callers chain
        // intensity, occlusion, curve or texture.
        WorldFx.Flare f = new WorldFx.Flare(at, size, life);
        f.color(color);
        return WorldFx.add(f);
    }

    /** A burst of the motif's particle kinds radiating from a point: the main
     *  kind, faster accents, smoke for dark motifs and motes when the main
     *  kind isn't additive. */
    static void burst(VfxSpec s, Vec3 at, float count, float speed, float scale) {
        // Up to four layers are spawned, each count derived from `count`. With count 14 at ALL, a
        // dark motif whose main kind is non-additive and not MIST gets 14 main particles,
        // round(8.4) = 8 accents, round(3.5) = 4 smoke particles and round(5.6) = 6 motes.
        int nm = n(count);
        for (int i = 0; i < nm; i++) {
            // Main particles fly at 40 to 100 percent of `speed` in a random direction; accents
            // below fly at 60 to 140 percent, so they spread further.
            Vec3 v = rndUnit().scale(speed * rf(0.4F, 1.0F));
            VfxParticle p = main(s, at, scale);
            // WATER adds an upward push of 0.8 times `speed` to the main particles only, so they
            // spray upward as well as outward.
            if (s.motif == Motif.WATER) v = v.add(0, speed * 0.8, 0);
            p.vel(v).spawn();
        }
        int na = n(count * 0.6F);
        for (int i = 0; i < na; i++) {
            accent(s, at, scale).vel(rndUnit().scale(speed * rf(0.6F, 1.4F))).spawn();
        }
        // Skipped when the main kind is already MIST, which would otherwise add a second smoke
        // layer of the same kind.
        if (s.motif.dark && Palette.main(s.motif) != VfxParticle.Kind.MIST) {
            int nd = n(count * 0.25F);
            for (int i = 0; i < nd; i++) {
                styled(VfxParticle.Kind.MIST, at, Palette.smoke(s.motif), scale)
                        .vel(rndUnit().scale(speed * 0.4)).spawn();
            }
        }
        // When the main kind is non-additive, primary-colored motes at 40 percent of the count are
        // added on top.
        if (!Palette.main(s.motif).additive) {
            int ng = n(count * 0.4F);
            for (int i = 0; i < ng; i++) {
                styled(VfxParticle.Kind.MOTE, at, s.primary, scale)
                        .vel(rndUnit().scale(speed * rf(0.5F, 1.2F))).spawn();
            }
        }
    }

    /** Renders an effect packet. Resolves the declared ability's spec when
     *  available, otherwise a generic arcane signature from the packet color.
     *  Rituals, doors and death effects are handed to their own renderers. */
    public static void handle(VfxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level there is nothing to draw into, and the entity lookup below needs
        // mc.level.
        if (mc.level == null) return;
        // An empty ability id skips the registry. An id that the registry does not resolve to an
        // ability also leaves `ability` null. Both cases fall back to a generic ARCANE spec
        // colored from the packet.
        Ability ability = p.ability().isEmpty() ? null : AbilityRegistry.get(p.ability());
        VfxSpec s = ability != null ? VfxSpec.of(ability) : VfxSpec.generic(Motif.ARCANE, p.color());
        // A negative id means no entity. A positive id that isn't in the client level also yields
        // null, so every handler below must accept a null entity and use packet positions instead.
        Entity e = p.entity() >= 0 ? mc.level.getEntity(p.entity()) : null;
        // Any exception thrown while drawing is logged at debug level and swallowed, so a failing
        // effect drops only that effect instead of escaping from packet handling.
        try {
            // Shape numbers come from the packet and must stay in step with whatever writes shape.
            // Unlisted numbers fall to the empty default. AREA and PULSE both render an area: AREA
            // as the dense first tick and PULSE as a light repeat.
            switch (p.shape()) {
                case VfxPayload.CAST -> cast(s, e, p.a(), p.b(), p.size());
                case VfxPayload.AURA -> aura(s, e, p.a());
                case VfxPayload.BEAM -> beam(s, p.a(), p.b());
                case VfxPayload.IMPACT -> impact(s, p.a(), p.size());
                case VfxPayload.AREA -> area(s, p.a(), p.size(), true);
                case VfxPayload.HIT -> hit(s, e, p.a());
                case VfxPayload.TELEPORT -> teleport(s, p.a(), p.b(), p.flags());
                case VfxPayload.SUMMON -> summon(s, p.a());
                case VfxPayload.WARD -> ward(s, e, p.a());
                case VfxPayload.HEAL -> heal(s, e, p.a());
                case VfxPayload.BUFF -> buff(s, e, p.a());
                case VfxPayload.SUBSTITUTE -> RitualFx.substitute(p.a(), p.b());
                case VfxPayload.RITUAL_COMPLETE -> RitualFx.complete(p.a(), p.color());
                case VfxPayload.ADVANCE -> RitualFx.advance(e, p.a(), p.color(), p.flags() == 1);
                case VfxPayload.DIVINE -> divine(s, p.a(), p.b());
                case VfxPayload.DASH -> dash(s, p.a(), p.b());
                case VfxPayload.PULSE -> area(s, p.a(), p.size(), false);
                case VfxPayload.VANISH -> vanish(s, p.a());
                case VfxPayload.CREATE -> create(s, p.a(), p.b());
                case VfxPayload.WEATHER -> weather(s, p.a());
                case VfxPayload.TERRAIN -> terrain(s, p.a(), p.size());
                case VfxPayload.LINK -> link(s, p.a(), p.b());
                case VfxPayload.RITUAL_START -> RitualFx.start(p.a(), p.color());
                case VfxPayload.LOST_CONTROL -> RitualFx.lostControl(e, p.a(), p.color());
                // Door shapes build their own spec from the packet color and ignore the ability
                // spec s.
                case 24, 25, 26, 27, 28, 29, 30, 31 -> DoorFx.handle(p, DoorFx.spec(p.color()));
                // Death effects receive the raw packet and entity; the ability spec is not passed
                // on.
                case 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
                     48, 49, 50, 51, 52, 53, 54, 55, 57, 58, 59, 60, 61, 62, 63, 64,
                     65 -> DeathFx.handle(p, e);
                default -> {}
            }
        } catch (Exception ex) {
            LotmMod.LOGGER.debug("vfx failed", ex);
        }
    }

    /** The entity's feet, or the fallback position without an entity. */
    static Vec3 feet(Entity e, Vec3 fallback) {
        // position() is at the entity's feet. Callers pass a packet point, or an eye position
        // shifted down, as the fallback.
        return e != null ? e.position() : fallback;
    }

    /** Casting: a hand glyph, a ground sigil circle or a gather-and-release
     *  burst, depending on the spec's cast style. */
    static void cast(VfxSpec s, Entity caster, Vec3 eye, Vec3 look, float power) {
        // Power scales the effect within a clamp. Power 0 gives 0.85, which is raised to 0.9;
        // power 2 gives 1.15; power 6 gives 1.75, which is capped at 1.7. The result is then
        // multiplied by the spec's scale.
        float k = s.scale * Mth.clamp(0.85F + power * 0.15F, 0.9F, 1.7F);
        // Without a caster, the feet are assumed to be 1.6 blocks below the eye.
        Vec3 base = feet(caster, eye.subtract(0, 1.6, 0));
        // The spirit_vision signature replaces the cast style entirely and returns before the
        // style switch.
        if ("spirit_vision".equals(s.signature)) {
            spiritVision(s, caster, eye, look);
            return;
        }
        // A switch statement over the cast style; a style without a case draws nothing.
        switch (s.cast) {
            case HAND -> {
                // The default glyph point is 0.95 blocks along the look direction and 0.22 below
                // the eye, which is where other players see the caster's hand.
                Vec3 hand = eye.add(look.scale(0.95)).add(0, -0.22, 0);
                Minecraft mc = Minecraft.getInstance();
                // Only the local player viewing their own cast in first person takes the adjusted
                // placement; third person and other viewers keep the default point.
                if (caster == mc.player && mc.options.getCameraType().isFirstPerson()) {
                    // In first person the own hand sits further right and
                    // lower, and the glyph is scaled down.
                    Vec3 right = look.cross(UP);
                    // Looking straight up or down makes the cross product nearly zero, so a fixed
                    // x axis stands in to avoid normalizing a zero-length vector.
                    right = right.lengthSqr() < 1.0E-4
                            ? new Vec3(1, 0, 0) : right.normalize();
                    hand = eye.add(look.scale(1.1)).add(right.scale(0.45))
                            .add(0, -0.42, 0);
                    k *= 0.6F;
                }
                // A small glyph: one ring grows and fades, a glyph ring
                // counter-rotates in front of it.
                WorldFx.Disc d = circle(s, hand, look, 0.6F * k, 15)
                        .grow(0.15F * k, 0.62F * k).spin(0.16F);
                d.fade(1, 0.5F);
                // The glyph ring uses the GLYPH_RING texture instead of the spec's circle and is
                // placed 0.12 blocks further along the look direction. It is colored secondary and
                // is registered only after it is fully configured.
                WorldFx.Disc g = new WorldFx.Disc(
                        WorldFx.GLYPH_RING, hand.add(look.scale(0.12)), look,
                        0.4F * k, 13).grow(0.1F * k, 0.42F * k).spin(-0.28F);
                g.color(s.secondary).fade(1, 0.5F);
                WorldFx.add(g);
                // A tight core flare that lives 8 and a wider primary flare at half intensity that
                // lives 10.
                flare(hand, 0.7F * k, 8, s.core);
                flare(hand, 1.2F * k, 10, s.primary).intensity(0.5F);
                // Motes gather into the hand, then a few motif particles
                // drift forward along the look direction.
                int ng = n(10);
                // Motes start 0.8 to 1.3 blocks from the hand and home onto it within 6 to 9 ticks
                // of life, alternating primary and secondary by index parity.
                for (int i = 0; i < ng; i++) {
                    Vec3 from = hand.add(rndUnit().scale(rf(0.8F, 1.3F)));
                    styled(VfxParticle.Kind.MOTE, from, i % 2 == 0 ? s.primary : s.secondary, 0.8F)
                            .life(6 + R.nextInt(4)).home(hand).spawn();
                }
                int nm = n(6);
                for (int i = 0; i < nm; i++) {
                    // Each main particle leaves the hand at 0.12 to 0.3 along the look direction,
                    // plus a 0.05 random jitter.
                    main(s, hand, 0.8F).vel(look.scale(rf(0.12F, 0.3F))
                            .add(rndUnit().scale(0.05))).spawn();
                }
            }
            case CIRCLE -> castCircle(s, caster, base, k);
            case BURST, GATHER -> {
                // Gather-and-release: one bloom, a ground wave and a burst.
                Vec3 c = base.add(0, 1.0, 0);
                flare(c, 1.4F * k, 9, s.core);
                wave(base.add(0, 0.08, 0), UP, 0.3F, 2.2F * k, 12, s.primary);
                // With k = 1 at ALL, this burst spawns 14 main particles and 8 accents at speed
                // 0.22; the smoke and mote layers depend on the motif.
                burst(s, c, 14F * k, 0.22F, 1.0F);
            }
        }
    }

    /** Ground sigil: a large rotating circle and a counter-rotating inner
     *  glyph ring that follow the caster, a pulse wave, a flare, a rising
     *  spiral, orbiting runes and smoke for dark motifs. */
    static void castCircle(VfxSpec s, Entity caster, Vec3 base, float k) {
        // The ground disc lives 34 and grows from 0.5k to 1.5k. It is placed 0.06 above the base,
        // and when a caster exists it follows them at that same offset.
        WorldFx.Disc ground = circle(s, base.add(0, 0.06, 0), UP, 1.5F * k, 34)
                .grow(0.5F * k, 1.5F * k).spin(0.045F);
        ground.fade(3, 0.4F);
        if (caster != null) ground.follow(caster, new Vec3(0, 0.06, 0));
        // The inner glyph ring sits 0.08 above the base, slightly above the ground disc so the two
        // don't share a plane. It spins the opposite way at -0.08 and follows the caster at its
        // own offset.
        WorldFx.Disc inner = new WorldFx.Disc(
                WorldFx.GLYPH_RING, base.add(0, 0.08, 0), UP, 0.95F * k, 30)
                .grow(0.3F * k, 0.95F * k).spin(-0.08F);
        inner.color(s.secondary).fade(3, 0.4F);
        if (caster != null) inner.follow(caster, new Vec3(0, 0.08, 0));
        WorldFx.add(inner);
        // The pulse wave is not attached to the caster, so it stays where the cast began.
        wave(base.add(0, 0.1, 0), UP, 0.5F * k, 2.6F * k, 14, s.primary).intensity(0.8F);
        flare(base.add(0, 1.0, 0), 1.3F * k, 10, s.core).intensity(0.55F);
        // Rising spark spiral on the rim, following a moving caster.
        WorldFx.emit(16, age -> {
            // The caster's position is read on every callback, so the spiral tracks a caster who
            // moves while it rises; without a caster it stays on the base.
            Vec3 c = caster != null ? caster.position() : base;
            for (int j = 0; j < 2; j++) {
                // Two particles sit half a turn apart. The angle advances 0.55 radians per age and
                // the height by 0.12 blocks; for example, age 10 puts them 1.3 blocks up at 5.5
                // radians, on a ring of radius 0.85k.
                double ang = age * 0.55 + j * Math.PI;
                double rad = 0.85 * k;
                Vec3 at = c.add(Math.cos(ang) * rad, 0.1 + age * 0.12, Math.sin(ang) * rad);
                // One particle of each pair is a glow and the other an accent, so the two strands
                // of the spiral differ in kind and color.
                VfxParticle p = j == 0 ? glow(s, at, 0.9F) : accent(s, at, 0.9F);
                p.vel(0, 0.02, 0).life(12 + R.nextInt(6)).spawn();
            }
            return true;
        });
        int nr = n(4);
        for (int i = 0; i < nr; i++) {
            // Each rune orbits a point 0.3 above the base at radius 1.15k from a random start
            // angle, so the n(4) runes are scattered around the ring rather than evenly spaced.
            styled(VfxParticle.Kind.RUNE, base, s.secondary, 1.0F)
                    .orbit(base.add(0, 0.3, 0), 1.15 * k, R.nextDouble() * Math.PI * 2, 0.06, 0, 0.03)
                    .life(28 + R.nextInt(10)).spawn();
        }
        // Dark motifs add n(6) smoke particles spread over a disc of radius 1.2k, 0.2 above the
        // ground.
        if (s.motif.dark) {
            int nd = n(6);
            for (int i = 0; i < nd; i++) {
                styled(VfxParticle.Kind.MIST, base.add(rndDisc(1.2 * k)).add(0, 0.2, 0),
                        Palette.smoke(s.motif), 1.0F).spawn();
            }
        }
    }

    /** Spirit vision: two eye flares over a forward forming glyph. */
    static void spiritVision(VfxSpec s, Entity caster, Vec3 eye, Vec3 look) {
        // The side offset of 0.12 places the two eye flares 0.24 apart, 0.35 blocks in front of
        // the eye.
        Vec3 side = look.cross(UP).normalize().scale(0.12);
        Vec3 front = eye.add(look.scale(0.35));
        flare(front.add(side), 0.35F, 16, s.core);
        flare(front.subtract(side), 0.35F, 16, s.core);
        flare(front, 0.9F, 14, s.primary).intensity(0.6F);
        // A glyph disc 0.9 blocks ahead, facing along the look direction and growing from 0.2 to
        // 0.75.
        WorldFx.Disc d = circle(s, eye.add(look.scale(0.9)), look, 0.55F, 22)
                .grow(0.2F, 0.75F).spin(0.12F);
        d.fade(2, 0.5F);
        // The ground wave spreads to 6 blocks over 24, much wider than a normal cast wave. Its
        // feet fall back to 1.6 below the eye.
        wave(feet(caster, eye.subtract(0, 1.6, 0)).add(0, 0.08, 0), UP,
                0.5F, 6F, 24, s.primary).intensity(0.6F);
        int nm = n(14);
        for (int i = 0; i < nm; i++) {
            // Motes start 1.5 to 2.5 blocks from the eye and home onto the front point, where the
            // two eye flares sit.
            Vec3 from = eye.add(rndUnit().scale(rf(1.5F, 2.5F)));
            styled(VfxParticle.Kind.MOTE, from, i % 2 == 0 ? s.primary : s.secondary, 0.8F)
                    .life(10 + R.nextInt(6)).home(front).spawn();
        }
    }

    /** Passive presence around the entity's feet: one faint ring plus a few
     *  slow motes, and smoke for dark and fog motifs. */
    static void aura(VfxSpec s, Entity e, Vec3 at) {
        Vec3 base = feet(e, at);
        // A faint ring from 0.6 to 1.5 at 45 percent intensity. It follows the entity, so it stays
        // under a moving body.
        WorldFx.Disc d = wave(base.add(0, 0.07, 0), UP, 0.6F, 1.5F, 20, s.primary);
        d.intensity(0.45F);
        if (e != null) d.follow(e, new Vec3(0, 0.07, 0));
        int nm = n(6);
        for (int i = 0; i < nm; i++) {
            // The motes start inside a 0.7-block disc, 0.1 to 1.6 blocks up, and drift upward
            // slowly at 0.01 to 0.04.
            Vec3 off = rndDisc(0.7).add(0, rf(0.1F, 1.6F), 0);
            accent(s, base.add(off), 0.8F).vel(0, rf(0.01F, 0.04F), 0).spawn();
        }
        // A single smoke particle is added for dark and FOG motifs, so the smoke stays sparse on
        // repeated aura packets.
        if (s.motif.dark || s.motif == Motif.FOG) {
            styled(VfxParticle.Kind.MIST, base.add(rndDisc(0.6)).add(0, 0.4, 0),
                    Palette.smoke(s.motif), 0.8F).spawn();
        }
    }

    /** A beam: one main line with a faint halo (jagged bolts for STORM), a
     *  muzzle glyph, travel particles along the line and an impact at the end. */
    static void beam(VfxSpec s, Vec3 from, Vec3 to) {
        // The beam width follows the spec's scale; a scale of 1 gives 0.16.
        float w = 0.16F * s.scale;
        Vec3 d = to.subtract(from);
        double len = d.length();
        // STORM swaps only the two straight beams for jagged bolts. The muzzle glyph, travel
        // particles and impact below still run for it.
        if (s.motif == Motif.STORM) {
            jagged(s, from, to, w);
        } else {
            // The main beam is width w with a core color and lives 16. The halo below is 2.2 times
            // wider, lives 10, flickers and is drawn at 35 percent intensity.
            WorldFx.Beam b = new WorldFx.Beam(from, to, w, 16).core(s.core);
            b.color(s.primary).fade(0, 0.6F);
            WorldFx.add(b);
            // Soft halo, clearly dimmer, so the stroke isn't a flat slab.
            WorldFx.Beam halo = new WorldFx.Beam(from, to, w * 2.2F, 10)
                    .core(s.primary).flicker(0.35F);
            halo.color(s.secondary).fade(0, 0.7F).intensity(0.35F).occlusion(0.3F);
            WorldFx.add(halo);
        }
        // Muzzle glyph.
        Vec3 fwd = to.subtract(from);
        // The muzzle glyph is skipped when the endpoints are within 0.01 of each other, where
        // normalizing the direction would not give a usable normal.
        if (fwd.lengthSqr() > 1.0E-4) {
            circle(s, from.add(fwd.normalize().scale(0.3)), fwd, 0.55F, 14)
                    .grow(0.2F, 0.65F).spin(0.25F).fade(0, 0.5F);
        }
        // Travel particles along the line.
        Vec3 dir = d.scale(1 / Math.max(0.001, len));
        // Spacing is the larger of 0.45 and len divided by the scaled count. A 12-block beam at
        // ALL gives 12/48 = 0.25, raised to 0.45, for about 27 positions. At MINIMAL, n(48) is 10,
        // so the step is 1.2 and gives 10 positions.
        float step = (float) Math.max(0.45, len / n(48));
        for (float t = 0; t < len; t += step) {
            Vec3 at = from.add(dir.scale(t));
            main(s, at, 0.8F).vel(rndUnit().scale(0.04)).spawn();
            // About one position in three also gets an accent. WIND and SONIC additionally place a
            // half-transparent ring at about one position in four.
            if (R.nextInt(3) == 0) accent(s, at, 0.8F).vel(rndUnit().scale(0.06)).spawn();
            if ((s.motif == Motif.WIND || s.motif == Motif.SONIC) && R.nextInt(4) == 0) {
                styled(VfxParticle.Kind.RING, at, s.primary, 0.8F).alpha(0.5F).spawn();
            }
        }
        // The muzzle flare marks the start point, and a full impact at size 0.8 marks the end,
        // including the spec's motif extras and any pillar or explosion.
        flare(from, 0.7F, 8, s.core);
        impact(s, to, 0.8F);
    }

    /** Two jagged bolts, used for STORM beams and strikes. */
    static void jagged(VfxSpec s, Vec3 from, Vec3 to, float w) {
        for (int bolt = 0; bolt < 2; bolt++) {
            Vec3 d = to.subtract(from);
            double len = d.length();
            // One segment per 1.4 blocks, clamped to between 3 and 16. A 14-block bolt gets 10
            // segments, and anything under about 5.6 blocks still gets 3.
            int segs = Mth.clamp((int) (len / 1.4), 3, 16);
            Vec3 perpA = d.cross(UP).normalize();
            // For a vertical bolt, the cross product with UP is zero and normalizing it does not
            // give a direction, so the x axis is used instead.
            if (!Double.isFinite(perpA.x) || perpA.lengthSqr() < 1.0E-4) perpA = new Vec3(1, 0, 0);
            // perpB is perpendicular to both the bolt and perpA, so the jitter below spreads in
            // the full plane across the bolt.
            Vec3 perpB = d.cross(perpA).normalize();
            Vec3 prev = from;
            for (int i = 1; i <= segs; i++) {
                Vec3 next = from.add(d.scale((double) i / segs));
                // Only interior points are jittered. The last point is exactly `to` and the first
                // segment starts at `from`, so every bolt connects both ends.
                if (i < segs) {
                    // The jitter is strongest mid-bolt and smallest near the ends. With 10
                    // segments, i = 5 gives 0.35 + 0.1 = 0.45, and i = 1 gives 0.35 × 0.309 + 0.1
                    // ≈ 0.21.
                    double amp = 0.35 * Math.sin(Math.PI * i / segs) + 0.1;
                    next = next.add(perpA.scale((R.nextDouble() - 0.5) * 2 * amp))
                            .add(perpB.scale((R.nextDouble() - 0.5) * 2 * amp));
                }
                // The second bolt is half as wide and lasts slightly longer.
                WorldFx.Beam b = new WorldFx.Beam(prev, next, bolt == 0 ? w : w * 0.5F,
                        7 + bolt * 2).core(s.core).extend(0);
                b.color(s.primary).fade(0, 0.5F);
                WorldFx.add(b);
                // Each segment becomes its own short beam, and the chain continues from the
                // jittered end point.
                prev = next;
            }
        }
    }

    /** A link between two points: a thin secondary-colored axis beam wrapped
     *  by three wavering strands, a flare travelling along it and motes
     *  flying from the start to the end. */
    static void link(VfxSpec s, Vec3 from, Vec3 to) {
        // A thin 0.06 axis in the secondary color that lives 16; the strands below wind around it.
        WorldFx.Beam b = new WorldFx.Beam(from, to, 0.06F, 16).core(s.core).extend(4F);
        b.color(s.secondary).fade(0, 0.5F).intensity(0.9F);
        WorldFx.add(b);
        Vec3 d = to.subtract(from);
        Vec3 side = d.cross(UP);
        // The same vertical fallback as elsewhere: when the link runs straight up or down, side
        // becomes the x axis.
        side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
        // up2 is perpendicular to both the link and side, giving the second axis for the strands'
        // circular wobble.
        Vec3 up2 = d.cross(side).normalize();
        for (int strand = 0; strand < 3; strand++) {
            // Strand phases are spread by 2.1 radians plus a random offset, and amplitudes grow by
            // strand: 0.25, 0.40 and 0.55.
            double ph = strand * 2.1 + R.nextDouble();
            double amp = 0.25 + 0.15 * strand;
            int segs = 8;
            Vec3 prev = from;
            for (int i = 1; i <= segs; i++) {
                double t = (double) i / segs;
                // sin(πt) is 0 at both ends and 1 at the middle, so every strand leaves the start
                // point and meets the end point exactly, bulging most halfway. Strand 2 reaches
                // its full 0.55 offset at t = 0.5.
                double env = Math.sin(Math.PI * t);
                Vec3 next = from.add(d.scale(t))
                        .add(side.scale(Math.sin(t * 6 + ph) * amp * env))
                        .add(up2.scale(Math.cos(t * 5 + ph) * amp * env));
                // Each strand segment is 0.025 wide. The strands live 14, 16 and 18, so they fade
                // out one after another, and the middle strand is primary while the other two are
                // secondary.
                WorldFx.Beam th = new WorldFx.Beam(prev, next, 0.025F, 14 + strand * 2)
                        .core(s.core).extend(3F).flicker(0.3F);
                th.color(strand == 1 ? s.primary : s.secondary)
                        .fade(1, 0.5F).intensity(0.8F).occlusion(0.5F);
                WorldFx.add(th);
                prev = next;
            }
        }
        Vec3 dir = d;
        WorldFx.emit(8, age -> {
            // The travelling flare advances one eighth of the link per age: age 0 places it one
            // eighth along, and age 7 places it on the end point.
            Vec3 p = from.add(dir.scale((age + 1) / 8.0));
            flare(p, 0.6F, 4, s.core).occlusion(0.6F);
            return true;
        });
        // Motes travel from the start to the end.
        int nm = n(10);
        // Each mote lives 6 + i, so later motes live longer. All of them home from near the start
        // onto the end point, giving a stream along the link.
        for (int i = 0; i < nm; i++) {
            Vec3 start = from.add(rndUnit().scale(0.2));
            styled(VfxParticle.Kind.MOTE, start, i % 2 == 0 ? s.primary : s.secondary, 0.8F)
                    .life(6 + i).home(to).spawn();
        }
    }

    /** A single discharge point: near-white core with the main-color burst. */
    static void impact(VfxSpec s, Vec3 at, float size) {
        // Size is clamped to [0.4, 3] and then multiplied by the spec's scale. Size 0.8 at scale 1
        // gives k = 0.8, which EXPLOSION raises to 1.28.
        float k = Mth.clamp(size, 0.4F, 3.0F) * s.scale;
        boolean big = s.impact == VfxSpec.Impact.EXPLOSION;
        if (big) k *= 1.6F;
        // The flares are layered: a core flare at 1.9k, a wider primary flare at 3.0k and 65
        // percent intensity, and a ring-textured secondary flare that expands along its curve.
        flare(at, 1.9F * k, 10, s.core).occlusion(0.8F);
        flare(at, 3.0F * k, 14, s.primary).intensity(0.65F);
        // A bright expanding ring.
        flare(at, 2.4F * k, 9, s.secondary).curve(0.15F, 1.0F).texture(WorldFx.RING)
                .intensity(0.9F);
        wave(at, UP, 0.2F, 2.2F * k, 14, s.primary).intensity(0.75F);
        // With k = 1, the burst uses count 22 and speed 0.26, so at ALL there are 22 main
        // particles and 13 accents.
        burst(s, at, 22F * k, 0.26F * k, 1.15F);
        // Lingering sparks left in the air.
        final float kk = k;
        WorldFx.emit(18, age -> {
            // A spark spawns on even ages only, within 0.5kk of the center, and rises slowly.
            if (age % 2 == 0) {
                accent(s, at.add(rndUnit().scale(0.5 * kk)), 0.8F)
                        .vel(0, rf(0.02F, 0.06F), 0).life(16).spawn();
            }
            return true;
        });
        // Motif-specific discharge accents.
        switch (s.motif) {
            case FLAME, TWILIGHT, BLACK_FLAME, SULFUR -> {
                // Flame motifs scale their extras by k. Every third flame is secondary, and each
                // flame starts 1.5 times its velocity out from the center so the fireball has
                // volume.
                int nf = n(16 * k);
                for (int i = 0; i < nf; i++) {
                    Vec3 v = rndUnit().scale(rf(0.08F, 0.2F) * k);
                    styled(VfxParticle.Kind.FLAME, at.add(v.scale(1.5)),
                                    i % 3 == 0 ? s.secondary : s.primary, 2.2F * k)
                            .vel(v.add(0, 0.03, 0)).life(14 + R.nextInt(10)).spawn();
                }
                // Sparks thrown outward.
                int ne = n(14 * k);
                for (int i = 0; i < ne; i++) {
                    styled(VfxParticle.Kind.SPARK, at, s.secondary, 1.2F)
                            .vel(rndUnit().scale(rf(0.2F, 0.45F)).add(0, 0.2, 0)).spawn();
                }
                // The smoke here lives 30 to 49, longer than the flames, so it lingers after the
                // fire.
                int nsm = n(8 * k);
                for (int i = 0; i < nsm; i++) {
                    styled(VfxParticle.Kind.MIST, at.add(rndUnit().scale(0.4 * k)),
                                    Palette.smoke(s.motif), 1.4F * k)
                            .vel(rndUnit().scale(0.04).add(0, 0.05, 0))
                            .life(30 + R.nextInt(20)).alpha(0.7F).spawn();
                }
            }
            case WATER -> {
                int nd = n(26 * k);
                for (int i = 0; i < nd; i++) {
                    // Droplets are spaced evenly around a circle at 2π/nd radians apart; n never
                    // returns 0, so the division is defined. Each droplet gets its own random
                    // outward and upward speed.
                    double a = i * Math.PI * 2 / nd;
                    styled(VfxParticle.Kind.DROPLET, at,
                                    i % 2 == 0 ? s.primary : s.secondary, 2.2F)
                            .vel(Math.cos(a) * rf(0.12F, 0.24F) * k, rf(0.25F, 0.45F),
                                    Math.sin(a) * rf(0.12F, 0.24F) * k)
                            .life(24 + R.nextInt(10)).spawn();
                }
                int nm = n(8 * k);
                for (int i = 0; i < nm; i++) {
                    // The spray mist uses a fixed pale color instead of the spec colors.
                    styled(VfxParticle.Kind.MIST, at.add(rndUnit().scale(0.3)), 0xDDF4FF, 1.2F * k)
                            .vel(rndUnit().scale(0.05)).alpha(0.45F).life(22).spawn();
                }
            }
            case FROST -> {
                // Shards alternate between the primary and core colors and fly at 0.15k to 0.35k.
                int ns = n(16 * k);
                for (int i = 0; i < ns; i++) {
                    styled(VfxParticle.Kind.SHARD, at,
                                    i % 2 == 0 ? s.primary : s.core, 1.8F)
                            .vel(rndUnit().scale(rf(0.15F, 0.35F) * k)).spawn();
                }
                int nm = n(6 * k);
                for (int i = 0; i < nm; i++) {
                    styled(VfxParticle.Kind.MIST, at.add(rndUnit().scale(0.3)), 0xE6FAFF, 1.1F * k)
                            .vel(rndUnit().scale(0.03)).alpha(0.5F).spawn();
                }
            }
            case STORM -> {
                // Arc count is fixed at n(5) and not scaled by k; only their size grows with k.
                int na = n(5);
                for (int i = 0; i < na; i++) {
                    styled(VfxParticle.Kind.ARC, at.add(rndUnit().scale(0.6 * k)),
                            i % 2 == 0 ? s.core : s.primary, k).spawn();
                }
            }
            case WIND, SONIC -> {
                // The wave's normal is a random direction, so each WIND or SONIC impact shows a
                // shockwave ring at a different tilt.
                wave(at, rndUnit(), 0.2F, 1.6F * k, 9, s.core).intensity(0.6F);
                styled(VfxParticle.Kind.RING, at, s.primary, k).spawn();
            }
            case PAPER -> {
                int nc = n(8);
                for (int i = 0; i < nc; i++) {
                    styled(VfxParticle.Kind.CARD, at, 0xF4ECD8, 1.0F)
                            .vel(rndUnit().scale(0.25).add(0, 0.12, 0)).spawn();
                }
            }
            default -> {}
        }
        // Explosion extras: camera shake, a 4.5k secondary wave and n(18k) glows. k already
        // includes the 1.6 factor here.
        if (big) {
            CameraShake.add(at, 0.55F, 22);
            wave(at.add(0, 0.1, 0), UP, 0.5F, 4.5F * k, 16, s.secondary).intensity(0.8F);
            int nf = n(18 * k);
            for (int i = 0; i < nf; i++) {
                glow(s, at, 1.3F).vel(rndUnit().scale(0.35 * k)).spawn();
            }
        }
        // impact holds a single value, so the PILLAR and EXPLOSION extras never combine.
        if (s.impact == VfxSpec.Impact.PILLAR) {
            if (s.motif == Motif.STORM) {
                // Two bolts strike the point from above.
                jagged(s, at.add(rf(-1, 1), 14, rf(-1, 1)), at, 0.22F);
                // The second bolt is thinner and starts up to 2 blocks off center, against 1 for
                // the first.
                jagged(s, at.add(rf(-2, 2), 14, rf(-2, 2)), at, 0.12F);
                flare(at, 4F, 8, s.core).occlusion(0.6F);
            } else {
                // Non-STORM pillars are a single 12-block beam.
                pillar(s, at, 12F, 0.35F, 16);
            }
            CameraShake.add(at, 0.35F, 18);
        }
    }

    static void pillar(VfxSpec s, Vec3 at, float height, float width, int life) {
        // A vertical beam from the point up by the given height.
        WorldFx.Beam b = new WorldFx.Beam(at, at.add(0, height, 0), width, life).core(s.core).extend(3F);
        b.color(s.primary).fade(1, 0.5F);
        WorldFx.add(b);
    }

    /** Area rendering, two densities:
     *  - first tick (dense): a ground sigil of the full radius, an inner glyph
     *    ring, a filling wave, shake for big areas, a center flare, a dense
     *    fill and motif-typical extras.
     *  - later ticks (light): one filling wave and a light rising fill. */
    static void area(VfxSpec s, Vec3 center, float radius, boolean first) {
        // Radius is floored at 1, so a zero or negative radius from the packet still draws a
        // one-block area.
        float r = Math.max(1.0F, radius);
        Vec3 ground = center.add(0, 0.06, 0);
        // Repeat ticks take the light path and return early, so none of the sigils, shake or motif
        // extras below are repeated.
        if (!first) {
            wave(ground, UP, r * 0.30F, r, 14, s.primary).intensity(0.6F);
            // Fill count is 4 + 2r capped at 30 before scaling; r = 5 gives 14 particles at ALL.
            int nf = n(Math.min(30, 4 + r * 2));
            for (int i = 0; i < nf; i++) {
                main(s, center.add(rndDisc(r)).add(0, 0.2, 0), 1.0F)
                        .vel(0, rf(0.02F, 0.08F), 0).spawn();
            }
            return;
        }
        // Sigil disc at the ground.
        WorldFx.Disc c = circle(s, ground, UP, r, 40).grow(r * 0.3F, r).spin(0.03F);
        c.fade(4, 0.4F);
        // A second, counter-rotating glyph ring inside it.
        WorldFx.Disc g = new WorldFx.Disc(WorldFx.GLYPH_RING, ground.add(0, 0.02, 0), UP, r * 0.62F, 36)
                .grow(r * 0.2F, r * 0.62F).spin(-0.05F);
        g.color(s.secondary).fade(4, 0.4F);
        WorldFx.add(g);
        // The core-colored wave overshoots to 1.15 times the radius, just past the sigil's edge.
        wave(ground.add(0, 0.04, 0), UP, 0.2F, r * 1.15F, 14, s.core).intensity(0.9F);
        if (r >= 4) {
            // Only areas of radius 4 or more shake the camera. Strength is 0.05r capped at 0.45
            // and duration is 2.5r; r = 6 gives 0.3 for 15.
            CameraShake.add(center, Math.min(0.45F, r * 0.05F), r * 2.5);
        }
        // Flare size is 1.2 + 0.2r capped at 4; r = 5 gives 2.2, and the cap applies from r = 14.
        flare(center.add(0, 0.6, 0), Math.min(4F, 1.2F + r * 0.2F), 12, s.core).intensity(0.7F);
        // Fill is 14 + 7r capped at 90. r = 5 gives 49, and r = 11 would give 91 and is capped at
        // 90.
        int nf = n(Math.min(90, 14 + r * 7));
        for (int i = 0; i < nf; i++) {
            Vec3 at = center.add(rndDisc(r)).add(0, rf(0.1F, 0.6F), 0);
            // Every third fill particle is an accent.
            VfxParticle p = i % 3 == 0 ? accent(s, at, 1.0F) : main(s, at, 1.0F);
            p.vel(0, rf(0.03F, 0.12F), 0).spawn();
        }
        // A switch statement over the motif; motifs without a case get only the common layers
        // above.
        switch (s.motif) {
            case FLAME, TWILIGHT, BLACK_FLAME, SULFUR ->
                    WorldFx.emit(12, age -> {
                        // On every callback, n(3r) flames rise from points exactly on the rim, so
                        // the circle's edge burns for the emitter's lifetime.
                        int ne = n(r * 3);
                        for (int i = 0; i < ne; i++) {
                            double a = R.nextDouble() * Math.PI * 2;
                            Vec3 at = center.add(Math.cos(a) * r, 0.1, Math.sin(a) * r);
                            styled(VfxParticle.Kind.FLAME, at, s.primary, 1.2F)
                                    .vel(0, rf(0.06F, 0.14F), 0).spawn();
                        }
                        return true;
                    });
            case WATER -> {
                // Water and frost extras spawn once, spread over the whole disc, and are thrown
                // upward.
                int nd = n(r * 6);
                for (int i = 0; i < nd; i++) {
                    styled(VfxParticle.Kind.DROPLET, center.add(rndDisc(r)), s.secondary, 1.2F)
                            .vel(rf(-0.05F, 0.05F), rf(0.25F, 0.5F), rf(-0.05F, 0.05F)).spawn();
                }
            }
            case FROST -> {
                int ns = n(r * 5);
                for (int i = 0; i < ns; i++) {
                    styled(VfxParticle.Kind.SHARD, center.add(rndDisc(r)), s.primary, 1.3F)
                            .vel(0, rf(0.2F, 0.45F), 0).spawn();
                }
            }
            case STORM -> WorldFx.emit(10, age -> {
                // On even ages a bolt strikes a random point in the area from 6 blocks above, with
                // an arc at its base.
                if (age % 2 == 0) {
                    Vec3 at = center.add(rndDisc(r));
                    jagged(s, at.add(0, 6, 0), at, 0.12F);
                    styled(VfxParticle.Kind.ARC, at.add(0, 0.4, 0), s.core, 1.5F).spawn();
                }
                return true;
            });
            case WIND, SONIC, MIND -> WorldFx.emit(10, age -> {
                // Two extra waves at ages 4 and 8, the first secondary and the second primary.
                // Orbiting motes are added on every callback.
                if (age == 4 || age == 8) {
                    wave(ground.add(0, 0.05, 0), UP, 0.2F, r * 1.1F, 14,
                            age == 4 ? s.secondary : s.primary).intensity(0.7F);
                }
                int nv = n(4);
                for (int i = 0; i < nv; i++) {
                    styled(VfxParticle.Kind.MOTE, center, s.primary, 1.0F)
                            .orbit(center.add(0, 0.2, 0), r * 0.9, R.nextDouble() * Math.PI * 2,
                                    0.25, -r * 0.03, 0.06).life(20).spawn();
                }
                return true;
            });
            case PAPER -> {
                int nc = n(r * 4);
                for (int i = 0; i < nc; i++) {
                    styled(VfxParticle.Kind.CARD, center, 0xF4ECD8, 1.2F)
                            .orbit(center.add(0, 0.4, 0), r * rf(0.4F, 0.9F),
                                    R.nextDouble() * Math.PI * 2, 0.12, 0, 0.04).spawn();
                }
            }
            case HOLY -> {
                // HOLY adds a 16-block pillar at the center and stars that begin 3 to 7 blocks up
                // and fall slowly under light gravity.
                pillar(s, center, 16F, 0.55F, 20);
                int ns = n(r * 3);
                for (int i = 0; i < ns; i++) {
                    styled(VfxParticle.Kind.STAR, center.add(rndDisc(r)).add(0, rf(3F, 7F), 0),
                                    s.core, 1.2F).gravity(0.06F).life(30).spawn();
                }
            }
            case FOG, SHADOW, BLOOD, PLAGUE, DEATH, CORRUPTION -> {
                // Smoke count is 4r capped at 40. The FOG motif uses the FOG kind, and the other
                // listed motifs use MIST.
                int nm = n(Math.min(40, r * 4));
                for (int i = 0; i < nm; i++) {
                    styled(s.motif == Motif.FOG ? VfxParticle.Kind.FOG : VfxParticle.Kind.MIST,
                                    center.add(rndDisc(r)).add(0, 0.3, 0),
                                    Palette.smoke(s.motif), 1.6F)
                            .life(50 + R.nextInt(20)).spawn();
                }
            }
            case NATURE -> {
                int nl = n(r * 4);
                for (int i = 0; i < nl; i++) {
                    styled(VfxParticle.Kind.LEAF, center, i % 2 == 0 ? s.primary : s.secondary, 1.1F)
                            .orbit(center.add(0, 0.2, 0), rf(0.3F, 1.0F) * r,
                                    R.nextDouble() * Math.PI * 2, 0.08, 0, 0.05).spawn();
                }
            }
            case FATE, SPACE, KNOWLEDGE, ORDER, ARCANE -> {
                // Rune count is 2r capped at 16; each rune orbits at a random radius between half
                // and nine tenths of the area.
                int nr = n(Math.min(16, r * 2));
                for (int i = 0; i < nr; i++) {
                    styled(VfxParticle.Kind.RUNE, center, s.secondary, 1.3F)
                            .orbit(center.add(0, 0.5, 0), r * rf(0.5F, 0.9F),
                                    R.nextDouble() * Math.PI * 2, 0.05, 0, 0.025).spawn();
                }
            }
        }
    }

    /** Damage flash on a specific body: bursts at the entity's center. Dark
     *  motifs add smoke. Specs with the "target" effect also place a
     *  camera-facing reticle and a ground circle that follow the target. */
    static void hit(VfxSpec s, Entity e, Vec3 at) {
        // The bounding-box center puts the flash at the middle of the body rather than at the
        // feet.
        Vec3 c = e != null ? e.getBoundingBox().getCenter() : at;
        flare(c, 1.3F, 9, s.primary).intensity(0.85F);
        flare(c, 0.7F, 6, s.core).occlusion(0.7F);
        burst(s, c, 12F, 0.15F, 1.0F);
        // The reticle and ground circle need a live entity, since both follow it.
        if (e != null && s.effect.equals("target")) {
            // The reticle faces the viewer, sits just in front of the body
            // and shrinks onto it.
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            // n points from the body toward the camera. It serves both as the reticle's facing
            // normal and as the direction of its 0.6-block offset toward the viewer.
            Vec3 n = cam.subtract(c);
            // The reticle grows from 1.6 down to 0.75, so it reads as shrinking onto the target.
            WorldFx.Disc mark = circle(s, c.add(n.normalize().scale(0.6)), n, 0.9F, 22)
                    .grow(1.6F, 0.75F).spin(0.12F);
            mark.fade(1, 0.5F);
            // The follow offset is half the entity's height plus the offset toward the camera,
            // both fixed at spawn time.
            mark.follow(e, new Vec3(0, e.getBbHeight() * 0.5, 0).add(n.normalize().scale(0.6)));
            // The ground circle spins against the reticle and follows the entity's feet.
            WorldFx.Disc ground = circle(s, e.position().add(0, 0.06, 0), UP, 1.1F, 30)
                    .grow(0.3F, 1.1F).spin(-0.08F);
            ground.fade(2, 0.5F);
            ground.follow(e, new Vec3(0, 0.06, 0));
        }
        if (s.motif.dark) {
            // Dark motifs add n(3) smoke particles within 0.4 of the hit point.
            for (int i = 0; i < n(3); i++) {
                styled(VfxParticle.Kind.MIST, c.add(rndUnit().scale(0.4)),
                        Palette.smoke(s.motif), 1.0F).spawn();
            }
        }
    }

    /** Teleport: motes collapse at the origin, the destination flares and
     *  bursts. SPACE motifs are handed to the door effects, flame motifs get
     *  flame columns at both ends. */
    static void teleport(VfxSpec s, Vec3 from, Vec3 to, int flags) {
        // SPACE teleports are drawn entirely by the door effects, and nothing below runs for them.
        if (s.motif == Motif.SPACE) {
            DoorFx.teleport(s, from, to, flags);
            return;
        }
        // The flaming_jump signature takes the flame path whatever the motif.
        boolean flame = s.motif == Motif.FLAME || s.motif == Motif.TWILIGHT
                || s.motif == Motif.BLACK_FLAME || s.motif == Motif.SULFUR
                || "flaming_jump".equals(s.signature);
        if (flame) {
            flameColumn(s, from);
            flameColumn(s, to);
            return;
        }
        // Both anchors are one block above the given points, roughly body center.
        Vec3 c0 = from.add(0, 1.0, 0);
        Vec3 c1 = to.add(0, 1.0, 0);
        // Departure: motes gather inward at the origin.
        int ni = n(16);
        // Motes start 1.0 to 1.6 blocks out and home onto the origin within 8 to 10 ticks, drawing
        // inward before the destination lights up.
        for (int i = 0; i < ni; i++) {
            styled(VfxParticle.Kind.MOTE, c0.add(rndUnit().scale(rf(1.0F, 1.6F))),
                            i % 2 == 0 ? s.primary : s.secondary, 1F)
                    .life(8 + R.nextInt(3)).home(c0).spawn();
        }
        flare(c0, 1.4F, 10, s.core);
        flare(c1, 1.8F, 12, s.core);
        wave(to.add(0, 0.08, 0), UP, 0.3F, 2.2F, 14, s.primary);
        // The destination burst uses count 14 and speed 0.2; at ALL that is 14 main particles and
        // 8 accents.
        burst(s, c1, 14F, 0.2F, 1.0F);
        // SPACE and FATE: rings facing the travel direction open at the
        // origin and close at the destination.
        Vec3 dir = to.subtract(from).multiply(1, 0, 1);
        // The travel direction is flattened to the horizontal plane so the rings stand upright. A
        // purely vertical move falls back to the x axis.
        Vec3 normal = dir.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : dir.normalize();
        if (s.motif == Motif.SPACE || s.motif == Motif.FATE) {
            // The ring at the origin opens from 0.2 to 1.2, and the ring at the destination closes
            // from 1.2 to 0.2, spinning the other way.
            circle(s, c0, normal, 1.1F, 16).grow(0.2F, 1.2F).spin(0.15F).fade(1, 0.5F);
            circle(s, c1, normal, 1.1F, 18).grow(1.2F, 0.2F).spin(-0.15F).fade(1, 0.5F);
        }
        // Smoke on both ends.
        if (s.motif == Motif.FOG || s.motif.dark) {
            VfxParticle.Kind k = s.motif == Motif.FOG ? VfxParticle.Kind.FOG : VfxParticle.Kind.MIST;
            // Each pass spawns one smoke particle at each end, 0.2 to 1.6 blocks up.
            for (int i = 0; i < n(8); i++) {
                styled(k, from.add(rndDisc(0.6)).add(0, rf(0.2F, 1.6F), 0), Palette.smoke(s.motif), 1F).spawn();
                styled(k, to.add(rndDisc(0.6)).add(0, rf(0.2F, 1.6F), 0), Palette.smoke(s.motif), 1F).spawn();
            }
        }
        // Rising spiral at the destination.
        WorldFx.emit(10, age -> {
            // Two accents half a turn apart on a 0.7-block ring; each age turns them by 0.7
            // radians and raises them by 0.18 blocks.
            for (int j = 0; j < 2; j++) {
                double ang = age * 0.7 + j * Math.PI;
                accent(s, to.add(Math.cos(ang) * 0.7, 0.1 + age * 0.18, Math.sin(ang) * 0.7), 0.9F)
                        .life(10).spawn();
            }
            return true;
        });
    }

    /** One flame column: a bright flare, a ground wave, rising flames and
     *  sparks for a few ticks, and smoke above. */
    static void flameColumn(VfxSpec s, Vec3 at) {
        flare(at.add(0, 1.0, 0), 1.8F, 12, s.core);
        // A soft colored bloom where the flame meets the ground.
        wave(at.add(0, 0.08, 0), UP, 0.2F, 1.8F, 12, s.primary);
        // On every callback, n(7) flames rise from a 0.45-block disc, pushed slightly outward in
        // proportion to their offset, together with one spark.
        WorldFx.emit(9, age -> {
            int nf = n(7);
            for (int i = 0; i < nf; i++) {
                Vec3 off = rndDisc(0.45);
                styled(VfxParticle.Kind.FLAME, at.add(off).add(0, rf(0, 0.5F), 0), s.primary, 1.5F)
                        .vel(off.x * 0.08, rf(0.12F, 0.24F), off.z * 0.08).spawn();
            }
            // One spark per tick.
            styled(VfxParticle.Kind.SPARK, at.add(rndDisc(0.4)).add(0, 0.3, 0), s.secondary, 1F)
                    .vel(rndUnit().scale(0.15).add(0, 0.25, 0)).spawn();
            return true;
        });
        // The smoke always uses FLAME's smoke color, whatever the spec's motif, and sits 1.2
        // blocks up.
        for (int i = 0; i < n(4); i++) {
            styled(VfxParticle.Kind.MIST, at.add(rndDisc(0.5)).add(0, 1.2, 0),
                            Palette.smoke(Motif.FLAME), 1F)
                    .vel(0, 0.05, 0).alpha(0.4F).spawn();
        }
    }

    /** A dash: a shockwave at the start, a streak to the end point and
     *  particles along the path. */
    static void dash(VfxSpec s, Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // A zero-length dash uses UP as its direction, so the rings below still get a valid
        // normal.
        Vec3 dir = len < 0.001 ? UP : d.scale(1 / len);
        // A ring pops behind; longer dashes get a streak along the dash line
        // and a ring at the end.
        wave(from.add(0, 1.0, 0), dir, 0.3F, 1.6F, 10, s.primary);
        flare(from.add(0, 1.0, 0), 1.2F, 8, s.core);
        // Short dashes of 0.5 blocks or less get no streak and no end ring, only the departure
        // ring and flare.
        if (len > 0.5) {
            WorldFx.Beam streak = new WorldFx.Beam(from.add(0, 1.0, 0), to.add(0, 1.0, 0), 0.3F, 12)
                    .core(s.core).extend(2F).flicker(0.15F);
            streak.color(s.primary).fade(0, 0.8F).intensity(0.85F).occlusion(0.5F);
            WorldFx.add(streak);
            wave(to.add(0, 1.0, 0), dir, 0.2F, 1.3F, 9, s.secondary).intensity(0.8F);
        }
        // Spacing is the larger of 0.4 and len divided by n(30). A 6-block dash at ALL gives 0.2,
        // raised to 0.4, for 15 positions.
        float step = (float) Math.max(0.4, len / n(30));
        for (float t = 0; t < len; t += step) {
            Vec3 at = from.add(dir.scale(t)).add(0, rf(0.3F, 1.5F), 0);
            main(s, at, 0.9F).vel(dir.scale(0.05)).spawn();
            // About half the positions also get an accent, with no velocity of its own.
            if (R.nextBoolean()) accent(s, at, 0.8F).spawn();
        }
    }

    /** Ground sigil plus a short pillar and rising glow. */
    static void summon(VfxSpec s, Vec3 at) {
        // A 1.6-block ground sigil that lives 44 and grows from 0.3.
        WorldFx.Disc c = circle(s, at.add(0, 0.06, 0), UP, 1.6F, 44)
                .grow(0.3F, 1.6F).spin(0.06F);
        c.fade(3, 0.4F);
        // A short pillar, 4 blocks high and 0.3 wide.
        pillar(s, at, 4F, 0.3F, 16);
        flare(at.add(0, 1.0, 0), 1.6F, 12, s.core);
        int nm = n(14);
        for (int i = 0; i < nm; i++) {
            // Each position gets a glow; dark and FOG motifs also get a rising smoke particle at
            // the same position.
            Vec3 p = at.add(rndDisc(0.9)).add(0, 0.2, 0);
            if (s.motif.dark || s.motif == Motif.FOG) {
                styled(s.motif == Motif.FOG ? VfxParticle.Kind.FOG : VfxParticle.Kind.MIST,
                                p, Palette.smoke(s.motif), 1.1F)
                        .vel(0, rf(0.04F, 0.1F), 0).spawn();
            }
            glow(s, p, 1.0F).vel(0, rf(0.06F, 0.16F), 0).spawn();
        }
    }

    /** Shield: orbiting ward runes, a ring-textured bubble flare around the
     *  body and a rising ring. */
    static void ward(VfxSpec s, Entity e, Vec3 at) {
        Vec3 base = feet(e, at);
        // Without an entity, a standard body height of 1.8 is used for the bubble, runes and
        // riser.
        double h = e != null ? e.getBbHeight() : 1.8;
        Vec3 mid = base.add(0, h * 0.55, 0);
        // Orbiting ward runes on the horizontal plane.
        int nr = n(8);
        for (int i = 0; i < nr; i++) {
            // Runes start at evenly spaced angles of 2π/nr. n(8) at ALL puts them 45° apart, while
            // at MINIMAL n(8) is 2 and they sit opposite each other.
            styled(VfxParticle.Kind.RUNE, mid, s.secondary, 1.1F)
                    .orbit(mid, 0.95, i * Math.PI * 2 / nr, 0.12, 0, 0)
                    .life(34).spawn();
        }
        // The bubble: a ring-textured flare sized to the body, following it.
        WorldFx.Flare bubble = flare(mid, (float) (h * 0.85), 18, s.primary)
                .curve(0.6F, 1.0F);
        bubble.texture(WorldFx.RING).intensity(0.7F);
        if (e != null) bubble.follow(e, new Vec3(0, h * 0.55, 0));
        // A brief rising ring.
        WorldFx.Disc riser = new WorldFx.Disc(WorldFx.RING, base.add(0, 0.05, 0), UP, 0.95F, 16)
                .rise((float) (h / 16));
        riser.color(s.core).fade(1, 0.4F);
        WorldFx.add(riser);
        flare(mid, 1.6F, 8, s.core).intensity(0.5F);
    }

    /** Healing: a ground wave and circle, rising rings and motes. */
    static void heal(VfxSpec s, Entity e, Vec3 at) {
        Vec3 base = feet(e, at);
        // The wave and the halo circle sit at slightly different heights, 0.07 and 0.06 above the
        // feet.
        wave(base.add(0, 0.07, 0), UP, 0.3F, 1.6F, 16, s.primary);
        WorldFx.Disc halo = circle(s, base.add(0, 0.06, 0), UP, 1.2F, 34)
                .grow(0.4F, 1.2F).spin(0.06F);
        halo.fade(3, 0.4F);
        if (e != null) halo.follow(e, new Vec3(0, 0.06, 0));
        // Three rings rising at slightly different speeds.
        for (int i = 0; i < 3; i++) {
            // Three rings: radii 0.8, 0.68 and 0.56; lives 18, 22 and 26; rise rates 0.09, 0.11
            // and 0.13. The smaller rings climb faster and live longer. The middle ring is
            // core-colored.
            WorldFx.Disc rise = new WorldFx.Disc(WorldFx.RING, base.add(0, 0.1, 0), UP, 0.8F - i * 0.12F, 18 + i * 4)
                    .rise(0.09F + i * 0.02F);
            rise.color(i == 1 ? s.core : s.primary).fade(2, 0.5F).intensity(0.8F);
            WorldFx.add(rise);
        }
        // Motes rising from the feet each tick, following a moving entity.
        WorldFx.emit(20, age -> {
            // The entity's position is read on every callback so the motes keep rising from a
            // moving body.
            Vec3 b = e != null ? e.position() : base;
            for (int j = 0; j < 2; j++) {
                styled(VfxParticle.Kind.MOTE, b.add(rndDisc(0.6)).add(0, rf(0F, 0.4F), 0),
                        j == 0 ? s.primary : s.core, 1.1F).vel(0, rf(0.05F, 0.09F), 0).life(20).spawn();
            }
            return true;
        });
        int nm = n(18);
        for (int i = 0; i < nm; i++) {
            Vec3 p = base.add(rndDisc(0.55)).add(0, rf(0F, 1.6F), 0);
            // Every third particle is a star, and the colors alternate between primary and core by
            // index parity.
            styled(i % 3 == 0 ? VfxParticle.Kind.STAR : VfxParticle.Kind.MOTE, p,
                            i % 2 == 0 ? s.primary : s.core, 1F)
                    .vel(0, rf(0.03F, 0.07F), 0).spawn();
        }
        // NATURE: a few leaves circling around.
        if (s.motif == Motif.NATURE) {
            // NATURE adds n(8) leaves orbiting 0.7 blocks from a point 0.2 above the feet.
            for (int i = 0; i < n(8); i++) {
                styled(VfxParticle.Kind.LEAF, base, s.secondary, 1F)
                        .orbit(base.add(0, 0.2, 0), 0.7, R.nextDouble() * Math.PI * 2, 0.15, 0, 0.06)
                        .life(28).spawn();
            }
        }
        flare(base.add(0, 1.0, 0), 1.3F, 10, s.core).intensity(0.6F);
    }

    /** Expanding buff ring plus a rising helix tracking the entity. */
    static void buff(VfxSpec s, Entity e, Vec3 at) {
        Vec3 base0 = feet(e, at);
        // The wave is secondary-colored and the ground circle below is primary, so the two rings
        // differ.
        wave(base0.add(0, 0.07, 0), UP, 0.3F, 2.2F, 14, s.secondary).intensity(0.8F);
        flare(base0.add(0, 1.0, 0), 2F, 10, s.core).intensity(0.7F);
        flare(base0.add(0, 1.0, 0), 2.4F, 10, s.primary).curve(0.2F, 1.0F)
                .texture(WorldFx.RING).intensity(0.8F);
        // The burst is centered one block up; at ALL it spawns 14 main particles and 8 accents at
        // speed 0.2.
        burst(s, base0.add(0, 1.0, 0), 14F, 0.2F, 1.0F);
        WorldFx.Disc ground = circle(s, base0.add(0, 0.06, 0), UP, 1.3F, 30)
                .grow(0.4F, 1.3F).spin(0.07F);
        ground.fade(2, 0.4F);
        if (e != null) ground.follow(e, new Vec3(0, 0.06, 0));
        WorldFx.emit(18, age -> {
            // The entity's position is read on every callback so the helix climbs with a moving
            // entity; base0 is used when there is none.
            Vec3 base = e != null ? e.position() : base0;
            for (int j = 0; j < 2; j++) {
                // Two strands half a turn apart on a 0.7-block radius, turning 0.6 radians and
                // climbing 0.11 blocks per age.
                double ang = age * 0.6 + j * Math.PI;
                Vec3 p = base.add(Math.cos(ang) * 0.7, age * 0.11, Math.sin(ang) * 0.7);
                (j == 0 ? glow(s, p, 0.9F) : accent(s, p, 0.9F)).life(10).spawn();
            }
            return true;
        });
    }

    /** Concealment: smoke engulfing the caster, scattered accents and a
     *  ground wave. */
    static void vanish(VfxSpec s, Vec3 at) {
        // Dark motifs use MIST in their own smoke color; every other motif uses FOG in FOG's smoke
        // color.
        VfxParticle.Kind k = s.motif.dark ? VfxParticle.Kind.MIST : VfxParticle.Kind.FOG;
        int col = s.motif.dark ? Palette.smoke(s.motif) : Palette.smoke(Motif.FOG);
        // The smoke fills a 0.6-block disc up to 1.8 blocks high, covering a standing body.
        for (int i = 0; i < n(14); i++) {
            styled(k, at.add(rndDisc(0.6)).add(0, rf(0.1F, 1.8F), 0), col, 1.1F)
                    .vel(rndUnit().scale(0.05)).spawn();
        }
        for (int i = 0; i < n(10); i++) {
            // Accents all start one block up and scatter outward at speed 0.2.
            accent(s, at.add(0, 1.0, 0), 0.9F).vel(rndUnit().scale(0.2)).spawn();
        }
        wave(at.add(0, 0.07, 0), UP, 0.3F, 2.0F, 12, s.primary).intensity(0.6F);
    }

    /** Divination: three waves spreading from the feet, a ground circle and a
     *  glyph in front of the eyes that gathers star motes. */
    static void divine(VfxSpec s, Vec3 eye, Vec3 look) {
        // The feet are 1.55 below the eye and then raised 0.08 for the waves, 1.47 below the eye
        // in total.
        Vec3 feet = eye.subtract(0, 1.55, 0).add(0, 0.08, 0);
        WorldFx.emit(30, age -> {
            // Three 9-block waves at ages 0, 10 and 20; the middle one is secondary, and the
            // others are primary.
            if (age == 0 || age == 10 || age == 20) {
                wave(feet, UP, 0.4F, 9F, 22, age == 10 ? s.secondary : s.primary)
                        .intensity(0.7F).occlusion(0.45F);
            }
            return true;
        });
        // The ground circle lives 40 and fades over 3, outlasting the waves.
        circle(s, feet, UP, 1.3F, 40).grow(0.3F, 1.3F).spin(0.05F).fade(3, 0.4F);
        Vec3 front = eye.add(look.scale(0.9));
        // The front glyph sits 0.9 blocks ahead facing the look direction, with a counter-spinning
        // glyph ring 0.05 further forward.
        WorldFx.Disc d = circle(s, front, look, 0.5F, 28).grow(0.15F, 0.55F).spin(0.1F);
        d.fade(2, 0.4F);
        WorldFx.Disc g = new WorldFx.Disc(WorldFx.GLYPH_RING, front.add(look.scale(0.05)), look, 0.75F, 26)
                .grow(0.3F, 0.8F).spin(-0.06F);
        g.color(s.secondary).fade(2, 0.4F);
        WorldFx.add(g);
        // Stars start 1.2 to 2.0 blocks from the glyph and home onto it, alternating primary and
        // core.
        for (int i = 0; i < n(12); i++) {
            styled(VfxParticle.Kind.STAR, front.add(rndUnit().scale(rf(1.2F, 2.0F))),
                            i % 2 == 0 ? s.primary : s.core, 0.8F)
                    .life(12 + R.nextInt(8)).home(front).spawn();
        }
    }

    /** A compact glyph at the casting hand with stars gathering into it. */
    static void create(VfxSpec s, Vec3 eye, Vec3 look) {
        // The hand is 0.8 along the look direction and 0.4 below the eye. The disc sits 0.1 below
        // it, lying flat.
        Vec3 hand = eye.add(look.scale(0.8)).add(0, -0.4, 0);
        WorldFx.Disc d = circle(s, hand.subtract(0, 0.1, 0), UP, 0.5F, 20).grow(0.1F, 0.5F).spin(0.15F);
        d.fade(2, 0.5F);
        flare(hand, 0.9F, 12, s.core);
        for (int i = 0; i < n(12); i++) {
            // Stars start within 0.9 blocks and home onto the hand within 10.
            styled(VfxParticle.Kind.STAR, hand.add(rndUnit().scale(0.9)), s.secondary, 0.7F)
                    .life(10).home(hand).spawn();
        }
    }

    /** Weather: a large downward-facing circle in the sky, a pillar up to it
     *  and motes rising from the ground. */
    static void weather(VfxSpec s, Vec3 at) {
        // The sky point is 9 blocks above the target. The circle there faces straight down and is
        // the largest here at 5 blocks, lasting 60.
        Vec3 sky = at.add(0, 9, 0);
        WorldFx.Disc c = circle(s, sky, new Vec3(0, -1, 0), 5F, 60).grow(1F, 5F).spin(0.04F);
        c.fade(6, 0.4F);
        flare(sky, 4F, 30, s.primary).intensity(0.6F);
        // The pillar is 9 blocks tall, so it reaches exactly up to the sky circle.
        pillar(s, at, 9F, 0.25F, 24);
        for (int i = 0; i < n(20); i++) {
            // Motes rise from a 2-block ground disc and home onto random points within 3 blocks of
            // the sky center.
            styled(VfxParticle.Kind.MOTE, at.add(rndDisc(2)), s.secondary, 1F)
                    .life(24).home(sky.add(rndDisc(3))).spawn();
        }
    }

    /** Terrain shaping: a ground circle, a wave and rising glow. */
    static void terrain(VfxSpec s, Vec3 at, float radius) {
        // Radius is floored at 1.2, slightly larger than area's minimum.
        float r = Math.max(1.2F, radius);
        WorldFx.Disc c = circle(s, at.add(0, 0.06, 0), UP, r, 30).grow(0.3F, r).spin(0.05F);
        c.fade(2, 0.4F);
        // The core-colored wave reaches 1.2 times the radius, past the circle's edge.
        wave(at.add(0, 0.1, 0), UP, 0.2F, r * 1.2F, 12, s.core);
        // Glow count is 8r before scaling; r = 3 gives 24 at ALL. Each glow rises at 0.08 to 0.2
        // from a random point in the disc.
        for (int i = 0; i < n(r * 8); i++) {
            glow(s, at.add(rndDisc(r)), 1F).vel(0, rf(0.08F, 0.2F), 0).spawn();
        }
    }
}
