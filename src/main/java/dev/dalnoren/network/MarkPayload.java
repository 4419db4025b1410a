/*
 * Places or removes an ability mark over an entity on the client. A negative mark removes the
 * entity's entry from ClientState.MARKS. Any other mark stores {mark, game time + ticks}; for
 * example, mark 2 with 40 ticks at time 1000 stores {2, 1040}.
 */
package dev.dalnoren.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: an ability mark over an entity (a negative mark clears). */
public record MarkPayload(int entity, int mark, int ticks) implements CustomPacketPayload {
    public static final Type<MarkPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("lotm", "mark"));
    public static final StreamCodec<ByteBuf, MarkPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MarkPayload::entity,
            ByteBufCodecs.INT, MarkPayload::mark,
            ByteBufCodecs.VAR_INT, MarkPayload::ticks,
            MarkPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
