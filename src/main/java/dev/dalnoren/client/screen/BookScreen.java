/*
 * Provides the two-pane book layout shared by catalog screens. Subclasses fill entries through
 * chapter and header in their constructors and implement write; the base class draws a scrolling
 * entry column on the left and the selected entry's page on the right. Selecting an entry clears
 * the shared TextBlock and calls write with the pane's wrap width. init reselects, so the page is
 * rewrapped whenever the screen is laid out again. Header entries can't be selected and only label
 * groups.
 */
package dev.dalnoren.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

abstract class BookScreen extends Screen {
    protected record Entry(Component label, int color, boolean header) {}

    /**
     * Entries in list order; subclasses add to this list and may keep parallel data indexed the
     * same way.
     */
    protected final List<Entry> entries = new ArrayList<>();
    protected final Ui.TextBlock text = new Ui.TextBlock();

    /**
     * Stays -1 until the first successful select, and is kept across re-init so a resize reopens
     * the same page.
     */
    private int selected = -1;
    private int left, top, w, h;
    private int listScroll;

    protected BookScreen(Component title) {
        super(title);
    }

    /** Write the page for entry 'index' into the text pane, wrapped at 'width' pixels. */
    protected abstract void write(int index, int width);

    /** Panel border colour when the selected entry has the default colour. */
    protected int accent() {
        return -9744480;
    }

    protected void chapter(Component label) {
        entries.add(new Entry(label, Ui.TEXT, false));
    }

    protected void header(Component label) {
        entries.add(new Entry(label, Ui.GOLD, true));
    }

    /** Paragraph lines "key.0".."key.n" ('## x' = gold sub-heading, blank = gap). */
    protected void lines(String key, int width) {
        // Stops at the first missing index, so numbering must run without gaps from 0; e.g. keys
        // .0, .1, .3 show only two lines.
        for (int i = 0; I18n.exists(key + "." + i); i++) {
            String l = I18n.get(key + "." + i);
            if (l.isEmpty()) {
                text.gap();
            } else if (l.startsWith("## ")) {
                // A sub-heading gets a gap above it and loses its '## ' prefix.
                text.gap();
                text.add(font, Component.literal(l.substring(3)).withStyle(ChatFormatting.GOLD), width);
            } else {
                text.add(font, Component.literal(l).withColor(Ui.TEXT), width);
            }
        }
    }

    @Override
    protected void init() {
        // The panel is capped at 400 by 250 and leaves a 10 px margin per side on smaller windows;
        // e.g. a 300 px wide window gives w = 280 and left = 10.
        w = Math.min(400, width - 20);
        h = Math.min(250, height - 20);
        left = (width - w) / 2;
        top = (height - h) / 2;
        if (selected < 0) {
            select(0);
        } else {
            select(selected);
        }
    }

    private void select(int i) {
        // Step past headings to the next selectable entry.
        while (i < entries.size() && entries.get(i).header()) {
            i++;
        }
        // With nothing selectable at or after i, the selection and page stay as they were, which
        // leaves selected at -1 if no entry is selectable.
        if (i >= entries.size()) {
            return;
        }
        selected = i;
        text.clear();
        // Same width the text pane renders with in render; e.g. w = 400 gives 234 px.
        write(i, w - 166);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // The border takes the selected entry's colour, or accent() when nothing is selected or
        // the entry uses the default colour.
        int accent = (selected < 0 || entries.get(selected).color() == Ui.TEXT)
                ? accent() : entries.get(selected).color();
        Ui.panel(g, left, top, w, h, accent);
        g.drawString(font, title.copy().withStyle(ChatFormatting.BOLD), left + 8, top + 7, Ui.GOLD, true);

        // Entry column.
        int lx = left + 8, ly = top + 22, rowH = 12, lh = h - 30;
        // Whole rows only; e.g. h = 250 gives lh = 220 and 18 visible rows.
        int visible = lh / rowH;
        // Scroll is clamped here rather than in mouseScrolled; the outer max keeps it at 0 when
        // all entries fit.
        listScroll = Math.max(0, Math.min(listScroll, entries.size() - visible));
        Ui.inset(g, lx - 2, ly - 2, 134, lh + 2);
        for (int i = 0; i < visible && i + listScroll < entries.size(); i++) {
            Entry e = entries.get(i + listScroll);
            int ry = ly + i * rowH;
            if (!e.header()) {
                if (i + listScroll == selected) {
                    // The selection bar reuses the accent's RGB with a fixed translucent alpha.
                    g.fill(lx, ry, lx + 130, ry + rowH - 1, 0x60000000 | (accent & 0x00FFFFFF));
                } else if (Ui.inside(mouseX, mouseY, lx, ry, 130, rowH - 1)) {
                    g.fill(lx, ry, lx + 130, ry + rowH - 1, 0x30FFFFFF);
                }
            }
            Component label = e.header() ? e.label().copy().withStyle(ChatFormatting.BOLD) : e.label();
            // Labels are clipped to the column, and headers get slightly more room because they
            // are indented less.
            String s = font.substrByWidth(label, e.header() ? 126 : 120).getString();
            g.drawString(font, Component.literal(s).withStyle(label.getStyle()),
                    lx + (e.header() ? 2 : 8), ry + 2, e.color(), false);
        }

        // Text pane.
        Ui.inset(g, left + 148, top + 20, w - 154, h - 26);
        text.render(g, font, left + 152, top + 24, w - 166, h - 34);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (super.mouseClicked(mx, my, button)) {
            return true;
        }
        int lx = left + 8, ly = top + 22;
        // The clickable height is whole rows, matching the visible count, so the partial strip
        // below the last row ignores clicks.
        if (Ui.inside(mx, my, lx, ly, 130, (h - 30) / 12 * 12)) {
            // The row under the cursor plus the scroll offset gives the entry index.
            int i = (int) ((my - ly) / 12) + listScroll;
            if (i >= 0 && i < entries.size() && !entries.get(i).header()) {
                select(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The split falls between the entry column and the text pane; scroll events are consumed
        // either way.
        if (mx < left + 146) {
            listScroll -= (int) Math.signum(sy); // wheel up moves toward index 0, as usual
        } else {
            text.scroll(sy);
        }
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
