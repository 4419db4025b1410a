/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Callers place this camera through public setters for position, rotation, entity and detached.
 * The host's camera keeps position and rotation protected and sets all of these itself in setup,
 * from the entity it follows.
 */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0f, 0f, 1f);
    private final Vector3f up = new Vector3f(0f, 1f, 0f);
    private final Vector3f left = new Vector3f(1f, 0f, 0f);
    private Entity entity;
    private boolean detached;

    public void setPosition(Vec3 position) { this.position = position; }

    /** yRot/xRot in degrees, as an entity's; the look, up and left vectors follow. */
    public void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        float d = (float) Math.PI / 180f;
        rotation.rotationYXZ((float) Math.PI - yRot * d, -xRot * d, 0f);
        forwards.set(0f, 0f, 1f).rotate(rotation);
        up.set(0f, 1f, 0f).rotate(rotation);
        left.set(1f, 0f, 0f).rotate(rotation);
    }

    public void setEntity(Entity entity) { this.entity = entity; }

    public void setDetached(boolean detached) { this.detached = detached; }

    public Vec3 getPosition() { return position; }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public Quaternionf rotation() { return rotation; }

    public Vector3f getLookVector() { return forwards; }

    public Vector3f getUpVector() { return up; }

    public Vector3f getLeftVector() { return left; }

    public Entity getEntity() { return entity; }

    public boolean isDetached() { return detached; }
}
