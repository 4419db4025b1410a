package dev.dalnoren.ability;

import dev.dalnoren.network.MarkPayload;
import dev.dalnoren.network.ModNetwork;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Marks rendered on the target: a mark is a Statuses entry (so it expires like other statuses)
 * plus a payload sent to the players tracking the target and to the target itself.
 */
public final class Marks {
    /**
     * All marks share one status key, so applying a mark replaces any earlier one.
     */
    private static final String KEY = "mark";
    /** Default mark duration in ticks (~4s). */
    public static final int DEFAULT_TICKS = 80;

    /** The stored status value is the enum ordinal + 1; payloads carry the ordinal, -1 for cleared. */
    public enum Mark {
        SNARED("⛓", 0xC0C0C0),
        BLEARY("☁", 0x7A6A8A),
        DAZED("✧", 0xE6C8FF),
        DEATH_NODE("☠", 0x7CFFB0);

        public final String glyph;
        public final int color;
        Mark(String glyph, int color) { this.glyph = glyph; this.color = color; }

        public static Mark byName(String name) {
            // Matching ignores case. An unknown name gives null, and apply ignores a null mark.
            for (Mark m : values()) if (m.name().equalsIgnoreCase(name)) return m;
            return null;
        }
    }

    private Marks() {}

    public static void apply(LivingEntity target, Mark mark) {
        apply(target, mark, DEFAULT_TICKS);
    }

    public static void apply(LivingEntity target, Mark mark, int ticks) {
        if (!(target.level() instanceof ServerLevel level) || mark == null) return;
        // The +1 keeps the stored value nonzero. SNARED is stored as 1 but sent as 0.
        Statuses.set(target, KEY, ticks, mark.ordinal() + 1);
        var p = new MarkPayload(target.getId(), mark.ordinal(), ticks);
        // false selects every player tracking the target's chunk, not only those at its edge.
        for (ServerPlayer sp : level.getChunkSource().chunkMap.getPlayers(target.chunkPosition(), false)) {
            ModNetwork.send(sp, p);
        }
        // A player target is also sent the payload directly, so it sees its own mark.
        if (target instanceof ServerPlayer self) ModNetwork.send(self, p);
    }

    public static void clear(LivingEntity target) {
        // When no mark is present, nothing is sent.
        if (!(target.level() instanceof ServerLevel level) || !Statuses.has(target, KEY)) return;
        Statuses.remove(target, KEY);
        var p = new MarkPayload(target.getId(), -1, 0);
        for (ServerPlayer sp : level.getChunkSource().chunkMap.getPlayers(target.chunkPosition(), false)) {
            ModNetwork.send(sp, p);
        }
        if (target instanceof ServerPlayer self) ModNetwork.send(self, p);
    }

    public static boolean has(LivingEntity target, Mark mark) {
        // The stored value is rounded before it is compared with ordinal + 1.
        return Statuses.has(target, KEY) && Math.round(Statuses.value(target, KEY)) == mark.ordinal() + 1;
    }
}
