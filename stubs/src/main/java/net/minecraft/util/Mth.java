package net.minecraft.util;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public final class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    private Mth() {
    }

    /**
     * Exact Math.sin here, unlike Minecraft's Mth.sin and Mth.cos, which read a lookup table, so
     * tiny differences can appear.
     */
    public static float sin(float v) {
        return (float) Math.sin(v);
    }

    public static float cos(float v) {
        return (float) Math.cos(v);
    }

    public static int floor(float v) {
        return (int) Math.floor(v);
    }

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float lerp(float delta, float from, float to) {
        return from + delta * (to - from);
    }

    public static double lerp(double delta, double from, double to) {
        return from + delta * (to - from);
    }

    public static float rotLerp(float delta, float from, float to) {
        return from + delta * wrapDegrees(to - from);
    }

    public static int wrapDegrees(int deg) {
        int d = deg % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public static float wrapDegrees(float deg) {
        float d = deg % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static float degreesDifference(float a, float b) {
        return wrapDegrees(b - a);
    }

    /**
     * Exact Math.atan2, while Minecraft's Mth.atan2 is an approximation.
     */
    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    /** HSV (each 0..1) to packed 0xRRGGBB. */
    public static int hsvToRgb(float hue, float saturation, float value) {
        // The hue is first cut to its fraction, so 1.25 acts as 0.25; Minecraft's version does not
        // wrap it.
        float h = (hue - (float) Math.floor(hue)) * 6.0f;
        int sector = (int) h % 6;
        float f = h - (int) h;
        float p = value * (1.0f - saturation);
        float q = value * (1.0f - f * saturation);
        float t = value * (1.0f - (1.0f - f) * saturation);
        float r, g, b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        int ri = clamp((int) (r * 255.0f), 0, 255);
        int gi = clamp((int) (g * 255.0f), 0, 255);
        int bi = clamp((int) (b * 255.0f), 0, 255);
        return ri << 16 | gi << 8 | bi;
    }
}
