/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, WritableLevelData levelData, ResourceKey<Level> dimension,
                       RegistryAccess registryAccess, Holder<DimensionType> dimensionType) {
        super(levelData, dimension, registryAccess, dimensionType, true);
        this.connection = connection;
    }

    public ClientPacketListener getConnection() { return connection; }

    /** The client side runs no server. */
    @Override
    public MinecraftServer getServer() { return null; }

    /**
     * Builds a new filtered list on each call, so changes to it reach nothing; Minecraft's
     * ClientLevel returns its own live player list.
     */
    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Player p : super.players()) if (p instanceof AbstractClientPlayer c) out.add(c);
        return out;
    }
}
