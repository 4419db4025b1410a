/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's CompoundContainer, startOpen, stopOpen and canPlaceItem are not forwarded to
 * the halves, and getMaxStackSize keeps the Container default instead of the first half's.
 */
public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int getContainerSize() {
        return first.getContainerSize() + second.getContainerSize();
    }

    @Override
    public boolean isEmpty() {
        return first.isEmpty() && second.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        int n = first.getContainerSize();
        return slot >= n ? second.getItem(slot - n) : first.getItem(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        int n = first.getContainerSize();
        return slot >= n ? second.removeItem(slot - n, amount) : first.removeItem(slot, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        int n = first.getContainerSize();
        return slot >= n ? second.removeItemNoUpdate(slot - n) : first.removeItemNoUpdate(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int n = first.getContainerSize();
        if (slot >= n) second.setItem(slot - n, stack);
        else first.setItem(slot, stack);
    }

    @Override
    public void setChanged() {
        first.setChanged();
        second.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return first.stillValid(player) && second.stillValid(player);
    }

    @Override
    public void clearContent() {
        first.clearContent();
        second.clearContent();
    }
}
