package dev.dalnoren.world;

import dev.dalnoren.Host;
import dev.dalnoren.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Shared setup for the world/item/entity tests: a fresh Dev, items in hand and a ritual ward. */
final class Fixture {

    private Fixture() {
    }

    static ServerPlayer fresh() {
        return Host.reset();
    }

    /** Puts the stack in Dev's hotbar slot and selects it. */
    static void hold(ServerPlayer dev, int slot, ItemStack stack) {
        dev.getInventory().setItem(slot, stack);
        Host.run("hold " + slot);
    }

    /** Moves Dev to -30, 64, -30, away from the other tests, and rings him with four ritual candles placed by hand. */
    static void ward(ServerPlayer dev) {
        dev.teleportTo(-29.5, 64, -29.5);
        dev.getInventory().setItem(8, new ItemStack(ModItems.RITUAL_CANDLE.get(), 4));
        Host.run("hold 8", "place -27 64 -30", "place -33 64 -30", "place -30 64 -27", "place -30 64 -33", "hold 0");
    }

    /** Takes the ward's candles away again. */
    static void unward(ServerPlayer dev) {
        for (int[] c : new int[][] {{-27, -30}, {-33, -30}, {-30, -27}, {-30, -33}}) {
            dev.level().removeBlock(new BlockPos(c[0], 64, c[1]), false);
        }
    }
}
