package net.neoforged.neoforge.network.registration;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Collects the payload types of one channel version, with their codecs and handlers. */
public class PayloadRegistrar {
    private final String version;
    private final Map<ResourceLocation, Registration<?>> registrations = new LinkedHashMap<>();

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Payload types registered here are only stored in this registrar's map, read back through
     * getRegistrations, whereas NeoForge hands them to its network registry so they can be sent
     * and received.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Direction.TO_CLIENT));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Direction.TO_SERVER));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Direction.BOTH));
    }

    private PayloadRegistrar add(Registration<?> r) {
        ResourceLocation id = r.type().id();
        if (registrations.containsKey(id)) throw new IllegalStateException("Payload " + id + " is already registered");
        registrations.put(id, r);
        return this;
    }

    public Map<ResourceLocation, Registration<?>> getRegistrations() {
        return Collections.unmodifiableMap(registrations);
    }

    public enum Direction {
        TO_CLIENT,
        TO_SERVER,
        BOTH
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction) {
    }
}
