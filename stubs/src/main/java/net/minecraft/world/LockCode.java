/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public record LockCode(String key) {
    public static final LockCode NO_LOCK = new LockCode("");

    /** Open when the key is blank, otherwise only to a stack whose custom name equals it. */
    public boolean unlocksWith(ItemStack stack) {
        if (key.isEmpty()) return true;
        if (stack.isEmpty()) return false;
        Component name = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        return name != null && key.equals(name.getString());
    }

    public void addToTag(CompoundTag tag) {
        if (!key.isEmpty()) tag.putString("Lock", key);
    }

    public static LockCode fromTag(CompoundTag tag) {
        return tag.contains("Lock", 8) ? new LockCode(tag.getString("Lock")) : NO_LOCK;
    }
}
