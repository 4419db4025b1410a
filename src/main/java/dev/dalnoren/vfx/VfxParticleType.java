package dev.dalnoren.vfx;

import com.mojang.serialization.MapCodec;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.codec.StreamCodec;

/** A VFX particle type; the color/size/life/flags ride in {@link VfxParticleOptions}. */
public class VfxParticleType extends ParticleType<VfxParticleOptions> {

    /**
     * Both codecs are built once per instance and bound to this type, so options decoded through
     * them carry this type.
     */
    private final MapCodec<VfxParticleOptions> codec = VfxParticleOptions.codec(this);
    private final StreamCodec<ByteBuf, VfxParticleOptions> streamCodec = VfxParticleOptions.streamCodec(this);

    public VfxParticleType() {
        // False: these particles stay subject to the client's particle limit instead of overriding
        // it.
        super(false);
    }

    @Override
    public MapCodec<VfxParticleOptions> codec() {
        return codec;
    }

    @Override
    public StreamCodec<ByteBuf, VfxParticleOptions> streamCodec() {
        return streamCodec;
    }

    /** Shorthand: a mote with the given tint, size, lifetime and flag bits. */
    public VfxParticleOptions of(int color, float scale, int life, int flags) {
        return new VfxParticleOptions(this, color, scale, life, flags);
    }
}
