/*
 * Builds a read-only artifact reference on top of BookScreen. The constructor fills the inherited
 * entry list and a parallel rows list in step, and write renders the page for whichever row the
 * base screen selects. The first row is the about page, followed by artifacts sorted by grade then
 * name, with a header before each new grade. Entry colours come from each artifact's pathway, so
 * the base screen's panel border follows the selected artifact.
 */
package dev.dalnoren.client.screen;

import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Catalog screen: one entry per artifact, grouped by grade, ordered by grade
 * then name, after an about page.
 */
public class ArtifactCodexScreen extends BookScreen {
    /** Page source per entry: null for the about page and grade headers, else the artifact. */
    private final List<ArtifactCatalog.ArtifactInfo> rows = new ArrayList<>();

    public ArtifactCodexScreen() {
        super(Component.translatable("screen.lotm.codex"));
        chapter(Component.translatable("guide.lotm.codex.about"));
        // Each entry added to the inherited list gets exactly one add here, so a row index equals
        // its entry index, and write relies on this.
        rows.add(null);

        List<ArtifactCatalog.ArtifactInfo> all = new ArrayList<>(ArtifactCatalog.all());
        all.sort(Comparator.comparingInt(ArtifactCatalog.ArtifactInfo::grade)
                .thenComparing(ArtifactCatalog.ArtifactInfo::name));
        // Since the list is sorted by grade, a header is added each time the grade changes; e.g.
        // grades 1, 1, 3 give header 1, two artifacts, header 3, one artifact, so rows become
        // null, null, a, b, null, c.
        int grade = -1;
        for (ArtifactCatalog.ArtifactInfo a : all) {
            if (a.grade() != grade) {
                grade = a.grade();
                header(Component.translatable("screen.lotm.codex.grade", grade));
                rows.add(null);
            }
            Pathway p = PathwayRegistry.get(a.pathway());
            entries.add(new Entry(Component.literal(a.name()),
                    p == null ? Ui.TEXT : p.color(), false));
            rows.add(a);
        }
    }

    @Override
    protected void write(int index, int width) {
        ArtifactCatalog.ArtifactInfo a = rows.get(index);
        // Headers are never selected, so a null row reaching here is the about page at index 0.
        if (a == null) {
            text.add(font, Component.translatable("guide.lotm.codex.about")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), width);
            text.gap();
            // Body lines come from numbered keys under the about key, read until the first missing
            // number.
            lines("guide.lotm.codex.about", width);
            return;
        }
        Pathway p = PathwayRegistry.get(a.pathway());
        text.add(font, (p == null ? Component.literal(a.name())
                : Component.literal(a.name()).withColor(p.color())).withStyle(ChatFormatting.BOLD), width);
        // Both translation keys receive the grade and the code; the code-less key is chosen when
        // the code is empty.
        text.add(font, Component.translatable(a.code().isEmpty()
                ? "tooltip.lotm.artifact_grade" : "tooltip.lotm.artifact_grade_code",
                a.grade(), a.code()).withStyle(ChatFormatting.DARK_GRAY), width);
        if (p != null) {
            text.add(font, Component.translatable("screen.lotm.codex.pathway",
                    Component.literal(p.displayName()).withColor(p.color()))
                    .withStyle(ChatFormatting.GRAY), width);
        }
        text.add(font, Component.translatable(a.worn()
                ? "screen.lotm.codex.worn" : "screen.lotm.codex.handheld")
                .withStyle(ChatFormatting.DARK_AQUA), width);

        text.gap();
        text.add(font, Component.translatable("tooltip.lotm.artifact_appearance", a.appearance())
                .withStyle(ChatFormatting.GRAY), width);
        text.gap();
        text.add(font, Component.translatable("tooltip.lotm.artifact_function", a.function())
                .withStyle(ChatFormatting.AQUA), width);
        text.gap();
        text.add(font, Component.translatable("tooltip.lotm.artifact_downside", a.downside())
                .withStyle(ChatFormatting.RED), width);

        text.gap();
        text.add(font, Component.translatable("screen.lotm.codex.handling")
                .withStyle(ChatFormatting.GOLD), width);
        text.add(font, Component.translatable("tooltip.lotm.artifact_unseal_need",
                ArtifactCatalog.unsealSequence(a), ArtifactCatalog.unsealKit(a))
                .withStyle(ChatFormatting.GRAY), width);
        // Wish-powered artifacts show the wishes line in place of charges, recharge cost and
        // cooldown.
        if ("wish".equals(a.power())) {
            text.add(font, Component.translatable("screen.lotm.codex.wishes")
                    .withStyle(ChatFormatting.DARK_PURPLE), width);
        } else {
            text.add(font, Component.translatable("screen.lotm.codex.charges",
                    ArtifactCatalog.maxCharges(a), ArtifactCatalog.rechargeCost(a))
                    .withStyle(ChatFormatting.GRAY), width);
            // Converted to seconds at 20 ticks each.
            text.add(font, Component.translatable("screen.lotm.codex.cooldown",
                    ArtifactCatalog.cooldownTicks(a) / 20)
                    .withStyle(ChatFormatting.GRAY), width);
        }
    }
}
