package dev.dalnoren.gear;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * A 3×3 crafting menu that, when no vanilla recipe matches, also offers:
 *
 * <ul>
 *   <li><b>Socketing</b> — one Beyonder gear piece plus one socket material different from its
 *   current socket.</li>
 *   <li><b>Ritual recipes</b> ({@link RitualRecipe}) — gated on the player's Sequence.</li>
 * </ul>
 *
 * The server computes these results in {@link #slotsChanged} and sends the result slot to the
 * client.
 */
public class RitualWorkbenchMenu extends CraftingMenu {

    private final ContainerLevelAccess access;
    private final Player player;
    private final CraftingContainer grid;
    /**
     * Set only when the result slot holds a socketing or ritual result. RitualResultSlot reads it
     * to choose the take logic, and it is cleared on every grid change.
     */
    boolean ritualResult;

    public RitualWorkbenchMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(id, inventory, access);
        this.access = access;
        this.player = inventory.player;
        // Slot 1 is the first crafting-grid slot in CraftingMenu, so its container is the grid.
        this.grid = (CraftingContainer) getSlot(1).container;
        // Swap in the ritual-aware result slot.
        Slot old = slots.get(0);
        RitualResultSlot slot = new RitualResultSlot(player, grid, old.container, old.x, old.y, this);
        // slots.set bypasses addSlot, which is what normally assigns the index, so it is set here
        // by hand.
        slot.index = 0;
        slots.set(0, slot);
    }

    @Override
    public boolean stillValid(Player player) {
        // Validity is tied to the ritual workbench block. The inherited check would require a
        // crafting table.
        return stillValid(access, player, ModGear.RITUAL_WORKBENCH.get());
    }

    @Override
    public void slotsChanged(Container container) {
        // The vanilla result is computed first so that vanilla recipes take precedence.
        super.slotsChanged(container);
        // Only grid changes on the server are handled; the client gets the result through the
        // packet below.
        if (container != grid || !(player instanceof ServerPlayer sp)) return;
        // Cleared before any early return, so a vanilla result is always taken with vanilla logic.
        ritualResult = false;
        if (!getSlot(0).getItem().isEmpty()) return; // a vanilla recipe already matched

        // Socketing is tried before ritual recipes.
        ItemStack tempered = temper();
        if (!tempered.isEmpty()) {
            ritualResult = true;
            getSlot(0).container.setItem(0, tempered);
            // Recording the value as already synced keeps the menu's broadcast from sending it
            // again. The packet then pushes it to the client with a fresh state id.
            setRemoteSlot(0, tempered);
            sp.connection.send(new ClientboundContainerSetSlotPacket(
                    containerId, incrementStateId(), 0, tempered));
            return;
        }

        CraftingInput input = grid.asCraftInput();
        Optional<RecipeHolder<RitualRecipe>> found = sp.serverLevel().getRecipeManager()
                .getRecipeFor(ModGear.RITUAL_RECIPE.get(), input, sp.serverLevel());
        if (found.isEmpty()) return;

        RitualRecipe recipe = found.get().value();
        // A higher Sequence number is less advanced. Such a player gets a message and an empty
        // result slot.
        if (Gear.sequence(sp) > recipe.minSequence()) {
            sp.displayClientMessage(Component.translatable(
                    "message.lotm.workbench_sequence", recipe.minSequence()), true);
            return;
        }
        ItemStack out = recipe.assemble(input, sp.serverLevel().registryAccess());
        ritualResult = true;
        getSlot(0).container.setItem(0, out);
        setRemoteSlot(0, out);
        sp.connection.send(new ClientboundContainerSetSlotPacket(
                containerId, incrementStateId(), 0, out));
    }

    /**
     * Exactly one Beyonder gear piece plus one socket material that differs from its current
     * socket yields a single copy of the gear with that material socketed; otherwise empty.
     */
    private ItemStack temper() {
        ItemStack gear = ItemStack.EMPTY;
        String material = null;
        // Exactly two filled slots are allowed. Two gear pieces leave the material null, and two
        // materials leave the gear empty; either case yields nothing.
        int filled = 0;
        for (int i = 0; i < grid.getContainerSize(); i++) {
            ItemStack s = grid.getItem(i);
            if (s.isEmpty()) continue;
            filled++;
            if (Sockets.isGear(s)) gear = s;
            else material = Sockets.materialOf(s);
        }
        if (filled != 2 || gear.isEmpty() || material == null
                || material.equals(Sockets.socket(gear))) return ItemStack.EMPTY;
        // The copy keeps the gear's other components, such as damage and enchantments, at a count
        // of 1.
        ItemStack out = gear.copyWithCount(1);
        out.set(ModGear.SOCKET.get(), material); // replaces any existing socket
        return out;
    }

    /**
     * Result slot that, for ritual results, consumes one item from each filled grid slot instead
     * of running the vanilla crafting take logic.
     */
    static final class RitualResultSlot extends ResultSlot {
        private final CraftingContainer grid;
        private final RitualWorkbenchMenu menu;

        RitualResultSlot(Player player, CraftingContainer grid, Container result, int x, int y,
                         RitualWorkbenchMenu menu) {
            super(player, grid, result, 0, x, y);
            this.grid = grid;
            this.menu = menu;
        }

        @Override
        public void onTake(Player player, ItemStack stack) {
            if (!menu.ritualResult) {
                // Vanilla results keep vanilla handling, including crafting remainders.
                super.onTake(player, stack);
                return;
            }
            // Fires the same crafting triggers the vanilla take would.
            checkTakeAchievements(stack);
            for (int i = 0; i < grid.getContainerSize(); i++) {
                // One item leaves each non-empty slot, which for socketing is the gear and the
                // material.
                if (!grid.getItem(i).isEmpty()) grid.removeItem(i, 1);
            }
            menu.slotsChanged(grid); // recompute the result for what is left
        }
    }
}
