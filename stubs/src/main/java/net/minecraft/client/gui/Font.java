/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    public final int lineHeight = 9;

    /** Plain per-character advance: narrow punctuation 2, space and a few thin letters 4, the rest 6. */
    public static int charWidth(char c) {
        if ("!.,:;'|i".indexOf(c) >= 0) return 2;
        if (c == 'l' || c == '`') return 3;
        if (c == ' ' || "It[]\"()*{}".indexOf(c) >= 0) return 4;
        if ("fk<>".indexOf(c) >= 0) return 5;
        return 6;
    }

    public int width(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) { i++; continue; }
            w += charWidth(c);
        }
        return w;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    private static Style styleOf(FormattedText text) {
        return text instanceof Component c ? c.getStyle() : Style.EMPTY;
    }

    /** Word-wraps to lines no wider than maxWidth; explicit newlines break too. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        Style style = styleOf(text);
        List<FormattedCharSequence> out = new ArrayList<>();
        // Every line gets the root text's one style, so the styles of sibling parts are lost,
        // whereas the game's splitter keeps each part's own style.
        for (String line : splitLines(text.getString(), maxWidth)) out.add(FormattedCharSequence.forward(line, style));
        return out;
    }

    public List<String> splitLines(String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            int lineW = 0;
            int i = 0;
            while (i < para.length()) {
                int j = para.indexOf(' ', i);
                if (j < 0) j = para.length();
                String word = para.substring(i, j);
                int wordW = width(word);
                int sep = line.length() == 0 ? 0 : charWidth(' ');
                if (line.length() > 0 && lineW + sep + wordW > maxWidth) {
                    out.add(line.toString());
                    line.setLength(0);
                    lineW = 0;
                    sep = 0;
                }
                if (line.length() == 0 && wordW > maxWidth) {
                    for (char c : word.toCharArray()) {
                        int cw = charWidth(c);
                        if (lineW + cw > maxWidth && line.length() > 0) {
                            out.add(line.toString());
                            line.setLength(0);
                            lineW = 0;
                        }
                        line.append(c);
                        lineW += cw;
                    }
                } else {
                    if (sep > 0) line.append(' ');
                    line.append(word);
                    lineW += sep + wordW;
                }
                i = j + 1;
            }
            out.add(line.toString());
        }
        return out;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += charWidth(text.charAt(i));
            if (w > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        // The cut text keeps only the root style, as in split.
        return FormattedText.of(plainSubstrByWidth(text.getString(), maxWidth), styleOf(text));
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        // Nothing goes into the buffers here; only the end x is worked out, while the game emits
        // the glyphs.
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
