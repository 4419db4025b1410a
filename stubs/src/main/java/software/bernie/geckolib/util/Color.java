/*
 * Holds a colour as one ARGB int with alpha in the top byte; ofARGB masks each channel to 8 bits,
 * and the float getters divide by 255.
 */
package software.bernie.geckolib.util;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public record Color(int argbInt) {
    public static final Color WHITE = new Color(0xFFFFFFFF);
    public static final Color BLACK = new Color(0xFF000000);

    public static Color ofOpaque(int rgb) { return new Color(0xFF000000 | rgb); }

    public static Color ofTransparent(int rgb) { return new Color(rgb & 0x00FFFFFF); }

    public static Color ofARGB(int alpha, int red, int green, int blue) {
        return new Color((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
    }

    public static Color ofRGB(int red, int green, int blue) { return ofARGB(255, red, green, blue); }

    public static Color ofRGBA(float red, float green, float blue, float alpha) {
        return ofARGB((int) (alpha * 255f), (int) (red * 255f), (int) (green * 255f), (int) (blue * 255f));
    }

    public int getColor() { return argbInt; }

    public int getAlpha() { return argbInt >>> 24; }

    public int getRed() { return argbInt >> 16 & 0xFF; }

    public int getGreen() { return argbInt >> 8 & 0xFF; }

    public int getBlue() { return argbInt & 0xFF; }

    public float getAlphaFloat() { return getAlpha() / 255f; }

    public float getRedFloat() { return getRed() / 255f; }

    public float getGreenFloat() { return getGreen() / 255f; }

    public float getBlueFloat() { return getBlue() / 255f; }
}
