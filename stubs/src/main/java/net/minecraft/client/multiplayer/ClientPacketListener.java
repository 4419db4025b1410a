/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.flag.FeatureFlagSet;

import org.jetbrains.annotations.Nullable;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final FeatureFlagSet enabledFeatures = new FeatureFlagSet(Set.of("vanilla"));
    /** The integrated server's end of this connection, in the same process: what this client sends is handled there. */
    @Nullable
    public ServerGamePacketListenerImpl server;

    /** A player-list entry, as the server's player info update adds it. */
    public void addPlayerInfo(PlayerInfo info) {
        playerInfoMap.put(info.getProfile().getId(), info);
    }

    public void removePlayerInfo(UUID id) {
        playerInfoMap.remove(id);
    }

    @Nullable
    public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }

    @Nullable
    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo i : playerInfoMap.values()) if (i.getProfile().getName().equals(name)) return i;
        return null;
    }

    public Collection<PlayerInfo> getOnlinePlayers() { return playerInfoMap.values(); }

    public Collection<UUID> getOnlinePlayerIds() { return playerInfoMap.keySet(); }

    public FeatureFlagSet enabledFeatures() { return enabledFeatures; }
}
