/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** A stack as data: its item id, count and the components it sets or removes over the item's defaults. */
    public static final Codec<ItemStack> CODEC = new StackCodec(false);
    /** Like CODEC, but an empty or unknown stack is an error rather than EMPTY. */
    public static final Codec<ItemStack> STRICT_CODEC = new StackCodec(true);
    /**
     * Unlike Minecraft, where CODEC rejects air and unknown ids and only OPTIONAL_CODEC maps an
     * empty map to EMPTY, both names here are the lenient codec, which gives EMPTY for a missing
     * id or an unknown or air item.
     */
    public static final Codec<ItemStack> OPTIONAL_CODEC = CODEC;

    /** Count, item id and the set/removed components, each written with its type's stream codec. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            ItemStack::writeToBuf, ItemStack::readFromBuf);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                writeToBuf(buf, stack);
            },
            buf -> {
                ItemStack s = readFromBuf(buf);
                if (s.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                return s;
            });

    @Nullable private final Item item;
    private int count;
    /** Components set on this stack over the item's defaults. */
    private final Map<DataComponentType<?>, Object> patch = new IdentityHashMap<>();
    /** Item defaults this stack has removed. */
    private final java.util.Set<DataComponentType<?>> removed = java.util.Collections.newSetFromMap(new IdentityHashMap<>());

    private ItemStack(Void unused) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = Objects.requireNonNull(item, "item").asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return Holder.direct(getItem());
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void consume(int amount, @Nullable LivingEntity entity) {
        if (entity == null || !(entity instanceof Player p && p.getAbilities().instabuild)) shrink(amount);
    }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack out = copyWithCount(n);
        shrink(n);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.patch.putAll(patch);
        c.removed.addAll(removed);
        return c;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(count);
        return c;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        setCount(0);
        return c;
    }

    // ---- data components ----

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (patch.containsKey(type)) return (T) patch.get(type);
        if (removed.contains(type) || item == null) return null;
        return item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked")
        T old = (T) get(type);
        if (value == null) {
            patch.remove(type);
            if (item != null && item.components().has(type)) removed.add(type);
        } else {
            removed.remove(type);
            patch.put(type, value);
        }
        return old;
    }

    @Nullable
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        @SuppressWarnings("unchecked")
        DataComponentType<T> t = (DataComponentType<T>) type;
        return set(t, null);
    }

    /** The item's defaults with this stack's changes applied. */
    public DataComponentMap getComponents() {
        DataComponentMap.Builder b = DataComponentMap.builder();
        if (item != null) b.addAll(item.components());
        for (DataComponentType<?> t : removed) b.set(t, null);
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) put(b, e.getKey(), e.getValue());
        return b.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder b, DataComponentType<T> type, Object value) {
        b.set(type, (T) value);
    }

    // ---- size, damage, names ----

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public boolean isDamageableItem() {
        // Unlike Minecraft, the UNBREAKABLE component is not checked, so an unbreakable stack with
        // damage components still counts as damageable.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /** Wears the stack by amount; at its max damage it breaks and one item is used up. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Unlike Minecraft, no enchantment such as Unbreaking lowers the amount, and a break fires
        // no equipment-broken callback on the entity.
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player p && p.getAbilities().instabuild) return;
        int next = getDamageValue() + amount;
        setDamageValue(next);
        if (next >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        }
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public boolean hasCustomName() {
        return has(DataComponents.CUSTOM_NAME);
    }

    /**
     * Unlike Minecraft, the bracketed name gets no rarity colour, no italics for a custom name and
     * no hover event.
     */
    public Component getDisplayName() {
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    /**
     * Unlike Minecraft, which raises an enchanted stack's rarity one step (common and uncommon to
     * rare, rare to epic), enchantments are ignored here.
     */
    public Rarity getRarity() {
        return getOrDefault(DataComponents.RARITY, Rarity.COMMON);
    }

    public ItemStack getCraftingRemainingItem() {
        Item rest = getItem().getCraftingRemainingItem();
        return rest == null ? EMPTY : new ItemStack(rest);
    }

    // ---- enchantments and attributes ----

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

    public boolean isEnchanted() {
        return !getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        update(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY, e -> e.with(enchantment, level));
    }

    /**
     * Unlike Minecraft, modifiers added by the stack's enchantments are not passed to action; only
     * the attribute modifiers component is.
     */
    public void forEachModifier(EquipmentSlotGroup group, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).forEach(group, action);
    }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isFoil() {
        return getItem().isFoil(this);
    }

    // ---- use, forwarded to the item ----

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    // ---- comparison ----

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return sameComponents(a, b);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    private static boolean sameComponents(ItemStack a, ItemStack b) {
        DataComponentMap ma = a.getComponents();
        DataComponentMap mb = b.getComponents();
        if (!ma.keySet().equals(mb.keySet())) return false;
        for (DataComponentType<?> t : ma.keySet()) {
            if (!Objects.equals(ma.get(t), mb.get(t))) return false;
        }
        return true;
    }

    // ---- saving ----

    public Tag save(HolderLookup.Provider registries) {
        // The registries argument is ignored and plain NbtOps is used, while Minecraft encodes
        // through the provider's serialization context.
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encode(this, NbtOps.INSTANCE, prefix).getOrThrow();
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    /**
     * The registries argument is ignored here too, and a failed parse gives an empty Optional
     * without the error log Minecraft writes.
     */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return STRICT_CODEC.parse(NbtOps.INSTANCE, tag).result();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    // ---- codec internals ----

    @Nullable
    private static ResourceLocation componentId(DataComponentType<?> type) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
    }

    @Nullable
    private static DataComponentType<?> componentType(ResourceLocation id) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
    }

    private static final class StackCodec implements Codec<ItemStack> {
        private final boolean strict;

        StackCodec(boolean strict) {
            this.strict = strict;
        }

        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            if (stack.isEmpty()) {
                return strict ? DataResult.error(() -> "Empty ItemStack not allowed") : DataResult.success(prefix);
            }
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null) return DataResult.error(() -> "Unregistered item " + stack.getItem());
            Map<T, T> fields = new LinkedHashMap<>();
            fields.put(ops.createString("id"), ops.createString(id.toString()));
            fields.put(ops.createString("count"), ops.createInt(stack.getCount()));
            Map<T, T> comps = new LinkedHashMap<>();
            for (DataComponentType<?> t : stack.removed) {
                ResourceLocation cid = componentId(t);
                if (cid != null && !t.isTransient()) comps.put(ops.createString("!" + cid), ops.createMap(Stream.empty()));
            }
            for (Map.Entry<DataComponentType<?>, Object> e : stack.patch.entrySet()) {
                DataComponentType<?> t = e.getKey();
                ResourceLocation cid = componentId(t);
                if (cid == null || t.isTransient()) continue;
                DataResult<T> v = encodeValue(t, e.getValue(), ops);
                if (v.isError()) return DataResult.error(() -> "Component " + cid + ": " + v.error().get().message());
                comps.put(ops.createString(cid.toString()), v.getOrThrow());
            }
            if (!comps.isEmpty()) fields.put(ops.createString("components"), ops.createMap(comps));
            return mergeInto(ops, prefix, fields);
        }

        /** The fields added to prefix, which must be a map or empty. */
        static <T> DataResult<T> mergeInto(DynamicOps<T> ops, T prefix, Map<T, T> fields) {
            if (prefix == null || prefix.equals(ops.empty())) return DataResult.success(ops.createMap(fields));
            DataResult<Stream<Pair<T, T>>> existing = ops.getMapValues(prefix);
            if (existing.isError()) return DataResult.error(() -> "Cannot merge a stack into " + prefix);
            Map<T, T> all = new LinkedHashMap<>();
            existing.getOrThrow().forEach(p -> all.put(p.getFirst(), p.getSecond()));
            all.putAll(fields);
            return DataResult.success(ops.createMap(all));
        }

        @SuppressWarnings("unchecked")
        private static <V, T> DataResult<T> encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
            return type.codec().encodeStart(ops, (V) value);
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<MapLike<T>> map = ops.getMap(input);
            if (map.isError()) return DataResult.error(() -> "Not a map: " + input);
            MapLike<T> m = map.getOrThrow();
            T idValue = m.get("id");
            if (idValue == null) {
                return strict ? DataResult.error(() -> "Missing item id") : DataResult.success(Pair.of(EMPTY, input));
            }
            DataResult<String> idString = ops.getStringValue(idValue);
            if (idString.isError()) return DataResult.error(() -> "Item id is not a string");
            ResourceLocation id = ResourceLocation.tryParse(idString.getOrThrow());
            Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
            if (item == null || item == Items.AIR) {
                return strict ? DataResult.error(() -> "Unknown item " + idString.getOrThrow())
                        : DataResult.success(Pair.of(EMPTY, input));
            }
            T countValue = m.get("count");
            // Unlike Minecraft, whose count must be 1 to 99, any number is taken and a non-numeric
            // count becomes 1 instead of an error.
            int count = countValue == null ? 1 : ops.getNumberValue(countValue).result().map(Number::intValue).orElse(1);
            ItemStack stack = new ItemStack(item, count);
            T compsValue = m.get("components");
            if (compsValue != null) {
                DataResult<Stream<Pair<T, T>>> entries = ops.getMapValues(compsValue);
                if (entries.isError()) return DataResult.error(() -> "Components are not a map");
                for (Pair<T, T> e : (Iterable<Pair<T, T>>) entries.getOrThrow()::iterator) {
                    String key = ops.getStringValue(e.getFirst()).result().orElse("");
                    boolean remove = key.startsWith("!");
                    ResourceLocation cid = ResourceLocation.tryParse(remove ? key.substring(1) : key);
                    DataComponentType<?> type = cid == null ? null : componentType(cid);
                    if (type == null) return DataResult.error(() -> "Unknown component " + key);
                    if (remove) {
                        stack.set(type, null);
                        continue;
                    }
                    if (type.isTransient()) continue;
                    DataResult<?> v = type.codec().parse(ops, e.getSecond());
                    if (v.isError()) return DataResult.error(() -> "Component " + key + ": " + v.error().get().message());
                    setRaw(stack, type, v.getOrThrow());
                }
            }
            if (strict && stack.isEmpty()) return DataResult.error(() -> "Empty ItemStack not allowed");
            return DataResult.success(Pair.of(stack, input));
        }
    }

    @SuppressWarnings("unchecked")
    private static <V> void setRaw(ItemStack stack, DataComponentType<V> type, Object value) {
        stack.set(type, (V) value);
    }

    private static void writeToBuf(RegistryFriendlyByteBuf buf, ItemStack stack) {
        ByteBuf b = buf;
        if (stack.isEmpty()) {
            ByteBufCodecs.VAR_INT.encode(b, 0);
            return;
        }
        ByteBufCodecs.VAR_INT.encode(b, stack.getCount());
        // Unlike Minecraft, which sends the item and component types as numeric registry ids and
        // writes both component counts before the entries, this writes ids as UTF-8 strings and
        // puts the removed count after the set entries.
        ByteBufCodecs.STRING_UTF8.encode(b, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        java.util.List<DataComponentType<?>> sent = new java.util.ArrayList<>();
        for (DataComponentType<?> t : stack.patch.keySet()) {
            if (t.streamCodec() != null && componentId(t) != null) sent.add(t);
        }
        java.util.List<DataComponentType<?>> gone = new java.util.ArrayList<>();
        for (DataComponentType<?> t : stack.removed) {
            if (componentId(t) != null) gone.add(t);
        }
        ByteBufCodecs.VAR_INT.encode(b, sent.size());
        for (DataComponentType<?> t : sent) {
            ByteBufCodecs.STRING_UTF8.encode(b, componentId(t).toString());
            writeValue(buf, t, stack.patch.get(t));
        }
        ByteBufCodecs.VAR_INT.encode(b, gone.size());
        for (DataComponentType<?> t : gone) ByteBufCodecs.STRING_UTF8.encode(b, componentId(t).toString());
    }

    @SuppressWarnings("unchecked")
    private static <V> void writeValue(RegistryFriendlyByteBuf buf, DataComponentType<V> type, Object value) {
        type.streamCodec().encode(buf, (V) value);
    }

    private static ItemStack readFromBuf(RegistryFriendlyByteBuf buf) {
        ByteBuf b = buf;
        int count = ByteBufCodecs.VAR_INT.decode(b);
        if (count <= 0) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(ByteBufCodecs.STRING_UTF8.decode(b)));
        ItemStack stack = new ItemStack(item, count);
        int sent = ByteBufCodecs.VAR_INT.decode(b);
        for (int i = 0; i < sent; i++) {
            DataComponentType<?> t = componentType(ResourceLocation.parse(ByteBufCodecs.STRING_UTF8.decode(b)));
            setRaw(stack, t, t.streamCodec().decode(buf));
        }
        int gone = ByteBufCodecs.VAR_INT.decode(b);
        for (int i = 0; i < gone; i++) {
            stack.set(componentType(ResourceLocation.parse(ByteBufCodecs.STRING_UTF8.decode(b))), null);
        }
        return stack;
    }
}
