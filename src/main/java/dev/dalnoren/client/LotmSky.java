/*
 * Fixed per-dimension sky effects: the fog colour and foggy flag given to the constructor come
 * back unchanged, whatever the time of day, brightness or position.
 */
package dev.dalnoren.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;

/** Per-dimension fog/colour for the custom dimensions. */
public class LotmSky extends DimensionSpecialEffects {
    private final net.minecraft.world.phys.Vec3 fog;
    private final boolean foggy;

    public LotmSky(float clouds, boolean foggy, SkyType sky, boolean forceBright,
                   boolean constAmbient, net.minecraft.world.phys.Vec3 fog) {
        // The hard-coded true fills the base class's ground flag for every instance.
        super(clouds, true, sky, forceBright, constAmbient);
        this.fog = fog;
        this.foggy = foggy;
    }

    @Override
    public net.minecraft.world.phys.Vec3 getBrightnessDependentFogColor(
            net.minecraft.world.phys.Vec3 base, float brightness) {
        return fog;
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        return foggy;
    }
}
