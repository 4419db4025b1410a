package net.minecraft.client.player;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    /** Impulses from the held movement keys: forward/back and left/right each -1, 0 or 1. */
    public void tick(boolean slowDown, float slowFactor) {
        forwardImpulse = up == down ? 0f : up ? 1f : -1f;
        leftImpulse = left == right ? 0f : left ? 1f : -1f;
        if (slowDown) {
            forwardImpulse *= slowFactor;
            leftImpulse *= slowFactor;
        }
    }

    public boolean hasForwardImpulse() { return forwardImpulse > 1.0E-5f; }
}
