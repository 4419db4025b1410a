/*
 * Draws a travelling bolt once per client tick. It resolves the projectile's effect spec and lays
 * a fading beam segment from the previous tick's head position to the current one. It then spawns
 * head particles and motif-specific extras. The last position per projectile is kept in a weak
 * map, so entries go away once the projectile is no longer referenced.
 */
package dev.dalnoren.client.vfx;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.entity.AbilityProjectile;
import dev.dalnoren.vfx.Motif;
import dev.dalnoren.vfx.VfxSpec;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** The flying bolt: a trail laid in WORLD space + a contained head. */
public final class ProjectileVfx {

    private static final Map<AbilityProjectile, Vec3> LAST = new WeakHashMap<>();

    private ProjectileVfx() {}

    /** Projectiles tied to an ability use its spec; others resolve from their style's motif, defaulting to ARCANE. */
    public static VfxSpec spec(AbilityProjectile p) {
        // An empty id skips the registry, and an id the registry resolves to null falls through to
        // the style lookup like an untied projectile.
        Ability a = p.abilityId().isEmpty() ? null : AbilityRegistry.get(p.abilityId());
        if (a != null) {
            return VfxSpec.of(a);
        }
        Motif m = Motif.fromStyle(p.style());
        return VfxSpec.generic(m == null ? Motif.ARCANE : m, p.color());
    }

    public static void tick(AbilityProjectile p) {
        if (p.tickCount < 1) {
            return;
        }
        VfxSpec s = spec(p);
        Vec3 pos = p.position().add(0, p.getBbHeight() / 2.0F, 0);
        Vec3 v = p.getDeltaMovement();
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Size scale floors at 0.6 before the spec's scale applies: size 0.2 gives max(0.6, 0.4) =
        // 0.6, and size 0.5 gives 1.0.
        float k = Math.max(0.6F, p.size() * 2) * s.scale;

        // world-anchored tracer: lays down the flight path and stays put
        Vec3 prev = LAST.put(p, pos);
        // put stores the current position before any early return, so tracking continues while the
        // head is hidden. The squared bounds keep segments between about 0.03 and 8 blocks long,
        // dropping still frames and large jumps. Either end within 3 blocks of the camera drops
        // the segment.
        if (prev != null && prev.distanceToSqr(pos) > 0.001 && prev.distanceToSqr(pos) < 64
                && prev.distanceToSqr(cam) > 9 && pos.distanceToSqr(cam) > 9) {
            float w = 0.11F * k;
            WorldFx.Beam tail = new WorldFx.Beam(prev, pos, w, 7).core(s.core).extend(0).flicker(0.10F);
            tail.color(s.primary).fade(0, 0.9F).intensity(0.9F).occlusion(0.55F);
            WorldFx.add(tail);
        }

        // everything below is the attached head, skipped when it is close to the camera
        double near = 2.5 + v.length();
        // The cutoff grows with speed: a bolt moving 1.5 blocks per tick hides its head within 4
        // blocks of the camera.
        if (pos.distanceToSqr(cam) < near * near) {
            return;
        }
        int count = VfxClient.n(2.5F * k);
        for (int i = 0; i < count; i++) {
            // Each particle sits a random fraction back along the last tick's movement, spreading
            // the head along the path instead of stacking it at one point.
            Vec3 at = pos.subtract(v.scale(VfxClient.R.nextFloat()));
            VfxClient.main(s, at, 0.75F * k).vel(v.scale(-0.04).add(VfxClient.rndUnit().scale(0.02))).spawn();
        }
        VfxClient.accent(s, pos.subtract(v.scale(VfxClient.R.nextFloat())), 0.7F * k)
                .vel(VfxClient.rndUnit().scale(0.03)).spawn();
        // Non-additive main kinds get an extra short-lived MOTE in the primary color near the
        // head.
        if (!Palette.main(s.motif).additive) {
            VfxClient.styled(VfxParticle.Kind.MOTE, pos.subtract(v.scale(VfxClient.R.nextFloat() * 0.5F)), s.primary, 0.8F * k).life(10).spawn();
        }

        // signature flavors
        switch (s.motif) {
            // Flame motifs throw one upward-biased spark each tick and a smoke puff in the motif's
            // smoke tint every second tick, placed 0.8 of a tick's movement behind.
            case FLAME, TWILIGHT, BLACK_FLAME, SULFUR -> {
                VfxClient.styled(VfxParticle.Kind.SPARK, pos, s.secondary, k)
                        .vel(VfxClient.rndUnit().scale(0.06).add(0, 0.04, 0)).spawn();
                if (p.tickCount % 2 == 0) {
                    VfxClient.styled(VfxParticle.Kind.MIST, pos.subtract(v.scale(0.8)), Palette.smoke(s.motif), 0.5F * k)
                            .alpha(0.35F).spawn();
                }
            }
            case STORM -> {
                if (p.tickCount % 3 == 0) {
                    VfxClient.styled(VfxParticle.Kind.ARC, pos.add(VfxClient.rndUnit().scale(0.2)), s.core, 0.7F * k).spawn();
                }
            }
            case WIND, SONIC -> {
                if (p.tickCount % 2 == 0) {
                    VfxClient.styled(VfxParticle.Kind.RING, pos, s.primary, 0.9F * k).alpha(0.45F).life(8).spawn();
                }
            }
            case PAPER -> {
                if (p.tickCount % 3 == 0) {
                    VfxClient.styled(VfxParticle.Kind.CARD, pos, 0xF4ECD8, 0.7F * k).spawn();
                }
            }
            default -> {
            }
        }
    }
}
