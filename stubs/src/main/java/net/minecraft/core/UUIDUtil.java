/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.IntStream;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT.listOf().comapFlatMap(
            ints -> ints.size() == 4 ? DataResult.success(uuidFromIntArray(ints.stream().mapToInt(Integer::intValue).toArray()))
                    : DataResult.error(() -> "Could not read UUID array " + ints + ": expected 4 ints"),
            uuid -> IntStream.of(uuidToIntArray(uuid)).boxed().toList());
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of(
            (buf, uuid) -> {
                buf.writeLong(uuid.getMostSignificantBits());
                buf.writeLong(uuid.getLeastSignificantBits());
            },
            buf -> new UUID(buf.readLong(), buf.readLong()));

    private UUIDUtil() {
    }

    public static UUID uuidFromIntArray(int[] ints) {
        // Any length other than four throws IllegalArgumentException in this stub; the game's
        // version does no length check, so it reads the first four ints and fails only with an
        // index error on fewer.
        if (ints.length != 4) throw new IllegalArgumentException("Expected 4 ints, got " + Arrays.toString(ints));
        return new UUID((long) ints[0] << 32 | (long) ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | (long) ints[3] & 0xFFFFFFFFL);
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }
}
