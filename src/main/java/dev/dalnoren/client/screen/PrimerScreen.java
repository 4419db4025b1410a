/*
 * Builds the Primer's entry list and writes the page for whichever entry is chosen. The
 * constructor adds a guide header, one chapter per CHAPTERS key, then a header for each pathway
 * group followed by that group's pathways, and finally any registered pathway no group listed.
 * Alongside each addition it appends to rows, so a page index can be looked up there: a null row
 * is written as a guide chapter, a pathway row as that pathway's Sequence 9 page.
 */
package dev.dalnoren.client.screen;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Sequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** The Primer. A book screen: the guide chapters, then the pathways grouped by family, each page
 *  showing its tarot card, domains and its Sequence 9 potion and abilities. */
public class PrimerScreen extends BookScreen {

    /**
     * Each key is used twice, as the chapter title "guide.lotm.<key>" and as the prefix passed to
     * lines() for the body.
     */
    private static final String[] CHAPTERS = {
            "welcome", "first_steps", "progression", "brewing", "abilities", "rituals", "materials",
            "artifacts", "dimensions", "bosses", "dangers"
    };

    // One row per entry, in order: null for a header or guide chapter, otherwise the pathway shown.
    private final List<Pathway> rows = new ArrayList<>();

    public PrimerScreen() {
        super(Component.translatable("screen.lotm.primer"));
        header(Component.translatable("screen.lotm.primer.guide"));
        // Placeholder row for the guide header, which is why chapter rows start at index 1.
        rows.add(null);
        for (String c : CHAPTERS) {
            chapter(Component.translatable("guide.lotm." + c));
            rows.add(null);
        }
        List<Pathway> seen = new ArrayList<>();
        for (Map.Entry<String, String> g : PathwayRegistry.groupNames().entrySet()) {
            header(Component.literal(g.getValue()));
            rows.add(null);
            for (String id : PathwayRegistry.group(g.getKey())) {
                Pathway p = PathwayRegistry.get(id);
                // An id in a group with no registered pathway gets neither an entry nor a row, so
                // entries and rows stay the same length.
                if (p == null) continue;
                entries.add(new Entry(Component.literal(p.displayName()), p.color(), false));
                rows.add(p);
                // Remembers pathways already placed so the catch-all loop below does not add them
                // twice.
                seen.add(p);
            }
        }
        // Pathways not listed in any group still get an entry.
        for (Pathway p : PathwayRegistry.all()) {
            // List.contains compares with equals, so a pathway placed through a group is skipped
            // here.
            if (seen.contains(p)) continue;
            entries.add(new Entry(Component.literal(p.displayName()), p.color(), false));
            rows.add(p);
        }
    }

    @Override
    protected void write(int index, int width) {
        Pathway p = rows.get(index);
        if (p == null) {
            // Row 0 is the guide header, so index 1 reads CHAPTERS[0] ("welcome") and index 11
            // reads CHAPTERS[10] ("dangers").
            String c = CHAPTERS[index - 1];
            text.add(font, Component.translatable("guide.lotm." + c)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), width);
            text.gap();
            lines("guide.lotm." + c, width);
            return;
        }
        text.add(font, Component.literal(p.displayName()).withColor(p.color()).withStyle(ChatFormatting.BOLD), width);
        text.add(font, Component.literal(p.tarot() + " \u00b7 " + p.groupName()).withStyle(ChatFormatting.DARK_GRAY), width);
        if (!p.domains().isEmpty())
            text.add(font, Component.translatable("screen.lotm.domains", String.join(", ", p.domains()))
                    .withStyle(ChatFormatting.GRAY), width);
        // Only Sequence 9 is shown; a pathway without one ends its page after the domains line.
        Sequence s = p.sequence(9);
        if (s == null) return;
        text.gap();
        text.add(font, Component.translatable("screen.lotm.primer.first", s.name()).withStyle(ChatFormatting.GOLD), width);
        text.add(font, Component.literal(s.title()).withStyle(ChatFormatting.YELLOW), width);
        for (String l : s.potionDescription())
            text.add(font, Component.literal(l).withStyle(ChatFormatting.ITALIC, ChatFormatting.GRAY), width);
        text.gap();
        text.add(font, Component.translatable("screen.lotm.primer.abilities").withStyle(ChatFormatting.GOLD), width);
        // Every ability for the pathway is fetched, and only those whose sequence is 9 are listed.
        for (Ability a : AbilityRegistry.forPathway(p.id()))
            if (a.sequence() == 9)
                text.add(font, Component.literal("\u25c6 ").append(a.displayName()).withStyle(ChatFormatting.AQUA)
                        .append(Component.literal(" \u2014 " + a.description()).withStyle(ChatFormatting.GRAY)), width);
        text.gap();
        text.add(font, Component.translatable("screen.lotm.primer.hidden")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), width);
        text.add(font, Component.translatable("screen.lotm.primer.where").withStyle(ChatFormatting.DARK_GRAY), width);
    }
}
