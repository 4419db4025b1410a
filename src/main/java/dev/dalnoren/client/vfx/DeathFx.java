/*
 * Client-side death effects: handle takes a VfxPayload and its entity, switches on the shape id
 * and turns the payload's size into a tick count, a radius or height, or a flag before calling one
 * builder per shape. Builders combine WorldFx shapes (flares, discs, beams) with styled VfxClient
 * particles. Most also register a WorldFx.emit callback that is called with a rising age and
 * returns false to stop early, and many of those re-read the entity's position on each call. A
 * null or dying entity falls back to the payload's points and to a default 0.6 by 1.8 body. The
 * NODES map is the only state kept between calls, and gateTick and flightTrail are not reached
 * through handle.
 */
package dev.dalnoren.client.vfx;

import dev.dalnoren.ability.hook.DeathHooks;
import dev.dalnoren.client.render.UnderworldGateRenderer;
import dev.dalnoren.client.vfx.VfxParticle.Kind;
import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.vfx.VfxPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Death visual effects: hands, soul threads, chains, rune nodes, silhouettes, spectral eyes,
 * frost, seals and domains, dispatched by shape id from {@link #handle}.
 */
public final class DeathFx {
    private DeathFx() {}

    /**
     * Package-level palette passed as the colour argument to styled particles and to shape color
     * calls; TEAL and BONE are the default pair, STONE and SOIL appear only in the earth variant
     * of hands, and FROST only in the frost and wind effects.
     */
    static final int TEAL = 0x7CFFB0, BONE = 0xE8E4D8, GREY = 0xB8BEC0, SMOKE = 0x16241C,
            PALE_SMOKE = 0x9AA6A0, FROST = 0xBFEFFF, STONE = 0x8A8478, SOIL = 0x6B5A45;
    /**
     * One full turn in radians, used to space items evenly around a circle as TAU * i / count.
     */
    private static final double TAU = Math.PI * 2;
    /** entity id -> the shapes of the node bound to it, so a burst can cut them short. */
    private static final Map<Integer, List<WorldFx.Shape>> NODES = new HashMap<>();

    /**
     * Routes one payload to its builder. Size is reused per shape: rounded to a tick count with a
     * floor, kept as a float radius or height with a floor, or tested against zero as a flag. Any
     * shape id not listed falls into the empty default and draws nothing. The entity may be null,
     * and each builder checks for that itself.
     */
    static void handle(VfxPayload p, Entity e) {
        switch (p.shape()) {
            // A size of 4.4 rounds to 4 and is raised to the floor of 10 ticks; a size of 37.6
            // rounds to 38 and is kept.
            case VfxPayload.DEATH_NODE -> node(e, p.b(), Math.max(10, Math.round(p.size())));
            // NODE_BURST takes only the payload's entity id, not the entity object, so it can cut
            // short a node whose entity is not passed in.
            case VfxPayload.NODE_BURST -> nodeBurst(p.entity(), p.a());
            case VfxPayload.GHOST_HANDS -> hands(e, p.a(), Math.max(10, Math.round(p.size())), false);
            case VfxPayload.EARTH_HANDS -> hands(e, p.a(), Math.max(10, Math.round(p.size())), true);
            case VfxPayload.CORPSE -> corpse(p.a(), Math.max(0.6f, p.size()));
            case VfxPayload.SILHOUETTE -> silhouette(p.a(), Math.max(0.8f, p.size()));
            case VfxPayload.SPIRIT_EYE -> eye(p.a(), p.b(), Math.max(10, Math.round(p.size())));
            case VfxPayload.FROST_AURA -> frostAura(e, p.a(), p.size());
            case VfxPayload.FROST_TRAIL -> frostTrail(e, Math.round(p.size()));
            case VfxPayload.SOUL_THREAD -> soulThread(e, p.a(), p.b(), Math.max(6, Math.round(p.size())));
            case VfxPayload.SOUL_CHAINS -> chains(e, p.a(), p.b(), Math.max(16, Math.round(p.size())));
            case VfxPayload.GHOST_DRAG -> drag(e, p.a(), Math.max(10, Math.round(p.size())));
            case VfxPayload.DOOR_ARMS -> doorArms(p.a(), p.b(), Math.max(20, Math.round(p.size())));
            case VfxPayload.LAST_POS -> lastPosition(p.a(), Math.max(20, Math.round(p.size())));
            case VfxPayload.KILLER_TRAIL -> killerTrail(e, p.a(), p.b());
            case VfxPayload.RAISE -> raise(e, p.a(), Math.max(0.6f, p.size()));
            case VfxPayload.PALE_GIRL -> paleGirl(e, p.a());
            case VfxPayload.UNDYING -> undying(e, p.a(), Math.round(p.size()));
            // UNDERWORLD_SEAL, RIGHT_HAND, RIP_SOUL and LORD_PULL read size as a flag: any
            // positive size picks the sealing, charged, taken or rising variant, and zero or a
            // negative size the other one.
            case VfxPayload.UNDERWORLD_SEAL -> seal(p.a(), p.b(), p.size() > 0f);
            case VfxPayload.WITHERING_WIND -> witheringWind(p.a(), Math.max(2f, p.size()));
            case VfxPayload.DEATH_CONE -> cone(p.a(), p.b(), p.size());
            case VfxPayload.PALL -> pall(e, p.a(), p.size());
            case VfxPayload.LEFT_HAND -> leftHand(e, p.a(), Math.round(p.size()));
            case VfxPayload.RIGHT_HAND -> rightHand(e, p.a(), p.b(), p.size() > 0f);
            // NATION takes its duration from the x component of p.b(), truncated and floored at
            // 20, and its radius from size floored at 2; an x of 45.9 gives 45 ticks, and an x of
            // 12 gives 20.
            case VfxPayload.NATION -> nation(e, p.a(), Math.max(2f, p.size()), Math.max(20, (int) p.b().x));
            case VfxPayload.PALLOR -> pallor(e, p.a(), Math.max(1f, p.size()));
            case VfxPayload.PALE_DEATH -> paleDeath(e, p.a(), p.b(), Math.max(10, Math.round(p.size())));
            case VfxPayload.PALE_DEATH_HIT -> paleDeathHit(e, p.a(), Math.max(0.6f, p.size()));
            case VfxPayload.RIP_SOUL -> ripSoul(e, p.a(), p.b(), p.size() > 0f);
            case VfxPayload.ENDPOINT -> endpoint(e, p.a(), Math.max(10, Math.round(p.size())));
            case VfxPayload.ENDPOINT_STRIKE -> endpointStrike(e, p.a(), Math.round(p.size()));
            case VfxPayload.LORD_GATE -> lordGate(e, p.a(), p.b(), Math.max(20, Math.round(p.size())));
            // LORD_PULL takes the target height from the y component of p.b(), floored at 0.5,
            // rather than from size.
            case VfxPayload.LORD_PULL -> lordPull(e, p.a(), Math.max(0.5, p.b().y), p.size() > 0f);
            default -> {
            }
        }
    }

    /**
     * Returns the basic soul mote, a MOTE in bone or teal, without spawning it, so the caller can
     * chain orbit, vel, home or life before calling spawn().
     */
    private static VfxParticle wisp(Vec3 at, float scale) {
        return VfxClient.styled(Kind.MOTE, at, VfxClient.R.nextInt(3) == 0 ? BONE : TEAL, scale);
    }

    /**
     * Returns a MIST particle in the given colour with its alpha already set; like wisp, the
     * caller must still call spawn().
     */
    private static VfxParticle smoke(Vec3 at, int color, float alpha, float scale) {
        return VfxClient.styled(Kind.MIST, at, color, scale).alpha(alpha);
    }

    /**
     * Interpolates from the previous tick's coordinates (xo, yo, zo) toward the current ones.
     * Every caller passes 0, and Mth.lerp(0, start, end) returns start, so the result is exactly
     * the entity's position as of the previous tick.
     */
    private static Vec3 lerpPos(Entity e, float pt) {
        return new Vec3(Mth.lerp(pt, e.xo, e.getX()), Mth.lerp(pt, e.yo, e.getY()),
                Mth.lerp(pt, e.zo, e.getZ()));
    }

    /** A rune node pinned to an entity at an offset, fed by orbiting wisps while it lives. */
    static void node(Entity e, Vec3 off, int ticks) {
        // A null entity draws nothing. The id is read first so that dropNode can cut any node
        // already bound to this entity down to three more ticks before the new node takes its
        // place.
        if (e == null) return;
        final int id = e.getId();
        dropNode(id);
        // Collects the three flares so dropNode can shorten them later; the list object itself is
        // also this node's identity token in NODES.
        List<WorldFx.Shape> shapes = new ArrayList<>();
        Vec3 at = e.position().add(off);
        // The rune, halo and core each follow the entity at the same offset, so the shapes track
        // it on their own and the emitter below does not have to move them.
        WorldFx.Flare rune = new WorldFx.Flare(at, 0.62f, ticks).curve(1.6f, 1f)
                .texture(WorldFx.circle("thorn"));
        rune.color(GREY).fade(4, 0.12f).intensity(0.95f).follow(e, off);
        shapes.add(WorldFx.add(rune));
        WorldFx.Flare halo = new WorldFx.Flare(at, 0.95f, ticks).curve(0.4f, 1f)
                .texture(WorldFx.RING);
        halo.color(TEAL).fade(6, 0.12f).intensity(0.5f).follow(e, off);
        shapes.add(WorldFx.add(halo));
        WorldFx.Flare core = new WorldFx.Flare(at, 0.22f, ticks).curve(1f, 1f);
        core.color(BONE).fade(2, 0.1f).occlusion(0.6f).follow(e, off);
        shapes.add(WorldFx.add(core));
        // From here until it is released, NODES.get(id) returning this exact list is what marks
        // this node as the current one for the entity.
        NODES.put(id, shapes);

        // These two opening flares are placed at the spawn point only and do not follow the
        // entity.
        VfxClient.flare(at, 1.2f, 6, BONE).occlusion(0.6f);
        VfxClient.flare(at, 1.6f, 9, TEAL).curve(1.4f, 0.2f).texture(WorldFx.RING).intensity(0.8f);
        WorldFx.emit(ticks, age -> {
            // Stops when the entity dies, or when NODES no longer holds this exact list (checked
            // by identity), which happens after a nodeBurst or a newer node for the same id. The
            // entry is removed only if it is still this node's own, so an old emitter never
            // deletes a newer node's entry.
            if (!e.isAlive() || NODES.get(id) != shapes) {
                if (NODES.get(id) == shapes) NODES.remove(id);
                return false;
            }
            // On the emitter's last tick the node's entry is released.
            if (age >= ticks - 1) NODES.remove(id);
            // The centre is re-read each call from the entity's previous-tick position plus the
            // fixed offset.
            Vec3 c = lerpPos(e, 0f).add(off);
            // Cadence: an orbiting wisp every 3 ticks, a bone twinkle every 7, a following pulse
            // ring at ages 10, 30, 50 and so on, and a rising puff of pale smoke every 9.
            if (age % 3 == 0) {
                wisp(c, 0.6f).orbit(c, 0.32, VfxClient.R.nextDouble() * TAU, 0.28, -0.012, 0.004)
                        .life(12).spawn();
            }
            if (age % 7 == 0) {
                VfxClient.styled(Kind.TWINKLE, c.add(VfxClient.rndUnit().scale(0.12)), BONE, 0.7f)
                        .life(8).spawn();
            }
            if (age % 20 == 10) {
                WorldFx.Flare pulse = new WorldFx.Flare(c, 0.8f, 8).curve(0.5f, 1.3f)
                        .texture(WorldFx.RING);
                pulse.color(TEAL).intensity(0.45f).follow(e, off);
                WorldFx.add(pulse);
            }
            if (age % 9 == 0) {
                smoke(c, PALE_SMOKE, 0.18f, 0.35f).vel(0, 0.01, 0).spawn();
            }
            return true;
        });
    }

    /**
     * Removes the entity's node and caps each of its shapes' life at three ticks past its current
     * age, never lengthening one that would end sooner. For example, age 40 with life 100 becomes
     * life 43, while age 40 with life 41 stays 41. An id with no entry is ignored.
     */
    private static void dropNode(int id) {
        List<WorldFx.Shape> old = NODES.remove(id);
        if (old != null) for (WorldFx.Shape s : old) s.life = Math.min(s.life, s.age + 3);
    }

    /** The node severed: one hard snap at the given point. */
    static void nodeBurst(int id, Vec3 at) {
        // Dropping the node first stops its flares from glowing on through the snap; its emitter
        // then finds the entry gone and stops on its next call.
        dropNode(id);
        VfxClient.flare(at, 1.9f, 7, BONE).occlusion(0.75f);
        VfxClient.flare(at, 2.6f, 10, TEAL).curve(0.2f, 1.2f).texture(WorldFx.RING).intensity(0.9f);
        VfxClient.flare(at, 1.4f, 12, GREY).curve(0.4f, 1.6f).texture(WorldFx.circle("thorn"))
                .intensity(0.7f);
        // The shard count is read once into n before the loop, so the bound cannot change while
        // the loop runs.
        for (int i = 0, n = VfxClient.n(16); i < n; i++) {
            VfxClient.styled(Kind.SHARD, at, i % 3 == 0 ? GREY : BONE, 1.1f)
                    .vel(VfxClient.rndUnit().scale(VfxClient.rf(0.12f, 0.3f))).spawn();
        }
        for (int i = 0, n = VfxClient.n(12); i < n; i++) {
            VfxClient.styled(i % 2 == 0 ? Kind.TWINKLE : Kind.MOTE, at, TEAL, 1f)
                    .vel(VfxClient.rndUnit().scale(VfxClient.rf(0.05f, 0.18f))).spawn();
        }
        for (int i = 0; i < VfxClient.n(6); i++) {
            smoke(at, SMOKE, 0.4f, 0.8f).vel(VfxClient.rndUnit().scale(0.04)).spawn();
        }
        CameraShake.add(at, 0.2f, 8);
    }

    /** A ring of hands rising from the ground around the target; {@code earth} makes them stone and soil. */
    static void hands(Entity e, Vec3 feet, int ticks, boolean earth) {
        // Earth hands use four arms and ghost hands five, spaced evenly around the circle starting
        // at angle a0.
        final int count = earth ? 4 : 5;
        // Without an entity, the body defaults to 0.6 wide and 1.8 tall. rad keeps the ring at
        // least 0.55 out. reach is the arm height, capped at 1.3: for a 1.8-tall target, ghost
        // arms reach 0.99 and earth arms 0.684.
        double w = e != null ? e.getBbWidth() : 0.6;
        double h = e != null ? e.getBbHeight() : 1.8;
        final double rad = Math.max(0.55, w * 0.95);
        final double reach = Math.min(1.3, h * (earth ? 0.38 : 0.55));
        final double a0 = VfxClient.R.nextDouble() * TAU;
        // The block directly below the feet, used only for earth dust; it is null when no level is
        // loaded.
        BlockState ground = Minecraft.getInstance().level == null ? null
                : Minecraft.getInstance().level.getBlockState(BlockPos.containing(feet).below());
        final int armColor = earth ? STONE : TEAL;
        final int fingerColor = earth ? SOIL : BONE;
        Vec3 g0 = feet.add(0, 0.06, 0);
        VfxClient.wave(g0, VfxClient.UP, 0.2f, (float) rad * 2.4f, 16, earth ? SOIL : TEAL)
                .intensity(0.7f);
        WorldFx.Disc sigil = new WorldFx.Disc(WorldFx.circle("thorn"), g0.add(0, 0.01, 0),
                VfxClient.UP, (float) rad * 1.8f, ticks + 10).grow((float) rad * 0.6f,
                (float) rad * 1.8f).spin(0.02f);
        sigil.color(earth ? STONE : GREY).fade(5, 0.2f).intensity(earth ? 0.45f : 0.6f);
        WorldFx.add(sigil);
        // Dust is drawn only for earth hands over a non-air block; ground is non-null only when
        // the level was present, so level is non-null inside this branch.
        if (earth && ground != null && !ground.isAir()) {
            ClientLevel level = Minecraft.getInstance().level;
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, ground);
            for (int i = 0; i < VfxClient.n(28); i++) {
                Vec3 v = VfxClient.rndUnit();
                level.addParticle(dust, feet.x + v.x * rad, feet.y + 0.1, feet.z + v.z * rad,
                        v.x * 0.15, 0.2 + VfxClient.R.nextDouble() * 0.2, v.z * 0.15);
            }
        }
        // The emitter runs 12 ticks past the requested length so the arms can sink back down.
        final int total = ticks + 12;
        WorldFx.emit(total, age -> {
            // The ring follows a living entity and stays at the given feet once the entity is null
            // or dead.
            Vec3 base = e != null && e.isAlive() ? lerpPos(e, 0f) : feet;
            // up rises over 8 ticks and down falls over the 12 extra ticks. grow = (1 − (1 − up)²)
            // · down is an ease-out scaled by the sink: at age 4, up is 0.5 and grow is 0.75; at
            // ticks + 6, down is 0.5.
            float up = Mth.clamp(age / 8f, 0f, 1f);
            float down = age > ticks ? 1f - (age - ticks) / 12f : 1f;
            float grow = (1f - (1f - up) * (1f - up)) * down;
            // grip starts at age 6 and is fully closed by age 12, curling the fingertips inward
            // and downward.
            float grip = Mth.clamp((age - 6) / 6f, 0f, 1f);
            boolean rising = age <= 8;
            // During the 9-tick rise (ages 0 to 8), every tick draws five segments per arm. After
            // that only every third tick draws, with three segments, and the 5-tick particle life
            // bridges the gaps.
            if (!rising && age % 3 != 0) return true;
            for (int i = 0; i < count; i++) {
                // Each arm keeps its even angular slot and sways only ±0.04 radians around it.
                double a = a0 + TAU * i / count + Math.sin(age * 0.08 + i) * 0.04;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 in = out.scale(-1), side = new Vec3(-out.z, 0, out.x);
                Vec3 root = base.add(out.scale(rad)).add(0, 0.03, 0);
                int segs = rising ? 5 : 3;
                Vec3 wrist = root;
                for (int k = 1; k <= segs; k++) {
                    double t = (double) k / segs;
                    // Each segment climbs reach · grow · t and leans inward by rad · 0.45 · t², so
                    // the arm bends toward the centre near its top; the last segment becomes the
                    // wrist.
                    wrist = root.add(0, reach * grow * t, 0).add(in.scale(rad * 0.45 * t * t * grow));
                    VfxClient.styled(earth ? Kind.SHARD : Kind.MOTE, wrist,
                            k == segs ? fingerColor : armColor, earth ? 0.9f : 0.85f)
                            .life(rising ? 6 : 5).gravity(earth ? 0.02f : 0f).spawn();
                }
                // f from −1 to 1 gives three fingers 0.09 apart, and f = 2 is a thumb 0.16 to the
                // side. As grip goes from 0 to 1, each tip moves inward from 0.12 to 0.24 and
                // drops from +0.16 to −0.04 (times grow).
                for (int f = -1; f <= 2; f++) {
                    double spread = f == 2 ? 0.16 : f * 0.09;
                    Vec3 tip = wrist.add(in.scale(0.12 + 0.12 * grip)).add(side.scale(spread))
                            .add(0, (0.16 - 0.2 * grip) * grow, 0);
                    VfxClient.styled(earth ? Kind.SHARD : Kind.TWINKLE, tip, fingerColor,
                            earth ? 0.7f : 0.6f).life(5).spawn();
                }
                if (age % 6 == 0) {
                    smoke(root, earth ? SOIL : SMOKE, earth ? 0.3f : 0.35f, 0.5f)
                            .vel(out.scale(0.01).add(0, 0.008, 0)).spawn();
                }
                if (!earth && age % 9 == 0) {
                    wisp(wrist, 0.6f).vel(0, 0.03, 0).life(14).spawn();
                }
            }
            return true;
        });
    }

    /** A rune and circling wisps over a body, ending in a flash above it. */
    static void corpse(Vec3 at, float h) {
        // The ground rune lasts 34 ticks, long enough to outlast the closing flash at age 16.
        Vec3 g = at.add(0, 0.05, 0);
        WorldFx.Disc c = new WorldFx.Disc(WorldFx.circle("thorn"), g, VfxClient.UP, 1.4f, 34)
                .grow(0.4f, 1.4f).spin(0.04f);
        c.color(GREY).fade(3, 0.4f).intensity(0.7f);
        WorldFx.add(c);
        VfxClient.wave(g.add(0, 0.02, 0), VfxClient.UP, 0.2f, 2.2f, 14, TEAL).intensity(0.8f);
        Vec3 mid = at.add(0, h * 0.4, 0);
        VfxClient.flare(mid, 1.3f, 10, TEAL).intensity(0.6f);
        // n is read once so the wisps sit evenly spaced at TAU · i / n on a 0.55-radius orbit.
        for (int i = 0, n = VfxClient.n(18); i < n; i++) {
            wisp(at.add(0, 0.2, 0), 0.9f)
                    .orbit(at.add(0, 0.2, 0), 0.55, TAU * i / n, 0.22, -0.006, 0.05)
                    .life(22 + VfxClient.R.nextInt(8)).spawn();
        }
        for (int i = 0; i < VfxClient.n(10); i++) {
            VfxClient.styled(Kind.MOTE, mid.add(VfxClient.rndUnit().scale(0.4)), BONE, 0.8f)
                    .vel(VfxClient.rndUnit().scale(0.03)).gravity(0.04f).life(26).spawn();
        }
        for (int i = 0; i < VfxClient.n(7); i++) {
            smoke(g.add(VfxClient.rndDisc(0.8)), PALE_SMOKE, 0.3f, 0.8f).vel(0, 0.004, 0).spawn();
        }
        // Only age 16 does anything. Returning false there ends the emitter, so its 18-tick length
        // is just an upper bound.
        WorldFx.emit(18, age -> {
            if (age != 16) return true;
            Vec3 top = at.add(0, h + 1.2, 0);
            VfxClient.flare(top, 0.9f, 7, BONE).occlusion(0.6f);
            for (int j = 0; j < VfxClient.n(6); j++) {
                VfxClient.styled(Kind.TWINKLE, top, TEAL, 0.9f)
                        .vel(VfxClient.rndUnit().scale(0.07)).spawn();
            }
            return false;
        });
    }

    /** A ghostly outline of a standing figure at {@code feet}, turned to face the camera. */
    static void silhouette(Vec3 feet, float h) {
        // The camera is read only once, so the figure is oriented at spawn and does not turn
        // later. toCam is flattened to the horizontal plane and side is perpendicular to it, so
        // the figure's width lies across the view. If the camera is straight above the feet
        // (squared distance under 1e-4), the world x axis is used instead.
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 toCam = cam.subtract(feet).multiply(1, 0, 1);
        Vec3 side = toCam.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : new Vec3(-toCam.z, 0, toCam.x).normalize();
        // The figure's points are built once and reused on every drawn tick.
        final List<Vec3> pts = figure(h);
        Vec3 g = feet.add(0, 0.05, 0);
        VfxClient.wave(g, VfxClient.UP, 0.3f, 1.8f, 18, TEAL).intensity(0.6f);
        for (int i = 0; i < VfxClient.n(6); i++) {
            smoke(g.add(VfxClient.rndDisc(0.6)), SMOKE, 0.35f, 0.9f).vel(0, 0.006, 0).spawn();
        }
        // Fades in over 8 ticks and out over the last 14. During the fade-out the figure also
        // lifts 0.04 per tick, reaching 0.48 above the feet by the last drawn age, 54.
        final int life = 56;
        WorldFx.emit(life, age -> {
            if (age % 2 != 0) return true;
            float fade = age < 8 ? age / 8f : age > life - 14 ? (life - age) / 14f : 1f;
            double lift = age > life - 14 ? (age - (life - 14)) * 0.04 : 0;
            // Fewer points are drawn while fade is low. With quality 1 at age 2, fade is 0.25 and
            // step is 4. The 0.2 floor caps step at 5, and full fade at quality 1 gives step 1.
            int step = Math.max(1, Math.round(1f / Math.max(0.2f, VfxClient.quality() * fade)));
            // The start index rotates with age / 2, so successive draws cover different points
            // when step is above 1; for step 3, the draws at ages 0, 2 and 4 start at points 0, 1
            // and 2.
            for (int j = (age / 2) % step; j < pts.size(); j += step) {
                Vec3 p = pts.get(j);
                Vec3 at = feet.add(side.scale(p.x)).add(0, p.y + lift, 0)
                        .add(VfxClient.rndUnit().scale(0.025));
                // Head points (z = 1) are bone-coloured twinkles; body points are teal, mostly
                // motes.
                boolean head = p.z > 0;
                VfxClient.styled(!head && VfxClient.R.nextInt(5) != 0 ? Kind.MOTE : Kind.TWINKLE,
                        at, head ? BONE : TEAL, 0.65f).life(5).vel(0, 0.004 + lift * 0.02, 0)
                        .alpha(0.4f + 0.6f * fade).spawn();
            }
            if (age % 8 == 0) {
                wisp(feet.add(side.scale(VfxClient.rf(-0.25f, 0.25f)))
                        .add(0, h * VfxClient.rf(0.3f, 0.9f), 0), 0.6f).vel(0, 0.03, 0).life(16)
                        .spawn();
            }
            return true;
        });
    }

    /** A stick figure of height h as (side offset, height, head flag); z=1 marks head points. */
    private static List<Vec3> figure(double h) {
        // Always 45 points for any height: 9 on a head ellipse 1.15 times taller than wide, plus
        // 7, 5, 5, 5, 7 and 7 from the six lines. For h = 1.8, the head centre is at 1.566 and its
        // radius is 0.135.
        List<Vec3> pts = new ArrayList<>();
        double headY = h * 0.87, headR = h * 0.075;
        for (int i = 0; i < 9; i++) {
            double a = TAU * i / 9;
            pts.add(new Vec3(Math.cos(a) * headR, headY + Math.sin(a) * headR * 1.15, 1));
        }
        line(pts, 0, h * 0.78, 0, h * 0.42, 6); // spine
        line(pts, -h * 0.13, h * 0.74, h * 0.13, h * 0.74, 4); // shoulders
        line(pts, -h * 0.13, h * 0.74, -h * 0.20, h * 0.42, 4); // arms
        line(pts, h * 0.13, h * 0.74, h * 0.20, h * 0.42, 4);
        line(pts, 0, h * 0.42, -h * 0.09, 0.02, 6); // legs
        line(pts, 0, h * 0.42, h * 0.09, 0.02, 6);
        return pts;
    }

    /**
     * Adds n + 1 points, both ends included, so joints shared by two lines (such as the spine
     * bottom and the leg tops) appear twice.
     */
    private static void line(List<Vec3> pts, double x0, double y0, double x1, double y1, int n) {
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            pts.add(new Vec3(Mth.lerp(t, x0, x1), Mth.lerp(t, y0, y1), 0));
        }
    }

    /** A spectral eye glides from one point to another, then bursts. */
    static void eye(Vec3 from, Vec3 to, int ticks) {
        VfxClient.flare(from, 1.1f, 8, TEAL).intensity(0.7f);
        // Runs ticks + 1 calls so age can reach ticks exactly, where the burst fires and the
        // emitter stops.
        WorldFx.emit(ticks + 1, age -> {
            // Smoothstep easing of the path: t = 0.25 gives 0.156, t = 0.5 gives 0.5, and t = 0.75
            // gives 0.844, so the eye starts and ends slowly.
            float t = Math.min(1f, (float) age / ticks);
            float e = t * t * (3 - 2 * t);
            // A vertical bob of up to ±0.08 is added on top of the eased path.
            Vec3 at = from.lerp(to, e).add(0, Math.sin(age * 0.35) * 0.08, 0);
            VfxClient.flare(at, 0.75f, 3, TEAL).intensity(0.55f);
            VfxClient.flare(at, 0.28f, 3, BONE).occlusion(0.65f);
            if (age % 2 == 0) {
                WorldFx.Flare iris = new WorldFx.Flare(at, 0.5f, 4).curve(0.8f, 1f)
                        .texture(WorldFx.RING);
                iris.color(GREY).intensity(0.7f);
                WorldFx.add(iris);
            }
            wisp(at.add(VfxClient.rndUnit().scale(0.15)), 0.75f).vel(VfxClient.rndUnit().scale(0.01))
                    .life(16 + VfxClient.R.nextInt(8)).spawn();
            if (age % 3 == 0) smoke(at, SMOKE, 0.25f, 0.45f).vel(0, 0.004, 0).spawn();
            if (age % 12 == 0) {
                // A wide flat ring sweeping out from the eye.
                WorldFx.Disc gaze = new WorldFx.Disc(WorldFx.RING, at, VfxClient.UP, 8f, 14)
                        .grow(0.5f, 8f);
                gaze.color(TEAL).fade(1, 0.6f).intensity(0.22f);
                WorldFx.add(gaze);
            }
            // On the final age the eye bursts and the callback returns false, ending the emitter.
            if (age == ticks) {
                VfxClient.flare(at, 1.6f, 8, BONE).occlusion(0.6f);
                for (int i = 0; i < VfxClient.n(12); i++) {
                    wisp(at, 1f).vel(VfxClient.rndUnit().scale(VfxClient.rf(0.05f, 0.14f))).spawn();
                }
                return false;
            }
            return true;
        });
    }

    /** Frost drawn in from radius r toward the entity or point. */
    static void frostAura(Entity e, Vec3 at, float r) {
        // A one-shot effect with no emitter. The shard count passed in is 6 + 2.5r, capped at 26,
        // so r = 4 asks for 16. Each shard starts on the circle of radius r, between 0.2 and 1.4
        // high, and homes on a point 1 block above the centre.
        Vec3 c = e != null ? e.position() : at;
        VfxClient.wave(c.add(0, 0.06, 0), VfxClient.UP, r * 0.2f, r, 16, FROST).intensity(0.45f);
        for (int i = 0, n = VfxClient.n(Math.min(26, 6 + r * 2.5f)); i < n; i++) {
            double a = VfxClient.R.nextDouble() * TAU;
            Vec3 p = c.add(Math.cos(a) * r, 0.2 + VfxClient.R.nextDouble() * 1.2, Math.sin(a) * r);
            VfxClient.styled(i % 3 == 0 ? Kind.TWINKLE : Kind.SHARD, p, i % 4 == 0 ? TEAL : FROST,
                    0.8f).home(c.add(0, 1, 0)).life(16).spawn();
        }
        for (int i = 0; i < VfxClient.n(4); i++) {
            smoke(c.add(VfxClient.rndDisc(r * 0.6)).add(0, 0.15, 0), 0xD8F4FF, 0.18f, 1f).spawn();
        }
    }

    /** Frost shed from an entity while it lives. */
    static void frostTrail(Entity e, int ticks) {
        // A null entity draws nothing. The trail runs at least 20 ticks and stops as soon as the
        // entity is no longer alive.
        if (e == null) return;
        WorldFx.emit(Math.max(20, ticks), age -> {
            if (!e.isAlive()) return false;
            Vec3 p = lerpPos(e, 0f);
            // w is 0.6 of the bounding-box width, used as the half-extent of the box the shards
            // are shed from.
            double w = e.getBbWidth() * 0.6, h = e.getBbHeight();
            if (age % 2 == 0) {
                VfxClient.styled(Kind.SHARD, p.add(VfxClient.rf((float) -w, (float) w),
                        VfxClient.R.nextDouble() * h, VfxClient.rf((float) -w, (float) w)), FROST, 0.6f)
                        .gravity(0.05f).life(14).spawn();
            }
            if (age % 3 == 0) {
                wisp(p.add(0, h * VfxClient.rf(0.4f, 0.9f), 0)
                        .add(VfxClient.rndUnit().scale(w)), 0.6f).vel(0, 0.015, 0).life(14)
                        .spawn();
            }
            if (age % 5 == 0) {
                smoke(p.add(0, 0.1, 0), 0xD8F4FF, 0.2f, 0.7f)
                        .vel(VfxClient.rndUnit().multiply(1, 0, 1).scale(0.01)).spawn();
            }
            return true;
        });
    }

    /** A tether of soul light from a to b, its far end following the entity while it lives. */
    static void soulThread(Entity e, Vec3 a, Vec3 b, int ticks) {
        // The beam is built once from a to b and does not move; only the particles drawn below
        // move to the entity's current position.
        WorldFx.Beam thread = new WorldFx.Beam(a, b, 0.045f, ticks).core(BONE).extend(4f)
                .flicker(0.35f);
        thread.color(TEAL).fade(1, 0.5f).intensity(0.85f);
        WorldFx.add(thread);
        VfxClient.flare(a, 0.7f, 8, TEAL).intensity(0.7f);
        VfxClient.flare(b, 0.9f, 10, TEAL).curve(1.3f, 0.4f).intensity(0.8f);
        VfxClient.flare(b, 0.35f, 7, BONE).occlusion(0.6f);
        // The length between the original endpoints fixes the particle count at 1 + len / 4,
        // capped at 5, so an 8-block thread asks for 3 per drawn tick.
        double len = a.distanceTo(b);
        WorldFx.emit(ticks, age -> {
            if (age % 2 != 0) return true;
            Vec3 from = a;
            Vec3 to = e != null && e.isAlive() ? lerpPos(e, 0f).add(0, e.getBbHeight() * 0.6, 0) : b;
            for (int i = 0; i < VfxClient.n(Math.min(5f, 1f + (float) len / 4f)); i++) {
                // Spreads points along the thread with an offset that advances 0.06 per tick; %
                // 1.0 wraps the sum back into the 0 to 1 range for lerp.
                double t = (age * 0.06 + VfxClient.R.nextDouble()) % 1.0;
                // sin(tπ) lifts the middle of the thread by up to 0.15 and leaves both ends on the
                // line.
                Vec3 at = from.lerp(to, t).add(0, Math.sin(t * Math.PI) * 0.15, 0);
                VfxClient.styled(VfxClient.R.nextInt(4) == 0 ? Kind.TWINKLE : Kind.MOTE, at,
                        VfxClient.R.nextInt(3) == 0 ? BONE : TEAL, 0.55f)
                        .vel(to.subtract(from).normalize().scale(0.06)).life(8).spawn();
            }
            return true;
        });
    }

    /** Chains lash from {@code from} and three rune anchors onto the target. */
    static void chains(Entity e, Vec3 from, Vec3 at, int ticks) {
        // The three anchors sit 2.6 from at and 120° apart, dropped h / 2 below it. Because the
        // live centre c is the entity's position plus h / 2, at acts as the target's mid-height
        // and the anchors land near its feet.
        double h = e != null ? e.getBbHeight() : 1.8;
        double w = e != null ? e.getBbWidth() : 0.6;
        double a0 = VfxClient.R.nextDouble() * TAU;
        List<Vec3> anchors = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            double a = a0 + TAU * i / 3;
            anchors.add(at.add(Math.cos(a) * 2.6, -h * 0.5 + 0.05, Math.sin(a) * 2.6));
        }
        for (Vec3 g : anchors) {
            WorldFx.Disc rune = new WorldFx.Disc(WorldFx.circle("thorn"), g.add(0, 0.02, 0),
                    VfxClient.UP, 0.7f, ticks).grow(0.2f, 0.7f).spin(0.05f);
            rune.color(GREY).fade(3, 0.3f).intensity(0.6f);
            WorldFx.add(rune);
            VfxClient.flare(g, 0.8f, 8, TEAL).intensity(0.6f);
        }
        VfxClient.flare(from, 1.1f, 8, TEAL).intensity(0.7f);
        // Number of ticks the chains take to reach the target.
        final int shoot = 8;
        WorldFx.emit(ticks, age -> {
            Vec3 c = e != null && e.isAlive() ? lerpPos(e, 0f).add(0, h * 0.5, 0) : at;
            // reach grows from 0 to 1 over the 8 shoot ticks. fade drops over the last 8 ticks and
            // sink mirrors it: with 30 ticks, age 26 gives fade 0.5 and sink 0.5.
            float reach = Mth.clamp((float) age / shoot, 0f, 1f);
            float fade = age > ticks - 8 ? (ticks - age) / 8f : 1f;
            float sink = age > ticks - 8 ? 1f - fade : 0f;
            // Chains are redrawn every second tick from the caster point and from each anchor.
            if (age % 2 == 0) {
                link(from, c, reach, age, fade);
                for (Vec3 anchor : anchors) link(anchor, c, reach, age + 3, fade);
            }
            // When the chains land, three rings clamp at −0.3h, 0 and +0.3h around the middle.
            // They last for the rest of the effect and follow the entity at offsets that match c.
            if (age == shoot) {
                // The chains land: rings clamp around the target.
                for (int k = 0; k < 3; k++) {
                    Vec3 ringAt = c.add(0, (k - 1) * h * 0.3, 0);
                    WorldFx.Disc ring = new WorldFx.Disc(WorldFx.RING, ringAt, VfxClient.UP,
                            (float) w * 1.9f, ticks - shoot).grow((float) w * 3.2f, (float) w * 1.2f);
                    ring.color(TEAL).fade(1, 0.25f).intensity(0.75f)
                            .follow(e, new Vec3(0, h * 0.5 + (k - 1) * h * 0.3, 0));
                    WorldFx.add(ring);
                }
                VfxClient.flare(c, 1.6f, 8, BONE).occlusion(0.6f);
                VfxClient.flare(c, 2.4f, 12, TEAL).curve(1.6f, 0.3f).texture(WorldFx.RING)
                        .intensity(0.8f);
                CameraShake.add(c, 0.15f, 6);
            }
            // After landing, a bone twinkle appears near the target every 5 ticks.
            if (age > shoot && age % 5 == 0) {
                VfxClient.styled(Kind.TWINKLE, c.add(VfxClient.rndUnit().scale(w * 0.8)), BONE,
                        0.7f).life(8).spawn();
            }
            // While the effect sinks, shards converge on the target every second tick.
            if (sink > 0 && age % 2 == 0) {
                for (int j = 0; j < VfxClient.n(4); j++) {
                    VfxClient.styled(Kind.SHARD, c.add(VfxClient.rndUnit().scale(w + 0.6)),
                            j % 2 == 0 ? TEAL : GREY, 0.7f).home(c).life(8).spawn();
                }
            }
            // The final wisp burst fires on the emitter's last age, ticks − 1.
            if (age == ticks - 1) {
                VfxClient.flare(c, 1.4f, 10, TEAL).intensity(0.6f);
                for (int j = 0; j < VfxClient.n(10); j++) {
                    wisp(c, 0.8f).vel(VfxClient.rndUnit().scale(VfxClient.rf(0.03f, 0.1f))).life(18)
                            .spawn();
                }
            }
            return true;
        });
    }

    /** A chain of alternating links from a toward b, extended by {@code reach}, sagging as it goes. */
    private static void link(Vec3 a, Vec3 b, float reach, int age, float alpha) {
        // Draws the chain partway from a to b; len is the drawn share of the full span. A drawn
        // length under 0.1 draws nothing, which also skips a zero-length span before normalize.
        Vec3 d = b.subtract(a);
        double len = d.length() * reach;
        if (len < 0.1) return;
        Vec3 dir = d.normalize();
        // Switches the reference vector when the chain is near vertical, so the cross product
        // stays well defined; u and v are then two directions perpendicular to the chain and to
        // each other.
        Vec3 ref = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : VfxClient.UP;
        Vec3 u = dir.cross(ref).normalize();
        Vec3 v = dir.cross(u).normalize();
        double spacing = 0.26;
        // One link every 0.26 along the drawn length. stride skips links when quality is low:
        // quality 0.5 gives stride 2, and the 0.25 floor caps it at 4.
        int links = (int) (len / spacing);
        int stride = Math.max(1, Math.round(1f / Math.max(0.25f, VfxClient.quality())));
        // Sag grows with the span but is capped at 0.35, and it eases as the chain extends. For a
        // 5.2 span at reach 0.5: min(0.35, 0.26) · 0.7 = 0.182, with (int)(2.6 / 0.26) = 10 links.
        double sag = Math.min(0.35, d.length() * 0.05) * (1 - reach * 0.6);
        for (int k = 0; k < links; k += stride) {
            double t = k * spacing;
            // f is measured over the full span, so the sag curve stays fixed while the chain
            // grows; at reach 0.5, the leading link sits at the deepest point.
            double f = t / d.length();
            Vec3 c = a.add(dir.scale(t)).add(0, -Math.sin(f * Math.PI) * sag, 0);
            // Links alternate between the u and v planes so neighbouring links lie at right
            // angles.
            Vec3 side = (k % 2 == 0 ? u : v).scale(0.07);
            Vec3 along = dir.scale(0.1);
            // The last two links drawn are bone-coloured and slightly larger, marking the chain's
            // head.
            boolean head = k >= links - 2;
            int col = head ? BONE : TEAL;
            float sc = head ? 0.55f : 0.42f;
            VfxClient.styled(Kind.MOTE, c.add(side), col, sc).life(3).alpha(alpha).spawn();
            VfxClient.styled(Kind.MOTE, c.subtract(side), col, sc).life(3).alpha(alpha).spawn();
            VfxClient.styled(Kind.MOTE, c.add(along), GREY, sc * 0.8f).life(3).alpha(alpha).spawn();
            VfxClient.styled(Kind.MOTE, c.subtract(along), GREY, sc * 0.8f).life(3).alpha(alpha).spawn();
        }
        // While the chain is still extending, a bone twinkle marks its tip.
        if (reach < 1f) {
            Vec3 tip = a.add(dir.scale(len));
            VfxClient.styled(Kind.TWINKLE, tip, BONE, 0.9f).life(4).spawn();
        }
    }

    /** Hands rise around the target while two arms reach out of a rift near {@code origin}
     *  and grab it. */
    static void drag(Entity e, Vec3 origin, int ticks) {
        // A null entity draws nothing. The rising ring of hands reuses hands at the entity's
        // current feet for the same length.
        if (e == null) return;
        hands(e, e.position(), ticks, false);
        // The rift the arms reach from, just past the origin toward the target.
        Vec3 toward = e.position().subtract(origin).multiply(1, 0, 1);
        Vec3 fwd = toward.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : toward.normalize();
        Vec3 rift = origin.add(fwd.scale(1.1)).add(0, 0.05, 0);
        WorldFx.Disc hole = new WorldFx.Disc(WorldFx.circle("thorn"), rift, VfxClient.UP, 1.3f,
                ticks + 10).grow(0.3f, 1.3f).spin(-0.05f);
        hole.color(GREY).fade(4, 0.25f).intensity(0.7f);
        WorldFx.add(hole);
        WorldFx.Disc dark = new WorldFx.Disc(WorldFx.RING, rift.add(0, 0.01, 0), VfxClient.UP, 1f,
                ticks + 10).grow(0.2f, 1f);
        dark.color(TEAL).fade(4, 0.25f).intensity(0.5f);
        WorldFx.add(dark);
        VfxClient.wave(rift, VfxClient.UP, 0.2f, 2.4f, 14, TEAL).intensity(0.7f);

        final int total = ticks + 10;
        WorldFx.emit(total, age -> {
            // Once the entity is dead, nothing is drawn, and the emitter keeps running empty until
            // age reaches ticks, then stops.
            Vec3 tgt = e.isAlive() ? lerpPos(e, 0f) : null;
            if (tgt == null) return age < ticks;
            // The arms extend over 7 ticks and withdraw over the 10 ticks after ticks; ext is
            // their product, for example 0.5 at age 3.5.
            float out = Mth.clamp(age / 7f, 0f, 1f);
            float back = age > ticks ? 1f - (age - ticks) / 10f : 1f;
            float ext = out * back;
            Vec3 grip = tgt.add(0, e.getBbHeight() * 0.45, 0);
            Vec3 way = grip.subtract(rift);
            Vec3 side = new Vec3(-way.z, 0, way.x).normalize();
            if (!Double.isFinite(side.x)) side = new Vec3(1, 0, 0);
            if (age % 2 == 0) {
                // Two arms, for arm = −1 and +1. Their shoulders sit 0.35 to either side of the
                // rift, and their hands aim 0.28 to either side of the grip point at 0.45 of the
                // body's height.
                for (int arm = -1; arm <= 1; arm += 2) {
                    Vec3 shoulder = rift.add(side.scale(arm * 0.35));
                    Vec3 hand = shoulder.lerp(grip.add(side.scale(arm * 0.28)), ext);
                    // At least 6 segments per arm, one every 0.22 along the reach, so a 3.3-block
                    // arm gets 15.
                    int segs = Math.max(6, (int) (shoulder.distanceTo(hand) / 0.22));
                    for (int k = 0; k <= segs; k++) {
                        double t = (double) k / segs;
                        // The arm arcs upward and ripples as it reaches.
                        double arc = Math.sin(t * Math.PI) * (0.35 + 0.1 * Math.sin(age * 0.3 + arm));
                        double ripple = Math.sin(t * 9 - age * 0.5) * 0.04;
                        Vec3 p = shoulder.lerp(hand, t).add(0, arc, 0).add(side.scale(ripple * arm));
                        // The last two points of each arm are drawn larger and in bone as the
                        // wrist.
                        boolean wrist = k >= segs - 1;
                        VfxClient.styled(Kind.MOTE, p,
                                wrist ? BONE : k % 3 == 0 ? GREY : TEAL,
                                wrist ? 0.75f : 0.6f).life(3).spawn();
                    }
                    Vec3 dir = hand.subtract(shoulder).normalize();
                    // f from −1 to 1 gives three fingertips 0.06 apart; f = 2 is a thumb set to
                    // the side opposite the arm and lower.
                    for (int f = -1; f <= 2; f++) {
                        Vec3 tip = hand.add(dir.scale(0.16)).add(side.scale(f == 2 ? -arm * 0.14 : f * 0.06))
                                .add(0, f == 2 ? -0.08 : 0.06, 0);
                        VfxClient.styled(Kind.TWINKLE, tip, BONE, 0.5f).life(3).spawn();
                    }
                }
            }
            if (age % 3 == 0) {
                smoke(tgt.add(0, 0.1, 0), PALE_SMOKE, 0.3f, 0.6f)
                        .vel(way.normalize().scale(-0.01)).spawn();
                smoke(rift.add(rndDisc(0.6)), SMOKE, 0.35f, 0.7f).vel(0, 0.01, 0).spawn();
            }
            if (age % 5 == 0) {
                wisp(rift.add(rndDisc(0.8)), 0.7f).vel(0, 0.04, 0).life(18).spawn();
            }
            return true;
        });
    }

    /**
     * A thin alias so calls in this class can be shortened to rndDisc.
     */
    private static Vec3 rndDisc(double r) {
        return VfxClient.rndDisc(r);
    }

    // ===================== Spirit Door =====================

    /** Per-tick dust, smoke and soul light around a rising, opening Spirit Door. */
    static void gateTick(SpiritDoor d, int age) {
        // Draws one tick of effect for a door. With no level it does nothing. side is horizontal
        // and perpendicular to the door's forward vector. up and open are read from
        // UnderworldGateRenderer at partial tick 0 and are used as progress values from 0 to 1.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Vec3 f = d.forward();
        Vec3 side = new Vec3(f.z, 0, -f.x);
        Vec3 base = d.position();
        float up = UnderworldGateRenderer.raised(d, 0f);
        float open = UnderworldGateRenderer.doorsOpen(d, 0f);

        if (age == 0) {
            // The first tick: a wave rolls out and the ground shudders.
            VfxClient.wave(base.add(0, 0.06, 0), VfxClient.UP, 0.4f, 2.6f, 16, SMOKE)
                    .intensity(0.7f);
            CameraShake.add(base, 0.18f, 12);
        }

        // Doors rising: dust and smoke thrown out to the sides.
        if (up > 0f && up < 1f) {
            // The block half a block below the base is re-read on each call and supplies the dust
            // texture.
            BlockState ground = level.getBlockState(BlockPos.containing(base.x, base.y - 0.5,
                    base.z));
            for (int i = 0; i < VfxClient.n(3); i++) {
                Vec3 at = base.add(side.scale(VfxClient.rf(-1.7f, 1.7f)))
                        .add(f.scale(VfxClient.rf(-1.2f, 0.7f))).add(0, 0.1, 0);
                // Block dust is added only when that block is not air; the smoke below is drawn
                // either way.
                if (!ground.isAir()) {
                    level.addParticle(new BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.BLOCK, ground),
                            at.x, at.y, at.z, 0, 0.15, 0);
                }
                if (VfxClient.R.nextInt(3) == 0) {
                    smoke(at, PALE_SMOKE, 0.3f, 0.8f)
                            .vel(side.scale(VfxClient.rf(-0.02f, 0.02f)).add(0, 0.03, 0)).spawn();
                }
            }
            if (VfxClient.R.nextInt(3) == 0) {
                level.addParticle(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                        base.x + side.x * VfxClient.rf(-1.4f, 1.4f), base.y + 0.1,
                        base.z + side.z * VfxClient.rf(-1.4f, 1.4f), 0, 0.02, 0);
            }
        }

        // Doors opening: wisps and soul light drift out of the doorway.
        if (open > 0.3f) {
            // Once the doors are more than 0.3 open, one wisp per call drifts out along forward,
            // and a soul particle is added every 8 ticks.
            Vec3 at = base.add(side.scale(VfxClient.rf(-0.8f, 0.8f))).add(0, VfxClient.rf(0.4f, 2.8f), 0)
                    .add(f.scale(0.1));
            wisp(at, VfxClient.rf(0.6f, 0.9f)).vel(f.scale(VfxClient.rf(0.02f, 0.045f))
                    .add(0, VfxClient.rf(0f, 0.01f), 0)).life(24 + VfxClient.R.nextInt(10)).spawn();
            if (age % 8 == 0) {
                Vec3 s = base.add(side.scale(VfxClient.rf(-0.6f, 0.6f))).add(0, VfxClient.rf(0.6f, 2.2f), 0);
                level.addParticle(net.minecraft.core.particles.ParticleTypes.SOUL, s.x, s.y, s.z,
                        f.x * 0.03, 0.02, f.z * 0.03);
            }
        }

        // Mostly raised: low smoke drifting out in front.
        if (up > 0.5f && age % 2 == 0) {
            Vec3 at = base.add(side.scale(VfxClient.rf(-1.1f, 1.1f)))
                    .add(f.scale(VfxClient.rf(0.2f, 0.7f))).add(0, 0.3, 0);
            // The smoke colour switches once the doors are more than 0.3 open, and its alpha grows
            // from 0.35 to 0.5 as they open.
            smoke(at, open > 0.3f ? 0x1E3A30 : SMOKE, 0.35f + 0.15f * open, 1f)
                    .vel(f.scale(VfxClient.rf(0.005f, 0.025f))
                            .add(side.scale(VfxClient.rf(-0.01f, 0.01f)))).spawn();
        }
    }

    /** Six arms reach out of a doorway toward nearby living entities, or claw at the air when there
     *  are none; they extend, then draw back. */
    static void doorArms(Vec3 center, Vec3 facing, int ticks) {
        // A zero facing falls back to +z. side is horizontal and perpendicular to out.
        Vec3 out = facing.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : facing.normalize();
        Vec3 side = new Vec3(-out.z, 0, out.x);
        int arms = 6;
        double[] phase = new double[arms];
        Vec3[] roots = new Vec3[arms];
        for (int i = 0; i < arms; i++) {
            phase[i] = VfxClient.R.nextDouble() * TAU;
            // The six roots spread evenly across the doorway from −0.55 to +0.55, 0.22 apart.
            double sx = ((double) i / (arms - 1) - 0.5) * 1.1; // a crowded doorway, not a fan
            // sy − 1 recentres each root's height around center.
            double sy = 0.25 + VfxClient.R.nextDouble() * 1.5;
            roots[i] = center.add(side.scale(sx)).add(0, sy - 1, 0).add(out.scale(0.1));
        }
        WorldFx.Disc maw = new WorldFx.Disc(WorldFx.circle("thorn"),
                center.add(out.scale(0.05)), out, 1.4f, ticks).grow(0.4f, 1.4f).spin(0.03f);
        maw.color(GREY).fade(4, 0.2f).intensity(0.55f);
        WorldFx.add(maw);
        VfxClient.flare(center, 2.4f, 10, TEAL).intensity(0.6f);

        final int total = ticks + 10;
        WorldFx.emit(total, age -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return false;
            // ext eases out over 12 ticks: age 6 gives t = 0.5 and ext = 0.75. After ticks it
            // shrinks linearly to 0 over 10 ticks.
            float ext = Mth.clamp(age / 12f, 0f, 1f);
            ext = 1f - (1f - ext) * (1f - ext);
            if (age > ticks) ext *= 1f - (age - ticks) / 10f;
            // Only even ages draw, and the entity search below also runs only on those ages.
            if (age % 2 != 0) return true;
            // Searches a cube 6 blocks out from the centre in each direction for living,
            // non-spectator entities, again on every drawn tick.
            List<LivingEntity> prey = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(6), x -> x.isAlive() && !x.isSpectator());
            for (int i = 0; i < arms; i++) {
                Vec3 root = roots[i];
                // No prey: clawing at the air just past the doorway, swaying.
                double sway = Math.sin(age * 0.15 + phase[i]);
                final Vec3 reachTo;
                if (!prey.isEmpty()) {
                    // Arms are shared round-robin by i % count: with four prey, arms 4 and 5 reach
                    // for the first two again, and with a single prey all six reach it.
                    LivingEntity x = prey.get(i % prey.size());
                    reachTo = lerpPos(x, 0f).add(0, x.getBbHeight() * 0.5, 0);
                } else {
                    reachTo = root.add(out.scale(4.2)).add(side.scale(sway * 1.2))
                            .add(0, Math.cos(age * 0.11 + phase[i]) * 0.6, 0);
                }
                Vec3 span = reachTo.subtract(root);
                // Arm length is capped at 5.5 and scaled by ext; an arm shorter than 0.2 is
                // skipped for that tick.
                double len = Math.min(5.5, span.length()) * ext;
                if (len < 0.2) continue;
                Vec3 dir = span.normalize();
                Vec3 bendAxis = dir.cross(VfxClient.UP).normalize();
                if (!Double.isFinite(bendAxis.x)) bendAxis = side;
                // At least 5 segments, one every 0.24, so a 4.8-block arm gets 20.
                int segs = Math.max(5, (int) (len / 0.24));
                Vec3 hand = root;
                for (int k = 1; k <= segs; k++) {
                    double t = (double) k / segs;
                    // Sideways writhe plus an elbow arc that lifts the middle.
                    double wob = Math.sin(t * 7 + age * 0.25 + phase[i]) * 0.08 * t;
                    double elbow = Math.sin(t * Math.PI) * 0.35 * (0.6 + 0.4 * sway);
                    hand = root.add(dir.scale(len * t)).add(bendAxis.scale(wob)).add(0, elbow, 0);
                    // The last tenth of the arm is bone, and every fourth segment before it is
                    // grey.
                    int col = t > 0.9 ? BONE : k % 4 == 0 ? GREY : TEAL;
                    VfxClient.styled(Kind.MOTE, hand, col, t > 0.9 ? 0.75f : 0.62f - (float) t * 0.12f)
                            .life(3).spawn();
                }
                // The hand: five knuckles and fingertips that open and close.
                float grip = (float) (0.5 + 0.5 * Math.sin(age * 0.2 + phase[i]));
                // up is perpendicular to both the arm and bendAxis. The five knuckles sit 0.07
                // apart along bendAxis, and f = 2 is moved down as a thumb. As grip rises, each
                // tip shortens and curls 0.12 · grip along −up.
                Vec3 up = dir.cross(bendAxis).normalize();
                for (int f = -2; f <= 2; f++) {
                    Vec3 spread = bendAxis.scale(f * 0.07).add(up.scale(f == 2 ? -0.08 : 0.05));
                    Vec3 knuckle = hand.add(dir.scale(0.12)).add(spread);
                    Vec3 tip = knuckle.add(dir.scale(0.16 * (1 - grip * 0.5))).add(up.scale(-0.12 * grip));
                    VfxClient.styled(Kind.MOTE, knuckle, BONE, 0.42f).life(3).spawn();
                    VfxClient.styled(Kind.TWINKLE, tip, BONE, 0.45f).life(3).spawn();
                }
                // Every 6 ticks a wisp leaves the hand and drifts back along the arm.
                if (age % 6 == 0) {
                    wisp(hand, 0.6f).vel(dir.scale(-0.03)).life(12).spawn();
                }
            }
            if (age % 4 == 0) smoke(center.add(side.scale(VfxClient.rf(-0.6f, 0.6f)))
                    .add(0, VfxClient.rf(-0.9f, 0.9f), 0).add(out.scale(0.2)), SMOKE, 0.4f, 0.8f)
                    .vel(out.scale(0.02)).spawn();
            return true;
        });
    }

    /** A rune and a pillar of light marking a remembered position, with rising wisps. */
    static void lastPosition(Vec3 feet, int ticks) {
        // A one-shot setup: a rune, a wide 14-block pillar and a thin 9-block core, all living for
        // ticks, followed by an emitter that only adds ambient particles.
        Vec3 g = feet.add(0, 0.04, 0);
        WorldFx.Disc rune = new WorldFx.Disc(WorldFx.circle("thorn"), g, VfxClient.UP, 1.1f, ticks)
                .grow(0.3f, 1.1f).spin(0.03f);
        rune.color(GREY).fade(6, 0.15f).intensity(0.75f);
        WorldFx.add(rune);
        WorldFx.Beam pillar = new WorldFx.Beam(g, g.add(0, 14, 0), 0.32f, ticks).core(BONE)
                .extend(10f).flicker(0.12f);
        pillar.color(TEAL).fade(6, 0.15f).intensity(0.55f);
        WorldFx.add(pillar);
        WorldFx.Beam core = new WorldFx.Beam(g, g.add(0, 9, 0), 0.08f, ticks).core(0xFFFFFF)
                .extend(8f).flicker(0.25f);
        core.color(BONE).fade(6, 0.15f).intensity(0.7f);
        WorldFx.add(core);
        VfxClient.wave(g, VfxClient.UP, 0.2f, 2.5f, 16, TEAL).intensity(0.8f);
        // A fresh ground wave every 20 ticks. Wisps are drawn every 3 ticks at angle 0.4 · age, so
        // each new one sits 1.2 radians further round a 0.45 circle.
        WorldFx.emit(ticks, age -> {
            if (age % 20 == 0) {
                VfxClient.wave(g.add(0, 0.02, 0), VfxClient.UP, 0.3f, 1.8f, 14, TEAL)
                        .intensity(0.45f);
            }
            if (age % 3 == 0) {
                double a = age * 0.4;
                wisp(g.add(Math.cos(a) * 0.45, 0.1, Math.sin(a) * 0.45), 0.7f)
                        .vel(0, VfxClient.rf(0.06f, 0.12f), 0).life(30).spawn();
            }
            if (age % 9 == 0) {
                smoke(g.add(rndDisc(0.7)), PALE_SMOKE, 0.22f, 0.7f).vel(0, 0.01, 0).spawn();
            }
            return true;
        });
    }

    /** A short thread of soul light from the caster toward the killer, and a mark over the killer
     *  when it is within 64 blocks. */
    static void killerTrail(Entity caster, Vec3 from, Vec3 killer) {
        // The trail starts 1.1 above the caster's previous-tick position, or above from when there
        // is no caster.
        Vec3 start = (caster != null ? lerpPos(caster, 0f) : from).add(0, 1.1, 0);
        Vec3 d = killer.subtract(start);
        // A killer less than 1 block from the start draws nothing at all, not even the mark.
        if (d.lengthSqr() < 1) return;
        Vec3 dir = d.normalize();
        Vec3 side = new Vec3(-dir.z, 0, dir.x).normalize();
        WorldFx.emit(14, age -> {
            // The head moves 0.25 per tick from 0.8 out, and returning false at age 13 stops it
            // there, 4.05 from the start, however far the killer is.
            double t = 0.8 + age * 0.25;
            Vec3 at = start.add(dir.scale(t));
            VfxClient.styled(Kind.TWINKLE, at, BONE, 0.7f).life(10).spawn();
            if (age % 3 == 0) {
                for (int k = 1; k <= 2; k++) {
                    VfxClient.styled(Kind.MOTE, at.subtract(dir.scale(0.12 * k)).add(side.scale(0.1 * k)),
                            TEAL, 0.55f).life(10).spawn();
                    VfxClient.styled(Kind.MOTE, at.subtract(dir.scale(0.12 * k)).subtract(side.scale(0.1 * k)),
                            TEAL, 0.55f).life(10).spawn();
                }
            }
            return age < 13;
        });
        // The mark over the killer is added only when it is within 64 blocks of the start.
        if (d.length() < 64) {
            Vec3 top = killer.add(0, 1.4, 0);
            WorldFx.Flare mark = new WorldFx.Flare(top, 0.7f, 20).curve(1f, 0.8f)
                    .texture(WorldFx.circle("thorn"));
            mark.color(TEAL).fade(3, 0.4f).intensity(0.8f);
            WorldFx.add(mark);
            for (int i = 0; i < VfxClient.n(3); i++) {
                VfxClient.styled(Kind.MOTE, top.add(VfxClient.rndUnit().scale(0.2)), BONE, 0.6f)
                        .vel(0, -0.04, 0).life(14).spawn();
            }
        }
    }

    /** A body raised: a grave rune, ground dust and wisps spiralling up it, then a glow at the head. */
    static void raise(Entity e, Vec3 feet, float h) {
        // The grave rune lasts 30 ticks; the emitter below adds the head glow at age 12.
        Vec3 g = feet.add(0, 0.05, 0);
        WorldFx.Disc grave = new WorldFx.Disc(WorldFx.circle("thorn"), g, VfxClient.UP, 1.2f, 30)
                .grow(0.2f, 1.2f).spin(-0.04f);
        grave.color(GREY).fade(2, 0.4f).intensity(0.75f);
        WorldFx.add(grave);
        VfxClient.wave(g.add(0, 0.02, 0), VfxClient.UP, 0.2f, 2f, 12, TEAL).intensity(0.8f);
        // Ground dust uses the block below the feet and is skipped with no level or over air.
        BlockState ground = Minecraft.getInstance().level == null ? null
                : Minecraft.getInstance().level.getBlockState(BlockPos.containing(feet).below());
        if (ground != null && !ground.isAir()) {
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, ground);
            for (int i = 0; i < VfxClient.n(18); i++) {
                Vec3 v = VfxClient.rndUnit();
                Minecraft.getInstance().level.addParticle(dust, feet.x + v.x * 0.5, feet.y + 0.1,
                        feet.z + v.z * 0.5, v.x * 0.12, 0.18 + VfxClient.R.nextDouble() * 0.15, v.z * 0.12);
            }
        }
        for (int i = 0; i < VfxClient.n(8); i++) {
            smoke(g.add(rndDisc(0.6)), SMOKE, 0.45f, 0.8f).vel(0, 0.02, 0).spawn();
        }
        for (int i = 0, n = VfxClient.n(16); i < n; i++) {
            wisp(g, 0.85f).orbit(g, 0.45, TAU * i / n, 0.3, -0.004, h / 22.0).life(22).spawn();
        }
        WorldFx.emit(20, age -> {
            // base follows a living entity and otherwise stays at feet; bone motes fall from
            // heights across the whole body every 3 ticks.
            Vec3 base = e != null && e.isAlive() ? lerpPos(e, 0f) : feet;
            if (age == 12) {
                Vec3 head = base.add(0, h * 0.9, 0);
                VfxClient.flare(head, 0.9f, 8, TEAL).intensity(0.8f);
                VfxClient.flare(head, 0.3f, 6, BONE).occlusion(0.6f);
            }
            if (age % 3 == 0) {
                VfxClient.styled(Kind.MOTE, base.add(rndDisc(0.4))
                        .add(0, h * VfxClient.R.nextDouble(), 0), BONE, 0.6f).gravity(0.05f).life(18).spawn();
            }
            return true;
        });
    }

    /** Pale motes converge on a point, then flash where the entity stands. */
    static void paleGirl(Entity e, Vec3 at) {
        // Pale colours local to this effect.
        final int pearl = 0xDDEFF0, paleVio = 0xDCE6E4;
        Vec3 c = at.add(0, 0.4, 0);
        for (int i = 0; i < VfxClient.n(18); i++) {
            Vec3 from = c.add(VfxClient.rndUnit().scale(1.4));
            VfxClient.styled(i % 3 == 0 ? Kind.TWINKLE : Kind.MOTE, from,
                    i % 2 == 0 ? BONE : pearl, 0.7f).home(c).life(14).spawn();
        }
        for (int i = 0; i < VfxClient.n(5); i++) {
            smoke(c.add(VfxClient.rndUnit().scale(0.5)), paleVio, 0.2f, 0.6f)
                    .vel(VfxClient.rndUnit().scale(0.01)).spawn();
        }
        WorldFx.emit(16, age -> {
            // Only age 12 does anything: the flash goes 0.45 above a living entity, or at the
            // convergence point otherwise, and returning false ends the emitter.
            if (age != 12) return true;
            Vec3 p = e != null && e.isAlive() ? lerpPos(e, 0f).add(0, 0.45, 0) : c;
            VfxClient.flare(p, 1.2f, 10, 0xEAF6F2).intensity(0.7f).occlusion(0.3f);
            VfxClient.flare(p, 1.8f, 12, TEAL).curve(1.2f, 0.3f).texture(WorldFx.RING)
                    .intensity(0.5f);
            return false;
        });
    }

    /**
     * Looked up once when the class loads. IMPRINT is used by undying, leftHand, ripSoul and the
     * endpoint pair; SEAL is used by seal, rightHand and pallor.
     */
    static final ResourceLocation IMPRINT = WorldFx.circle("death_imprint");
    static final ResourceLocation SEAL = WorldFx.circle("death_seal");

    /** Fog closes in on the chest and flashes; then {@code marks} runes spiral in and settle there
     *  as brands. */
    static void undying(Entity e, Vec3 feet, int marks) {
        // Without an entity, the body height defaults to 1.8.
        double h = e != null ? e.getBbHeight() : 1.8;
        Vec3 g = feet.add(0, 0.05, 0);

        // The fog: smoke and wisps drawn in toward the chest.
        for (int i = 0; i < VfxClient.n(26); i++) {
            // Fog starts 2.2 to 3.6 out, with the vertical part squashed to 0.4 before normalising
            // so it comes mostly from the sides. It is lifted to some height on the body and homes
            // on 0.55 of the height; every third particle is smoke.
            Vec3 from = g.add(VfxClient.rndUnit().multiply(1, 0.4, 1).normalize().scale(VfxClient.rf(2.2f, 3.6f)))
                    .add(0, VfxClient.R.nextDouble() * h, 0);
            (i % 3 == 0 ? smoke(from, SMOKE, 0.5f, 0.9f) : wisp(from, 0.9f))
                    .home(g.add(0, h * 0.55, 0)).life(8 + VfxClient.R.nextInt(3)).spawn();
        }
        // The seal on the ground: an imprint stamped under the feet.
        WorldFx.Disc rune = new WorldFx.Disc(IMPRINT, g, VfxClient.UP, 2.6f, 46)
                .grow(0.5f, 2.6f).spin(0.035f);
        rune.color(GREY).fade(3, 0.35f).intensity(0.85f);
        WorldFx.add(rune);
        WorldFx.Disc under = new WorldFx.Disc(WorldFx.circle("thorn"), g.add(0, 0.01, 0),
                VfxClient.UP, 3.4f, 40).grow(3.4f, 1.6f).spin(-0.05f);
        under.color(TEAL).fade(2, 0.4f).intensity(0.45f);
        WorldFx.add(under);

        // The marks spiral in onto the chest and are branded there at brandAt.
        final int brandAt = 34;
        final double a0 = VfxClient.R.nextDouble() * TAU;
        // Runs brandAt + 64 = 98 ticks, so after the brands settle at age 34, the ambient wisps
        // and halos go on until age 97.
        WorldFx.emit(brandAt + 64, age -> {
            Vec3 base = e != null && e.isAlive() ? lerpPos(e, 0f) : feet;
            Vec3 chest = base.add(0, h * 0.62, 0);

            // The flash at age 8 happens once, at the entity's position at that moment.
            if (age == 8) {
                // Chest flash, ground waves and a column of light.
                VfxClient.flare(chest, 2.6f, 9, BONE).occlusion(0.8f);
                VfxClient.flare(chest, 4.2f, 14, TEAL).curve(0.3f, 1.4f).texture(WorldFx.RING).intensity(0.9f);
                VfxClient.wave(base.add(0, 0.06, 0), VfxClient.UP, 0.3f, 5.5f, 18, TEAL).intensity(0.9f);
                VfxClient.wave(base.add(0, 0.07, 0), VfxClient.UP, 0.2f, 3.2f, 14, BONE).intensity(0.6f);
                WorldFx.Beam column = new WorldFx.Beam(base, base.add(0, 7, 0), 0.55f, 20)
                        .core(BONE).extend(6f).flicker(0.2f);
                column.color(TEAL).fade(1, 0.5f).intensity(0.7f);
                WorldFx.add(column);
                for (int j = 0; j < VfxClient.n(20); j++) {
                    VfxClient.styled(Kind.SHARD, chest, j % 3 == 0 ? GREY : BONE, 1f)
                            .vel(VfxClient.rndUnit().scale(VfxClient.rf(0.12f, 0.32f))).gravity(0.03f).spawn();
                }
                int nw = VfxClient.n(22);
                for (int j = 0; j < nw; j++) {
                    wisp(base, 1f).orbit(base, 0.7, TAU * j / nw, 0.26, 0.02, h / 14.0).life(24).spawn();
                }
                for (int j = 0; j < VfxClient.n(8); j++) {
                    smoke(base.add(rndDisc(1.2)), PALE_SMOKE, 0.35f, 1.1f)
                            .vel(VfxClient.rndUnit().multiply(1, 0, 1).scale(0.05)).spawn();
                }
                CameraShake.add(base, 0.35f, 12);
            }

            // Marks spiral in over ages 9 to 34, with t running from 1/26 to 1. At t = 0.5 the
            // radius is 1.15 · 0.75 + 0.25 = 1.1125, and at t = 1 it is 0.25. Each mark is a
            // 2-tick flare re-added every tick, so it appears to move.
            if (marks > 0 && age > 8 && age <= brandAt) {
                float t = (float) (age - 8) / (brandAt - 8);
                for (int m = 0; m < marks; m++) {
                    double a = a0 + TAU * m / marks + age * 0.22;
                    double rr = 1.15 * (1f - t * t) + 0.25; // spiral tightening onto the chest
                    Vec3 at = chest.add(Math.cos(a) * rr, Math.sin(age * 0.3 + m) * 0.08, Math.sin(a) * rr);
                    WorldFx.Flare mark = new WorldFx.Flare(at, 0.5f - 0.15f * t, 2)
                            .texture(IMPRINT);
                    mark.color(m == marks - 1 ? TEAL : BONE).fade(0, 0f).intensity(0.95f);
                    WorldFx.add(mark);
                    if (age % 2 == 0) {
                        VfxClient.styled(Kind.TWINKLE, at, m == marks - 1 ? TEAL : BONE, 0.5f)
                                .life(6).spawn();
                    }
                }
            }
            // At age 34 each brand becomes a 60-tick following flare at its own chest slot. With 3
            // marks, the x offsets are −0.13, 0 and +0.13, each mark is 0.04 higher than the one
            // before, and the last mark is teal.
            if (marks > 0 && age == brandAt) {
                // Settle: each brand becomes a still rune at its chest slot, following the body.
                for (int m = 0; m < marks; m++) {
                    Vec3 off = new Vec3(0.13 * (m - (marks - 1) / 2.0), h * 0.62 + 0.04 * m, 0);
                    WorldFx.Flare brand = new WorldFx.Flare(base.add(off), 0.34f, 60)
                            .curve(1.4f, 1f).texture(IMPRINT);
                    brand.color(m == marks - 1 ? TEAL : GREY).fade(2, 0.5f).intensity(0.6f)
                            .follow(e, off);
                    WorldFx.add(brand);
                }
                VfxClient.flare(chest, 1.6f, 8, BONE).occlusion(0.7f);
                VfxClient.flare(chest, 2.2f, 10, GREY).curve(1.5f, 0.3f).texture(IMPRINT).intensity(0.8f);
                CameraShake.add(chest, 0.2f, 6);
            }

            // After the flash, ambient wisps come every 4 ticks and a ground halo every 16.
            if (age > 8 && age % 4 == 0) {
                wisp(base.add(rndDisc(0.5)).add(0, VfxClient.R.nextDouble() * h, 0), 0.6f)
                        .orbit(base, 0.55, VfxClient.R.nextDouble() * TAU, 0.18, 0, 0.03).life(14).spawn();
            }
            if (age > 8 && age % 16 == 0) {
                WorldFx.Disc halo = new WorldFx.Disc(WorldFx.RING, base.add(0, 0.08, 0),
                        VfxClient.UP, 1.1f, 12).grow(0.6f, 1.2f);
                halo.color(TEAL).fade(1, 0.6f).intensity(0.35f);
                WorldFx.add(halo);
            }
            return true;
        });
    }

    /** Sealing: chains draw in to a point and a lock rune sets. Unsealing: the seal bursts apart
     *  into shards and wisps. */
    static void seal(Vec3 at, Vec3 look, boolean sealing) {
        // A zero look vector falls back to +z. u and v span the plane of the seal, with the
        // reference vector switched when n is near vertical.
        Vec3 n = look.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : look.normalize();
        Vec3 u = n.cross(Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : VfxClient.UP).normalize();
        Vec3 v = n.cross(u).normalize();
        if (sealing) {
            WorldFx.Disc glyph = new WorldFx.Disc(SEAL, at, n, 0.35f, 26).grow(1.7f, 0.35f).spin(0.14f);
            glyph.color(BONE).fade(2, 0.25f).intensity(0.95f);
            WorldFx.add(glyph);
            WorldFx.Disc ring = new WorldFx.Disc(WorldFx.RING, at, n, 0.3f, 22).grow(2.2f, 0.3f);
            ring.color(TEAL).fade(1, 0.3f).intensity(0.7f);
            WorldFx.add(ring);
            VfxClient.flare(at, 1.0f, 10, TEAL).intensity(0.6f);
            // Four chain ends 1.4 out along ±u and ±v, drawn in toward the centre.
            Vec3[] ends = { u.scale(1.4), u.scale(-1.4), v.scale(1.4), v.scale(-1.4) };
            WorldFx.emit(48, age -> {
                // reach goes from 0 at age 4 to 1 at age 16. The chains are drawn on even ages
                // from 4 to 24 with alpha 1 until 18, then fading to 0 at 24; age 21 gives 0.5.
                float reach = Mth.clamp((age - 4) / 12f, 0f, 1f);
                if (age >= 4 && age <= 24 && age % 2 == 0) {
                    for (Vec3 end : ends) link(at.add(end), at, reach, age, 1f - Math.max(0, age - 18) / 6f);
                }
                if (age % 3 == 0 && age < 20) {
                    for (int j = 0; j < VfxClient.n(4); j++) {
                        wisp(at.add(VfxClient.rndUnit().scale(1.2)), 0.6f).home(at).life(8).spawn();
                    }
                }
                // The lock rune sets at age 22 and lasts 26 ticks; after that only sparse twinkles
                // follow until the 48-tick emitter ends.
                if (age == 22) {
                    VfxClient.flare(at, 1.4f, 7, BONE).occlusion(0.7f);
                    VfxClient.flare(at, 2f, 10, TEAL).curve(1.5f, 0.2f).texture(WorldFx.RING).intensity(0.8f);
                    WorldFx.Flare lock = new WorldFx.Flare(at, 0.42f, 26).curve(1.3f, 1f).texture(SEAL);
                    lock.color(TEAL).fade(2, 0.5f).intensity(0.85f);
                    WorldFx.add(lock);
                    CameraShake.add(at, 0.12f, 5);
                }
                if (age > 22 && age % 4 == 0) {
                    VfxClient.styled(Kind.TWINKLE, at.add(VfxClient.rndUnit().scale(0.18)), BONE, 0.5f).life(8).spawn();
                }
                return true;
            });
        } else {
            // The unsealing branch is one-shot: the glyph spins the opposite way, and the shards
            // fly within the seal's plane along combinations of u and v.
            WorldFx.Disc glyph = new WorldFx.Disc(SEAL, at, n, 2.4f, 16).grow(0.4f, 2.4f).spin(-0.3f);
            glyph.color(GREY).fade(1, 0.6f).intensity(0.85f);
            WorldFx.add(glyph);
            VfxClient.flare(at, 1.6f, 6, BONE).occlusion(0.7f);
            VfxClient.flare(at, 2.6f, 10, TEAL).curve(0.2f, 1.3f).texture(WorldFx.RING).intensity(0.8f);
            for (int i = 0; i < VfxClient.n(18); i++) {
                Vec3 d = u.scale(VfxClient.rf(-1, 1)).add(v.scale(VfxClient.rf(-1, 1))).normalize();
                VfxClient.styled(Kind.SHARD, at, i % 2 == 0 ? BONE : GREY, 0.9f)
                        .vel(d.scale(VfxClient.rf(0.1f, 0.26f))).gravity(0.04f).spawn();
            }
            for (int i = 0; i < VfxClient.n(10); i++) {
                wisp(at, 0.8f).vel(VfxClient.rndUnit().scale(0.04).add(0, 0.06, 0)).life(22).spawn();
            }
            CameraShake.add(at, 0.15f, 6);
        }
    }

    /** A withering wind spiralling out from the centre to radius r. */
    static void witheringWind(Vec3 center, float r) {
        Vec3 g = center.add(0, 0.06, 0);
        VfxClient.wave(g, VfxClient.UP, 0.4f, r * 1.1f, 20, PALE_SMOKE).intensity(0.8f);
        VfxClient.wave(g.add(0, 0.02, 0), VfxClient.UP, 0.2f, r * 0.8f, 16, FROST).intensity(0.55f);
        WorldFx.Disc gust = new WorldFx.Disc(WorldFx.circle("thorn"), g.add(0, 0.01, 0),
                VfxClient.UP, r, 30).grow(r * 0.3f, r).spin(0.16f);
        gust.color(GREY).fade(2, 0.5f).intensity(0.5f);
        WorldFx.add(gust);
        VfxClient.flare(center.add(0, 1, 0), 2.2f, 8, 0xEEF4F2).intensity(0.6f);
        CameraShake.add(center, 0.18f, 10);

        final int life = 34;
        WorldFx.emit(life, age -> {
            // t runs from 0 to 33/34. The existing comment describes the front's shape; with r =
            // 4, it starts at 0.8, is about 2.35 by age 8, and ends just short of 4.
            float t = (float) age / life;
            double rad = 0.8 + (r - 0.8) * Math.sqrt(t); // front races out fast, then holds the rim
            int arms = 3;
            // Three arms 120° apart, each adding a short run of particles 0.25 radians apart; the
            // whole pattern turns 0.45 radians per tick.
            for (int arm = 0; arm < arms; arm++) {
                for (int i = 0; i < VfxClient.n(3); i++) {
                    double a = TAU * arm / arms + age * 0.45 + i * 0.25; // swimming spiral
                    // The height band shrinks from 1.6 to 0.8 as t approaches 1.
                    Vec3 at = center.add(Math.cos(a) * rad, 0.3 + VfxClient.R.nextDouble() * 1.6 * (1 - t * 0.5),
                            Math.sin(a) * rad);
                    Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(0.22)
                            .add(Math.cos(a) * 0.08, 0, Math.sin(a) * 0.08); // billowing outward
                    // k == 0 gives smoke, k == 1 a white twinkle, and any other value a shard
                    // coloured frost for 2, bone for 3 and grey otherwise.
                    int k = VfxClient.R.nextInt(5);
                    if (k == 0) smoke(at, 0xDDE3E0, 0.22f, 0.9f).vel(tangent.scale(0.6)).spawn();
                    else if (k == 1) VfxClient.styled(Kind.TWINKLE, at, 0xFFFFFF, 0.6f).vel(tangent).life(10).spawn();
                    else VfxClient.styled(Kind.SHARD, at, k == 2 ? FROST : k == 3 ? BONE : GREY, 0.7f)
                            .vel(tangent).gravity(0.012f).spin(0.3f).life(22 + VfxClient.R.nextInt(10)).spawn();
                }
            }
            if (age % 6 == 0) wisp(center.add(rndDisc(rad)).add(0, 0.2, 0), 0.6f).vel(0, 0.03, 0).life(18).spawn();
            // In the second half, falling motes appear over the full radius from two blocks up.
            if (age > life / 2 && age % 2 == 0) {
                VfxClient.styled(Kind.MOTE, center.add(rndDisc(r)).add(0, 2 + VfxClient.R.nextDouble(), 0), PALE_SMOKE, 0.5f)
                        .vel(0, -0.03, 0).life(40).spawn();
            }
            return true;
        });
    }

    /** A faint cone of rays from the eye along {@code reach}, swept by a travelling ring. */
    static void cone(Vec3 eye, Vec3 reach, float degrees) {
        // A reach shorter than 1 block draws nothing.
        double range = reach.length();
        if (range < 1) return;
        Vec3 dir = reach.normalize();
        Vec3 u = dir.cross(Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : VfxClient.UP).normalize();
        Vec3 v = dir.cross(u).normalize();
        // degrees is the half-angle from the axis, clamped to 5 to 70. Its tangent is the cone's
        // radius per unit of distance: 30° gives 0.577, so at 10 blocks the edge is 5.77 from the
        // axis.
        double spread = Math.tan(Math.toRadians(Mth.clamp(degrees, 5f, 70f)));
        int rays = 10;
        // Ten edge rays, each a 12-tick beam from the eye to a point on the rim at full range.
        for (int k = 0; k < rays; k++) {
            double a = TAU * k / rays;
            Vec3 edge = dir.add(u.scale(Math.cos(a) * spread)).add(v.scale(Math.sin(a) * spread))
                    .normalize().scale(range);
            WorldFx.Beam ray = new WorldFx.Beam(eye, eye.add(edge), 0.025f, 12).core(BONE)
                    .extend(5f).flicker(0.3f);
            ray.color(GREY).fade(1, 0.6f).intensity(0.32f);
            WorldFx.add(ray);
        }
        VfxClient.flare(eye, 1f, 6, GREY).intensity(0.7f);
        WorldFx.emit(14, age -> {
            // The sweep reaches full range at age 13: with range 10, age 0 is at 0.71 and age 6 at
            // 5.
            double d = range * (age + 1) / 14.0;
            Vec3 c = eye.add(dir.scale(d));
            if (age % 2 == 0) {
                // The ring's radius d · spread matches the cone's edge at that distance. It is
                // grey until age 10, then teal.
                WorldFx.Disc sweep = new WorldFx.Disc(WorldFx.RING, c, dir, (float) (d * spread), 4);
                sweep.color(age < 10 ? GREY : TEAL).fade(0, 0.6f).intensity(0.28f);
                WorldFx.add(sweep);
            }
            // Particles are scattered inside the cross-section at this distance and pushed along
            // the axis.
            for (int i = 0; i < VfxClient.n(3); i++) {
                double a = VfxClient.R.nextDouble() * TAU;
                Vec3 at = c.add(u.scale(Math.cos(a) * d * spread * VfxClient.R.nextDouble()))
                        .add(v.scale(Math.sin(a) * d * spread * VfxClient.R.nextDouble()));
                VfxClient.styled(VfxClient.R.nextInt(3) == 0 ? Kind.TWINKLE : Kind.MOTE, at,
                        VfxClient.R.nextInt(3) == 0 ? TEAL : GREY, 0.5f).vel(dir.scale(0.08)).life(6).spawn();
            }
            return true;
        });
    }

    /** Grey ash and faint light settling on a body. */
    static void pall(Entity e, Vec3 at, float h) {
        // A one-shot puff with no emitter; without an entity it uses a 0.4 half-width around at.
        Vec3 base = e != null ? lerpPos(e, 0f) : at;
        double w = e != null ? e.getBbWidth() * 0.6 : 0.4;
        for (int i = 0; i < VfxClient.n(10); i++) {
            Vec3 p = base.add(VfxClient.rf((float) -w, (float) w), VfxClient.R.nextDouble() * h,
                    VfxClient.rf((float) -w, (float) w));
            VfxClient.styled(i % 3 == 0 ? Kind.SHARD : Kind.MOTE, p,
                    i % 2 == 0 ? PALE_SMOKE : GREY, 0.55f).vel(0, -0.01, 0).gravity(0.02f).life(18).spawn();
        }
        smoke(base.add(0, h * 0.5, 0), PALE_SMOKE, 0.2f, 0.7f).vel(0, 0.01, 0).spawn();
        wisp(base.add(0, h * 0.8, 0), 0.6f).vel(0, 0.05, 0).life(16).spawn();
        VfxClient.styled(Kind.SHARD, base.add(0, h * 0.6, 0), FROST, 0.6f)
                .vel(VfxClient.rndUnit().scale(0.04)).gravity(0.03f).life(14).spawn();
    }

    /** A skeletal hand drawn from particles: a palm cluster, four fingers and a thumb, each
     *  curling toward {@code palm} by {@code curl}. {@code skin} colours the bones and {@code tip}
     *  the knuckles and fingertips. */
    private static void bones(Vec3 wrist, Vec3 fwd, Vec3 palm, double s, float curl,
                              int skin, int tip, float alpha, int life) {
        // side is perpendicular to both fwd and palm. Each call spawns 48 particles: 8 for the
        // palm, then for each of the five digits a base twinkle, 6 motes and a tip twinkle. With a
        // 2-tick life, callers redraw it on every tick.
        Vec3 side = fwd.cross(palm).normalize();
        // The palm and wrist body.
        for (int i = 0; i < 4; i++) {
            // The palm is two rows of four columns, at (i − 1.5) · 0.11 · 0.8 · s across, with the
            // rows 0.18 · s apart along fwd.
            double across = (i - 1.5) * 0.11;
            Vec3 p = wrist.add(fwd.scale(0.08 * s)).add(side.scale(across * s * 0.8));
            VfxClient.styled(Kind.MOTE, p, skin, 0.7f).life(life).alpha(alpha * 0.8f).spawn();
            VfxClient.styled(Kind.MOTE, p.add(fwd.scale(0.18 * s)), skin, 0.75f).life(life)
                    .alpha(alpha * 0.85f).spawn();
        }
        // Four fingers and a thumb; each digit has three phalanges that bend together.
        double[] len = { 0.24, 0.17, 0.12 }; // proximal > middle > distal
        for (int f = 0; f < 5; f++) {
            boolean thumb = f == 4;
            // Finger spread widens toward the edges: f = 0 gives −0.202 and f = 1 gives −0.059.
            // The thumb's value of 0.26 is used only to tilt its direction, since its root is
            // placed separately at 0.2 · s.
            double across = thumb ? 0.26 : (f - 1.5) * 0.11 * (1 + 0.15 * Math.abs(f - 1.5));
            Vec3 at = thumb ? wrist.add(fwd.scale(0.1 * s)).add(side.scale(0.2 * s))
                    : wrist.add(fwd.scale(0.36 * s)).add(side.scale(across * s));
            Vec3 dir = thumb ? fwd.scale(0.55).add(side.scale(0.83)).normalize()
                    : fwd.add(side.scale(across * 0.6)).normalize();
            // The two middle fingers are 1.08 times longer, the outer two 0.92, and the thumb 0.8.
            double scale = thumb ? 0.8 : (f == 1 || f == 2 ? 1.08 : 0.92);
            VfxClient.styled(Kind.TWINKLE, at, tip, 0.55f).life(life).alpha(alpha).spawn();
            for (int k = 0; k < 3; k++) {
                double bend = curl * (k == 0 ? 0.75 : 1.05); // outer joints curl a touch more
                // Each phalanx turns dir further toward palm, so the bends add up: with curl 1, a
                // finger turns 0.75 + 1.05 + 1.05 = 2.85 radians in total. The blend is an exact
                // rotation only when palm is perpendicular to dir, and normalize keeps it a unit
                // vector.
                dir = dir.scale(Math.cos(bend)).add(palm.scale(Math.sin(bend))).normalize();
                Vec3 end = at.add(dir.scale(len[k] * s * scale));
                // Two motes per phalanx, at its midpoint and at its end.
                for (int d = 1; d <= 2; d++) {
                    VfxClient.styled(Kind.MOTE, at.lerp(end, d / 2.0), skin, 0.62f - k * 0.06f)
                            .life(life).alpha(alpha).spawn();
                }
                at = end;
            }
            VfxClient.styled(Kind.TWINKLE, at, tip, 0.5f).life(life).alpha(alpha).spawn();
        }
    }

    /** A giant bone hand closes and slams down on the target. {@code kind} 1 tears a soul beam out
     *  of the chest, 2 shatters into shards, anything else brands the chest; kinds other than 1 also
     *  leave a lingering brand and falling ash on the entity. */
    static void leftHand(Entity e, Vec3 feet, int kind) {
        double h = e != null ? e.getBbHeight() : 1.8;
        // For a 1.8-tall target, s = 1.53; anything shorter than about 1.53 tall still gets the
        // 1.3 floor.
        double s = Math.max(1.3, h * 0.85); // a hand much larger than its target
        double a = VfxClient.R.nextDouble() * TAU;
        // d is a horizontal unit direction at angle a. fwd mixes 0.45 of d with −0.9 vertical, so
        // the fingers point steeply down.
        Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
        // Fingers pointing mostly down and a little along d.
        Vec3 fwd = d.scale(0.45).add(0, -0.9, 0).normalize();
        // Palm normal, flipped so it never points along d.
        Vec3 side = d.cross(VfxClient.UP).normalize();
        Vec3 palmN = fwd.cross(side).normalize();
        if (palmN.dot(d) > 0) palmN = palmN.scale(-1);
        Vec3 inward = palmN;
        final int close = 10; // ticks to slam down
        // Warning rune where it lands.
        WorldFx.Disc sigil = new WorldFx.Disc(WorldFx.circle("thorn"), feet.add(0, 0.05, 0),
                VfxClient.UP, (float) s * 1.4f, close + 20).grow((float) s * 2.2f, (float) s * 0.9f).spin(-0.06f);
        sigil.color(GREY).fade(2, 0.4f).intensity(0.6f);
        WorldFx.add(sigil);
        // Runs close + 14 = 24 ticks. ease is an ease-out of the 10-tick close: age 5 gives 0.75.
        // The wrist drops by 0.7 · ease, and curl rises from 0.15 to 1.1.
        WorldFx.emit(close + 14, age -> {
            Vec3 base = e != null && e.isAlive() ? lerpPos(e, 0f) : feet;
            float t = Mth.clamp((float) age / close, 0f, 1f);
            float ease = 1f - (1f - t) * (1f - t);
            // The hand holds for 4 ticks after impact, then fades over 10; the last age, 23, is at
            // 0.1.
            float fade = age > close + 4 ? 1f - (age - close - 4) / 10f : 1f;
            // The hand: above and behind the target, dropping as it closes.
            Vec3 wrist = base.add(d.scale(-0.55 * s)).add(0, h + 1.5 - ease * 0.7, 0).subtract(inward.scale(0.2));
            bones(wrist, fwd, inward, s, 0.15f + ease * 0.95f, GREY,        // closing into a fist on impact
                  age < close ? BONE : TEAL, 0.9f * fade, 2);
            if (age % 2 == 0) smoke(wrist.add(VfxClient.rndUnit().scale(0.3 * s)), SMOKE, 0.4f * fade,
                    0.8f).vel(0, -0.02, 0).spawn();
            // Impact happens once, at the target's position at that moment; kind picks one of the
            // three outcomes below.
            if (age == close) {
                Vec3 chest = base.add(0, h * 0.6, 0);
                VfxClient.flare(chest, 1.6f, 6, GREY).occlusion(0.7f);
                VfxClient.wave(base.add(0, 0.06, 0), VfxClient.UP, 0.3f, (float) s * 2.4f, 14,
                        kind == 2 ? GREY : SMOKE).intensity(0.85f);
                for (int i = 0; i < VfxClient.n(14); i++) {
                    smoke(chest.add(VfxClient.rndUnit().scale(0.4)), SMOKE, 0.45f, 0.9f)
                            .vel(VfxClient.rndUnit().scale(0.05)).spawn();
                }
                if (kind == 1) {
                    // A soul beam torn from the chest to the hand, with wisps and a silhouette.
                    VfxClient.flare(chest, 3f, 10, BONE).occlusion(0.8f);
                    VfxClient.flare(chest, 4.2f, 14, TEAL).curve(0.3f, 1.5f).texture(WorldFx.RING).intensity(0.9f);
                    WorldFx.Beam soul = new WorldFx.Beam(chest, wrist, 0.35f, 14).core(BONE).extend(4f).flicker(0.3f);
                    soul.color(TEAL).fade(1, 0.5f).intensity(0.8f);
                    WorldFx.add(soul);
                    for (int i = 0; i < VfxClient.n(26); i++) {
                        wisp(chest.add(VfxClient.rndUnit().scale(0.5)), 0.9f).home(wrist).life(10 + VfxClient.R.nextInt(6)).spawn();
                    }
                    silhouette(base, (float) h);
                    CameraShake.add(base, 0.45f, 14);
                } else if (kind == 2) {
                    // A shatter of grey shards and a heavier shake.
                    VfxClient.flare(chest, 2.6f, 8, BONE).occlusion(0.7f);
                    VfxClient.flare(chest, 3.4f, 12, GREY).curve(0.4f, 1.4f).texture(IMPRINT).intensity(0.85f);
                    for (int i = 0; i < VfxClient.n(24); i++) {
                        VfxClient.styled(Kind.SHARD, chest, i % 3 == 0 ? BONE : GREY, 1f)
                                .vel(VfxClient.rndUnit().scale(VfxClient.rf(0.15f, 0.4f))).gravity(0.04f).spin(0.3f).spawn();
                    }
                    CameraShake.add(base, 0.3f, 10);
                } else {
                    // A brand flare on the chest and a light shake.
                    VfxClient.flare(chest, 1.8f, 10, GREY).curve(1.4f, 0.3f).texture(IMPRINT).intensity(0.85f);
                    CameraShake.add(base, 0.15f, 6);
                }
            }
            return true;
        });
        // Kinds other than 1 leave a brand and falling ash on the entity while it lives.
        if (kind != 1 && e != null) {
            // The brand lasts 200 ticks and follows the entity, while the ash emitter stops as
            // soon as the entity dies.
            final int ticks = 200;
            Vec3 off = new Vec3(0, h * 0.62, 0);
            WorldFx.Flare brand = new WorldFx.Flare(e.position().add(off), 0.42f, ticks).curve(1.3f, 1f).texture(IMPRINT);
            brand.color(GREY).fade(10, 0.15f).intensity(0.55f).follow(e, off);
            WorldFx.add(brand);
            double w = e.getBbWidth() * 0.6;
            WorldFx.emit(ticks, age -> {
                if (!e.isAlive()) return false;
                Vec3 b = lerpPos(e, 0f);
                if (age % 5 == 0) {
                    VfxClient.styled(age % 10 == 0 ? Kind.SHARD : Kind.MOTE,
                            b.add(VfxClient.rf((float) -w, (float) w), VfxClient.R.nextDouble() * h,
                                    VfxClient.rf((float) -w, (float) w)), age % 15 == 0 ? BONE : PALE_SMOKE, 0.5f)
                            .vel(0, -0.012, 0).gravity(0.015f).life(20).spawn();
                }
                if (age % 12 == 0) smoke(b.add(0, h * 0.5, 0), SMOKE, 0.3f, 0.7f).vel(0, 0.012, 0).spawn();
                return true;
            });
        }
    }

    /** A bone hand rises from the ground beside the target with wisps and a column of light; a chain
     *  links it to the caster when the caster stands apart, and {@code charged} leaves a seal on the
     *  chest. */
    static void rightHand(Entity e, Vec3 feet, Vec3 caster, boolean charged) {
        double h = e != null ? e.getBbHeight() : 1.8;
        // For a 1.8-tall target s = 1.35; the 1.2 floor applies below 1.6 tall.
        double s = Math.max(1.2, h * 0.75);
        // Direction toward the caster; a default when the caster stands on the target.
        Vec3 toward = caster.subtract(feet).multiply(1, 0, 1);
        // Within 0.5 block (squared distance under 0.25) the direction falls back to +z. other
        // needs more than 1 block, so a caster 0.5 to 1 block away sets the direction but gets no
        // chain.
        Vec3 d = toward.lengthSqr() < 0.25 ? new Vec3(0, 0, 1) : toward.normalize();
        boolean other = toward.lengthSqr() > 1;
        Vec3 g = feet.add(0, 0.05, 0);
        VfxClient.wave(g, VfxClient.UP, 0.2f, (float) s * 2.6f, 18, TEAL).intensity(0.8f);
        WorldFx.Disc bloom = new WorldFx.Disc(WorldFx.circle("thorn"), g.add(0, 0.01, 0), VfxClient.UP,
                (float) s * 1.6f, 44).grow(0.4f, (float) s * 1.6f).spin(0.03f);
        bloom.color(BONE).fade(4, 0.35f).intensity(0.55f);
        WorldFx.add(bloom);
        final int life = 40;
        WorldFx.emit(life, age -> {
            Vec3 base = e != null && e.isAlive() ? lerpPos(e, 0f) : feet;
            // The hand rises over 18 ticks with smoothstep easing, from 0.3 below the base to 0.55
            // · h above it; for h = 1.8 at age 9, ease is 0.5 and the wrist is at 0.345.
            float t = Mth.clamp(age / 18f, 0f, 1f);
            float ease = t * t * (3f - 2f * t);
            // Fades in over 4 ticks, holds, then fades out over 12 ticks after age 28.
            float fade = age > 28 ? 1f - (age - 28) / 12f : Math.min(1f, age / 4f);
            Vec3 wrist = base.add(d.scale(-0.5 * s)).add(0, -0.3 + ease * (h * 0.55 + 0.3), 0);
            // A loosely open palm facing up.
            bones(wrist, d, VfxClient.UP, s, 0.32f, BONE, TEAL, 0.95f * fade, 2);
            if (age % 2 == 0) {
                for (int i = 0; i < VfxClient.n(2); i++) {
                    wisp(base.add(rndDisc(0.7)), 0.85f).orbit(base, 0.65, VfxClient.R.nextDouble() * TAU, 0.22, -0.006, h / 22.0).life(22).spawn();
                }
            }
            // The chain is drawn on even ages up to 12 while other is set, reaching the chest
            // fully by age 8.
            if (other && age < 14 && age % 2 == 0) {
                link(caster.add(0, 1.3, 0), base.add(0, h * 0.6, 0), Math.min(1f, age / 8f), age, 0.8f);
            }
            // At age 16: a chest flash, a 5.5-block column and twinkles, plus, when charged, an
            // 80-tick seal that follows the entity.
            if (age == 16) {
                Vec3 chest = base.add(0, h * 0.62, 0);
                VfxClient.flare(chest, 2.2f, 10, BONE).occlusion(0.8f);
                VfxClient.flare(chest, 3.4f, 14, TEAL).curve(0.3f, 1.4f).texture(WorldFx.RING).intensity(0.8f);
                WorldFx.Beam column = new WorldFx.Beam(base, base.add(0, 5.5, 0), 0.45f, 22).core(BONE).extend(5f).flicker(0.15f);
                column.color(TEAL).fade(2, 0.5f).intensity(0.55f);
                WorldFx.add(column);
                for (int i = 0; i < VfxClient.n(16); i++) {
                    VfxClient.styled(Kind.TWINKLE, chest.add(VfxClient.rndUnit().scale(0.4)), i % 2 == 0 ? BONE : TEAL, 0.7f)
                            .vel(VfxClient.rndUnit().scale(0.06).add(0, 0.04, 0)).life(18).spawn();
                }
                if (charged) {
                    // A seal settling on the chest.
                    Vec3 off = new Vec3(0, h * 0.62, 0);
                    WorldFx.Flare mark = new WorldFx.Flare(base.add(off), 0.4f, 80).curve(1.6f, 1f).texture(SEAL);
                    mark.color(TEAL).fade(4, 0.4f).intensity(0.75f).follow(e, off);
                    WorldFx.add(mark);
                    VfxClient.flare(chest, 1.4f, 8, TEAL).curve(1.5f, 0.2f).texture(SEAL).intensity(0.9f);
                }
            }
            return true;
        });
    }

    /** A trail shed behind a moving player in palette colours ({@code pal[0]} motes, {@code pal[1]}
     *  glints), heavier the faster the player moves, with occasional wisps and smoke. */
    static void flightTrail(Player p, int[] pal) {
        // v is the player's displacement over the last tick.
        Vec3 v = new Vec3(p.getX() - p.xo, p.getY() - p.yo, p.getZ() - p.zo);
        // Emit rate scales with speed, capped; the fraction becomes a chance of one more.
        float rate = VfxClient.quality() * (0.3f + (float) Math.min(v.length(), 1.2) * 0.8f);
        int count = (int) rate + (VfxClient.R.nextFloat() < (rate - (int) rate) ? 1 : 0);
        Vec3 core = p.position().add(0, p.getBbHeight() * 0.45, 0);
        // pal must have at least one entry; a second one is optional and otherwise falls back to
        // BONE.
        int bone = pal.length > 1 ? pal[1] : BONE;
        for (int i = 0; i < count; i++) {
            // Shed a point behind the player, backward along the velocity with a little spill.
            Vec3 at = core.subtract(v.scale(VfxClient.R.nextDouble()))
                    .add(rndDisc(0.3)).add(0, VfxClient.rf(-0.55f, 0.4f), 0);
            boolean glint = VfxClient.R.nextInt(4) == 0;
            VfxClient.styled(glint ? Kind.TWINKLE : Kind.MOTE, at,
                    glint ? bone : pal[0], glint ? 0.5f : VfxClient.rf(0.6f, 0.85f))
                    .vel(v.scale(-0.05).add(0, 0.012, 0)).rise(0.0015f)
                    .life(16 + VfxClient.R.nextInt(12)).alpha(0.7f).spawn();
        }
        // A wisp and a faint smoke puff every few ticks, drifting back along the path.
        if (p.tickCount % 5 == 0 && VfxClient.R.nextFloat() < VfxClient.quality()) {
            wisp(core, 0.75f).orbit(core.subtract(v.scale(2)), 0.35, VfxClient.R.nextDouble() * TAU,
                    0.25, 0.01, 0.01).life(18).alpha(0.65f).spawn();
        }
        // A faint smoke puff every 8 ticks, also gated by quality.
        if (p.tickCount % 8 == 0 && VfxClient.R.nextFloat() < VfxClient.quality()) {
            smoke(core.subtract(v.scale(0.5)), PALE_SMOKE, 0.12f, 0.8f).vel(v.scale(-0.03)).spawn();
        }
    }

    /**
     * Texture for the domain's main seal disc.
     */
    static final ResourceLocation NATION_SEAL = WorldFx.circle("death_nation");

    /** A dome of death fog under a slowly turning seal, following the entity when there is one. It
     *  swells in, holds for {@code ticks}, then ebbs over 30 more. */
    static void nation(Entity e, Vec3 at, float r, int ticks) {
        // The seal and the smaller rune follow the entity when one is given; otherwise they stay
        // at the given point.
        Vec3 off = new Vec3(0, 0.06, 0);
        // The seal itself, turning slowly beneath the domain.
        WorldFx.Disc seal = new WorldFx.Disc(NATION_SEAL, at.add(off), VfxClient.UP, r,
                ticks).grow(r * 0.2f, r).spin(0.004f);
        seal.color(GREY).fade(10, 0.9f).intensity(0.55f);
        if (e != null) seal.follow(e, off);
        WorldFx.add(seal);
        // A second, smaller rune turning the other way beneath it.
        WorldFx.Disc under = new WorldFx.Disc(WorldFx.circle("thorn"), at.add(0, 0.05, 0),
                VfxClient.UP, r * 0.6f, ticks).grow(r * 0.1f, r * 0.6f).spin(-0.01f);
        under.color(TEAL).fade(10, 0.9f).intensity(0.3f);
        if (e != null) under.follow(e, new Vec3(0, 0.05, 0));
        WorldFx.add(under);
        // The fog rolling out across the ground.
        VfxClient.wave(at.add(0, 0.1, 0), VfxClient.UP, 0.5f, r * 1.15f, 24, PALE_SMOKE).intensity(0.9f);
        VfxClient.wave(at.add(0, 0.12, 0), VfxClient.UP, 0.3f, r, 20, TEAL).intensity(0.7f);
        VfxClient.flare(at.add(0, 1.2, 0), 3.5f, 12, BONE).occlusion(0.7f);
        CameraShake.add(at, 0.35f, 16);
        WorldFx.emit(ticks + 30, age -> {
            Vec3 c = e != null && e.isAlive() ? lerpPos(e, 0f) : at;
            // in ramps up over 20 ticks and out falls over the 30 ticks after ticks; k scales fog
            // density and alpha. With r = 8, rr is 3.2 at age 0, 6.8 at age 10 and 8 at age 20,
            // then shrinks with out during the ebb.
            float in = Mth.clamp(age / 20f, 0f, 1f);
            float out = age > ticks ? 1f - (age - ticks) / 30f : 1f;
            float k = in * out;
            double rr = r * (age > ticks ? out : (1 - (1 - in) * (1 - in) * 0.6)); // settles, then ebbs
            // Faint rings at several heights of the dome.
            if (age % 20 == 0 && age <= ticks) {
                for (double lat : new double[] { 0.18, 0.5, 0.8 }) {
                    double y = Math.sin(lat * Math.PI / 2) * rr;
                    double rRing = Math.cos(lat * Math.PI / 2) * rr;
                    WorldFx.Disc rib = new WorldFx.Disc(WorldFx.RING, c.add(0, y, 0),
                            VfxClient.UP, (float) rRing, 22);
                    rib.color(lat > 0.7 ? BONE : TEAL).fade(4, 0.6f).intensity(0.12f * k);
                    if (e != null) rib.follow(e, new Vec3(0, y, 0));
                    WorldFx.add(rib);
                }
            }
            // Fog and motes scattered over the dome's shell.
            for (int i = 0; i < VfxClient.n(5 * k); i++) {
                double a = VfxClient.R.nextDouble() * TAU;
                double lat = Math.asin(VfxClient.R.nextDouble());
                Vec3 shell = c.add(Math.cos(a) * Math.cos(lat) * rr, Math.sin(lat) * rr,
                        Math.sin(a) * Math.cos(lat) * rr);
                if (VfxClient.R.nextInt(4) == 0) {
                    VfxClient.styled(Kind.MOTE, shell, VfxClient.R.nextInt(3) == 0 ? BONE : TEAL, 0.5f)
                            .vel(0, 0.012, 0).life(26).alpha(0.6f * k).spawn();
                } else {
                    smoke(shell, VfxClient.R.nextBoolean() ? PALE_SMOKE : 0xC8CEC8, 0.12f * k, 1.4f)
                            .vel(-Math.sin(a) * 0.01, 0.003, Math.cos(a) * 0.01).spawn();
                }
            }
            // Low fog and motes on the floor of the domain.
            if (age % 2 == 0 && age <= ticks) {
                Vec3 g = c.add(rndDisc(rr * 0.95));
                smoke(g.add(0, 0.3, 0), age % 4 == 0 ? PALE_SMOKE : SMOKE, 0.2f * k, 1.3f)
                        .vel(VfxClient.rf(-0.01f, 0.01f), 0.002, VfxClient.rf(-0.01f, 0.01f)).spawn();
                VfxClient.styled(Kind.MOTE, c.add(rndDisc(rr)).add(0, 0.08, 0), GREY, 0.45f)
                        .life(30).alpha(0.5f * k).spawn();
            }
            // Ash falling from high in the dome.
            if (age % 3 == 0 && age <= ticks) {
                VfxClient.styled(VfxClient.R.nextInt(3) == 0 ? Kind.SHARD : Kind.MOTE,
                        c.add(rndDisc(rr * 0.9)).add(0, rr * 0.6 + VfxClient.R.nextDouble() * 2, 0),
                        VfxClient.R.nextBoolean() ? 0xDCDDD8 : PALE_SMOKE, 0.5f)
                        .vel(0, -0.04, 0).spin(0.1f).life(50).alpha(k).spawn();
            }
            // Wisps rising from the ground here and there.
            if (age % 8 == 0 && age <= ticks) {
                Vec3 g = c.add(rndDisc(rr * 0.8)).add(0, 0.2, 0);
                wisp(g, 0.85f).orbit(g, 0.3, VfxClient.R.nextDouble() * TAU, 0.2, 0, 0.06).life(34).alpha(k).spawn();
                VfxClient.styled(Kind.TWINKLE, g, BONE, 0.5f).vel(0, 0.05, 0).life(16).alpha(k).spawn();
            }
            // At ticks, an inward wave runs from r to 0.4 and wisps home on the centre.
            if (age == ticks) { // …then ebbs back to the centre.
                VfxClient.wave(c.add(0, 0.1, 0), VfxClient.UP, r, 0.4f, 24, PALE_SMOKE).intensity(0.8f);
                VfxClient.flare(c.add(0, 1, 0), 2.4f, 10, TEAL).curve(1.4f, 0.2f).texture(WorldFx.RING).intensity(0.7f);
                for (int i = 0; i < VfxClient.n(30); i++) {
                    Vec3 g = c.add(rndDisc(r));
                    wisp(g.add(0, 0.3, 0), 0.7f).home(c.add(0, 0.5, 0)).life(14 + VfxClient.R.nextInt(8)).spawn();
                }
                CameraShake.add(c, 0.2f, 10);
            }
            return true;
        });
    }

    /**
     * Leaves and flowers are matched by tag; grass blocks, short and tall grass, ferns, large
     * ferns and vines by block.
     */
    private static boolean green(BlockState st) {
        return st.is(BlockTags.LEAVES) || st.is(Blocks.GRASS_BLOCK) || st.is(Blocks.SHORT_GRASS)
                || st.is(Blocks.TALL_GRASS) || st.is(Blocks.FERN) || st.is(Blocks.LARGE_FERN)
                || st.is(Blocks.VINE) || st.is(BlockTags.FLOWERS);
    }

    /** A pale hush over the ground within radius r: green blocks are misted pale and leaves drop,
     *  with a seal over the entity and pale motes around it. */
    static void pallor(Entity e, Vec3 at, float r) {
        // With no level it does nothing; without an entity, the seal sits at a default height of
        // 1.8 + 0.55.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        double h = e != null ? e.getBbHeight() : 1.8;
        final int sigil = 0xD8DCD6; // cold pale grey
        final int life = 100;
        // The hush rolling out.
        VfxClient.wave(at.add(0, 0.08, 0), VfxClient.UP, 0.3f, r * 1.2f, 20, sigil).intensity(0.85f);
        VfxClient.wave(at.add(0, 0.10, 0), VfxClient.UP, 0.2f, r * 0.7f, 16, GREY).intensity(0.6f);
        // The seal over the entity's head.
        Vec3 off = new Vec3(0, h + 0.55, 0);
        WorldFx.Flare hush = new WorldFx.Flare(at.add(off), 0.55f, life).curve(1.6f, 1f)
                .texture(SEAL);
        hush.color(sigil).fade(4, 0.8f).intensity(0.7f);
        if (e != null) hush.follow(e, off);
        WorldFx.add(hush);
        // Snapshot up to 160 green blocks once.
        List<BlockPos> greens = new ArrayList<>();
        BlockPos o = BlockPos.containing(at);
        int ir = (int) Math.ceil(r);
        for (BlockPos b : BlockPos.withinManhattan(o, ir, 4, ir)) {
            if (greens.size() >= 160) break;
            if (b.distSqr(o) <= r * r && green(level.getBlockState(b))) greens.add(b.immutable());
        }
        WorldFx.emit(life, age -> {
            // Swells in over 10 ticks and ebbs over the last 20.
            float k = age < 10 ? age / 10f : age > life - 20 ? (life - age) / 20f : 1f; // swell / ebb
            Vec3 c = e != null && e.isAlive() ? lerpPos(e, 0f) : at;
            // A rotating subset of the green blocks gets pale mist each tick.
            int per = Math.max(1, greens.size() / Math.max(1, VfxClient.n(24)));
            for (int i = age % per; i < greens.size(); i += per) {
                BlockPos b = greens.get(i);
                BlockState st = level.getBlockState(b);
                boolean leaf = st.is(BlockTags.LEAVES);
                // Mist goes inside a leaf block, just on top of a full-collision block, or low
                // within a plant.
                Vec3 face = Vec3.atBottomCenterOf(b).add(VfxClient.rf(-0.45f, 0.45f),
                        leaf ? VfxClient.R.nextDouble()
                                : (st.isCollisionShapeFullBlock(level, b) ? 1.02 : 0.2 + VfxClient.R.nextDouble() * 0.5),
                        VfxClient.rf(-0.45f, 0.45f));
                VfxClient.styled(Kind.MIST, face, VfxClient.R.nextBoolean() ? 0xCDD0CA : 0xE2E3DE, 0.55f)
                        .life(18).alpha(0.4f * k).spawn();
                if (leaf && VfxClient.R.nextInt(5) == 0) { // a pale leaf drifts down
                    VfxClient.styled(Kind.LEAF, face.add(0, -0.3, 0), 0xC4C7C0, 0.6f)
                            .vel(VfxClient.rf(-0.02f, 0.02f), -0.03, VfxClient.rf(-0.02f, 0.02f))
                            .spin(0.15f).life(40).alpha(k).spawn();
                }
            }
            // Pale motes rising around the entity every 4 ticks.
            if (age % 4 == 0 && e != null && e.isAlive()) {
                double w = e.getBbWidth() * 0.6;
                VfxClient.styled(Kind.MOTE, c.add(VfxClient.rf((float) -w, (float) w),
                        VfxClient.R.nextDouble() * h, VfxClient.rf((float) -w, (float) w)), sigil, 0.5f)
                        .vel(0, 0.02, 0).life(20).alpha(0.8f * k).spawn();
            }
            return true;
        });
    }

    static final ResourceLocation PALE_GLYPH = WorldFx.circle("death_glyph");

    /** A pale glyph homing on the target, shedding a wake, until it reaches it (the impact is
     *  {@link #paleDeathHit}). */
    static void paleDeath(Entity target, Vec3 start, Vec3 vel0, int life) {
        // Speed is fixed from the initial velocity, with a floor of 0.2. pos and vel are
        // one-element arrays so the emitter can update them from inside the lambda.
        final double speed = Math.max(0.2, vel0.length());
        final Vec3[] pos = { start };
        final Vec3[] vel = { vel0 };
        VfxClient.flare(start, 1.4f, 8, BONE).occlusion(0.7f);
        VfxClient.flare(start, 2f, 10, TEAL).curve(0.3f, 1.4f).texture(WorldFx.RING).intensity(0.8f);
        WorldFx.emit(life, age -> {
            // If the target is null or dead, a last twinkle marks the glyph's position and the
            // emitter stops.
            if (target == null || !target.isAlive()) {
                VfxClient.styled(Kind.TWINKLE, pos[0], BONE, 0.8f).life(8).spawn();
                return false;
            }
            Vec3 aim = target.getBoundingBox().getCenter();
            Vec3 prev = pos[0];
            // The aim is re-read as the bounding-box centre each tick. DeathHooks.paleStep gives
            // the next velocity, which is added to the position.
            vel[0] = DeathHooks.paleStep(pos[0], vel[0], aim, speed);
            pos[0] = pos[0].add(vel[0]);
            // The glyph itself plus a pale halo.
            WorldFx.Flare glyph = new WorldFx.Flare(pos[0], 0.95f, 2).curve(1f, 1f)
                    .texture(PALE_GLYPH);
            glyph.color(BONE).fade(0, 0.9f).intensity(1f);
            WorldFx.add(glyph);
            WorldFx.Flare halo = new WorldFx.Flare(pos[0], 1.5f, 2).curve(1f, 1f);
            halo.color(TEAL).fade(0, 0.9f).intensity(0.45f);
            WorldFx.add(halo);
            // The wake, strung along the flown segment.
            for (int i = 0; i < VfxClient.n(4); i++) {
                Vec3 p = prev.lerp(pos[0], VfxClient.R.nextDouble())
                        .add(VfxClient.rndUnit().scale(0.12));
                VfxClient.styled(i == 0 ? Kind.TWINKLE : Kind.MOTE, p, i == 0 ? BONE : TEAL,
                        i == 0 ? 0.5f : 0.7f).vel(vel[0].scale(-0.05)).life(14 + VfxClient.R.nextInt(8)).spawn();
            }
            if (age % 2 == 0) smoke(prev, PALE_SMOKE, 0.2f, 0.7f).vel(vel[0].scale(-0.02)).spawn();
            if (age % 3 == 0) wisp(pos[0], 0.7f).orbit(prev, 0.35, age * 0.7, 0.4, 0.01, 0).life(10).spawn();
            // With speed 0.5 and width 0.6, the glyph stops once within 1.0 of the centre; if it
            // never gets there, life ends the emitter.
            return pos[0].distanceTo(aim) > speed + target.getBbWidth() * 0.5 + 0.2; // reached → stop; else keep flying
        });
    }

    /** The pale glyph's impact: a flash, a glyph stamped under the feet and a burst of shards. */
    static void paleDeathHit(Entity e, Vec3 at, float h) {
        VfxClient.flare(at, 2.8f, 9, BONE).occlusion(0.8f);
        VfxClient.flare(at, 3.8f, 14, TEAL).curve(0.3f, 1.5f).texture(WorldFx.RING).intensity(0.9f);
        WorldFx.Flare glyph = new WorldFx.Flare(at, 1.4f, 18).curve(0.8f, 2.2f).texture(PALE_GLYPH);
        glyph.color(BONE).fade(1, 0.3f).intensity(0.9f);
        WorldFx.add(glyph);
        // A glyph stamped under the feet, outlasting the flash.
        Vec3 feet = e != null ? lerpPos(e, 0f) : at.subtract(0, h * 0.5, 0);
        WorldFx.Disc stamp = new WorldFx.Disc(PALE_GLYPH, feet.add(0, 0.06, 0), VfxClient.UP, 1.8f, 40)
                .grow(0.4f, 1.8f).spin(0.02f);
        stamp.color(GREY).fade(1, 0.5f).intensity(0.7f);
        WorldFx.add(stamp);
        VfxClient.wave(feet.add(0, 0.08, 0), VfxClient.UP, 0.3f, 3.5f, 14, TEAL).intensity(0.8f);
        for (int i = 0; i < VfxClient.n(22); i++) {
            VfxClient.styled(Kind.SHARD, at, i % 3 == 0 ? TEAL : BONE, 0.9f)
                    .vel(VfxClient.rndUnit().scale(VfxClient.rf(0.12f, 0.35f))).gravity(0.04f).spin(0.3f).spawn();
        }
        for (int i = 0; i < VfxClient.n(12); i++) {
            smoke(at.add(VfxClient.rndUnit().scale(0.4)), SMOKE, 0.45f, 0.9f).vel(VfxClient.rndUnit().scale(0.04)).spawn();
        }
        CameraShake.add(at, 0.3f, 10);
    }

    /** A soul torn out of the chest toward the caster's eye; when {@code taken} it follows through
     *  with a silhouette and a rising spiral. */
    static void ripSoul(Entity e, Vec3 chest, Vec3 casterEye, boolean taken) {
        Vec3 way = casterEye.subtract(chest);
        // A caster eye on the chest point falls back to +z.
        Vec3 dir = way.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : way.normalize();
        double h = e != null ? e.getBbHeight() : 1.8;
        VfxClient.flare(chest, 1.8f, 7, BONE).occlusion(0.8f);
        VfxClient.flare(chest, 2.6f, 12, TEAL).curve(0.4f, 1.4f).texture(IMPRINT).intensity(0.85f);
        for (int i = 0; i < VfxClient.n(18); i++) {
            Vec3 v = dir.scale(VfxClient.rf(0.15f, 0.4f)).add(VfxClient.rndUnit().scale(0.12));
            VfxClient.styled(i % 2 == 0 ? Kind.SHARD : Kind.SPARK, chest, i % 3 == 0 ? BONE : TEAL, 0.8f)
                    .vel(v).gravity(0.02f).spin(0.4f).life(12 + VfxClient.R.nextInt(6)).spawn();
        }
        CameraShake.add(chest, taken ? 0.4f : 0.25f, 10);
        // The taken variant runs 40 ticks to fit the spiral; the other runs 18.
        final int life = taken ? 40 : 18;
        WorldFx.emit(life, age -> {
            Vec3 base = e != null && e.isAlive() ? lerpPos(e, 0f) : chest.subtract(0, h * 0.6, 0);
            Vec3 c = base.add(0, h * 0.6, 0);
            // When taken, pull rises over 10 ticks and holds. Otherwise it peaks at age 8 and
            // falls back to 0 by 14. The tip extends 1.6 · pull toward the caster.
            float pull = taken ? Mth.clamp(age / 10f, 0f, 1f)
                    : age < 8 ? age / 8f : Math.max(0f, 1f - (age - 8) / 6f);
            Vec3 tip = c.add(dir.scale(1.6 * pull));
            // The tearing beam is redrawn on even ages below 16, each lasting 3 ticks.
            if (age < 16 && age % 2 == 0) {
                WorldFx.Beam tear = new WorldFx.Beam(c, tip, 0.22f, 3).core(BONE).flicker(0.5f);
                tear.color(TEAL).fade(0, 0.5f).intensity(0.75f);
                WorldFx.add(tear);
                for (int j = 0; j < VfxClient.n(6); j++) {
                    double t = VfxClient.R.nextDouble();
                    Vec3 p = c.lerp(tip, t).add(0, (VfxClient.R.nextDouble() - 0.5) * h * 0.8 * (1 - t * 0.5), 0)
                            .add(VfxClient.rndUnit().scale(0.1));
                    VfxClient.styled(Kind.MOTE, p, j % 3 == 0 ? BONE : TEAL, 0.6f)
                            .vel(dir.scale(0.02)).life(6).alpha(0.8f).spawn();
                }
            }
            if (taken && age == 10) {
                VfxClient.flare(tip, 2.2f, 10, TEAL).intensity(0.9f);
                silhouette(base, (float) h);
            }
            // From age 10, the taken spiral circles at radius 0.7 and climbs 0.08 per tick,
            // reaching 2.32 above the chest by age 39.
            if (taken && age >= 10) {
                double a = age * 0.45;
                Vec3 p = c.add(Math.cos(a) * 0.7, (age - 10) * 0.08, Math.sin(a) * 0.7);
                VfxClient.styled(Kind.GLOW, p, TEAL, 0.9f).life(4).spawn();
                VfxClient.styled(Kind.TWINKLE, p, BONE, 0.6f).life(8).spawn();
                wisp(p, 0.7f).vel(0, 0.02, 0).life(12).spawn();
            }
            return true;
        });
    }

    static final ResourceLocation ENDPOINT_SIGIL = WorldFx.circle("death_endpoint");

    /** A closing sigil under the entity and a crown over it, with three marks counted off over
     *  {@code ticks}. */
    static void endpoint(Entity e, Vec3 feet, int ticks) {
        final int bone = BONE, teal = TEAL;
        double h = e != null ? e.getBbHeight() : 1.8;
        Vec3 off = new Vec3(0, 0.06, 0);
        // The ground sigil and the crown both last ticks + 6 and follow the entity when there is
        // one.
        WorldFx.Disc ground = new WorldFx.Disc(ENDPOINT_SIGIL, feet.add(off), VfxClient.UP, 3.2f,
                ticks + 6).grow(3.2f, 1.1f).linear().spin(0.05f);
        ground.color(bone).fade(4, 0.92f).intensity(0.85f);
        Vec3 headOff = new Vec3(0, h + 0.7, 0);
        WorldFx.Flare crown = new WorldFx.Flare(feet.add(headOff), 1.1f, ticks + 6)
                .curve(1.4f, 0.7f).texture(ENDPOINT_SIGIL);
        crown.color(GREY).fade(4, 0.92f).intensity(0.8f);
        if (e != null) {
            ground.follow(e, off);
            crown.follow(e, headOff);
        }
        WorldFx.add(ground);
        WorldFx.add(crown);
        VfxClient.wave(feet.add(0, 0.08, 0), VfxClient.UP, 4.5f, 0.6f, 16, teal).intensity(0.7f);

        // Three marks circle the body, one dropping off at each third of the time.
        final int fates = 3;
        WorldFx.emit(ticks, age -> {
            Vec3 base = e != null && e.isAlive() ? lerpPos(e, 0f) : feet;
            // left counts down 3, 2, 1: with 60 ticks, ages 0 to 19 show three marks, 20 to 39 two
            // and 40 to 59 one, while the radius closes from 1.6 to 0.7.
            float t = (float) age / ticks;
            int left = fates - (int) (t * fates);
            for (int m = 0; m < left; m++) {
                double a = TAU * m / fates + age * 0.12;
                double rr = 1.6 - t * 0.9; // the marks closing in
                Vec3 p = base.add(Math.cos(a) * rr, h * 0.55, Math.sin(a) * rr);
                WorldFx.Flare hour = new WorldFx.Flare(p, 0.35f, 2).texture(IMPRINT).curve(1f, 1f);
                hour.color(m == left - 1 ? teal : bone).fade(0, 0.9f).intensity(0.9f);
                WorldFx.add(hour);
            }
            // A pulse each time a mark drops off.
            if (age > 0 && age % Math.max(1, ticks / fates) == 0) {
                VfxClient.wave(base.add(0, 0.1, 0), VfxClient.UP, 2.8f, 0.5f, 10, bone).intensity(0.8f);
                VfxClient.flare(base.add(0, h * 0.55, 0), 1.6f, 6, GREY).intensity(0.7f);
                CameraShake.add(base, 0.1f, 4);
            }
            if (age % 2 == 0) {
                // Fog gathers from 2.6 out, mostly from the sides, toward mid-body every second
                // tick, alternating smoke and wisps.
                Vec3 from = base.add(VfxClient.rndUnit().multiply(1, 0.3, 1).normalize().scale(2.6))
                        .add(0, VfxClient.R.nextDouble() * h, 0);
                (age % 4 == 0 ? smoke(from, SMOKE, 0.35f, 0.8f) : wisp(from, 0.6f))
                        .home(base.add(0, h * 0.5, 0)).life(10).spawn();
            }
            return true;
        });
    }

    /** The sigil's final strike; {@code kind} 1 adds a column of light and a silhouette, otherwise a
     *  shattering mark. */
    static void endpointStrike(Entity e, Vec3 feet, int kind) {
        // A one-shot effect; kind 1 also gets a 9-block column, a silhouette and an orbiting wisp
        // ring, and any other kind a shattering mark.
        final int bone = BONE, teal = TEAL, silver = GREY;
        double h = e != null ? e.getBbHeight() : 1.8;
        Vec3 chest = feet.add(0, h * 0.55, 0);
        VfxClient.flare(chest, 3.2f, 10, bone).occlusion(0.85f);
        VfxClient.flare(chest, 4.6f, 16, kind == 1 ? teal : silver).curve(1.6f, 0.2f)
                .texture(ENDPOINT_SIGIL).intensity(0.95f);
        VfxClient.wave(feet.add(0, 0.08, 0), VfxClient.UP, 0.3f, 6f, 18, bone).intensity(0.9f);
        CameraShake.add(feet, kind == 1 ? 0.5f : 0.35f, 14);
        if (kind == 1) {
            WorldFx.Beam column = new WorldFx.Beam(feet, feet.add(0, 9, 0), 0.6f, 22)
                    .core(bone).extend(5f).flicker(0.15f);
            column.color(teal).fade(1, 0.4f).intensity(0.8f);
            WorldFx.add(column);
            silhouette(feet, (float) h);
            for (int i = 0; i < VfxClient.n(24); i++) {
                VfxClient.styled(Kind.MOTE, feet.add(rndDisc(0.6)).add(0, VfxClient.R.nextDouble() * h, 0),
                        bone, 0.7f).gravity(0.05f).life(26).spawn();
            }
            for (int i = 0, n = VfxClient.n(18); i < n; i++) {
                wisp(feet, 0.9f).orbit(feet, 0.6, TAU * i / n, 0.3, 0.02, 0.12).life(28).spawn();
            }
        } else {
            WorldFx.Flare mark = new WorldFx.Flare(chest, 1.2f, 20).curve(0.6f, 1.8f)
                    .texture(IMPRINT);
            mark.color(GREY).fade(1, 0.3f).intensity(0.85f);
            WorldFx.add(mark);
            for (int i = 0; i < VfxClient.n(20); i++) {
                VfxClient.styled(Kind.SHARD, chest, i % 2 == 0 ? BONE : GREY, 0.9f)
                        .vel(VfxClient.rndUnit().scale(VfxClient.rf(0.12f, 0.3f))).gravity(0.04f).spin(0.3f).spawn();
            }
        }
    }

    static final ResourceLocation LORD_SEAL = WorldFx.circle("death_gate");

    /** A wide seal planted at a point with a ring of pillars around it; mist and souls rise from it
     *  for {@code ticks}. */
    static void lordGate(Entity e, Vec3 at, Vec3 look, int ticks) {
        final int teal = TEAL;
        Vec3 g = at.add(0, 0.06, 0);
        // The seal's radius is fixed at 6 whatever the payload holds.
        float r = 6f;
        WorldFx.Disc seal = new WorldFx.Disc(LORD_SEAL, g, VfxClient.UP, r, ticks + 40)
                .grow(0.5f, r).spin(0.012f);
        seal.color(BONE).fade(4, 0.7f).intensity(0.9f);
        WorldFx.add(seal);
        WorldFx.Disc dark = new WorldFx.Disc(WorldFx.circle("thorn"), g.add(0, 0.01, 0), VfxClient.UP,
                r * 0.55f, ticks + 30).grow(0.2f, r * 0.55f).spin(-0.03f);
        dark.color(teal).fade(4, 0.7f).intensity(0.5f);
        WorldFx.add(dark);
        VfxClient.wave(g.add(0, 0.04, 0), VfxClient.UP, 0.5f, r * 1.6f, 22, teal).intensity(0.9f);
        VfxClient.wave(g.add(0, 0.05, 0), VfxClient.UP, 0.4f, r * 1.2f, 18, BONE).intensity(0.7f);
        VfxClient.flare(at.add(0, 1.5, 0), 4.5f, 14, BONE).occlusion(0.8f);
        CameraShake.add(at, 0.6f, 24);
        // Pillars of light around the rim.
        for (int k = 0; k < 8; k++) {
            double a = TAU * k / 8;
            Vec3 post = g.add(Math.cos(a) * r * 0.92, 0, Math.sin(a) * r * 0.92);
            WorldFx.Beam pillar = new WorldFx.Beam(post, post.add(0, 5.5, 0), 0.32f, ticks + 10)
                    .core(BONE).extend(8f).flicker(0.15f);
            pillar.color(teal).fade(2, 0.6f).intensity(0.65f);
            WorldFx.add(pillar);
        }
        WorldFx.emit(ticks + 20, age -> {
            // Over the 20 ticks after ticks, only the smoke continues, fading with fadeOut; the
            // wisps, twinkles and rings stop at ticks.
            float fadeOut = age > ticks ? 1f - (age - ticks) / 20f : 1f;
            // Souls and dark mist rising out of the seal.
            for (int i = 0; i < VfxClient.n(4); i++) {
                smoke(g.add(rndDisc(r * 0.5)).add(0, 0.2, 0), SMOKE, 0.45f * fadeOut, 1.2f).vel(0, 0.03, 0).spawn();
            }
            if (age % 2 == 0 && age < ticks) {
                Vec3 o = g.add(rndDisc(r * 0.4));
                // Each wisp orbits the centre at its own starting distance plus 0.4.
                wisp(o, 0.95f).orbit(g, o.subtract(g).horizontalDistance() + 0.4, VfxClient.R.nextDouble() * TAU, 0.18, 0.06, 0.09).life(30).spawn();
            }
            if (age % 5 == 0 && age < ticks) {
                VfxClient.styled(Kind.TWINKLE, g.add(rndDisc(r)).add(0, VfxClient.R.nextDouble() * 3, 0),
                        BONE, 0.6f).vel(0, 0.04, 0).life(16).alpha(fadeOut).spawn();
            }
            if (age % 10 == 0 && age < ticks) {
                WorldFx.Disc ring = new WorldFx.Disc(WorldFx.RING, g.add(0, 0.1, 0), VfxClient.UP, r, 16)
                        .grow(r * 0.3f, r).rise(0.06f);
                ring.color(TEAL).fade(1, 0.5f).intensity(0.4f);
                WorldFx.add(ring);
            }
            return true;
        });
    }

    /** Hands drag the target down into a seal under its feet; {@code rising} instead lifts spirits
     *  back up off the seal. */
    static void lordPull(Entity e, Vec3 feet, double h, boolean rising) {
        final int bone = BONE, teal = TEAL;
        Vec3 g = feet.add(0, 0.06, 0);
        // Radius is 2.2 times the target's width, floored at 1.4; the default width of 0.6 gives
        // 1.32, so 1.4.
        float r = (float) Math.max(1.4, (e != null ? e.getBbWidth() : 0.6) * 2.2);
        final int pull = 24;
        // The pulling variant's 36 ticks match the 24-tick hands plus their 12-tick sink.
        final int life = rising ? 30 : pull + 12;

        // The seal under the target's feet.
        WorldFx.Disc seal = new WorldFx.Disc(LORD_SEAL, g, VfxClient.UP, r, life)
                .grow(rising ? r * 1.6f : 0.3f, r).spin(rising ? -0.02f : 0.03f);
        seal.color(bone).fade(4, 0.5f).intensity(0.85f);
        WorldFx.add(seal);
        WorldFx.Disc maw = new WorldFx.Disc(WorldFx.circle("thorn"), g.add(0, 0.01, 0), VfxClient.UP,
                r * 0.7f, life).grow(0.2f, r * 0.7f).spin(-0.05f);
        maw.color(teal).fade(3, 0.5f).intensity(0.55f);
        WorldFx.add(maw);
        VfxClient.wave(g.add(0, 0.02, 0), VfxClient.UP, 0.3f, r * 2.2f, 16, teal).intensity(0.8f);

        // The rising branch is one-shot: it draws the column and burst, then returns before the
        // hands and emitter.
        if (rising) {
            // Spirits rise back off the seal in a column of light.
            VfxClient.flare(feet.add(0, h * 0.6, 0), 2.4f, 10, BONE).occlusion(0.7f);
            VfxClient.wave(g.add(0, 0.03, 0), VfxClient.UP, 0.2f, r * 1.5f, 12, BONE).intensity(0.6f);
            WorldFx.Beam column = new WorldFx.Beam(g, g.add(0, h + 3, 0), 0.5f, 16)
                    .core(BONE).extend(5f).flicker(0.2f);
            column.color(teal).fade(1, 0.6f).intensity(0.7f);
            WorldFx.add(column);
            for (int i = 0; i < VfxClient.n(18); i++) {
                Vec3 o = g.add(VfxClient.rndDisc(r * 0.6));
                wisp(o, 0.9f).orbit(g, o.subtract(g).horizontalDistance() + 0.2, VfxClient.R.nextDouble() * TAU, 0.22, 0.04, 0.08 + VfxClient.R.nextDouble() * 0.06).life(18 + VfxClient.R.nextInt(10)).spawn();
            }
            for (int i = 0; i < VfxClient.n(8); i++) {
                smoke(g.add(VfxClient.rndDisc(r * 0.8)), SMOKE, 0.5f, 1.1f).vel(0, 0.05, 0).spawn();
            }
            return;
        }

        // Hands rise to drag the target down.
        hands(e, feet, pull, false);
        CameraShake.add(feet, 0.25f, 10);

        WorldFx.emit(life, age -> {
            // Before pull, wisps and pale smoke sink into the seal, thickening as k grows, and a
            // shrinking ring is added every 8 ticks; at age pull, the closing flash fires, and
            // later ages draw nothing.
            if (age < pull) {
                float k = (float) age / pull;
                if (age % 2 == 0) {
                    // Wisps spiral down into the seal, sinking faster as the pull goes on.
                    Vec3 o = g.add(VfxClient.rndDisc(r * 1.1)).add(0, h * (0.6 + VfxClient.R.nextDouble() * 0.8), 0);
                    wisp(o, 0.8f).orbit(g, o.subtract(g).horizontalDistance(), VfxClient.R.nextDouble() * TAU, 0.2, -0.03, -0.06 - k * 0.05).life(16).spawn();
                }
                if (age % 3 == 0) smoke(g.add(VfxClient.rndDisc(r)).add(0, h * 0.5, 0), PALE_SMOKE, 0.25f + 0.2f * k, 0.8f).vel(0, -0.04, 0).spawn();
                if (age % 8 == 0) {
                    WorldFx.Disc ring = new WorldFx.Disc(WorldFx.RING, g.add(0, h + 0.2, 0), VfxClient.UP, r * 0.9f, 10).grow(r * 0.9f, 0.3f).rise(-(float) h / 10);
                    ring.color(TEAL).fade(1, 0.5f).intensity(0.5f);
                    WorldFx.add(ring);
                }
            } else if (age == pull) {
                // The pull ends with a flare, an inward wave and a burst of smoke.
                VfxClient.flare(feet.add(0, h * 0.5, 0), 2.8f, 8, BONE).occlusion(0.7f);
                VfxClient.wave(g.add(0, 0.03, 0), VfxClient.UP, r * 2f, 0.2f, 10, TEAL).intensity(0.9f);
                for (int j = 0; j < VfxClient.n(12); j++) {
                    smoke(g.add(VfxClient.rndDisc(r * 0.5)), SMOKE, 0.55f, 1.2f).vel(0, 0.02, 0).spawn();
                }
            }
            return true;
        });
    }
}
