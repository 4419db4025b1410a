package com.zigythebird.playeranimcore.bones;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class PlayerAnimBone {
    private final String name;
    public float positionX;
    public float positionY;
    public float positionZ;
    public float rotX;
    public float rotY;
    public float rotZ;
    public float scaleX = 1f;
    public float scaleY = 1f;
    public float scaleZ = 1f;
    public float bend;

    public PlayerAnimBone(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public PlayerAnimBone setToInitialPose() {
        positionX = positionY = positionZ = 0f;
        rotX = rotY = rotZ = 0f;
        scaleX = scaleY = scaleZ = 1f;
        bend = 0f;
        return this;
    }
}
