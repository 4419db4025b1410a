package dev.dalnoren.network;

import dev.dalnoren.beyonder.BeyonderData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side cache of the local player's Beyonder instance, synced from the server. */
public final class ClientState {
    private ClientState() {
    }

    /**
     * Replaced whole by each sync packet, never edited field by field here.
     */
    public static BeyonderData data = new BeyonderData();

    /** entityId → highlight ARGB, and the game-time it expires. */
    public static final Map<Integer, Integer> HIGHLIGHTS = new HashMap<>();
    /**
     * One expiry shared by every entry in HIGHLIGHTS, because each highlight packet replaces the
     * whole set.
     */
    public static long highlightUntil;

    /**
     * Returns every client cache and flag listed here to its empty default.
     */
    public static void reset() {
        data = new BeyonderData();
        HIGHLIGHTS.clear();
        highlightUntil = 0;
        DISGUISES.clear();
        DISGUISE_LOOKS.clear();
        LOOKS.clear();
        MARKS.clear();
        FLYERS.clear();
        canFly = false;
    }

    /** player UUID → disguised in-game name. */
    public static final Map<UUID, String> DISGUISES = new ConcurrentHashMap<>();
    /** player UUID → disguised appearance tag. */
    public static final Map<UUID, String> DISGUISE_LOOKS = new ConcurrentHashMap<>();

    /** entityId → {mark id, game-time it expires}. */
    public static final Map<Integer, long[]> MARKS = new ConcurrentHashMap<>();
    /** entityId → kind → {game-time it expires, data}. */
    public static final Map<Integer, Map<String, long[]>> LOOKS = new ConcurrentHashMap<>();
    /** Who is flying: uuid → trail data. */
    public static final Map<UUID, int[]> FLYERS = new ConcurrentHashMap<>();
    public static boolean canFly;

    /**
     * Returns -1 when there is no tint. The check is inclusive, so the tint still shows on the
     * tick equal to highlightUntil.
     */
    public static int highlightColor(int entityId, long gameTime) {
        if (gameTime > highlightUntil) return -1;
        Integer c = HIGHLIGHTS.get(entityId);
        return c == null ? -1 : c;
    }

    /** Game time of the last beyonder sync. */
    public static long syncedAt;

    /** The entity's encounter effect if still active, else null. */
    public static long[] look(int entityId, String kind, long gameTime) {
        // Expiry is strict: an effect stored at tick 100 for 20 ticks holds 120 and is active
        // through tick 119.
        Map<String, long[]> m = LOOKS.get(entityId);
        long[] v = m == null ? null : m.get(kind);
        return v != null && v[0] > gameTime ? v : null;
    }
}
