package dev.dalnoren.beyonder;

import dev.dalnoren.config.LotmConfig;

import net.minecraft.util.Mth;

/**
 * The quick-cast hotbar, in player-configured pages.
 *
 * <p>Backing storage is {@value #MAX_PAGES} <em>pages</em> of {@value #PAGE_WIDTH} slots, a
 * fixed shape. The configured {@code abilitySlotsPerPage} (1..5) decides how many of a page's
 * columns are usable: the geometry below counts usable slots only, so a page compacted to four
 * columns has real capacity four.
 */
public final class AbilityBar {
    /** Slots per backing page. */
    public static final int PAGE_WIDTH = 5;

    /** Number of backing pages. */
    public static final int MAX_PAGES = 8;
    /**
     * 40 backing slots, fixed regardless of config.
     */
    public static final int STORAGE = MAX_PAGES * PAGE_WIDTH;

    private AbilityBar() { }

    /** Usable slots per page, from the config, clamped to {@link #PAGE_WIDTH}. */
    public static int slotsPerPage() {
        return Mth.clamp(LotmConfig.abilitySlotsPerPage(), 1, PAGE_WIDTH);
    }

    /** Number of usable pages, from the config, clamped onto the backing storage. */
    public static int pages() {
        return Mth.clamp(LotmConfig.abilityPages(), 1, MAX_PAGES);
    }

    /** Total usable slots across every page. */
    public static int capacity() {
        return slotsPerPage() * pages();
    }

    public static int slot(int page, int index) {
        // Slots are addressed by PAGE_WIDTH, not slotsPerPage, so ids stay stable when the config
        // changes. For example, page 2 at index 3 gives slot 13.
        return page * PAGE_WIDTH + index;
    }

    public static int page(int slot) {
        return slot / PAGE_WIDTH;
    }

    public static int index(int slot) {
        return slot % PAGE_WIDTH;
    }

    /**
     * Whether the slot lies in a usable column of a usable page. A page's {@code PAGE_WIDTH}
     * columns exist in the backing store, but only {@code slotsPerPage} are usable, and only the
     * first {@code pages()} pages.
     */
    public static boolean usable(int slot) {
        // The range check comes first, because a negative slot would give a negative page and
        // index that pass the later tests.
        return slot >= 0 && slot < STORAGE && page(slot) < pages() && index(slot) < slotsPerPage();
    }

    /** Usable slots in display order, starting at {@code fromPage} and wrapping around. */
    public static int[] usableSlots(int fromPage) {
        int per = slotsPerPage();
        int pages = pages();
        // The array length equals capacity().
        int[] out = new int[per * pages];
        int k = 0;
        for (int p = 0; p < pages; p++) {
            // floorMod also wraps a negative fromPage. With 3 pages, fromPage 2 gives order 2, 0,
            // 1, and fromPage -1 starts at page 2.
            int page = Math.floorMod(fromPage + p, pages);
            for (int i = 0; i < per; i++) out[k++] = slot(page, i);
        }
        return out;
    }
}
