/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    Axis XN = rad -> new Quaternionf().rotationAxis(rad, -1f, 0f, 0f);
    Axis XP = rad -> new Quaternionf().rotationAxis(rad, 1f, 0f, 0f);
    Axis YN = rad -> new Quaternionf().rotationAxis(rad, 0f, -1f, 0f);
    Axis YP = rad -> new Quaternionf().rotationAxis(rad, 0f, 1f, 0f);
    Axis ZN = rad -> new Quaternionf().rotationAxis(rad, 0f, 0f, -1f);
    Axis ZP = rad -> new Quaternionf().rotationAxis(rad, 0f, 0f, 1f);

    static Axis of(Vector3f axis) {
        return rad -> new Quaternionf().rotationAxis(rad, axis);
    }

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation(degrees * ((float) Math.PI / 180f));
    }
}
