package dev.dalnoren.unique;

import dev.dalnoren.gear.ModGear;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Where the uniques touch the world beyond their own items. */
public final class UniqueEffects {

    private UniqueEffects() {
    }

    /** True when the player carries this unique AND it is the one recorded as out. */
    public static boolean holds(ServerPlayer sp, String id) {
        UniqueRecords.Entry e = UniqueRecords.get(sp.server).entry(id);
        if (!e.out) {
            return false;
        }
        // This covers the main inventory and hotbar, plus the offhand below. Armor slots are not
        // checked.
        for (ItemStack stack : sp.getInventory().items) {
            if (real(stack, id, e)) {
                return true;
            }
        }
        return real(sp.getOffhandItem(), id, e);
    }

    private static boolean real(ItemStack stack, String id, UniqueRecords.Entry e) {
        // The stack must be this unique and carry the recorded serial. A stack without a serial
        // gives null, which never equals it, so copies never count.
        return stack.is(ModUnique.item(id))
                && Integer.valueOf(e.serial).equals(stack.get(ModGear.UNIQUE_SERIAL.get()));
    }

    /** True when the player carries the recorded Blasphemy Slate. */
    public static boolean slateSteadies(ServerPlayer sp) {
        return holds(sp, ModUnique.SLATE_ID);
    }
}
