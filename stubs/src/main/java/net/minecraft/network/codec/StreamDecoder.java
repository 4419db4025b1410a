package net.minecraft.network.codec;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
