/*
 * Opens the far door choice on the client, carrying a list of dimension ids, a list of scale
 * doubles, up to eight recent destinations and a cost multiplier. The ModNetwork handler passes
 * the whole record unchanged to ClientAccess.openFarDoor.
 */
package dev.dalnoren.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: open the far door choice with dimensions, their scales, recent destinations
 * and a cost multiplier. */
public record FarDoorOpenPayload(List<String> dims, List<Double> scales,
        List<FarDoorOpenPayload.Dest> recent, float costMult) implements CustomPacketPayload {
    /**
     * A destination point; its codec writes the dimension id (at most 256 chars) and then x, y and
     * z as doubles, in that order.
     */
    public record Dest(String dim, double x, double y, double z) {
        public static final StreamCodec<ByteBuf, Dest> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(256), Dest::dim,
                ByteBufCodecs.DOUBLE, Dest::x,
                ByteBufCodecs.DOUBLE, Dest::y,
                ByteBufCodecs.DOUBLE, Dest::z,
                Dest::new);

        /**
         * True when both points share a dimension id and each axis differs by less than 1.5; for
         * example, (0,64,0) and (1.4,64,-1.4) match, but (1.5,64,0) does not.
         */
        public boolean near(Dest other) {
            return dim.equals(other.dim)
                    && Math.abs(x - other.x) < 1.5
                    && Math.abs(y - other.y) < 1.5
                    && Math.abs(z - other.z) < 1.5;
        }
    }

    public static final Type<FarDoorOpenPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("lotm", "far_door_open"));
    /**
     * Decoding is capped at 64 dimension ids, 64 scales and 8 recent destinations; the field order
     * here is the wire order.
     */
    public static final StreamCodec<ByteBuf, FarDoorOpenPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(256).apply(ByteBufCodecs.list(64)), FarDoorOpenPayload::dims,
            ByteBufCodecs.DOUBLE.apply(ByteBufCodecs.list(64)), FarDoorOpenPayload::scales,
            Dest.STREAM_CODEC.apply(ByteBufCodecs.list(8)), FarDoorOpenPayload::recent,
            ByteBufCodecs.FLOAT, FarDoorOpenPayload::costMult,
            FarDoorOpenPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
