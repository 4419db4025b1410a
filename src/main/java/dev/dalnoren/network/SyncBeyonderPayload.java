package dev.dalnoren.network;

import dev.dalnoren.beyonder.BeyonderData;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client: the full Beyonder state of the receiving player. */
public record SyncBeyonderPayload(BeyonderData data) implements CustomPacketPayload {
    public static final Type<SyncBeyonderPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lotm", "sync_beyonder"));
    /**
     * The wire form comes from BeyonderData.CODEC through fromCodec's NBT encoding, so any change
     * to that codec changes this packet on both sides.
     */
    public static final StreamCodec<ByteBuf, SyncBeyonderPayload> STREAM_CODEC =
            ByteBufCodecs.fromCodec(BeyonderData.CODEC).map(SyncBeyonderPayload::new, SyncBeyonderPayload::data);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
