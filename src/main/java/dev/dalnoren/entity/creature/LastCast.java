package dev.dalnoren.entity.creature;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Remembers the last ability each player cast, with the game time it was cast at. Keyed by player;
 * callers decide how old an entry may be.
 */
public final class LastCast {

    private record Entry(String ability, long time) {}

    /**
     * Entries are only replaced by a newer cast and are never removed by this class.
     */
    private static final Map<UUID, Entry> LAST = new ConcurrentHashMap<>();

    private LastCast() {}

    public static void record(ServerPlayer player, String abilityId) {
        LAST.put(player.getUUID(), new Entry(abilityId, player.level().getGameTime()));
    }

    /** The last ability cast by the player if it was within {@code maxAge} ticks, else null. */
    @Nullable
    public static String recent(ServerPlayer player, long maxAge) {
        Entry e = LAST.get(player.getUUID());
        // Age is measured against the player's current level game time and the bound is inclusive,
        // so with maxAge 20 an entry cast exactly 20 ticks ago still counts.
        if (e != null && player.level().getGameTime() - e.time() <= maxAge) {
            return e.ability();
        }
        return null;
    }
}
