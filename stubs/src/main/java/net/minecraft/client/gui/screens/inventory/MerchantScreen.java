/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;

/** The trades screen: one row per offer, what it costs (one or two stacks) and what it gives. */
public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 276;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int y = topPos + 18;
        for (MerchantOffer offer : menu.getOffers()) {
            graphics.renderFakeItem(offer.getCostA(), leftPos + 5, y);
            if (!offer.getCostB().isEmpty()) graphics.renderFakeItem(offer.getCostB(), leftPos + 35, y);
            graphics.renderFakeItem(offer.getResult(), leftPos + 68, y);
            y += 20;
        }
    }
}
