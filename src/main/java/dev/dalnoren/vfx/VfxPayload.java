/*
 * Carries one visual-effect request across the connection as a custom packet payload under the id
 * lotm:vfx, and writes out its wire format by hand. write and read must keep the same field order
 * and encodings: shape as a var-int, the ability string capped at 256, the entity id shifted up by
 * one, six doubles for a then b, size as a float, color as a fixed int and flags as a var-int.
 */
package dev.dalnoren.vfx;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * One VFX request: which shape to draw, which ability it belongs to (for its {@link VfxSpec} style), the
 * entity id, two points of geometry, a size, a packed color and flag bits.
 */
public record VfxPayload(int shape, String ability, int entity, Vec3 a, Vec3 b, float size, int color, int flags)
        implements CustomPacketPayload {

    /**
     * Shape codes run contiguously from 0 to 65. Only the number crosses the wire, so both sides
     * need the same table, and each value fits in a one-byte var-int.
     */
    public static final int CAST = 0;
    public static final int AURA = 1;
    public static final int BEAM = 2;
    public static final int IMPACT = 3;
    public static final int AREA = 4;
    public static final int HIT = 5;
    public static final int TELEPORT = 6;
    public static final int SUMMON = 7;
    public static final int WARD = 8;
    public static final int HEAL = 9;
    public static final int BUFF = 10;
    public static final int SUBSTITUTE = 11;
    public static final int RITUAL_COMPLETE = 12;
    public static final int ADVANCE = 13;
    public static final int DIVINE = 14;
    public static final int DASH = 15;
    public static final int PULSE = 16;
    public static final int VANISH = 17;
    public static final int CREATE = 18;
    public static final int WEATHER = 19;
    public static final int TERRAIN = 20;
    public static final int LINK = 21;
    public static final int RITUAL_START = 22;
    public static final int LOST_CONTROL = 23;
    public static final int KEYHOLE = 24;
    public static final int ETCH = 25;
    public static final int DOOR_SLAM = 26;
    public static final int SEAM = 27;
    public static final int FOLD = 28;
    public static final int SEAL_RELEASE = 29;
    public static final int ANCHOR = 30;
    public static final int SHATTER = 31;
    public static final int DEATH_NODE = 32;
    public static final int NODE_BURST = 33;
    public static final int GHOST_HANDS = 34;
    public static final int EARTH_HANDS = 35;
    public static final int CORPSE = 36;
    public static final int SILHOUETTE = 37;
    public static final int SPIRIT_EYE = 38;
    public static final int FROST_AURA = 39;
    public static final int FROST_TRAIL = 40;
    public static final int SOUL_THREAD = 41;
    public static final int SOUL_CHAINS = 42;
    public static final int GHOST_DRAG = 43;
    public static final int DOOR_ARMS = 44;
    public static final int LAST_POS = 45;
    public static final int KILLER_TRAIL = 46;
    public static final int RAISE = 47;
    public static final int PALE_GIRL = 48;
    public static final int UNDYING = 49;
    public static final int UNDERWORLD_SEAL = 50;
    public static final int WITHERING_WIND = 51;
    public static final int DEATH_CONE = 52;
    public static final int PALL = 53;
    public static final int LEFT_HAND = 54;
    public static final int RIGHT_HAND = 55;
    public static final int STYX = 56;
    public static final int NATION = 57;
    public static final int PALLOR = 58;
    public static final int PALE_DEATH = 59;
    public static final int PALE_DEATH_HIT = 60;
    public static final int RIP_SOUL = 61;
    public static final int ENDPOINT = 62;
    public static final int ENDPOINT_STRIKE = 63;
    public static final int LORD_GATE = 64;
    public static final int LORD_PULL = 65;
    public static final CustomPacketPayload.Type<VfxPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lotm", "vfx"));

    /**
     * Binds write and read into the codec the network layer uses for this payload.
     */
    public static final StreamCodec<ByteBuf, VfxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> write(buf, p), VfxPayload::read);

    private static void write(ByteBuf raw, VfxPayload p) {
        // Wrapping the raw buffer gives access to the var-int and length-capped string helpers,
        // and the wrapper writes into the same underlying buffer.
        FriendlyByteBuf buf = new FriendlyByteBuf(raw);
        buf.writeVarInt(p.shape);
        // A longer ability id makes the encoder throw, and read applies the same 256 cap.
        buf.writeUtf(p.ability, 256);
        // shifted by one so that -1 (no entity) fits the var-int
        buf.writeVarInt(p.entity + 1);
        buf.writeDouble(p.a.x);
        buf.writeDouble(p.a.y);
        buf.writeDouble(p.a.z);
        buf.writeDouble(p.b.x);
        buf.writeDouble(p.b.y);
        buf.writeDouble(p.b.z);
        buf.writeFloat(p.size);
        // Color takes a fixed four bytes, so a value with the top bit set costs the same as any
        // other.
        buf.writeInt(p.color);
        buf.writeVarInt(p.flags);
    }

    private static VfxPayload read(ByteBuf raw) {
        FriendlyByteBuf buf = new FriendlyByteBuf(raw);
        int shape = buf.readVarInt();
        String ability = buf.readUtf(256);
        // Undoes the write-side shift: wire 0 becomes -1 for no entity, and wire 42 becomes entity
        // 41.
        int entity = buf.readVarInt() - 1;
        // Java evaluates constructor arguments left to right, so the doubles land in x, y, z
        // order, matching write.
        Vec3 a = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        Vec3 b = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        float size = buf.readFloat();
        int color = buf.readInt();
        int flags = buf.readVarInt();
        return new VfxPayload(shape, ability, entity, a, b, size, color, flags);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        // Returning the shared TYPE lets the network layer route this payload by its lotm:vfx id.
        return TYPE;
    }
}
