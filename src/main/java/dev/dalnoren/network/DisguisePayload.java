/*
 * Carries one player's disguise from server to client as a UUID, a display name and an appearance
 * tag. The ModNetwork handler stores or removes both strings in ClientState, keyed by UUID, and
 * then refreshes that player's display name.
 */
package dev.dalnoren.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: set/clear a player's disguise (empty name = cleared). */
public record DisguisePayload(UUID player, String name, String look) implements CustomPacketPayload {
    public static final Type<DisguisePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("lotm", "disguise"));
    /**
     * Both strings use the default-length STRING_UTF8 codec rather than the stringUtf8(256) limit
     * used by the other payloads' strings.
     */
    public static final StreamCodec<ByteBuf, DisguisePayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, DisguisePayload::player,
            ByteBufCodecs.STRING_UTF8, DisguisePayload::name,
            ByteBufCodecs.STRING_UTF8, DisguisePayload::look,
            DisguisePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
