/*
 * Sets or clears one kind of encounter effect on an entity. When ticks is above zero, the handler
 * stores {game time + ticks, data} under the entity and kind in ClientState.LOOKS.
 * ClientState.look returns that pair while its expiry is still later than the current game time.
 */
package dev.dalnoren.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: an encounter effect on an entity (ticks <= 0 clears it). */
public record LookPayload(int entity, String kind, int ticks, int data) implements CustomPacketPayload {
    public static final Type<LookPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("lotm", "look"));
    /**
     * data is a fixed 4-byte INT and becomes the second slot of the stored long pair.
     */
    public static final StreamCodec<ByteBuf, LookPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, LookPayload::entity,
            ByteBufCodecs.STRING_UTF8, LookPayload::kind,
            ByteBufCodecs.VAR_INT, LookPayload::ticks,
            ByteBufCodecs.INT, LookPayload::data,
            LookPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
