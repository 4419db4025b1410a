package net.neoforged.neoforge.common.util;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** Hands back one fake player per (level, profile). */
public final class FakePlayerFactory {
    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {}

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile), k -> new FakePlayer(level, profile));
    }

    public static void unloadLevel(ServerLevel level) {
        PLAYERS.keySet().removeIf(k -> k.level == level);
    }

    private record Key(ServerLevel level, GameProfile profile) {
    }
}
