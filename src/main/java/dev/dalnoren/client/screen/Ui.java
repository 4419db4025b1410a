package dev.dalnoren.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Shared chrome for the mod's screens: one panel style, an inset, hit testing and word-wrap.
 *
 *  Longer text goes into a {@link TextBlock}: pre-wrapped lines, each with its own colour,
 *  scrolled with a scrollbar.
 */
final class Ui {
    static final int BG = 0xF0121018;
    static final int BG_LIGHT = 0xFF1E1A2A;
    static final int BORDER = 0xFF6B4FA0;
    static final int GOLD = 0xE0B23A;
    static final int TEXT = 0xE6E0F0;
    static final int MUTED = 0x9088A8;

    private Ui() {}

    static void panel(GuiGraphics g, int x, int y, int w, int h, int accent) {
        // The accent is given as RGB, and OR-ing in full alpha makes the border opaque. The border
        // lies one pixel outside the panel on every side.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000 | accent);
        g.fill(x, y, x + w, y + h, BG);
        g.fill(x, y, x + w, y + 1, 0x40FFFFFF);
    }

    static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, BG_LIGHT);
        g.fill(x, y, x + w, y + 1, 0x60000000);
    }

    static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // The bounds are half-open: x 10 with w 20 hits 10 through 29, so adjacent areas never
        // both match.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /** Word-wrap. Minecraft's font does the actual measuring, so the lines match the render. */
    static List<FormattedCharSequence> wrap(Font font, Component text, int width) {
        return font.split(text, width);
    }

    static List<FormattedCharSequence> wrap(Font font, String text, int width, int color) {
        return font.split(FormattedText.of(text, Style.EMPTY.withColor(color)), width);
    }

    /** Wrapped text with per-line colour and a scroll position. */
    static final class TextBlock {
        /**
         * lines and colors are parallel lists, and every add keeps them the same length.
         */
        final List<FormattedCharSequence> lines = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        int scroll;

        void clear() { lines.clear(); colors.clear(); scroll = 0; }

        void add(Font font, Component text, int width) {
            // The stored colour is only a fallback. Colours set in the component's own style take
            // precedence.
            for (var l : font.split(text, width)) { lines.add(l); colors.add(TEXT); }
        }


        void gap() { lines.add(FormattedCharSequence.EMPTY); colors.add(TEXT); }

        void render(GuiGraphics g, Font font, int x, int y, int w, int h) {
            // Lines are 10 pixels tall. For example, 25 lines in h 100 gives 10 visible and a
            // scroll range of 0 to 15.
            int visible = h / 10;
            scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() - visible)));
            // Clipped to the block's area; the scrollbar shows the position when the text overflows.
            g.enableScissor(x, y, x + w, y + h);
            // One extra line is drawn so a partly visible last line fills the gap, and the scissor
            // cuts off the overflow.
            for (int i = 0; i < visible + 1 && i + scroll < lines.size(); i++)
                g.drawString(font, lines.get(i + scroll), x, y + i * 10, colors.get(i + scroll), false);
            g.disableScissor();
            if (lines.size() > visible) {
                // The bar is at least 10 pixels tall. With h 100 and 10 of 40 lines visible it is
                // 25 pixels, and at scroll 15 of 30 it sits 37 pixels down.
                int barH = Math.max(10, h * visible / lines.size());
                int maxScroll = lines.size() - visible;
                int barY = y + (h - barH) * scroll / Math.max(1, maxScroll);
                g.fill(x + w + 2, y, x + w + 4, y + h, 0x40FFFFFF);
                g.fill(x + w + 2, barY, x + w + 4, barY + barH, 0xC0B090E0);
            }
        }

        void scroll(double delta) {
            // Each wheel notch moves three lines, and a positive delta scrolls toward the top. The
            // upper limit is applied at the next render.
            scroll -= (int) Math.signum(delta) * 3;
            scroll = Math.max(0, scroll);
        }
    }
}
