/*
 * Defines the Ritual Cauldron screen's container menu, shared by server and client. It lays out
 * the cauldron's slots from a position table, followed by the player's 27 inventory slots and 9
 * hotbar slots. Four synced data values carry progress, the progress maximum, a status ordinal and
 * a heated flag. A static placement rule decides which items each cauldron slot accepts.
 * Shift-click uses that same rule to route stacks from the player's inventory into the cauldron.
 */
package dev.dalnoren.menu;

import dev.dalnoren.block.RitualCauldronBlockEntity;
import dev.dalnoren.item.CharacteristicItem;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.registry.ModItems;
import dev.dalnoren.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/** Server/client shared container logic for the Ritual Cauldron GUI. */
public class RitualCauldronMenu extends AbstractContainerMenu {

    // Screen positions of the cauldron slots.
    public static final int[][] SLOT_POS = {
            {12, 24},  // 0 formula
            {44, 20},  // 1 ingredient
            {62, 20},  // 2 ingredient
            {35, 46},  // 3 material
            {53, 46},  // 4 material
            {71, 46},  // 5 material
            {89, 46},  // 6 material
            {98, 20},  // 7 potion
            {144, 33}  // 8 result (output only)
    };

    private final Container container;
    /**
     * Index 0 is progress, 1 is the maximum, 2 is the status ordinal and 3 is the heated flag.
     */
    private final ContainerData data;
    private final ContainerLevelAccess access;

    public RitualCauldronMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Client-side constructor: it uses an empty local container and four blank data values
        // that the server fills in through slot and data sync. NULL access makes stillValid pass
        // unconditionally on the client.
        this(id, inv, new SimpleContainer(RitualCauldronBlockEntity.SIZE), new SimpleContainerData(4), ContainerLevelAccess.NULL);
    }

    public RitualCauldronMenu(int id, Inventory inv, Container container, ContainerData data,
                              ContainerLevelAccess access) {
        super(ModMenus.RITUAL_CAULDRON.get(), id);
        this.container = container;
        this.data = data;
        this.access = access;

        for (int i = 0; i < RitualCauldronBlockEntity.SIZE; i++) {
            // The loop variable is copied into a final local so the anonymous slot can capture it.
            final int index = i;
            addSlot(new Slot(container, i, SLOT_POS[i][0], SLOT_POS[i][1]) {
                @Override public boolean mayPlace(ItemStack stack) {
                    return RitualCauldronMenu.accepts(index, stack);
                }
                @Override public int getMaxStackSize() {
                    // The formula and base slots hold one item each; every other cauldron slot
                    // allows 64.
                    return (index == RitualCauldronBlockEntity.FORMULA || index == RitualCauldronBlockEntity.BASE) ? 1 : 64;
                }
            });
        }

        // Player inventory + hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 are the main grid, offset by 9 past the hotbar, with
                // each row 18 pixels apart starting at y 92.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 92 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 sit in their own row at y 150.
            addSlot(new Slot(inv, col, 8 + col * 18, 150));
        }
        // Registers the four data values for syncing; the getters below read them by index.
        addDataSlots(data);
    }

    /** @return whether a given slot accepts the stack. Output slot rejects everything. */
    public static boolean accepts(int slot, ItemStack stack) {
        // The checks run in this order: formula, the main range, base, output, and then everything
        // else falls through to the material rule.
        if (slot == RitualCauldronBlockEntity.FORMULA) return stack.is(ModItems.POTION_FORMULA.get());
        if (slot >= RitualCauldronBlockEntity.MAIN_START && slot < RitualCauldronBlockEntity.MAIN_END) return stack.is(ModItems.MYSTICAL_INGREDIENT.get())
                || stack.getItem() instanceof CharacteristicItem;
        if (slot == RitualCauldronBlockEntity.BASE) return stack.is(Items.POTION);
        if (slot == RitualCauldronBlockEntity.OUTPUT) return false; // output
        // Material slots — anything except formulas and beyonder potions.
        return !(stack.is(ModItems.POTION_FORMULA.get()) || stack.is(ModItems.BEYONDER_POTION.get()));
    }

    public int progress() { return data.get(0); }
    /**
     * A synced 0 or a negative maximum is reported as 1, so the value is always positive when used
     * as a divisor.
     */
    public int maxProgress() { return Math.max(1, data.get(1)); }
    public RitualCauldronBlockEntity.Status status() {
        int i = data.get(2);
        RitualCauldronBlockEntity.Status[] all = RitualCauldronBlockEntity.Status.values();
        // Out-of-range ordinals are clamped, so -1 maps to the first status and a too-large value
        // maps to the last.
        return all[Math.max(0, Math.min(all.length - 1, i))];
    }
    public boolean heated() { return data.get(3) != 0; }
    public ItemStack formula() { return container.getItem(RitualCauldronBlockEntity.FORMULA); }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index < RitualCauldronBlockEntity.SIZE) {
            // A stack leaving the cauldron goes into the player slots that follow it; with reverse
            // set, filling starts from the last slot added, the hotbar.
            if (!moveItemStackTo(stack, RitualCauldronBlockEntity.SIZE, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            // Each cauldron slot is tried in index order, and the loop stops at the first one that
            // takes any of the stack, even if only part of it moves.
            for (int t = 0; t < RitualCauldronBlockEntity.SIZE && !moved; t++) {
                if (!accepts(t, stack)) continue;
                if (t == RitualCauldronBlockEntity.OUTPUT) continue; // output cannot be filled
                moved = moveItemStackTo(stack, t, t + 1, false);
            }
            // Returning EMPTY signals that nothing moved, which ends the shift-click.
            if (!moved) return ItemStack.EMPTY;
        }
        // A fully moved stack clears its source slot; a partial move only marks the slot changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the player is out of range or the block is no longer a Ritual
        // Cauldron.
        return stillValid(access, player, ModBlocks.RITUAL_CAULDRON.get());
    }
}
