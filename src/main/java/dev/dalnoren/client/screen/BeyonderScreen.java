/*
 * Draws and drives a two-tab client panel. The ability tab shows the player's sequence, meters and
 * acting guide, a category- and search-filtered ability list, and a paged hotbar whose slots are
 * filled by clicking, dragging or number keys. The codex tab browses any registered pathway and
 * sequence. Each frame the render methods refill the hit-test lists `rows`, `slotRows` and
 * `seqRows`, and the mouse handlers match clicks against those lists, so a click resolves against
 * whatever was drawn last. The codex and acting texts are prebuilt into scrollable blocks and
 * rebuilt only when the selection changes or `tick` sees the player's pathway or sequence change.
 */
package dev.dalnoren.client.screen;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.beyonder.AbilityBar;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.client.AbilityIcons;
import dev.dalnoren.client.BeyonderHud;
import dev.dalnoren.client.ClientEvents;
import dev.dalnoren.client.Keybinds;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Sequence;
import dev.dalnoren.mysticism.AdvancementRite;
import dev.dalnoren.network.ClientState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Beyonder panel: character summary, abilities (each at its current stage for your path),
 * and the pathway codex.
 */
public class BeyonderScreen extends Screen {

    private enum Tab { ABILITIES, CODEX }

    private Tab tab;
    /**
     * Panel geometry, recomputed by `init` on every open and resize; all drawing and hit boxes are
     * placed relative to these.
     */
    private int left, top, w, h;
    /**
     * Index of the first visible ability row; handlers may push it out of range, and
     * `renderAbilities` clamps it before use.
     */
    private int abilityScroll;
    /**
     * The arrows increment and decrement this without bounds, so it can go negative or past the
     * end; `codexPathway()` wraps it with `floorMod`.
     */
    private int codexPathway; // index into PathwayRegistry ids
    /**
     * Rank of the codex entry on show; the constructor overwrites this default.
     */
    private int codexSequence = 9;
    /** Scrollable codex panel; the sequence list is static beside it. */
    private final Ui.TextBlock codexText = new Ui.TextBlock();
    /**
     * Acting guide for the player's own sequence, drawn in the left column of the ability tab.
     */
    private final Ui.TextBlock actingText = new Ui.TextBlock();
    /** Pathway and sequence the acting guide was last built for. */
    private String actingFor;
    /**
     * Hit areas of the ability rows that can be picked up (unlocked and castable), refilled on
     * every ability-tab render.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Codex hit areas: -1 and -2 for the pathway arrows, otherwise a sequence rank.
     */
    private final List<Row> seqRows = new ArrayList<>();
    /**
     * Hotbar hit areas: the strings "page-" and "page+" for the arrows, otherwise an Integer
     * global slot index.
     */
    private final List<Row> slotRows = new ArrayList<>();
    /** Drag-and-drop for the hotbar: the ability in the cursor and where it came from. */
    private Ability held;
    private int heldFrom = -1; // slot index, or -1 meaning "from the list"
    /**
     * Set only by `mouseDragged` while something is held; `mouseReleased` acts only when it is
     * true, so a plain click to pick up and a click to place take the `mouseClicked` path instead.
     */
    private boolean dragging;
    /**
     * The castable row under the mouse on the last frame; it lets number keys bind an ability
     * without picking it up first.
     */
    private Ability hoveredRow;
    /**
     * Recreated by every `init`; the previous query is carried across so a resize keeps the
     * search.
     */
    private net.minecraft.client.gui.components.EditBox search;
    /**
     * With NONE the search box is hidden and the ability list stays empty.
     */
    private Category category = Category.NONE;
    private net.minecraft.client.gui.components.Button activeButton;
    private net.minecraft.client.gui.components.Button passiveButton;

    private enum Category { NONE, ACTIVE, PASSIVE }

    /**
     * One clickable rectangle from the last frame; `value` is an Ability, a slot or rank Integer,
     * or an arrow String, depending on which list holds it.
     */
    private record Row(int x, int y, int w, int h, Object value) {}

    /**
     * Non-Beyonders open on the codex at the first pathway. Beyonders open on their own pathway
     * and sequence, and `max(0, …)` turns an unknown pathway id (indexOf -1) into index 0.
     */
    public BeyonderScreen() {
        super(Component.translatable("screen.lotm.beyonder"));
        BeyonderData d = ClientState.data;
        this.tab = d.isBeyonder() ? Tab.ABILITIES : Tab.CODEX;
        List<String> ids = PathwayRegistry.ids();
        this.codexPathway = d.isBeyonder() ? Math.max(0, ids.indexOf(d.pathwayId())) : 0;
        this.codexSequence = d.isBeyonder() ? d.sequence() : 9;
    }

    @Override
    protected void init() {
        // Example: a 300x240 window gives w = 280 and left = 10, then h = 220 and top = max(24,
        // 10) = 24, and the next clamp cuts h to 240 - 24 - 4 = 212.
        this.w = Math.min(400, this.width - 20);
        this.h = Math.min(250, this.height - 20);
        this.left = (this.width - this.w) / 2;
        this.top = Math.max(24, (this.height - this.h) / 2);
        // On short windows the panel shrinks to stay above the bottom edge.
        this.h = Math.min(this.h, this.height - this.top - 4);
        // The tab buttons sit 22 px above the panel, which is why `top` is never below 24.
        addRenderableWidget(Button.builder(Component.translatable("screen.lotm.tab.abilities"),
                b -> this.tab = Tab.ABILITIES).bounds(left + 4, top - 22, 90, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.lotm.tab.codex"),
                b -> this.tab = Tab.CODEX).bounds(left + 98, top - 22, 90, 18).build());
        // Category toggles for the ability list.
        int half = (w - 150) / 2;
        activeButton = addRenderableWidget(Button.builder(Component.empty(),
                b -> pickCategory(Category.ACTIVE)).bounds(listLeft(), top + 4, half - 2, 16).build());
        passiveButton = addRenderableWidget(Button.builder(Component.empty(),
                b -> pickCategory(Category.PASSIVE)).bounds(listLeft() + half + 2, top + 4, w - 150 - half - 2, 16).build());
        // `init` runs again on resize and replaces the box, so the old query must be read first.
        String query = search == null ? "" : search.getValue();
        search = new net.minecraft.client.gui.components.EditBox(this.font, listLeft(), top + 24,
                w - 150, 14, Component.translatable("screen.lotm.search"));
        search.setHint(Component.translatable("screen.lotm.search").withStyle(ChatFormatting.DARK_GRAY));
        search.setValue(query);
        // Visible but not focused: click the box to start typing.
        search.setResponder(q -> abilityScroll = 0);
        addRenderableWidget(search);
        // These builds need `font`, which is only available once `init` runs; the widget update
        // also sets the button labels and visibility for the current state.
        updateCategoryWidgets();
        rebuildCodex();
        rebuildActing();
    }

    @Override
    public void tick() {
        updateCategoryWidgets();
        if (!actingKey(ClientState.data).equals(actingFor)) rebuildActing();
    }

    /**
     * Example: pathway id "p" at sequence 7 gives "p#7". Non-Beyonders get the empty string, which
     * stays equal to `actingFor` after one rebuild.
     */
    private static String actingKey(BeyonderData d) {
        return d.isBeyonder() ? d.pathwayId() + "#" + d.sequence() : "";
    }

    /**
     * Clicking the category that is already open closes it back to NONE; the scroll resets because
     * the list contents change.
     */
    private void pickCategory(Category c) {
        this.category = this.category == c ? Category.NONE : c;
        this.abilityScroll = 0;
        updateCategoryWidgets();
    }

    private void updateCategoryWidgets() {
        // Search needs both the ability tab and a picked category; the two toggles need only the
        // ability tab and Beyonder status.
        boolean abilities = tab == Tab.ABILITIES && ClientState.data.isBeyonder();
        if (search != null) {
            search.visible = abilities && category != Category.NONE;
            // A hidden box must not keep the keyboard: typing would still feed it.
            if (!search.visible && search.isFocused()) search.setFocused(false);
        }
        // Guards against a call before `init` has created the buttons.
        if (activeButton == null || passiveButton == null) return;
        activeButton.visible = abilities;
        passiveButton.visible = abilities;
        BeyonderData d = ClientState.data;
        // Counts every base ability of every pathway the player has, whether unlocked or not and
        // regardless of the search text.
        int actives = 0, passives = 0;
        for (String pw : d.pathways()) {
            for (Ability a : AbilityRegistry.forPathway(pw)) {
                if (a.isPassive()) passives++; else actives++;
            }
        }
        activeButton.setMessage(categoryLabel("screen.lotm.category.active", actives, category == Category.ACTIVE));
        passiveButton.setMessage(categoryLabel("screen.lotm.category.passive", passives, category == Category.PASSIVE));
    }

    private static Component categoryLabel(String key, int count, boolean open) {
        Component label = Component.translatable(key, count);
        // The open category is framed with arrow marks in light purple; a closed one is plain
        // gray.
        return open ? Component.literal("▸ ").append(label).append(" ◂")
                .withStyle(ChatFormatting.LIGHT_PURPLE) : label.copy().withStyle(ChatFormatting.GRAY);
    }

    /** Top of the ability list; steps down when the category toggles are visible. */
    private int listTop() {
        // With a category picked, the search box takes the row at top + 24 (14 px tall plus a 4 px
        // gap), so the list starts at top + 42.
        return category == Category.NONE ? top + 24 : top + 42;
    }

    private Pathway codexPathway() {
        List<String> ids = PathwayRegistry.ids();
        // Example: with 5 pathway ids and an index of -1, floorMod gives 4, the last pathway. The
        // result may be null, which callers check.
        return PathwayRegistry.get(ids.get(Math.floorMod(codexPathway, ids.size())));
    }

    /** Acting guide for the current sequence. */
    private void rebuildActing() {
        actingText.clear();
        // The key is recorded before the null check, so a player without a sequence is not rebuilt
        // again on every tick.
        actingFor = actingKey(ClientState.data);
        Sequence s = ClientState.data.getSequence();
        if (s == null) return;
        // 120 px of wrap width fits inside the 124 px area that `renderAbilities` gives the block.
        int width = 120;
        actingText.add(font, Component.translatable("screen.lotm.acting").withStyle(ChatFormatting.GOLD), width);
        // Generic line when the sequence has no acting lines.
        if (s.actingMethod().isEmpty()) {
            actingText.add(font, Component.translatable("screen.lotm.acting_generic").withStyle(ChatFormatting.GRAY), width);
        }
        for (String line : s.actingMethod()) {
            actingText.add(font, Component.literal("• " + line).withStyle(ChatFormatting.GRAY), width);
        }
    }

    /**
     * Rebuilds the whole codex text for the selected pathway and rank; it must be called after any
     * change to either selection.
     */
    private void rebuildCodex() {
        codexText.clear();
        Pathway p = codexPathway();
        Sequence s = p == null ? null : p.sequence(codexSequence);
        if (s == null) return;
        // Matches the width that `renderCodex` passes to the block, so the wrapped lines fit the
        // frame.
        int width = w - 156;
        codexText.add(font, Component.literal(s.title()).withColor(p.color()).withStyle(ChatFormatting.BOLD), width);
        codexText.add(font, Component.literal(p.displayName() + " · " + p.tarot() + " · " + p.groupName())
                .withStyle(ChatFormatting.DARK_GRAY), width);
        // Domains are listed only on the rank 9 entry.
        if (!p.domains().isEmpty() && codexSequence == 9) {
            codexText.add(font, Component.translatable("screen.lotm.domains",
                    String.join(", ", p.domains())).withStyle(ChatFormatting.GRAY), width);
        }
        codexText.gap();
        for (String line : s.potionDescription()) {
            codexText.add(font, Component.literal(line).withStyle(ChatFormatting.ITALIC, ChatFormatting.GRAY), width);
        }
        if (!s.characteristic().isEmpty()) {
            codexText.gap();
            codexText.add(font, Component.translatable("screen.lotm.characteristic").withStyle(ChatFormatting.GOLD), width);
            codexText.add(font, Component.literal(s.characteristic()).withStyle(ChatFormatting.GRAY), width);
        }
        section(width, "screen.lotm.main_ingredients", s.mainIngredientText());
        section(width, "screen.lotm.supplementary", s.supplementaryIngredientText());
        section(width, "screen.lotm.ritual", s.ritual());
        // What this sequence's ritual requires, detected from its text.
        if (!s.ritual().isEmpty()) {
            codexText.add(font, Component.translatable("tooltip.lotm.rite_header").withStyle(ChatFormatting.DARK_RED), width);
            // One gold line per requirement that `AdvancementRite` finds in the ritual text for
            // this rank, localised by the requirement id.
            for (AdvancementRite.Need need : AdvancementRite.detect(s.ritual(), s.rank())) {
                codexText.add(font, Component.translatable("message.lotm.rite." + need.id()).withStyle(ChatFormatting.GOLD), width);
            }
        }
        section(width, "screen.lotm.acting", s.actingMethod());
        lore(width, "screen.lotm.traits", s.traits());
        lore(width, "screen.lotm.wiki_abilities", s.abilities());
        // Abilities this mod implements at this sequence level.
        List<Ability> modAbilities = AbilityRegistry.forPathway(p.id()).stream()
                .flatMap(ability -> AbilityRegistry.stages(ability).stream())
                .filter(ability -> ability.sequence() == s.rank()).toList();
        if (!modAbilities.isEmpty()) {
            codexText.gap();
            codexText.add(font, Component.translatable("screen.lotm.mod_abilities").withStyle(ChatFormatting.LIGHT_PURPLE), width);
            for (Ability a : modAbilities) {
                codexText.add(font, Component.literal("◆ ").append(a.displayName()).withStyle(ChatFormatting.AQUA)
                        .append(Component.literal(" — " + a.description()).withStyle(ChatFormatting.GRAY)), width);
                abilityRules(a, width);
            }
        }
    }

    /** Tell / counter / variant lines. */
    private void abilityRules(Ability a, int width) {
        // Three leading spaces indent these lines under the ability line written just before them.
        if (!a.tell().isEmpty()) {
            codexText.add(font, Component.literal("   ").append(Component.translatable(
                    "screen.lotm.tell", a.tellText())).withStyle(ChatFormatting.DARK_AQUA), width);
        }
        if (!a.counter().isEmpty()) {
            codexText.add(font, Component.literal("   ").append(Component.translatable(
                    "screen.lotm.counter", a.counterText())).withStyle(ChatFormatting.DARK_GREEN), width);
        }
        if (a.hasVariants()) {
            MutableComponent names = Component.empty();
            for (String v : a.variants()) {
                // The separator is added only once a name is already present, so the list reads
                // "a, b, c" with no leading comma.
                if (!names.getSiblings().isEmpty()) names.append(", ");
                names.append(a.variantName(v));
            }
            codexText.add(font, Component.literal("   ").append(Component.translatable(
                    "screen.lotm.variants",
                    names, Keybinds.label(Keybinds.CYCLE_VARIANT)))
                    .withStyle(ChatFormatting.DARK_PURPLE), width);
        }
    }

    /**
     * An empty list adds nothing at all, not even the heading or the gap.
     */
    private void section(int width, String key, List<String> lines) {
        if (lines.isEmpty()) return;
        codexText.gap();
        codexText.add(font, Component.translatable(key).withStyle(ChatFormatting.GOLD), width);
        for (String l : lines)
            codexText.add(font, Component.literal("• " + l).withStyle(ChatFormatting.GRAY), width);
    }

    private void lore(int width, String key, List<dev.dalnoren.data.LoreEntry> entries) {
        if (entries.isEmpty()) return;
        codexText.gap();
        codexText.add(font, Component.translatable(key).withStyle(ChatFormatting.GOLD), width);
        for (dev.dalnoren.data.LoreEntry e : entries) {
            // An entry with an empty description gets no dash suffix; its details follow as
            // indented dark-gray lines.
            codexText.add(font, Component.literal(e.name()).withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(e.description().isEmpty() ? "" : " — " + e.description())
                            .withStyle(ChatFormatting.GRAY)), width);
            for (String d : e.details())
                codexText.add(font, Component.literal("   · " + d).withStyle(ChatFormatting.DARK_GRAY), width);
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        Pathway own = ClientState.data.getPathway();
        // The frame uses the player's own pathway color on both tabs, or the default border for a
        // non-Beyonder.
        Ui.panel(g, left, top, w, h, own == null ? Ui.BORDER : own.color());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, then the tab content over them.
        super.render(g, mouseX, mouseY, partialTick);
        BeyonderData d = ClientState.data;
        if (tab == Tab.ABILITIES) renderAbilities(g, mouseX, mouseY, d);
        else renderCodex(g, mouseX, mouseY);
    }

    private void renderAbilities(GuiGraphics g, int mouseX, int mouseY, BeyonderData d) {
        rows.clear();
        slotRows.clear();
        if (!d.isBeyonder()) {
            List<net.minecraft.util.FormattedCharSequence> lines = font.split(
                    Component.translatable("screen.lotm.not_beyonder"), w - 40);
            // Subtracting 5 px per line (half the 10 px line step) centres the wrapped message
            // vertically.
            int y = top + h / 2 - lines.size() * 5;
            for (net.minecraft.util.FormattedCharSequence l : lines) {
                g.drawCenteredString(font, l, left + w / 2, y, Ui.TEXT);
                y += 10;
            }
            return;
        }
        Pathway p = d.getPathway();
        Sequence s = d.getSequence();
        int x = left + 8, y = top + 8;
        // Sequence name, then the subtitle and the meters.
        g.drawString(font, Component.literal(s == null ? "" : s.name())
                .withColor(p.color()).withStyle(ChatFormatting.BOLD), x, y, 0xFFFFFF, true);
        String goo = d.greatOldOne();
        // The anchor count is shown only for sequences that need anchors; extra pathways add a
        // suffix such as " +2".
        int anchorsNeeded = AdvancementRite.anchorsRequired(d.sequence());
        String anchorBit = anchorsNeeded > 0 ? " · Anchors " + d.anchorCount() + "/" + anchorsNeeded : "";
        Component subtitle = goo.isEmpty()
                ? Component.literal("Sequence " + d.sequence() + " · " + p.displayName()
                        + (d.extraPathways().isEmpty() ? "" : " +" + d.extraPathways().size()) + anchorBit)
                : dev.dalnoren.beyonder.BeyonderManager.greatOldOneTitle(goo);
        // The subtitle is scaled down to fit the left column.
        g.pose().pushPose();
        g.pose().translate(x, y + 11, 0);
        // Example: a 155 px subtitle is scaled by 124 / 155 = 0.8, while anything up to 124 px
        // keeps scale 1. `max(1, …)` avoids dividing by zero on an empty title.
        float ss = Math.min(1f, 124f / Math.max(1, font.width(subtitle)));
        g.pose().scale(ss, ss, 1f);
        g.drawString(font,
                subtitle.copy().withStyle(goo.isEmpty() ? ChatFormatting.GRAY : ChatFormatting.GOLD),
                0, 0, 0xFFFFFF, false);
        g.pose().popPose();

        // The `max(1f, …)` floor keeps a zero maximum from dividing by zero; `meter` clamps the
        // fraction.
        meter(g, x, y + 24, "screen.lotm.spirituality", d.spirituality() / Math.max(1f, d.maxSpirituality()),
                0xFF3B7BFF, Math.round(d.spirituality()) + "/" + Math.round(d.maxSpirituality()));
        meter(g, x, y + 44, "screen.lotm.digestion", d.digestion(), 0xFFE0B23A, Math.round(d.digestion() * 100) + "%");
        // Loss of control, as a percentage.
        meter(g, x, y + 64, "screen.lotm.loss_of_control", d.lossOfControl() / 100f, 0xFFB02020,
                Math.round(d.lossOfControl()) + "%");

        // The acting guide sits under the meters in the left column.
        long now = minecraft != null && minecraft.level != null
                ? minecraft.level.getGameTime() : 0;
        // Example: top 24 and h 212 give barY = 208. With y = 32 the acting block starts at 118
        // and is 208 - 32 - 96 = 80 px tall, ending 10 px above the bar.
        int barY = top + h - 20 - 8; // one 20px row, above the breathing room at bottom
        actingText.render(g, font, x, y + 86, 124, barY - y - 96);

        renderBar(g, barY, mouseX, mouseY, d, now); // hotbar row, pinned to the bottom

        // Frame for the ability list.
        int lx = listLeft();
        int ly = listTop();
        int lw = w - 150;
        // Example: listTop 48 and barY 208 give lh = 152, which holds 7 full 20 px rows.
        int lh = barY - 8 - ly;
        Ui.inset(g, lx - 2, ly - 2, lw + 4, lh + 4);
        if (category == Category.NONE) {
            List<net.minecraft.util.FormattedCharSequence> hint = font.split(
                    Component.translatable("screen.lotm.category.pick"), lw - 16);
            int hy = ly + lh / 2 - hint.size() * 5;
            for (net.minecraft.util.FormattedCharSequence l : hint) {
                g.drawCenteredString(font, l, lx + lw / 2, hy, Ui.MUTED);
                hy += 10;
            }
        }

        // Ability list under the category and search filter, current stage per pathway.
        List<Ability> all = filteredAbilities(d);

        int rowH = 20;
        // At least one row counts as visible; the clamp keeps the last page full. Example: 12
        // abilities with 7 visible allow scroll values 0 to 5.
        int visible = Math.max(1, lh / rowH);
        abilityScroll = Math.max(0, Math.min(abilityScroll, Math.max(0, all.size() - visible)));
        Ability hovered = null;
        if (all.isEmpty() && category != Category.NONE) {
            g.drawCenteredString(font, Component.translatable("screen.lotm.no_match"),
                    lx + lw / 2, ly + lh / 2 - 4, Ui.MUTED);
        }
        // Clip the strip so a half-row never pokes below the boxes.
        g.enableScissor(lx - 2, ly - 2, lx + lw + 2, ly + lh + 2);
        // One row beyond `visible` is drawn so a partial row shows at the bottom, and the scissor
        // clips it.
        for (int i = 0; i < visible + 1 && i + abilityScroll < all.size(); i++) {
            Ability a = all.get(i + abilityScroll);
            int ry = ly + i * rowH;
            // Lower sequence numbers are higher ranks, so a player at sequence 7 has abilities of
            // sequences 9, 8 and 7 unlocked and 6 locked.
            boolean unlocked = a.sequence() >= d.sequenceIn(a.pathway());
            // The extra bottom row can poke past the frame, so hovering requires the mouse to be
            // inside the list frame as well.
            boolean hover = Ui.inside(mouseX, mouseY, lx, ry, lw, rowH - 2) && mouseY < ly + lh;
            int bound = d.hotbarIndexOf(a.id());
            // Priority for the row background: being held, then hover, then bound to a slot, then
            // the default tint.
            int bg = a == held ? 0x60B090E0 : hover ? 0x30FFFFFF : bound >= 0 ? 0x24C8A8FF : 0x18FFFFFF;
            g.fill(lx, ry, lx + lw, ry + rowH - 2, bg);

            AbilityIcons.draw(g, a, lx + 2, ry + 1, !unlocked);
            int nameColor = !unlocked ? 0x555566 : d.isToggled(a.id()) ? 0x7FFFD4
                    : a.isPassive() ? 0xC8B8E8 : 0xFFFFFF;
            g.drawString(font, a.displayName(), lx + 22, ry + 1, nameColor, false);
            String tag = switch (a.type()) {
                case ACTIVE -> "Active";
                case TOGGLE -> "Toggle";
                case PASSIVE -> "Passive";
            };
            // Passives show only sequence and type. Others add cost (per second for toggles) and
            // cooldown, so 30 ticks reads "1.5s".
            String info = "Seq " + a.sequence() + " · " + tag
                    + (a.isPassive() ? "" : " · " + Math.round(a.cost()) + (a.isToggle() ? "/s" : "")
                            + " · " + String.format("%.1fs", a.cooldownTicks() / 20f));
            g.pose().pushPose();
            g.pose().translate(lx + 22, ry + 10.5f, 0);
            g.pose().scale(0.8f, 0.8f, 1f);
            g.drawString(font, info, 0, 0, unlocked ? Ui.MUTED : 0x444455, false);
            g.pose().popPose();

            // Cooldown and slot, both right-aligned — readable at a glance.
            long cd = d.cooldownEnd(a.id()) - now;
            if (unlocked && cd > 0) {
                String t = String.format("%.0fs", cd / 20f);
                g.drawString(font, t, lx + lw - font.width(t) - 4, ry + 1, 0xFF7070, false);
            }
            if (unlocked && bound >= 0) {
                // Page and in-page index are stored from zero and shown from one.
                String t = Component.translatable("screen.lotm.bound",
                        AbilityBar.page(bound) + 1, AbilityBar.index(bound) + 1).getString();
                g.drawString(font, t, lx + lw - font.width(t) - 4, ry + 10, 0xC8A8FF, false);
            }
            if (hover) hovered = a;
            // Only unlocked, castable abilities become clickable, so locked or non-castable rows
            // ignore clicks and number keys.
            if (unlocked && a.isCastable()) rows.add(new Row(lx, ry, lw, rowH - 2, a));
        }
        g.disableScissor();
        Ability hoveredFinal = hovered;
        // Hover counts for number-key binding only on a clickable row; the copy exists because the
        // lambda needs an effectively final variable.
        hoveredRow = hovered != null && rows.stream().anyMatch(r -> r.value == hoveredFinal) ? hovered : null;

        // Held ability follows the cursor; tooltips stay quiet while something is in hand.
        if (held != null) {
            g.pose().pushPose();
            // Raising z by 300 draws the held icon above the list and the bar.
            g.pose().translate(0, 0, 300);
            BeyonderHud.drawSlot(g, font, d, held, mouseX - 10, mouseY - 10, "", now, false);
            g.pose().popPose();
        } else if (hovered != null) {
            List<net.minecraft.util.FormattedCharSequence> tip = new ArrayList<>(font.split(
                    hovered.displayName().copy().withStyle(ChatFormatting.LIGHT_PURPLE), 220));
            tip.addAll(font.split(Component.literal(hovered.description()).withStyle(ChatFormatting.GRAY), 220));
            if (!hovered.tell().isEmpty()) {
                tip.addAll(font.split(Component.translatable(
                        "screen.lotm.tell", hovered.tellText()).withStyle(ChatFormatting.DARK_AQUA), 220));
            }
            if (!hovered.counter().isEmpty()) {
                tip.addAll(font.split(Component.translatable(
                        "screen.lotm.counter", hovered.counterText()).withStyle(ChatFormatting.DARK_GREEN), 220));
            }
            if (hovered.hasVariants()) {
                // The stored variant choice is resolved against the player's sequence in that
                // pathway before its name is shown.
                String v = hovered.resolveVariant(d.variant(hovered.id()), d.sequenceIn(hovered.pathway()));
                tip.addAll(font.split(Component.translatable("screen.lotm.variant_current",
                        hovered.variantName(v), Keybinds.label(Keybinds.CYCLE_VARIANT))
                        .withStyle(ChatFormatting.DARK_PURPLE), 220));
            }
            if (!hovered.wikiName().equals(hovered.name())) {
                tip.addAll(font.split(Component.translatable(
                        "screen.lotm.wiki_name", hovered.wikiName()).withStyle(ChatFormatting.DARK_GRAY), 220));
            }
            // Locked abilities show the sequence that unlocks them instead of the assign hint.
            if (hovered.sequence() < d.sequenceIn(hovered.pathway())) {
                tip.add(Component.translatable("screen.lotm.locked", hovered.sequence())
                        .withStyle(ChatFormatting.RED).getVisualOrderText());
            } else if (hovered.isCastable()) {
                tip.addAll(font.split(Component.translatable("screen.lotm.click_assign")
                        .withStyle(ChatFormatting.DARK_PURPLE), 220));
            }
            g.renderTooltip(font, tip, mouseX, mouseY);
        }
    }

    private int listLeft() {
        // Left edge of the ability list and of the codex text; everything left of it is the left
        // column.
        return left + 142;
    }

    /** The ability list under the current search + category filter. */
    private List<Ability> filteredAbilities(BeyonderData d) {
        String q = search == null ? "" : search.getValue().trim().toLowerCase(java.util.Locale.ROOT);
        List<Ability> all = new ArrayList<>();
        for (String pw : d.pathways()) {
            for (Ability base : AbilityRegistry.forPathway(pw)) {
                // An unlocked ability is shown at its stage for the player's current sequence in
                // that pathway; a locked one keeps its base form.
                Ability a = base.sequence() >= d.sequenceIn(pw) ? base.at(d.sequenceIn(pw)) : base;
                if (category == Category.ACTIVE && a.isPassive()) continue;
                if (category == Category.PASSIVE && !a.isPassive()) continue;
                // No category picked: the list stays empty and shows the hint line.
                if (category == Category.NONE) continue;
                // A query matches if it appears in the display name, the effect name or the
                // description; the query and two of those are lower-cased first.
                if (!q.isEmpty()
                        && !a.displayName().getString().toLowerCase(java.util.Locale.ROOT).contains(q)
                        && !a.effectName().contains(q)
                        && !a.description().toLowerCase(java.util.Locale.ROOT).contains(q)) continue;
                all.add(a);
            }
        }
        return all;
    }

    private void renderBar(GuiGraphics g, int y, int mouseX, int mouseY, BeyonderData d, long now) {
        // Rebuilds the hotbar row and its hit areas each frame: the page arrows, then one 20 px
        // slot per in-page index at 21 px spacing.
        int page = ClientEvents.page();
        int x = left + 8;
        // Page arrows with context: "◀ Page 1/4 ▶"
        Component pageText = Component.translatable("hud.lotm.page", page + 1, AbilityBar.pages());
        // Total width of the "◀ Page n/m ▶" group; the right arrow is placed at its far end.
        int arrowsW = font.width("◀ ") + font.width(pageText) + font.width(" ▶");
        g.drawString(font, "◀", x, y + 6, Ui.inside(mouseX, mouseY, x - 2, y, 10, 20) ? 0xFFFFFF : Ui.MUTED, false);
        g.drawString(font, pageText, x + font.width("◀ "), y + 6, 0xE6C8FF, false);
        int rx = x + arrowsW - font.width("▶");
        g.drawString(font, "▶", rx, y + 6, Ui.inside(mouseX, mouseY, rx - 2, y, 10, 20) ? 0xFFFFFF : Ui.MUTED, false);
        // Each arrow's hit box starts 2 px left of the glyph and covers the full 20 px row height.
        slotRows.add(new Row(x - 2, y, 10, 20, "page-"));
        slotRows.add(new Row(rx - 2, y, 10, 20, "page+"));

        int sx0 = x + arrowsW + 6;
        Ability hoveredSlot = null;
        int per = AbilityBar.slotsPerPage();
        for (int i = 0; i < per; i++) {
            // Converts the page and in-page index into the global slot index used by assignments
            // and hit tests.
            int slot = AbilityBar.slot(page, i);
            int sx = sx0 + i * 21;
            boolean hover = Ui.inside(mouseX, mouseY, sx, y, 20, 20);
            Ability a = ClientEvents.slotAbility(slot);
            // The label is the slot number within the page; the hovered slot is highlighted
            // while an ability is held.
            BeyonderHud.drawSlot(g, font, d, a, sx, y, Integer.toString(i + 1), now, hover && held != null);
            // Underlines the selected slot, compared by its in-page index.
            if (i == ClientEvents.selected()) g.fill(sx, y + 20, sx + 20, y + 20 + 2, 0xFFE6C8FF);
            if (hover) {
                g.fill(sx + 1, y + 1, sx + 20 - 1, y + 20 - 1, 0x30FFFFFF);
                hoveredSlot = a;
            }
            slotRows.add(new Row(sx, y, 20, 20, slot));
        }
        // Hint text in the empty space right of the slots.
        int hx = sx0 + per * 21 + 6;
        // The hint is drawn only when more than 30 px remain between the slots and the panel edge.
        int hw = left + w - 8 - hx;
        if (hw > 30) {
            Component hint = Component.translatable(held != null ? "screen.lotm.hotbar_hint_holding"
                    : "screen.lotm.hotbar_hint",
                    Keybinds.label(Keybinds.TOGGLE_CASTING), Keybinds.label(Keybinds.QUICK_CAST))
                    .withStyle(ChatFormatting.DARK_GRAY);
            // The text is drawn at 0.7 scale, so it wraps at hw / 0.7 unscaled pixels; for example
            // 70 px of room wraps at 100. Each line takes about 7 px on screen, which centres up
            // to three lines in the 20 px row.
            List<net.minecraft.util.FormattedCharSequence> lines = font.split(hint, (int) (hw / 0.7f));
            g.pose().pushPose();
            g.pose().translate(hx, y + Math.max(0, (20 - lines.size() * 7) / 2.0f), 0);
            g.pose().scale(0.7f, 0.7f, 1f);
            for (int i = 0; i < Math.min(3, lines.size()); i++) g.drawString(font, lines.get(i), 0, i * 10, 0xFFFFFF, false);
            g.pose().popPose();
        }
        // The slot tooltip is suppressed while an ability is in hand, matching the list.
        if (hoveredSlot != null && held == null) {
            setTooltipForNextRenderPass(List.of(
                    hoveredSlot.displayName().copy().withStyle(ChatFormatting.LIGHT_PURPLE).getVisualOrderText(),
                    Component.translatable("screen.lotm.slot_actions").withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText()));
        }
    }

    /** Put an ability on the current page's first free slot; tells the player if the page is full. */
    private void assignToFirstFree(Ability a) {
        // Scans only the usable slots of the current page, in the order `AbilityBar` returns them.
        for (int slot : AbilityBar.usableSlots(ClientEvents.page())) {
            if (ClientEvents.slotAbility(slot) == null) {
                ClientEvents.assign(slot, a);
                return;
            }
        }
        // Page full: say so.
        if (minecraft != null && minecraft.player != null) {
            // Passing true sends the notice to the action bar rather than to chat.
            minecraft.player.displayClientMessage(
                    Component.translatable("message.lotm.hotbar_full").withStyle(ChatFormatting.GRAY), true);
        }
    }

    private void meter(GuiGraphics g, int x, int y, String key, float frac, int color, String value) {
        g.drawString(font, Component.translatable(key), x, y, Ui.MUTED, false);
        g.drawString(font, value, x + 120 - font.width(value), y, Ui.TEXT, false);
        g.fill(x, y + 10, x + 120, y + 16, 0xFF0A0812);
        // The fill is clamped to 0..1 of the 120 px bar; a fraction of 0.5 fills 60 px.
        g.fill(x, y + 10, x + Math.round(120 * Math.max(0, Math.min(1, frac))), y + 16, color);
    }

    private void renderCodex(GuiGraphics g, int mouseX, int mouseY) {
        // Hit areas are rebuilt every frame like the other tabs; if no pathway resolves, nothing
        // is drawn and codex clicks find no target.
        seqRows.clear();
        Pathway p = codexPathway();
        if (p == null) return;
        int x = left + 8, y = top + 8;
        // Pathway selector with arrows; click arrows to cycle.
        String name = "◀  " + p.displayName() + "  ▶";
        g.drawString(font, Component.literal(name).withColor(p.color()).withStyle(ChatFormatting.BOLD), x, y, 0xFFFFFF, true);
        // Arrow hit boxes are 14x12 at both ends of the title; `mouseClicked` tells -1 and -2
        // apart from rank values.
        seqRows.add(new Row(x, y - 2, 14, 12, -1));
        seqRows.add(new Row(x + font.width(name) - 14, y - 2, 14, 12, -2));

        BeyonderData d = ClientState.data;
        boolean own = d.hasPathway(p.id());
        for (Sequence s : p.sequencesDescending()) {
            // Rows are placed by rank, so rank 9 is the top row and each lower rank sits 19 px
            // further down.
            int ry = y + 16 + (9 - s.rank()) * 19;
            boolean sel = s.rank() == codexSequence;
            boolean hover = Ui.inside(mouseX, mouseY, x, ry, 122, 17);
            // The selected row takes the pathway color at alpha 0x60.
            g.fill(x, ry, x + 122, ry + 17, sel ? 0x60000000 | (p.color() & 0xFFFFFF) : hover ? 0x30FFFFFF : 0x18FFFFFF);
            // Ranks the player has already reached in an owned pathway are shown in aquamarine;
            // otherwise angel and demigod ranks get their own colors.
            int color = own && s.rank() >= d.sequenceIn(p.id()) ? 0x7FFFD4
                    : s.isAngel() ? 0xFFD27F : s.isDemigod() ? 0xE6C8FF : Ui.TEXT;
            g.drawString(font, s.rank() + "  " + s.name(), x + 4, ry + 5, color, false);
            seqRows.add(new Row(x, ry, 122, 17, s.rank()));
        }

        // Sequence text is the long reading: scrollable and framed like the other panels.
        int tx = left + 142, ty = top + 8;
        Ui.inset(g, tx - 2, ty - 2, w - 146, h - 12);
        codexText.render(g, font, tx + 2, ty + 2, w - 156, h - 20);
    }

    // ----- Interaction -------------------------------------------------------

    private void drop() {
        // Clears all drag state together; leaving `heldFrom` set would let a later click-off empty
        // a slot that is no longer involved.
        held = null;
        heldFrom = -1;
        dragging = false;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets (tabs, category buttons, search) get the click first.
        if (super.mouseClicked(mx, my, button)) return true;
        // The hotbar is checked before the list, and a click on a page arrow or slot ends handling
        // before the list is tried.
        if (tab == Tab.ABILITIES) {
            // Clicking anywhere off the field releases focus, so game keys come back.
            if (search != null && !Ui.inside(mx, my, search.getX(), search.getY(),
                    search.getWidth(), search.getHeight())) {
                search.setFocused(false);
                setFocused(null);
            }
            for (Row r : slotRows) {
                if (!Ui.inside(mx, my, r.x, r.y, r.w, r.h)) continue;
                if (r.value instanceof String dir) { // page arrows
                    ClientEvents.setPage(ClientEvents.page() + (dir.equals("page+") ? 1 : -1));
                    playClick();
                    return true;
                }
                if (r.value instanceof Integer slot) {
                    Ability inSlot = ClientEvents.slotAbility(slot);
                    // A right click always empties the slot and cancels whatever was held; a left
                    // click places the held ability, or picks up the slot's ability and remembers
                    // its origin.
                    if (button == 1) { // empty the slot outright
                        ClientEvents.assign(slot, null);
                        drop();
                    } else if (held != null) { // drop what's held here
                        ClientEvents.assign(slot, held);
                        drop();
                    } else if (inSlot != null) { // pick it up
                        held = inSlot;
                        heldFrom = slot;
                    } else {
                        // Empty slot, nothing held: consume the click without a sound.
                        return true;
                    }
                    playClick();
                    return true;
                }
            }
            for (Row r : rows) {
                if (!Ui.inside(mx, my, r.x, r.y, r.w, r.h) || !(r.value instanceof Ability a)) continue;
                // Shift-click or right-click binds the ability only if it is not yet on any slot,
                // and cancels any held ability either way.
                if (hasShiftDown() || button == 1) { // assign to the page's first free slot
                    if (ClientState.data.hotbarIndexOf(a.id()) < 0) assignToFirstFree(a);
                    drop();
                } else if (held == a) { // second click unpicks
                    drop();
                } else { // pick up
                    held = a;
                    heldFrom = -1;
                }
                playClick();
                return true;
            }
            // Clicking empty space with an ability taken from a slot empties that slot; one taken
            // from the list is simply let go.
            if (held != null) { // clicked empty space: held drops and leaves its slot
                if (heldFrom >= 0) ClientEvents.assign(heldFrom, null);
                drop();
                return true;
            }
        } else {
            for (Row r : seqRows) {
                if (!Ui.inside(mx, my, r.x, r.y, r.w, r.h) || !(r.value instanceof Integer v)) continue;
                // Arrows move the pathway index, a row selects its rank, and either way the codex
                // text is rebuilt.
                if (v == -1) codexPathway--;
                else if (v == -2) codexPathway++;
                else codexSequence = v;
                rebuildCodex();
                playClick();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // The press has already picked the ability up in `mouseClicked`; dragging only marks that
        // the release should act as a drop.
        if (tab == Tab.ABILITIES && held != null && button == 0) {
            dragging = true; // release drops it on whichever slot is under the cursor
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // A release over a slot binds the ability there unless it is the slot it came from. A
        // release off the bar either empties the origin slot, lets go, or, for an ability taken
        // from the list and released outside the list, keeps it in the cursor for a later click.
        if (tab == Tab.ABILITIES && dragging && held != null && button == 0) {
            for (Row r : slotRows) {
                if (!Ui.inside(mx, my, r.x, r.y, r.w, r.h) || !(r.value instanceof Integer slot)) continue;
                if (slot != heldFrom) {
                    ClientEvents.assign(slot, held); // drop it on this slot
                    playClick();
                }
                drop();
                return true;
            }
            // The list area counts from 4 px above the list top and is the full panel height tall.
            boolean overList = Ui.inside(mx, my, listLeft(), listTop() - 4, w - 150, h);
            if (heldFrom >= 0 && !overList) { // released off the bar and off the list: clear the slot
                ClientEvents.assign(heldFrom, null);
                playClick();
                drop();
            } else if (heldFrom >= 0 || overList) {
                // Over the list, or from a slot: let go without changing the bar.
                drop();
            }
            dragging = false;
            return true;
        }
        // Any other release also ends the drag mark before normal widget handling.
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    private void playClick() {
        if (minecraft != null) minecraft.getSoundManager().play(
                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                        net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolling always reports itself handled. `signum` moves the list one row per notch, and
        // `renderAbilities` clamps the result.
        if (tab == Tab.ABILITIES) {
            // Hovering the ability list scrolls the list; hovering the acting guide
            // scrolls that panel instead.
            if (mx > listLeft() - 2) abilityScroll -= (int) Math.signum(sy);
            else actingText.scroll(sy);
        } else {
            codexText.scroll(sy);
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Typing in search owns the keyboard: game keys, page, and close must not fire
        // mid-query. Enter commits the query and hands keys back; Escape closes search
        // (not the screen) first.
        if (search != null && search.isFocused()) {
            // Key codes are GLFW values: 256 is Escape, 257 is Enter, 70 is F, 49 is the 1 key,
            // and 262/263 are the right and left arrows; mods bit 2 is Control.
            if (key == 256 || key == 257) { // escape / enter
                search.setFocused(false);
                setFocused(null);
                return true;
            }
            // Other keys go to the focused search box through the default screen handling.
            return super.keyPressed(key, scan, mods);
        }
        // Ctrl+F focuses search when it is visible.
        if (search != null && search.visible && key == 70 && (mods & 2) != 0) {
            this.setFocused(search);
            search.setFocused(true);
            return true;
        }
        // While an ability is held (mouse) or hovered (list), 1-9 assign it to the
        // corresponding slot on the current page, and escape drops what's held.
        if (tab == Tab.ABILITIES && held != null && key == 256) {
            drop();
            return true;
        }
        if (tab == Tab.ABILITIES && ClientState.data.isBeyonder()) {
            Ability target = held != null ? held : hoveredRow;
            // The keys from 1 up to the slot count map to in-page indexes from 0. Example: with 9
            // slots, key 51 (3) binds to index 2 on the current page.
            if (target != null && key >= 49 && key < 49 + AbilityBar.slotsPerPage()) {
                ClientEvents.assign(AbilityBar.slot(ClientEvents.page(), key - 49), target);
                drop();
                playClick();
                return true;
            }
            // Keyboard page flip.
            if (Keybinds.NEXT_PAGE.matches(key, scan)) {
                ClientEvents.setPage(ClientEvents.page() + 1);
                playClick();
                return true;
            }
        }
        // The open key also closes the screen.
        if (Keybinds.OPEN.matches(key, scan)) { onClose(); return true; }
        if (tab == Tab.CODEX) {
            // Left and right arrows cycle the codex pathway, wrapping through `codexPathway()`.
            if (key == 263) { codexPathway--; rebuildCodex(); return true; }
            if (key == 262) { codexPathway++; rebuildCodex(); return true; }
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the panel is open.
        return false;
    }
}
