package net.minecraft.network.chat;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public final class ComponentUtils {
    private ComponentUtils() {
    }

    public static MutableComponent wrapInSquareBrackets(Component text) {
        return Component.translatableWithFallback("chat.square_brackets", "[%s]", text);
    }
}
