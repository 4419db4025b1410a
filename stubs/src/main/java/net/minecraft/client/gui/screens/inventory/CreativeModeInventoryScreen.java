/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;

public class CreativeModeInventoryScreen extends Screen {
    private final LocalPlayer player;
    private final FeatureFlagSet enabledFeatures;
    private final boolean hasPermissions;
    private CreativeModeTab selectedTab;
    private float scrollOffs;

    public CreativeModeInventoryScreen(LocalPlayer player, FeatureFlagSet enabledFeatures, boolean hasPermissions) {
        super(Component.empty());
        this.player = player;
        this.enabledFeatures = enabledFeatures;
        this.hasPermissions = hasPermissions;
    }

    private void selectTab(CreativeModeTab tab) {
        this.selectedTab = tab;
        this.scrollOffs = 0f;
    }

    public CreativeModeTab getSelectedTab() { return selectedTab; }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Stub steps a fixed tenth per notch and always returns true; the library declines on
        // unscrollable tabs and steps per row.
        scrollOffs = Math.max(0f, Math.min(1f, scrollOffs - (float) scrollY / 10f));
        return true;
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
