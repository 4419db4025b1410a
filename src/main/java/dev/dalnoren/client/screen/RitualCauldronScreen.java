/*
 * Draws the ritual cauldron's container screen from the menu's synced state. Nine cauldron slots
 * are framed at RitualCauldronMenu.SLOT_POS: slot 0 is the formula, 1–2 main ingredients, 3–6
 * supplementary, 7 the water base and 8 the output, with the player inventory and hotbar below.
 * The formula's SEQUENCE component supplies the Sequence used to draw ghost items in empty slots.
 * Progress, heat and status are read from the menu to draw the bar, the "x2" mark and the status
 * line. On hover, empty cauldron slots show a hint naming their role.
 */
package dev.dalnoren.client.screen;

import dev.dalnoren.block.RitualCauldronBlockEntity;
import dev.dalnoren.data.IngredientRef;
import dev.dalnoren.data.Sequence;
import dev.dalnoren.data.Supplements;
import dev.dalnoren.item.CharacteristicItem;
import dev.dalnoren.item.MysticalIngredientItem;
import dev.dalnoren.item.SequenceRef;
import dev.dalnoren.menu.RitualCauldronMenu;
import dev.dalnoren.registry.ModComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

/** The ritual cauldron's front panel: formula, main, supplementary, water and output slots,
 *  a progress bar and a status line.
 *
 *  Ingredients the formula requires are drawn as faint ghosts in their empty slots. They vanish
 *  when the slot is filled and are never inserted. */
public class RitualCauldronScreen extends AbstractContainerScreen<RitualCauldronMenu> {

    public RitualCauldronScreen(RitualCauldronMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageWidth = 176;
        imageHeight = 174;
        // The inventory label sits at 81, just above the first inventory row drawn at y + 92.
        inventoryLabelY = 81;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        Ui.panel(g, x, y, imageWidth, imageHeight, 0x6B4FA0);

        // The vessel the cauldron slots sit in.
        g.fill(x + 30, y + 14, x + 112, y + 68, 0xFF241C33);
        g.fill(x + 32, y + 16, x + 110, y + 66, 0xFF2E2442);
        for (int i = 0; i < 9; i++) {
            int[] p = RitualCauldronMenu.SLOT_POS[i];
            // The formula and output slots get their own frame colours.
            int frame = i == 8 ? 0xFFE0B23A : i == 0 ? 0xFF9B7FD0 : 0xFF000000;
            g.fill(x + p[0] - 1, y + p[1] - 1, x + p[0] + 17, y + p[1] + 17, frame);
            g.fill(x + p[0], y + p[1], x + p[0] + 16, y + p[1] + 16, 0xFF8B8B9B);
            // The dark fill starts one pixel in, so a light edge shows along the top and left of
            // each 16×16 slot.
            g.fill(x + p[0] + 1, y + p[1] + 1, x + p[0] + 16, y + p[1] + 16, 0xFF373040);
        }

        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) {
                int sx = x + 8 + col * 18, sy = y + 92 + row * 18;
                slotFrame(g, sx, sy);
            }
        for (int col = 0; col < 9; col++)
            slotFrame(g, x + 8 + col * 18, y + 150);

        int ax = x + 118, ay = y + 37;
        g.fill(ax, ay, ax + 22, ay + 8, 0xFF241C33);
        // Bar width scales to 22 pixels; for example progress 50 of 200 gives 50 * 22 / 200 = 5
        // pixels.
        int prog = menu.progress() * 22 / menu.maxProgress();
        g.fill(ax, ay, ax + prog, ay + 8, 0xFFB070FF);
        if (menu.heated()) g.drawString(font, "x2", ax + 5, ay + 12, 0xFF8040, false);

        // Drawn in the background pass so the ghosts lie under any hover highlight and tooltips
        // drawn later.
        renderGhosts(g, x, y);
    }

    private static void slotFrame(GuiGraphics g, int x, int y) {
        g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF000000);
        g.fill(x, y, x + 16, y + 16, 0xFF373040);
    }

    /** The main ingredients the formula asks for, as items to show in the main slots. */
    private List<ItemStack> expectedMains(Sequence s) {
        List<ItemStack> out = new ArrayList<>();
        for (IngredientRef r : s.brewingMainIngredients()) {
            // A uniqueness entry is dropped rather than replaced, so later mains shift down one
            // slot.
            if (r.isUniqueness()) continue; // not shown as a ghost
            // A characteristic entry is shown as a characteristic item of the formula's own
            // pathway and rank.
            if (r.isCharacteristic()) out.add(CharacteristicItem.create(s.pathway(), s.rank()));
            else out.add(MysticalIngredientItem.create(r.id()));
        }
        return out;
    }

    private Sequence formulaSequence() {
        var f = menu.formula();
        // An empty formula slot, or a stack whose SEQUENCE component is absent, yields null and so
        // no ghosts.
        SequenceRef ref = f.isEmpty() ? null : f.get(ModComponents.SEQUENCE.get());
        return ref == null ? null : ref.getSequence();
    }

    private void renderGhosts(GuiGraphics g, int x, int y) {
        Sequence s = formulaSequence();
        if (s == null) return;
        List<ItemStack> mains = expectedMains(s);
        // Only the first two shown mains are drawn, in slots 1 and 2.
        for (int i = 0; i < mains.size() && i < 2; i++) ghost(g, x, y, 1 + i, mains.get(i));
        List<Item> supps = Supplements.required(s);
        // The i-th required supplement is drawn in slot 3 + i.
        for (int i = 0; i < supps.size(); i++) ghost(g, x, y, 3 + i, new ItemStack(supps.get(i)));
        // With any formula present, a water potion ghost is drawn in the base slot 7.
        ghost(g, x, y, 7, PotionContents.createItemStack(Items.POTION, Potions.WATER));
    }

    private void ghost(GuiGraphics g, int x, int y, int slot, ItemStack stack) {
        // A ghost is drawn only over an empty slot, so it disappears once the slot is filled.
        if (!menu.getSlot(slot).getItem().isEmpty()) return;
        int[] p = RitualCauldronMenu.SLOT_POS[slot];
        g.renderFakeItem(stack, x + p[0], y + p[1]);
        g.pose().pushPose();
        // The overlay is raised to z 200 so it covers the rendered item and dims it; push and pop
        // keep the offset from reaching later drawing.
        g.pose().translate(0, 0, 200);
        g.fill(x + p[0], y + p[1], x + p[0] + 16, y + p[1] + 16, 0xB0373040);
        g.pose().popPose();
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, 8, 5, Ui.GOLD, false);
        g.drawString(font, playerInventoryTitle, 8, inventoryLabelY, Ui.MUTED, false);
        Component status = switch (menu.status()) {
            case NO_FORMULA -> Component.translatable("screen.lotm.cauldron.no_formula");
            case MISSING_MAIN -> Component.translatable("screen.lotm.cauldron.missing_main");
            case MISSING_SUPPLEMENTARY -> Component.translatable("screen.lotm.cauldron.missing_supplementary");
            case MISSING_WATER -> Component.translatable("screen.lotm.cauldron.missing_water");
            case OUTPUT_FULL -> Component.translatable("screen.lotm.cauldron.output_full");
            // The percentage uses the same ratio as the bar; for example 50 of 200 shows 25.
            case BREWING -> Component.translatable("screen.lotm.cauldron.brewing",
                    menu.progress() * 100 / menu.maxProgress());
        };
        int color = menu.status() == RitualCauldronBlockEntity.Status.BREWING ? 0xB070FF : 0xC09090;
        // Drawn at y 70, just below the vessel, which ends at 68.
        g.drawString(font, status, 8, 70, color, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Item tooltips come first, and the slot hint below is drawn after them.
        renderTooltip(g, mouseX, mouseY);
        // What each empty cauldron slot is for.
        if (hoveredSlot != null && !hoveredSlot.hasItem() && hoveredSlot.index < 9) {
            Component hint = switch (hoveredSlot.index) {
                case 0 -> Component.translatable("screen.lotm.cauldron.slot.formula");
                case 1, 2 -> Component.translatable("screen.lotm.cauldron.slot.main");
                case 7 -> Component.translatable("screen.lotm.cauldron.slot.base");
                case 8 -> Component.translatable("screen.lotm.cauldron.slot.output");
                // The default case covers slots 3 to 6, the supplementary slots.
                default -> Component.translatable("screen.lotm.cauldron.slot.supplementary");
            };
            g.renderTooltip(font, hint.copy().withStyle(ChatFormatting.GRAY), mouseX, mouseY);
        }
    }
}
