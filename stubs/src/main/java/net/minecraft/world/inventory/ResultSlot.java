/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;
    private int removeCount;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack remove(int amount) {
        if (hasItem()) removeCount += Math.min(amount, getItem().getCount());
        return super.remove(amount);
    }

    /** Records the craft of stack; the count taken since the last call is reset. */
    protected void checkTakeAchievements(ItemStack stack) {
        removeCount = 0;
    }

    /** Takes one item from every filled grid slot, leaving each one's crafting remainder behind. */
    @Override
    public void onTake(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack here = craftSlots.getItem(i);
            if (here.isEmpty()) continue;
            ItemStack remainder = here.getCraftingRemainingItem();
            craftSlots.removeItem(i, 1);
            if (remainder.isEmpty()) continue;
            if (craftSlots.getItem(i).isEmpty()) {
                craftSlots.setItem(i, remainder);
            } else if (!player.getInventory().add(remainder)) {
                player.drop(remainder, false);
            }
        }
    }
}
