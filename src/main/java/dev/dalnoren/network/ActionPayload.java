package dev.dalnoren.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → server player actions. 0 = cast ability (value: id), 1 = select ability (value: id). */
public record ActionPayload(int action, String value) implements CustomPacketPayload {
    /**
     * These codes are matched by the server switch in ModNetwork.register; a code with no case
     * there is ignored, so each constant needs a matching case.
     */
    public static final int CAST = 0;
    public static final int SELECT = 1;
    /** value: the slot index to cast. */
    public static final int CAST_SLOT = 3;
    /** value: index + "|" + ability id. */
    public static final int SET_SLOT = 4;
    /** value: the id whose variant to cycle. */
    public static final int CYCLE_VARIANT = 5;
    /** value: the slot of a worn artifact to activate. */
    public static final int WORN_ARTIFACT = 6;
    /** value: the slot to take the artifact off. */
    public static final int TAKE_OFF_ARTIFACT = 7;
    /** Open the folded pockets. */
    public static final int FOLDED_POCKETS = 8;
    /** value: id + "|" + variant index — set an ability's variant directly. */
    public static final int SET_VARIANT = 9;
    /** Toggle flight. */
    public static final int TOGGLE_FLIGHT = 10;

    public static final Type<ActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lotm", "action"));
    /**
     * The value is capped at 256 characters, so compound values such as "index|id" must fit in
     * that length or the packet fails to encode.
     */
    public static final StreamCodec<ByteBuf, ActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ActionPayload::action,
            ByteBufCodecs.stringUtf8(256), ActionPayload::value,
            ActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
