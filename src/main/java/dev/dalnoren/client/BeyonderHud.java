package dev.dalnoren.client;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.beyonder.AbilityBar;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderStats;
import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Sequence;
import dev.dalnoren.gear.Artifacts;
import dev.dalnoren.network.ClientState;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffects;

/**
 * The Beyonder panel in the top-left: pathway and sequence, health bar, spirituality, digestion
 * and Loss of Control meters, active toggles, and below it the ability rail and worn artifacts.
 *
 * <p>While active it replaces vanilla's health bar (see {@link #replacesHealth()}), and the food
 * bar for sequences that need no food (see {@link #replacesFood()}).
 */
public class BeyonderHud implements LayeredDraw.Layer {

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a player and level, or while the HUD is hidden.
        if (mc.player == null || mc.options.hideGui || mc.level == null) return;
        BeyonderData data = ClientState.data;
        if (!data.isBeyonder()) {
            // Reset so the ember snaps to current health the next time this player is a Beyonder,
            // instead of rolling down from an old value.
            trailingHealth = -1;
            return;
        }
        Pathway pathway = data.getPathway();
        Sequence sequence = data.getSequence();
        Font font = mc.font;
        long now = mc.level.getGameTime();

        int x = 6, y = 6, w = 112;
        // 60 px covers the name row, the 11 px health bar at +12 and the three 8 px meters at +26,
        // +37 and +48.
        int bottom = y + 60;
        g.fill(x - 3, y - 3, x + w + 3, bottom, 0x90000000);
        // A 1 px left edge in the pathway colour. OR-ing in 0xFF000000 makes the RGB colour
        // opaque.
        g.fill(x - 3, y - 3, x - 2, bottom, 0xFF000000 | pathway.color());

        g.drawString(font, Component.literal(sequence == null ? pathway.displayName() : sequence.name()).withColor(pathway.color()), x, y, 0xFFFFFF, true);
        // A Great Old One shows "GOO" in place of a sequence number.
        String seqText = data.greatOldOne().isEmpty() ? "Seq " + data.sequence() : "GOO";
        g.drawString(font, seqText, x + w - font.width(seqText), y, 0xAAAAAA, true);

        // health bar
        if (!mc.player.isSpectator()) {
            healthBar(g, font, mc.player, x, y + 12, w, now, delta.getGameTimeDeltaPartialTick(false));
        }

        // spirituality / digestion / LoC: small label + bar each
        label(g, font, x, y + 26, "\u2726", 0xFF5D9BFF); // spirituality
        // Math.max(1, ...) avoids dividing by zero when max spirituality is 0.
        bar(g, font, x + 8, y + 26, w - 8, data.spirituality() / Math.max(1, data.maxSpirituality()),
                0xFF3B7BFF, 0xFF1A2F66, Math.round(data.spirituality()) + "/" + Math.round(data.maxSpirituality()));
        label(g, font, x, y + 37, "\u25c9", 0xFFE0B23A); // digestion
        // Digestion is a 0..1 fraction. It is used directly as the fill and shown as a percentage.
        bar(g, font, x + 8, y + 37, w - 8, data.digestion(), 0xFFE0B23A, 0xFF5A4512,
                Math.round(data.digestion() * 100) + "%");
        float loc = data.lossOfControl() / 100f;
        // Above 70 % the bar alternates between two reds every 5 game ticks.
        int locColor = loc > .7f ? ((now / 5) % 2 == 0 ? 0xFFFF2020 : 0xFF990000) : 0xFFB02020;
        label(g, font, x, y + 48, "\u2620", 0xFFB02020); // loss of control
        bar(g, font, x + 8, y + 48, w - 8, loc, locColor, 0xFF3A0A0A,
                Math.round(data.lossOfControl()) + "%");

        int ty = bottom + 4;
        // Toggle ids that no longer resolve to an ability are skipped and take no row.
        for (String id : data.toggles()) {
            Ability ability = AbilityRegistry.get(id, data);
            if (ability != null) {
                g.drawString(font, Component.literal("◆ ").append(ability.displayName()).withColor(0x7FFFD4), x, ty, 0xFFFFFF, true);
                ty += 10;
            }
        }

        // The rail is placed below the last toggle line.
        abilityRail(g, font, mc, data, pathway, now, ty);
    }

    // ── health bar state ────────────────────────────────────────────────────────────────────────
    /** The trailing "damage ember": slow roll-down after damage, instant catch-up after healing. */
    private static float trailingHealth = -1f;
    private static long trailingTime;

    /** A small label glyph at 75 % scale. */
    private static void label(GuiGraphics g, Font font, int x, int y, String glyph, int color) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        g.drawString(font, glyph, 0, 1, color, true);
        g.pose().popPose();
    }

    /**
     * Health bar: fill = hp/max, tinted by poison, wither or freezing; a trailing ember marks
     * recently-lost health; low health (≤25 %) flashes. The readout shows HP/Max, absorption and
     * armor.
     */
    private static void healthBar(GuiGraphics g, Font font, LocalPlayer player, int x, int y, int w, long now, float partial) {
        // Max is floored at 1 so hp / max never divides by zero.
        float max = Math.max(1, player.getMaxHealth());
        float hp = Math.max(0, player.getHealth());
        float absorb = player.getAbsorptionAmount();

        // trailing ember — rolls down slowly on loss, snaps to the new value on gain
        if (trailingHealth < 0 || hp > trailingHealth) trailingHealth = hp;
        else if (now != trailingTime) trailingHealth = Math.max(hp, trailingHealth - Math.max(0.4f, (trailingHealth - hp) * 0.08f));
        // The roll-down above moves 8 % of the gap per tick, at least 0.4 HP, and never goes below
        // hp. A trail of 20 over hp 10 drops to 19.2. Recording the tick here makes the ember step
        // once per game tick, not once per frame.
        trailingTime = now;

        // fill colour by status effect
        int fg = 0xFFD23A3A, hi = 0xFFFF6B6B; // default red
        // Poison wins over wither, and wither wins over freezing.
        if (player.hasEffect(MobEffects.POISON)) { fg = 0xFF5E9E2E; hi = 0xFF8FD14F; }
        else if (player.hasEffect(MobEffects.WITHER)) { fg = 0xFF3A3A3A; hi = 0xFF6A6A6A; }
        else if (player.isFullyFrozen()) { fg = 0xFF7FB8E6; hi = 0xFFB8E0FF; }

        // Health above max is drawn as a full bar.
        float frac = Math.min(1, hp / max);
        boolean critical = frac <= 0.25f;
        // At or below 25 % the fill alternates with bright red every 6 ticks.
        if (critical && (now / 6) % 2 == 0) fg = 0xFFFF2A2A; // flash when critical

        int h = 11;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        g.fill(x, y, x + w, y + h, 0xFF3A0C0C); // background track
        int cur = Math.round(w * frac);
        int trail = Math.round(w * Math.min(1, trailingHealth / max));
        // The ember is drawn first, and the health fill then covers everything up to the current
        // value.
        if (trail > cur) g.fill(x + cur, y, x + trail, y + h, 0xFFF2D27A); // the ember
        g.fill(x, y, x + cur, y + h, fg); // health
        g.fill(x, y, x + cur, y + 2, hi); // top highlight
        if (absorb > 0) { // absorption as a gold strip along the bottom
            // Absorption is scaled against max health and capped at the full width.
            int aw = Math.round(w * Math.min(1, absorb / max));
            g.fill(x, y + h - 3, x + aw, y + h, 0xFFFFD700);
        }
        for (int i = 1; i < 10; i++) { // tenth ticks — 10 % increments at a glance
            // Integer maths. With w = 112 the ticks fall at 11, 22, 33 and so on.
            int tx = x + w * i / 10;
            g.fill(tx, y + h - 3, tx + 1, y + h, 0x60000000);
        }

        // readout — small, shadowed, over the bar: HP/Max, +absorb, armor value
        String text = "\u2764 " + fmt(hp) + " / " + fmt(max) + (absorb > 0 ? "  +" + fmt(absorb) : "");
        int armor = player.getArmorValue();
        if (armor > 0) {
            text += "   \u26e8 " + armor;
        }
        g.pose().pushPose();
        // Translate to the centre and then draw at minus half the width, so the scaled text stays
        // centred.
        g.pose().translate(x + w / 2f, y + 2, 0);
        g.pose().scale(0.8f, 0.8f, 1f);
        g.drawString(font, text, -font.width(text) / 2, 0, 0xFFFFFF, true);
        g.pose().popPose();
    }

    /** Value bar with centred small text — shared by spirituality/digestion/LoC. */
    private static void bar(GuiGraphics g, Font font, int x, int y, int w, float frac, int fg, int bg, String text) {
        // Out-of-range fractions are clamped, so callers may pass raw ratios.
        frac = Math.max(0, Math.min(1, frac));
        g.fill(x, y, x + w, y + 8, bg);
        g.fill(x, y, x + Math.round(w * frac), y + 8, fg);
        g.pose().pushPose();
        g.pose().translate(x + w / 2f, y + 1, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        g.drawString(font, text, -font.width(text) / 2, 0, 0xFFFFFF, true);
        g.pose().popPose();
    }

    /** One decimal under 100 for fractional values, whole numbers otherwise. */
    private static String fmt(float v) {
        // 7.5 gives "7.5", 20 gives "20", and 150.3 gives "150".
        return (v >= 100 || v == Math.floor(v)) ? Integer.toString(Math.round(v)) : String.format("%.1f", v);
    }

    /**
     * One slot (20) plus a 2 px gap.
     */
    private static final int RAIL_STEP = 22;
    /**
     * Names stay fully visible for 45 ticks after the rail changes, then fade over the last 15.
     */
    private static final int NAMES_TICKS = 60;

    /** Slot size in pixels. */
    public static final int SLOT = 20;

    /** One slot: border in the ability's pathway colour (white when highlighted), the slot
     *  contents, and an optional key label in the corner. */
    public static void drawSlot(GuiGraphics g, Font font, BeyonderData data, Ability ability,
                                int sx, int sy, String key, long now, boolean pressed) {
        // An empty slot gets a muted edge. Otherwise the edge is the pathway colour made opaque.
        int edge = ability == null ? 0xFF3A3346 : 0xFF000000 | colorOf(ability);
        if (pressed) edge = 0xFFFFFFFF;
        g.fill(sx, sy, sx + SLOT, sy + SLOT, edge);
        g.fill(sx + 1, sy + 1, sx + SLOT - 1, sy + SLOT - 1, ability == null ? 0xC0101014 : 0xE01A1622);
        if (ability != null) slotContents(g, font, data, ability, sx + 2, sy + 2, now, false);
        if (!key.isEmpty()) {
            g.pose().pushPose();
            // z 210 keeps the key label above the cooldown seconds, which are drawn at z 200.
            g.pose().translate(sx + 1, sy + 1, 210);
            g.pose().scale(0.5f, 0.5f, 1f);
            g.drawString(font, key, 0, 0, 0xFFBFAFD0, true);
            g.pose().popPose();
        }
    }

    /** The 16x16 contents of a slot at the given top-left: toggle backing, icon (dimmed if
     *  unaffordable), per-charge pips, the cooldown overlay with remaining seconds, and a
     *  brief cast flash. */
    public static void slotContents(GuiGraphics g, Font font, BeyonderData data, Ability ability,
                                    int sx, int sy, long now, boolean flash) {
        boolean toggleOn = data.isToggled(ability.id());
        // A toggle that is already on never looks unaffordable, whatever its cost.
        boolean canPay = toggleOn || ability.cost() <= data.spirituality();
        if (toggleOn) {
            // toggled on: pulsing edge + dark backing
            int glow = (now / 4) % 2 == 0 ? 0xFF7FFFD4 : 0xFF4FCFA4;
            // An 18x18 ring around the 16x16 icon.
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, glow);
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF0E1E1A);
        }
        AbilityIcons.draw(g, ability, sx, sy, !canPay); // unaffordable reads at a glance
        // cooldown: per-charge pips for multi-charge abilities, then the overlay rising
        // from the bottom with the remaining seconds on top
        long left = data.cooldownEnd(ability.id()) - now;
        int total = Math.max(1, ability.cooldownTicks());
        // The "charges" parameter defaults to 1 and is floored at 1.
        int charges = Math.max(1, ability.params().i("charges", 1));
        if (charges > 1) {
            // Each missing charge counts as one full cooldown still to run. With charges 3, total
            // 100 and left 150, ceil(1.5) = 2 are missing, so 1 is ready.
            int ready = Math.max(0, charges - (left > 0 ? (int) Math.ceil(left / (double) total) : 0));
            for (int i = 0; i < charges; i++)
                g.fill(sx + 1 + i * 4, sy + 1, sx + 3 + i * 4, sy + 3,
                        i < ready ? 0xFF9FE8FF : 0xFF303040);
            // With any charge ready there is no overlay. Otherwise the overlay shows time to the
            // first charge: left 250 with 3 charges of 100 leaves 50.
            left = ready > 0 ? 0 : left - (long) total * (charges - 1);
        }
        if (left > 0) {
            float frac = Math.min(1, left / (float) total);
            // The covered part is left/total of the height, measured from the bottom, and shrinks
            // downward as the cooldown runs.
            g.fill(sx, sy + Math.round(16 * (1 - frac)), sx + 16, sy + 16, 0xB0000000);
            // 20 ticks per second. From 10 s up whole seconds are shown (200 ticks gives "10");
            // below that one decimal (150 gives "7.5").
            String secs = left >= 200 ? Long.toString(left / 20) : String.format("%.1f", left / 20f);
            g.pose().pushPose();
            g.pose().translate(sx + 8, sy + 9, 200);
            g.pose().scale(0.6f, 0.6f, 1f);
            g.drawString(font, secs, -font.width(secs) / 2, 0, 0xFFFF9090, true);
            g.pose().popPose();
        }
        if (flash) g.fill(sx, sy, sx + 16, sy + 16, 0x70FFFFFF);
    }

    /** Whether the HUD replaces vanilla's health bar. */
    public static boolean replacesHealth() { return ClientState.data.isBeyonder(); }

    /** Whether the HUD replaces vanilla's food bar (Beyonders whose sequence needs no food). */
    public static boolean replacesFood() {
        return ClientState.data.isBeyonder() && BeyonderStats.needsNoFood(ClientState.data.sequence());
    }

    /**
     * The ability rail: page pips, one column of slots for the current page, key labels and
     * ability names while casting is armed, and a status line below.
     */
    private static void abilityRail(GuiGraphics g, Font font, Minecraft mc, BeyonderData data, Pathway pathway, long now, int minY) {
        if (mc.player.isSpectator()) return;
        int per = AbilityBar.slotsPerPage(), pages = AbilityBar.pages();
        int page = ClientEvents.page(), sel = ClientEvents.selected();
        boolean armed = ClientEvents.isArmed();
        boolean silenced = data.hasStatus("silence", now);

        int accent = 0xFF000000 | pathway.color();
        int header = 8, rows = header + per * RAIL_STEP;
        int sh = g.guiHeight();
        // Centred vertically but kept 48 px clear of the bottom. The outer max wins, so the rail
        // never rises above the toggle list even if it then runs off-screen.
        int rx = 6, ry = Math.max(minY + 3, Math.min(sh / 2 - rows / 2, sh - 48 - rows));
        // darker backing and pathway-coloured edge while casting is armed
        g.fill(rx - 3, ry - 3, rx + SLOT + 3, ry + rows + 1, armed ? 0xB0000000 : 0x70000000);
        g.fill(rx - 3, ry - 3, rx - 2, ry + rows + 1, armed ? accent : 0xFF3A3346);

        // page pips, current page highlighted
        int width = SLOT + 4;
        // Pip width is 24 / pages, clamped to 2..5. Three pages give 5; twelve give 2.
        int pip = Math.max(2, Math.min(5, width / pages));
        // The pips are centred in the 24 px width. Each is filled one pixel short, leaving a gap.
        int px = rx - 1 + (width - pip * pages) / 2;
        for (int i = 0; i < pages; i++)
            g.fill(px + i * pip, ry, px + i * pip + pip - 1, ry + 3,
                    i == page ? (armed ? accent : 0xFFE6C8FF) : 0xFF4A4058);

        long since = now - ClientEvents.changedAt;
        // 0 when not armed. Otherwise 255 until tick 45, then a linear fade. Since = 52 gives 255
        // * 8 / 15 = 136.
        int nameAlpha = !armed ? 0
                : (since < NAMES_TICKS - 15 ? 255 : since < NAMES_TICKS ? (int) (255 * (NAMES_TICKS - since) / 15f) : 0);
        for (int i = 0; i < per; i++) {
            int slot = AbilityBar.slot(page, i);
            int sy = ry + header + i * RAIL_STEP;
            Ability ability = ClientEvents.slotAbility(slot);
            { // slot frame: pathway colour when armed, muted otherwise
                int edge = ability == null ? 0xFF2A2433 : (armed ? 0xFF000000 | colorOf(ability) : 0xFF4A4058);
                g.fill(rx, sy, rx + SLOT, sy + SLOT, edge);
                g.fill(rx + 1, sy + 1, rx + SLOT - 1, sy + SLOT - 1, ability == null ? 0xA0101014 : 0xE01A1622);
                if (ability != null) {
                    slotContents(g, font, data, ability, rx + 2, sy + 2, now,
                            ClientEvents.lastCastSlot == slot && now - ClientEvents.lastCastAt < 6);
                    if (silenced) g.fill(rx + 1, sy + 1, rx + SLOT - 1, sy + SLOT - 1, 0x90401860);
                }
                // A thin bar to the left of the slot marks the selected slot.
                if (i == sel) g.fill(rx - 2, sy + 4, rx - 1, sy + SLOT - 4, 0xFFE6C8FF);
            }
            if (ability != null) variantPip(g, font, data, ability, rx + SLOT, sy + SLOT);
            if (armed) {
                g.pose().pushPose();
                g.pose().translate(rx + 1, sy + 1, 210);
                g.pose().scale(.5f, .5f, 1f);
                g.drawString(font, Keybinds.slotLabel(i), 0, 0, 0xFFE6C8FF, true);
                g.pose().popPose();
            }
            if (ability != null) {
                int nx = rx + SLOT + 6;
                // Below alpha 8 the name counts as faded out, and the short variant label takes
                // its place.
                if (nameAlpha > 8) {
                    Component name = ability.displayName().copy().withColor(colorOf(ability));
                    if (ability.hasVariants()) name = name.copy()
                            .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                            .append(variantLabel(data, ability).copy().withStyle(ChatFormatting.LIGHT_PURPLE));
                    int tw = font.width(name);
                    // The backing uses half the text alpha, shifted into the top byte.
                    g.fill(nx - 2, sy + 4, nx + tw + 2, sy + SLOT - 4, (nameAlpha / 2) << 24);
                    g.drawString(font, name, nx, sy + 6, (nameAlpha << 24) | 0xFFFFFF, true);
                } else if (armed && ability.hasVariants()) {
                    String v = variantLabel(data, ability).getString();
                    g.pose().pushPose();
                    g.pose().translate(nx - 2, sy + 8, 0);
                    g.pose().scale(.5f, .5f, 1f);
                    // Variant labels are cut to 8 characters.
                    g.drawString(font, v.length() > 8 ? v.substring(0, 8) : v, 0, 0, 0xFFC8A8FF, true);
                    g.pose().popPose();
                }
            }
        }

        // Silence takes priority over the armed and off messages.
        Component mode = silenced
                ? Component.translatable("hud.lotm.rail_silenced").withStyle(ChatFormatting.DARK_PURPLE)
                : armed
                ? Component.translatable("hud.lotm.rail_on", page + 1, pages)
                    .withColor(pathway.color())
                : Component.translatable("hud.lotm.rail_off", page + 1, pages,
                    Keybinds.label(Keybinds.TOGGLE_CASTING)).withStyle(ChatFormatting.GRAY);
        g.pose().pushPose();
        g.pose().translate(rx - 2, ry + rows + 3, 0);
        g.pose().scale(.5f, .5f, 1f);
        g.drawString(font, mode, 0, 0, 0xFFFFFFFF, true);
        g.pose().popPose();

        wornArtifacts(g, font, data, rx, ry + rows + 10);
    }

    /** Two frames below the rail, one per worn artifact slot, each with the artifact, its
     *  hotkey and its remaining charges. Nothing is drawn when no artifact is worn. */
    private static void wornArtifacts(GuiGraphics g, Font font, BeyonderData data, int rx, int sy) {
        boolean any = false;
        // Both worn slots are checked. If either is filled, both frames are drawn.
        for (int i = 0; i < 2; i++) any |= !data.worn(i).isEmpty();
        if (!any) return;

        KeyMapping[] keys = {Keybinds.WORN_ARTIFACT_1, Keybinds.WORN_ARTIFACT_2};
        for (int i = 0; i < 2; i++) {
            int rowY = sy + i * RAIL_STEP;
            g.fill(rx - 1, rowY - 1, rx + SLOT + 1, rowY + SLOT + 1, 0x90000000);
            g.renderOutline(rx - 1, rowY - 1, SLOT + 2, SLOT + 2, 0xFF6A4A8A);
            ArtifactCatalog.ArtifactInfo info = Artifacts.wornInfo(data, i);
            // An empty worn slot keeps its frame but has no contents.
            if (info == null) continue;
            int charges = Artifacts.wornCharges(data, i);
            g.renderItem(Artifacts.unsealedStack(info.id(), charges), rx + 2, rowY + 2);
            // hotkey label, with the charge count below it
            g.pose().pushPose();
            g.pose().translate(rx + SLOT + 3, rowY + 1, 200);
            g.pose().scale(.5f, .5f, 1f);
            g.drawString(font, Keybinds.label(keys[i]), 0, 0, 0xFFE6C8FF, true);
            // The count turns red at zero charges.
            g.drawString(font, Integer.toString(charges), 0, 12, charges > 0 ? 0xFF8FE0FF : 0xFF884444, true);
            g.pose().popPose();
        }
    }

    /** Corner pip for abilities with two or more variants: the variant's colour and its number. */
    private static void variantPip(GuiGraphics g, Font font, BeyonderData data, Ability ability, int nx, int sy) {
        List<String> ids = ability.variants(data.sequenceIn(ability.pathway()));
        // Abilities with fewer than two variants get no pip.
        if (ids.size() < 2) return;
        String v = ability.resolveVariant(data.variant(ability.id()), data.sequenceIn(ability.pathway()));
        g.pose().pushPose();
        g.pose().translate(0, 0, 210);
        g.fill(nx - 6, sy - 6, nx - 1, sy - 1, 0xFF000000);
        g.fill(nx - 5, sy - 5, nx - 2, sy - 2, 0xFF000000 | VariantWheel.color(ability, v));
        // Drawing at minus the text width right-aligns the number against the pip's left side.
        g.pose().translate(nx - 7, sy - 5, 0);
        g.pose().scale(.5f, .5f, 1f);
        // 1-based. A resolved variant missing from the list shows "0".
        String number = Integer.toString(ids.indexOf(v) + 1);
        g.drawString(font, number, -font.width(number), 0, 0xFFE6C8FF, true);
        g.pose().popPose();
    }

    /** Name of the selected variant; empty when there is none. */
    public static Component variantLabel(BeyonderData data, Ability ability) {
        String v = ability.resolveVariant(data.variant(ability.id()), data.sequenceIn(ability.pathway()));
        return v == null ? Component.empty() : ability.variantName(v);
    }

    private static int colorOf(Ability ability) {
        Pathway p = PathwayRegistry.get(ability.pathway());
        // Fallback colour for an unknown pathway.
        return p == null ? 0x8866CC : p.color();
    }
}
