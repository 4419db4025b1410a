/*
 * Spawns twinkle particles spread along the stretch a flying player covered in the last tick, plus
 * an occasional mote, with the count scaled by client quality and speed.
 */
package dev.dalnoren.client.vfx;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Particle trail left behind a flying player. */
public final class FlightFx {

    private FlightFx() {}

    public static void trail(Player p, int[] pal) {
        if (pal[0] == 0x7CFFB0) {
            DeathFx.flightTrail(p, pal);
            return;
        }
        // velocity from position deltas, not getDeltaMovement()
        Vec3 v = new Vec3(p.getX() - p.xo, p.getY() - p.yo, p.getZ() - p.zo);
        // The fractional part of rate becomes the chance of one extra particle: quality 1 and
        // speed 1 give rate 1.25, so one particle plus a second a quarter of the time.
        float rate = VfxClient.quality() * (0.35F + (float) Math.min(v.length(), 1.2) * 0.9F);
        int count = (int) rate + (VfxClient.R.nextFloat() < rate - (int) rate ? 1 : 0);
        Vec3 core = p.position().add(0, p.getBbHeight() * 0.45, 0);
        for (int i = 0; i < count; i++) {
            Vec3 at = core.subtract(v.scale(VfxClient.R.nextDouble()))
                    .add(VfxClient.rndDisc(0.32))
                    .add(0, VfxClient.rf(-0.5F, 0.45F), 0);
            int c = VfxClient.R.nextInt(10);
            // Half the rolls take pal[0], three in ten pal[1] and two in ten pal[2]; a shorter
            // palette falls back to its last valid index.
            int color = pal[c >= 5 && pal.length != 1 ? (c >= 8 && pal.length != 2 ? 2 : 1) : 0];
            VfxClient.styled(VfxParticle.Kind.TWINKLE, at, color, VfxClient.rf(0.55F, 0.85F))
                    .vel(v.scale(-0.04)).rise(0.001F).life(14 + VfxClient.R.nextInt(10)).alpha(0.75F).spawn();
        }
        if (p.tickCount % 9 == 0 && VfxClient.R.nextFloat() < VfxClient.quality()) {
            VfxClient.styled(VfxParticle.Kind.MOTE, core.add(VfxClient.rndDisc(0.25)), pal[pal.length - 1], 0.55F)
                    .vel(v.scale(-0.05)).alpha(0.5F).life(18).spawn();
        }
    }
}
