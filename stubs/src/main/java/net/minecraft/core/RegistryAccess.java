/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess(List.of(), false);

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    Stream<RegistryEntry<?>> registries();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
        return registries().map(RegistryEntry::key);
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>registry(registryKey).map(Registry::asLookup);
    }

    default Frozen freeze() {
        return new ImmutableRegistryAccess(registries().<Registry<?>>map(RegistryEntry::value).toList(), false);
    }

    /**
     * The world's registries: the built-in ones, plus any data-driven registry (biomes, structures, dimension types...),
     * which is created empty on first lookup and kept so the loader can fill it. One shared instance per registry set.
     */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        List<Registry<?>> list = new ArrayList<>();
        for (Registry<?> r : registries) list.add(r);
        return Holders.SHARED.computeIfAbsent(registries, r -> new ImmutableRegistryAccess(list, true));
    }

    /** A registry with its key. */
    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        @SuppressWarnings("unchecked")
        static <T> RegistryEntry<T> fromUntyped(Registry<?> registry) {
            Registry<T> r = (Registry<T>) registry;
            return new RegistryEntry<>(r.key(), r);
        }
    }

    /** A registry access whose set of registries no longer changes (apart from on-demand data registries). */
    interface Frozen extends RegistryAccess {
        @Override
        default Frozen freeze() {
            return this;
        }
    }

    /** Map-backed registry access. */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new ConcurrentHashMap<>();
        private final boolean createMissing;

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            this(registries, false);
        }

        ImmutableRegistryAccess(List<? extends Registry<?>> registries, boolean createMissing) {
            for (Registry<?> r : registries) this.registries.put(r.key(), r);
            this.createMissing = createMissing;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = registries.get(key);
            if (r == null && createMissing) {
                r = registries.computeIfAbsent(key, k -> new MappedRegistry<>((ResourceKey<? extends Registry<Object>>) k));
            }
            return Optional.ofNullable((Registry<E>) r);
        }

        @Override
        public Stream<RegistryEntry<?>> registries() {
            return new LinkedHashMap<>(registries).values().stream().map(RegistryEntry::fromUntyped);
        }
    }

    /** Shared instances of fromRegistryOfRegistries. */
    final class Holders {
        private static final Map<Registry<?>, Frozen> SHARED = new ConcurrentHashMap<>();

        private Holders() {
        }
    }
}
