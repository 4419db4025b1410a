package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class Frustum {
    private double camX;
    private double camY;
    private double camZ;
    private final double range;

    /** A view range around the camera: boxes within it count as visible. */
    public Frustum(double range) {
        this.range = range;
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB box) {
        return camX >= box.minX - range && camX <= box.maxX + range && camY >= box.minY - range
                && camY <= box.maxY + range && camZ >= box.minZ - range && camZ <= box.maxZ + range;
    }
}
