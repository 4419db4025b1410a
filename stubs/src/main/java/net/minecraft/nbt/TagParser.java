package net.minecraft.nbt;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/**
 * SNBT, NBT as commands write it: {@code {key:value,...}}, lists {@code [a,b]}, arrays {@code [B;..]}, {@code [I;..]},
 * {@code [L;..]}, quoted or bare strings, true/false as bytes, and numbers (int, or double with a dot or exponent)
 * with an optional b, s, l, f or d suffix.
 */
public class TagParser {
    private static final SimpleCommandExceptionType ERROR_EXPECTED_KEY = new SimpleCommandExceptionType(new LiteralMessage("Expected key"));
    private static final SimpleCommandExceptionType ERROR_EXPECTED_VALUE = new SimpleCommandExceptionType(new LiteralMessage("Expected value"));
    private static final DynamicCommandExceptionType ERROR_EXPECTED = new DynamicCommandExceptionType(c -> new LiteralMessage("Expected '" + c + "'"));
    private static final String NUMBER = "(?i)[-+]?(\\d+\\.?\\d*|\\.\\d+)(e[-+]?\\d+)?[bslfd]?";
    private final StringReader reader;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            String key = reader.readString();
            if (key.isEmpty()) throw ERROR_EXPECTED_KEY.createWithContext(reader);
            expect(':');
            tag.put(key, readValue());
            if (!separator()) break;
        }
        expect('}');
        return tag;
    }

    public Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        char c = reader.peek();
        if (c == '{') return readStruct();
        if (c == '[') return readList();
        if (StringReader.isQuotedStringStart(c)) return StringTag.valueOf(reader.readQuotedString());
        String s = reader.readUnquotedString();
        if (s.isEmpty()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        return type(s);
    }

    private Tag readList() throws CommandSyntaxException {
        expect('[');
        char array = reader.canRead(2) && reader.peek(1) == ';' && "BIL".indexOf(reader.peek()) >= 0 ? reader.peek() : ' ';
        if (array != ' ') reader.setCursor(reader.getCursor() + 2);
        reader.skipWhitespace();
        List<Tag> values = new ArrayList<>();
        while (reader.canRead() && reader.peek() != ']') {
            values.add(readValue());
            if (!separator()) break;
        }
        expect(']');
        List<Number> numbers = new ArrayList<>();
        // Any numeric element is converted here; Minecraft rejects one whose type differs from the
        // array's, such as 1b in [I;...].
        if (array != ' ') for (Tag t : values) numbers.add(((NumericTag) t).getAsNumber());
        return switch (array) {
            case 'B' -> new ByteArrayTag(numbers);
            case 'I' -> new IntArrayTag(numbers);
            case 'L' -> new LongArrayTag(numbers);
            default -> {
                ListTag list = new ListTag();
                // Elements of differing types make ListTag.add throw UnsupportedOperationException
                // here; Minecraft reports a CommandSyntaxException.
                list.addAll(values);
                yield list;
            }
        };
    }

    /** A bare word: a boolean, a number if it reads as one, else a string. */
    private static Tag type(String s) {
        // Case-sensitive here; Minecraft ignores case, so TRUE is a byte there but a string here.
        if (s.equals("true") || s.equals("false")) return ByteTag.valueOf(s.equals("true"));
        if (!s.matches(NUMBER)) return StringTag.valueOf(s);
        String n = s.substring(0, s.length() - 1);
        try {
            return switch (Character.toLowerCase(s.charAt(s.length() - 1))) {
                case 'b' -> ByteTag.valueOf(Byte.parseByte(n));
                case 's' -> ShortTag.valueOf(Short.parseShort(n));
                case 'l' -> LongTag.valueOf(Long.parseLong(n));
                case 'f' -> FloatTag.valueOf(Float.parseFloat(n));
                case 'd' -> DoubleTag.valueOf(Double.parseDouble(n));
                // Leading zeros (007) give an int and an exponent without a dot (1e5) a double
                // here; Minecraft reads both as strings.
                default -> s.matches("[-+]?\\d+") ? IntTag.valueOf(Integer.parseInt(s)) : DoubleTag.valueOf(Double.parseDouble(s));
            };
        } catch (NumberFormatException e) {
            return StringTag.valueOf(s);
        }
    }

    /** Skips a comma between elements; false when none follows. */
    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) throw ERROR_EXPECTED.createWithContext(reader, String.valueOf(c));
        reader.skip();
    }
}
