/*
 * Tints a set of entities on the client for a number of ticks. The handler replaces all of
 * ClientState.HIGHLIGHTS with these id/color pairs under one shared expiry, so each packet cancels
 * earlier highlights. ClientState.highlightColor returns -1 once game time passes that expiry.
 */
package dev.dalnoren.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: tint these entities for a few ticks. */
public record HighlightPayload(List<Integer> ids, List<Integer> colors, int ticks)
        implements CustomPacketPayload {
    public static final Type<HighlightPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("lotm", "highlight"));
    /**
     * Both lists are unbounded; colors are fixed 4-byte INTs, which suits ARGB values whose alpha
     * bits make them negative.
     */
    public static final StreamCodec<ByteBuf, HighlightPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), HighlightPayload::ids,
            ByteBufCodecs.INT.apply(ByteBufCodecs.list()), HighlightPayload::colors,
            ByteBufCodecs.VAR_INT, HighlightPayload::ticks,
            HighlightPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
