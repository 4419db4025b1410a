package com.mojang.brigadier.arguments;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class FloatArgumentType implements ArgumentType<Float> {
    /**
     * Brigadier throws its built-in too-low and too-high exception types here, whose messages also
     * give the value found; this stub's own types name only the bound.
     */
    private static final DynamicCommandExceptionType TOO_SMALL = new DynamicCommandExceptionType(
            m -> new LiteralMessage("Float must not be less than " + m));
    private static final DynamicCommandExceptionType TOO_BIG = new DynamicCommandExceptionType(
            m -> new LiteralMessage("Float must not be more than " + m));
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float result = reader.readFloat();
        if (result < minimum) {
            reader.setCursor(start);
            throw TOO_SMALL.createWithContext(reader, minimum);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw TOO_BIG.createWithContext(reader, maximum);
        }
        return result;
    }
}
