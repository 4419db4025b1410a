package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public final class FormattedCharSequence {
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence("", null);

    private final String text;
    private final Style style;

    private FormattedCharSequence(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    /** One run of text in one style (the text a Font line or a Component's visual order holds). */
    public static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence(text == null ? "" : text, style);
    }

    public String text() { return text; }

    public Style style() { return style; }

    @Override
    public String toString() { return text; }
}
