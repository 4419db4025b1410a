package com.mojang.blaze3d.platform;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public final class Window {
    private int width;
    private int height;
    private double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /**
     * This gives the same size as getWidth; Minecraft keeps the window size and the framebuffer
     * size apart, so the two can differ there.
     */
    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    public double getGuiScale() { return guiScale; }

    public void setGuiScale(double scale) { this.guiScale = scale; }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
