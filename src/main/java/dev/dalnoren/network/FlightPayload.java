/*
 * Tells clients whether a player can fly, whether they are flying, and their trail ints. The
 * ModNetwork handler updates ClientState.canFly only when the UUID is the local player's. It keeps
 * the player in ClientState.FLYERS, holding the trail as an int array, while flying is true and
 * removes them when it is false.
 */
package dev.dalnoren.network;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: a player's flight ability, flying state and trail. */
public record FlightPayload(
        UUID player,
        boolean canFly,
        boolean flying,
        List<Integer> trail) implements CustomPacketPayload {
    public static final Type<FlightPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lotm", "flight"));
    /**
     * The trail list decodes at most 8 ints, so each FLYERS array holds 0 to 8 entries.
     */
    public static final StreamCodec<ByteBuf, FlightPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, FlightPayload::player,
            ByteBufCodecs.BOOL, FlightPayload::canFly,
            ByteBufCodecs.BOOL, FlightPayload::flying,
            ByteBufCodecs.INT.apply(ByteBufCodecs.list(8)), FlightPayload::trail,
            FlightPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
