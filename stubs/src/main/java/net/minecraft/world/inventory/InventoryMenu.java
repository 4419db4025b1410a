/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final int RESULT_SLOT = 0;
    public static final int CRAFT_SLOT_START = 1;
    public static final int ARMOR_SLOT_START = 5;
    public static final int INV_SLOT_START = 9;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int SHIELD_SLOT = 45;

    public final boolean active;
    private final Player owner;
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();

    /** Slot 0 is the 2x2 result, 1-4 the grid, 5-8 armor head to feet, 9-35 main, 36-44 hotbar, 45 offhand. */
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        addSlot(new ResultSlot(inventory.player, craftSlots, resultSlots, 0, 154, 28));
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) addSlot(new Slot(craftSlots, x + y * 2, 98 + x * 18, 18 + y * 18));
        }
        // Plain slots, so any item fits here, unlike Minecraft's armor slots, which accept only
        // gear for that slot.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    /** Shift-click between the main inventory and the hotbar; grid, result and armor go to the inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Minecraft also moves a result stack from the hotbar end backward and calls onTake
        // afterwards, which uses up the grid, and it sends armor to armor slots and can fill the
        // offhand; this stub only moves items between sections and never calls onTake.
        if (index < INV_SLOT_START || index == SHIELD_SLOT) {
            if (!moveItemStackTo(stack, INV_SLOT_START, SHIELD_SLOT, false)) return ItemStack.EMPTY;
        } else if (index < USE_ROW_SLOT_START) {
            if (!moveItemStackTo(stack, USE_ROW_SLOT_START, SHIELD_SLOT, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_START, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    public Player getOwner() {
        return owner;
    }
}
