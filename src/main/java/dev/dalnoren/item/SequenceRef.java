/*
 * Identifies one sequence of a pathway by the pathway's id string and a sequence number. It has a
 * codec for saved data, a stream codec for network sync, and two accessors that resolve it through
 * PathwayRegistry and may return null.
 */
package dev.dalnoren.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Sequence;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * A reference to a sequence (0 to 9) within a pathway.
 */
public record SequenceRef(String pathway, int sequence) {

    /**
     * Decoding saved data rejects any sequence outside 0–9. The stream codec below writes the
     * number as a VarInt with no range check.
     */
    public static final Codec<SequenceRef> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("pathway").forGetter(SequenceRef::pathway),
            Codec.intRange(0, 9).fieldOf("sequence").forGetter(SequenceRef::sequence)
    ).apply(i, SequenceRef::new));

    public static final StreamCodec<ByteBuf, SequenceRef> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SequenceRef::pathway,
            ByteBufCodecs.VAR_INT, SequenceRef::sequence,
            SequenceRef::new);

    /**
     * The pathway is looked up on every call and not cached; an unknown id returns null.
     */
    @Nullable public Pathway getPathway() { return PathwayRegistry.get(pathway); }

    /**
     * Returns null when the pathway or sequence number does not resolve in PathwayRegistry.
     */
    @Nullable public Sequence getSequence() { return PathwayRegistry.sequence(pathway, sequence); }
}
