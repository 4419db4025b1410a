/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (value == null) throw new IllegalArgumentException("Null value for " + entryKey);
        Holder.Reference<T> holder = byLocation.get(entryKey.location());
        if (holder != null && holder.isBound()) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (holder == null) {
            holder = Holder.Reference.createStandAlone(entryKey, value);
            byLocation.put(entryKey.location(), holder);
        } else {
            holder.bindValue(value);
        }
        byValue.put(value, holder);
        toId.put(value, byId.size());
        byId.add(holder);
        return holder;
    }

    @Override
    @Nullable
    public T get(@Nullable ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byLocation.get(id);
        return h != null && h.isBound() ? h.value() : null;
    }

    @Override
    @Nullable
    public T get(@Nullable ResourceKey<T> entryKey) {
        return entryKey == null ? null : get(entryKey.location());
    }

    @Override
    @Nullable
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(@Nullable T value) {
        Integer id = value == null ? null : toId.get(value);
        return id == null ? -1 : id;
    }

    @Override
    @Nullable
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override
    public int size() {
        return byValue.size();
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return byLocation.entrySet().stream().filter(e -> e.getValue().isBound()).map(Map.Entry::getKey)
                .collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return bound().map(h -> Map.entry(h.key(), h.value())).collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        Holder.Reference<T> h = byLocation.get(id);
        return h != null && h.isBound();
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) {
        return containsKey(entryKey.location());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return getHolder(entryKey.location());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(id)).filter(Holder.Reference::isBound);
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }

    private Stream<Holder.Reference<T>> bound() {
        return new ArrayList<>(byId).stream().filter(Holder.Reference::isBound);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return bound();
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        // Every tag, even one never defined, gives a present set whose members are filtered from
        // the bound entries when read. Minecraft gives an empty Optional for a tag it does not
        // know.
        return Optional.of(new HolderSet.Named<>(tag, () -> bound().filter(h -> tag.contains(h.value()))
                .<Holder<T>>map(h -> h).toList()));
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return self.key;
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
                return self.getHolder(entryKey);
            }

            @Override
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
                return self.getTag(tag);
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return self.bound();
            }
        };
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(bound().map(Holder.Reference::value).toList()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + " (" + size() + ")]";
    }
}
