/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import org.jetbrains.annotations.Nullable;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([-#+ 0,(<]*\\d*(?:\\.\\d+)?)([A-Za-z%])");

    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The pattern from the active Language (else the fallback, else the key) with %s / %n$s filled from the args. */
    public List<Object> decompose() {
        String pattern = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        List<Object> parts = new ArrayList<>();
        Matcher m = FORMAT.matcher(pattern);
        int last = 0;
        int next = 0;
        while (m.find()) {
            if (m.start() > last) parts.add(pattern.substring(last, m.start()));
            last = m.end();
            String conv = m.group(3);
            if (conv.equals("%")) {
                parts.add("%");
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            Object arg = index >= 0 && index < args.length ? args[index] : null;
            // Minecraft's translation accepts only plain %s and %n$s and shows the raw pattern on
            // any other conversion or a missing argument; here other conversions go through
            // String.format, and a missing argument becomes empty text.
            if (conv.equals("s") && m.group(2).isEmpty()) {
                parts.add(arg == null ? "" : arg);
            } else {
                try {
                    parts.add(String.format("%" + m.group(2) + conv, arg instanceof Component c ? c.getString() : arg));
                } catch (IllegalFormatException e) {
                    parts.add(m.group());
                }
            }
        }
        if (last < pattern.length()) parts.add(pattern.substring(last));
        return parts;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        // The pattern is parsed again on every visit, where Minecraft caches the parts per
        // language.
        for (Object part : decompose()) {
            Optional<T> r = part instanceof Component c ? c.visit(consumer) : consumer.accept(String.valueOf(part));
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (Object part : decompose()) {
            Optional<T> r = part instanceof Component c ? c.visit(consumer, style) : consumer.accept(style, String.valueOf(part));
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args));
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
