package net.minecraft.server.players;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /**
     * The online player with this id, or null. Typed by the caller (any supertype of ServerPlayer) so that callers
     * written for Java 21 may still test the result with "instanceof ServerPlayer p" under Java 17.
     */
    @SuppressWarnings("unchecked")
    public <T extends Player> T getPlayer(UUID uuid) {
        return (T) playersByUUID.get(uuid);
    }

    /** Advancement progress by player, kept across respawns. */
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements progress = advancements.computeIfAbsent(player.getUUID(), k -> new PlayerAdvancements());
        progress.setPlayer(player);
        return progress;
    }

    public void op(GameProfile profile) {
        ops.put(profile.getId(), 4);
    }

    /** The operator level of the profile, 0 for a non-operator. */
    public int getOpLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    /** Gives the player its connection, lists it and puts it into its level. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addFreshEntity(player);
    }

    /** A logout: PlayerLoggedOutEvent, then the player leaves the list and its level. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /**
     * Replaces the player by a fresh one that takes over its connection and id, at its respawn point, or at the
     * overworld spawn when it has none (or that level is gone); restoreFrom copies its state, then the clone and
     * respawn events are posted.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        players.remove(player);
        player.remove(reason);
        BlockPos home = player.getRespawnPosition();
        ServerLevel level = home == null ? null : server.getLevel(player.getRespawnDimension());
        ServerPlayer fresh = new ServerPlayer(server, level == null ? server.overworld() : level, player.getGameProfile(),
                ClientInformation.createDefault());
        if (level != null) fresh.moveTo(Vec3.atBottomCenterOf(home), player.getRespawnAngle(), 0F);
        fresh.connection = player.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        fresh.restoreFrom(player, keepAllPlayerData);
        fresh.setId(player.getId());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepAllPlayerData));
        players.add(fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        fresh.serverLevel().addFreshEntity(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAllPlayerData));
        return fresh;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println(message.getString());
        for (ServerPlayer p : players) p.displayClientMessage(message, overlay);
    }
}
