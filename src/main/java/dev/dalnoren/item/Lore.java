package dev.dalnoren.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Rarity;

/**
 * Shared text and rarity helpers for the mod's lore-bearing items: potions, formulas,
 * characteristics and ingredients.
 */
public final class Lore {

    private Lore() {}

    /**
     * The rarity colour of a sequence: angels (2 and below) are epic, demigods (3 and 4) rare, the
     * middle sequences (5 to 7) uncommon and the lowest two common. An unknown pathway still gets
     * the colour of its rank.
     */
    public static Rarity rarity(SequenceRef ref) {
        int seq = ref.sequence();
        if (seq <= 2) return Rarity.EPIC;
        if (seq <= 4) return Rarity.RARE;
        if (seq <= 7) return Rarity.UNCOMMON;
        return Rarity.COMMON;
    }

    /**
     * Shortens text to at most {@code max} characters, ellipsis included. The cut is moved back to
     * the last space when one lies in the final third, so words are not split; trailing
     * punctuation before the cut is dropped. A null text reads as empty.
     */
    public static String clip(String text, int max) {
        if (text == null) return "";
        String t = text.strip();
        if (t.length() <= max) return t;
        if (max <= 1) return t.substring(0, Math.max(0, max));
        int cut = max - 1; // room for the ellipsis
        int space = t.lastIndexOf(' ', cut);
        if (space >= cut * 2 / 3) cut = space;
        String head = t.substring(0, cut).stripTrailing();
        while (!head.isEmpty() && ",;:.-".indexOf(head.charAt(head.length() - 1)) >= 0) {
            head = head.substring(0, head.length() - 1);
        }
        return head + "…";
    }

    /**
     * Greedy word wrap into lines of at most {@code width} characters. Runs of whitespace collapse
     * to one space, and a single word longer than the width is broken across lines. Empty text
     * gives no lines.
     */
    public static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) return lines;
        int w = Math.max(1, width);
        StringBuilder line = new StringBuilder();
        for (String word : text.strip().split("\\s+")) {
            while (word.length() > w) {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                lines.add(word.substring(0, w));
                word = word.substring(w);
            }
            if (word.isEmpty()) continue;
            if (line.length() == 0) {
                line.append(word);
            } else if (line.length() + 1 + word.length() <= w) {
                line.append(' ').append(word);
            } else {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }
}
