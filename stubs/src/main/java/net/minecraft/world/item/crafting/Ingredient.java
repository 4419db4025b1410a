/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import com.mojang.datafixers.util.Pair;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    /** One entry: {"item": id} or {"tag": id}. */
    private static final Codec<Value> VALUE_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Value value, DynamicOps<T> ops, T prefix) {
            String key = value instanceof TagValue ? "tag" : "item";
            String id = value instanceof TagValue t ? t.tag().location().toString()
                    : String.valueOf(BuiltInRegistries.ITEM.getKey(((ItemValue) value).item()));
            Map<T, T> fields = new LinkedHashMap<>();
            if (prefix != null && !prefix.equals(ops.empty())) {
                DataResult<java.util.stream.Stream<Pair<T, T>>> existing = ops.getMapValues(prefix);
                if (existing.isError()) return DataResult.error(() -> "Cannot merge an ingredient into " + prefix);
                existing.getOrThrow().forEach(p -> fields.put(p.getFirst(), p.getSecond()));
            }
            fields.put(ops.createString(key), ops.createString(id));
            return DataResult.success(ops.createMap(fields));
        }

        @Override
        public <T> DataResult<Pair<Value, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<MapLike<T>> map = ops.getMap(input);
            if (map.isError()) return DataResult.error(() -> "Ingredient entry is not an object: " + input);
            MapLike<T> m = map.getOrThrow();
            T item = m.get("item");
            T tag = m.get("tag");
            // An entry with both "item" and "tag" is read as an item here, while the game rejects
            // it.
            if (item != null) {
                return ops.getStringValue(item).flatMap(Ingredient::readItem)
                        .map(i -> Pair.<Value, T>of(new ItemValue(i), input));
            }
            if (tag != null) {
                return ops.getStringValue(tag).flatMap(id -> {
                    ResourceLocation rl = ResourceLocation.tryParse(id);
                    return rl == null ? DataResult.<Pair<Value, T>>error(() -> "Bad tag id: " + id)
                            : DataResult.success(Pair.<Value, T>of(new TagValue(TagKey.create(Registries.ITEM, rl)), input));
                });
            }
            return DataResult.error(() -> "Ingredient entry needs \"item\" or \"tag\"");
        }
    };
    /** One entry or a list of entries. */
    public static final Codec<Ingredient> CODEC = Codec.either(VALUE_CODEC.listOf(), VALUE_CODEC).xmap(
            e -> e.map(Ingredient::new, v -> new Ingredient(List.of(v))),
            ing -> ing.values.size() == 1 ? Either.right(ing.values.get(0)) : Either.left(ing.values));
    public static final Codec<Ingredient> CODEC_NONEMPTY = CODEC.validate(
            ing -> ing.isEmpty() ? DataResult.error(() -> "Item array cannot be empty") : DataResult.success(ing));
    /** The ingredient as the items it accepts now. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buf, ing) -> {
                // Sent as a count and item ids, while the game sends the resolved item stacks with
                // their components.
                ByteBuf b = buf;
                List<Item> items = ing.items();
                ByteBufCodecs.VAR_INT.encode(b, items.size());
                for (Item item : items) ByteBufCodecs.STRING_UTF8.encode(b, BuiltInRegistries.ITEM.getKey(item).toString());
            },
            buf -> {
                ByteBuf b = buf;
                int n = ByteBufCodecs.VAR_INT.decode(b);
                List<Value> values = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    values.add(new ItemValue(BuiltInRegistries.ITEM.get(ResourceLocation.parse(ByteBufCodecs.STRING_UTF8.decode(b)))));
                }
                return new Ingredient(values);
            });

    private sealed interface Value permits ItemValue, TagValue {
    }

    private record ItemValue(Item item) implements Value {
    }

    private record TagValue(TagKey<Item> tag) implements Value {
    }

    private final List<Value> values;

    private Ingredient(List<Value> values) {
        this.values = List.copyOf(values);
    }

    private static DataResult<Item> readItem(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        Item item = rl == null ? null : BuiltInRegistries.ITEM.get(rl);
        return item == null || item == Items.AIR ? DataResult.error(() -> "Unknown item: " + id) : DataResult.success(item);
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(Item... items) {
        List<Value> list = new ArrayList<>();
        for (Item i : items) {
            if (i != Items.AIR) list.add(new ItemValue(i));
        }
        return list.isEmpty() ? EMPTY : new Ingredient(list);
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks).filter(s -> !s.isEmpty()).map(ItemStack::getItem).toArray(Item[]::new));
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(new TagValue(tag)));
    }

    /** The items accepted now: listed items and the tags' current members. */
    private List<Item> items() {
        List<Item> out = new ArrayList<>();
        for (Value v : values) {
            if (v instanceof ItemValue i) out.add(i.item());
            else if (v instanceof TagValue t) out.addAll(t.tag().values());
        }
        return out;
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        for (Value v : values) {
            if (v instanceof ItemValue i && stack.is(i.item())) return true;
            if (v instanceof TagValue t && !stack.isEmpty() && t.tag().contains(stack.getItem())) return true;
        }
        return false;
    }

    public ItemStack[] getItems() {
        // Rebuilt on each call, so tag changes show at once, while the game resolves the stacks
        // once and returns the same cached array.
        return items().stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient i && i.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
