/*
 * Sends the player's chosen far door destination from client to server. The ModNetwork handler
 * passes the dimension id and coordinates to FarDoor.request, but only when the sender is a
 * ServerPlayer.
 */
package dev.dalnoren.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client -> server: choose a far door destination. */
public record FarDoorPayload(String dim, double x, double y, double z) implements CustomPacketPayload {
    public static final Type<FarDoorPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("lotm", "far_door"));
    /**
     * The wire order is the dimension id (at most 256 chars), then x, y and z as doubles, matching
     * FarDoorOpenPayload.Dest.
     */
    public static final StreamCodec<ByteBuf, FarDoorPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(256), FarDoorPayload::dim,
            ByteBufCodecs.DOUBLE, FarDoorPayload::x,
            ByteBufCodecs.DOUBLE, FarDoorPayload::y,
            ByteBufCodecs.DOUBLE, FarDoorPayload::z,
            FarDoorPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
