package net.neoforged.neoforge.registries;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Supplier<? extends T> factory;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    DeferredHolder(ResourceKey<R> key, Supplier<? extends T> factory) {
        this.key = key;
        this.factory = factory;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    /** Creates the value from its factory on first use and keeps it. */
    @Override
    public T get() {
        // In this stub the value comes from calling the mod's factory on first use, even before
        // any RegisterEvent. NeoForge's holder instead reads the entry from the registry and
        // throws while that entry is unbound.
        if (value == null) {
            if (factory == null) throw new NullPointerException("Trying to access unbound value: " + key);
            value = factory.get();
        }
        return value;
    }

    @Override
    public R value() {
        return get();
    }

    /** True once the value exists or can be created. */
    @Override
    public boolean isBound() {
        // True as soon as a factory is present, before anything is registered. In NeoForge a
        // holder is bound only once the registry holds its entry.
        return value != null || factory != null;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public boolean is(ResourceLocation id) {
        return id.equals(key.location());
    }

    @Override
    public boolean is(ResourceKey<R> k) {
        return k == key || k.equals(key);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DeferredHolder<?, ?> h && h.key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
