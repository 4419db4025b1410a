/*
 * Holds only a volume and pitch for each type, while the game's SoundType also carries break,
 * step, place, hit and fall sound events, which these constants lack.
 */
package net.minecraft.world.level.block;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F);
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F);
    public static final SoundType AMETHYST_CLUSTER = new SoundType(1.0F, 1.0F);
    public static final SoundType CANDLE = new SoundType(1.0F, 1.0F);
    public static final SoundType DEEPSLATE_TILES = new SoundType(1.0F, 1.0F);
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F);
    public static final SoundType SAND = new SoundType(1.0F, 1.0F);
    public static final SoundType SOUL_SAND = new SoundType(1.0F, 1.0F);
    public static final SoundType CORAL_BLOCK = new SoundType(1.0F, 1.0F);
    public static final SoundType DEEPSLATE = new SoundType(1.0F, 1.0F);
    public static final SoundType NETHER_ORE = new SoundType(1.0F, 1.0F);
    public static final SoundType ANCIENT_DEBRIS = new SoundType(1.0F, 1.0F);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F);
    private final float volume;
    private final float pitch;

    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }
}
