package net.neoforged.neoforge.network;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends payloads; delivery goes through the two hooks, which whoever runs the game points at its connections. */
public final class PacketDistributor {
    /** Delivers a payload to one player's client. Does nothing until set. */
    public static BiConsumer<ServerPlayer, CustomPacketPayload> toClient = (player, payload) -> {};
    /** Delivers a payload from this client to the server. Does nothing until set. */
    public static Consumer<CustomPacketPayload> toServer = payload -> {};

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toServer.accept(payload);
        for (CustomPacketPayload p : payloads) toServer.accept(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toClient.accept(player, payload);
        for (CustomPacketPayload p : payloads) toClient.accept(player, p);
    }
}
