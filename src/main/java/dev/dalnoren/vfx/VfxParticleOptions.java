package dev.dalnoren.vfx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Particle options carrying their own rendering parameters — colour, scale,
 * life and motion flags.
 *
 * <p>The {@link ParticleType} is supplied by the caller. Motion flags are the
 * bitmask constants on this type ({@link #RISE} etc.).
 */
public record VfxParticleOptions(
        ParticleType<VfxParticleOptions> type,
        int color, float scale, int life, int flags) implements ParticleOptions {

    /** Drifts upward. */
    public static final int RISE = 1;
    /** Falls under gravity. */
    public static final int GRAVITY = 2;
    /** Spins. */
    public static final int SPIN = 4;
    /** Grows over its lifetime. */
    public static final int GROW = 8;

    @Override
    public ParticleType<VfxParticleOptions> getType() {
        return type;
    }

    // The particle type is supplied by the caller rather than encoded.
    static MapCodec<VfxParticleOptions> codec(
            ParticleType<VfxParticleOptions> type) {
        // Every field is optional. A missing field reads as colour 0xFFFFFF, scale 1.0, life 20 or
        // flags 0. The type is not encoded, so each ParticleType builds its own codec.
        return RecordCodecBuilder.mapCodec(inst -> inst.group(
                Codec.INT.optionalFieldOf("color", 0xFFFFFF).forGetter(VfxParticleOptions::color),
                Codec.FLOAT.optionalFieldOf("scale", 1.0f).forGetter(VfxParticleOptions::scale),
                Codec.INT.optionalFieldOf("life", 20).forGetter(VfxParticleOptions::life),
                Codec.INT.optionalFieldOf("flags", 0).forGetter(VfxParticleOptions::flags))
                .apply(inst, (c, s, l, f) -> new VfxParticleOptions(type, c, s, l, f)));
    }

    static StreamCodec<ByteBuf, VfxParticleOptions> streamCodec(
            ParticleType<VfxParticleOptions> type) {
        // Field order is the wire format and must match on both sides. Colour is a fixed 4-byte
        // int. Life and flags are var-ints, so values under 128 take one byte. All four fields are
        // always written; the defaults apply only to the map codec.
        return StreamCodec.composite(
                ByteBufCodecs.INT, VfxParticleOptions::color,
                ByteBufCodecs.FLOAT, VfxParticleOptions::scale,
                ByteBufCodecs.VAR_INT, VfxParticleOptions::life,
                ByteBufCodecs.VAR_INT, VfxParticleOptions::flags,
                (c, s, l, f) -> new VfxParticleOptions(type, c, s, l, f));
    }
}
