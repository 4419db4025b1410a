/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    /** Key of the single entry that wraps a non-compound element of a mixed list. */
    private static final String WRAPPER_KEY = "";

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof NumericTag n) return DataResult.success(n.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag s) return DataResult.success(s.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> elements = input.toList();
        List<Byte> ids = elements.stream().map(Tag::getId).distinct().toList();
        if (ids.size() == 1 && !elements.isEmpty()) {
            byte id = ids.get(0);
            if (id == Tag.TAG_BYTE) {
                byte[] data = new byte[elements.size()];
                for (int i = 0; i < data.length; i++) data[i] = ((ByteTag) elements.get(i)).getAsByte();
                return new ByteArrayTag(data);
            }
            if (id == Tag.TAG_INT) return new IntArrayTag(elements.stream().mapToInt(t -> ((IntTag) t).getAsInt()).toArray());
            if (id == Tag.TAG_LONG) return new LongArrayTag(elements.stream().mapToLong(t -> ((LongTag) t).getAsLong()).toArray());
        }
        ListTag list = new ListTag();
        boolean mixed = ids.size() > 1;
        for (Tag t : elements) {
            // This stub wraps any compound that holds the empty key, even one that also has other
            // entries, while vanilla wraps a compound only when its sole entry is under that key.
            // getStream unwraps only single-entry compounds, so such a compound still reads back
            // unchanged, but the stored list differs from vanilla's.
            if (mixed && !(t instanceof CompoundTag c && !c.contains(WRAPPER_KEY))) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put(WRAPPER_KEY, t);
                list.add(wrapper);
            } else {
                list.add(t);
            }
        }
        return list;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            if (list.getElementType() == Tag.TAG_COMPOUND) {
                return DataResult.success(list.stream().map(t -> {
                    CompoundTag c = (CompoundTag) t;
                    return c.size() == 1 && c.contains(WRAPPER_KEY) ? c.get(WRAPPER_KEY) : c;
                }));
            }
            return DataResult.success(new ArrayList<>(list).stream());
        }
        if (input instanceof ByteArrayTag a) {
            byte[] data = a.getAsByteArray();
            return DataResult.success(IntStream.range(0, data.length).mapToObj(i -> ByteTag.valueOf(data[i])));
        }
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(LongStream.of(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(p -> tag.put(p.getFirst().getAsString(), p.getSecond()));
        return tag;
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag c) {
            return DataResult.success(new ArrayList<>(c.getAllKeys()).stream()
                    .map(k -> Pair.<Tag, Tag>of(StringTag.valueOf(k), c.get(k))));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
