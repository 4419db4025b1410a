package com.zigythebird.playeranimcore.animation;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class AnimationData {
    private float velocity;
    private float partialTick;

    public AnimationData(float velocity, float partialTick) {
        this.velocity = velocity;
        this.partialTick = partialTick;
    }

    public float getVelocity() { return velocity; }

    public float getPartialTick() { return partialTick; }

    public void setVelocity(float velocity) { this.velocity = velocity; }

    public void setPartialTick(float partialTick) { this.partialTick = partialTick; }
}
