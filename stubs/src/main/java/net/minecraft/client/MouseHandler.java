package net.minecraft.client;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    /** Moves the cursor, in window pixels. */
    public void onMove(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
