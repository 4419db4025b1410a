/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.biome;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BiomeManager {
    private final long biomeZoomSeed;

    /**
     * Takes only the zoom seed here, while the game's constructor also takes the source it looks
     * noise biomes up in.
     */
    public BiomeManager(long biomeZoomSeed) {
        this.biomeZoomSeed = biomeZoomSeed;
    }

    public long getBiomeZoomSeed() {
        return biomeZoomSeed;
    }

    public static long obfuscateSeed(long seed) {
        try {
            byte[] in = new byte[8];
            for (int i = 0; i < 8; i++) in[i] = (byte) (seed >>> (8 * i));
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(in);
            long out = 0L;
            for (int i = 0; i < 8; i++) out |= (digest[i] & 0xFFL) << (8 * i);
            return out;
        } catch (NoSuchAlgorithmException e) {
            return Long.hashCode(seed) * 31L;
        }
    }
}
