package dev.dalnoren.unique;

import dev.dalnoren.gear.ModGear;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Shared logic for world unique items. The world allows at most one of each:
 * the item carries its serial; if the serial is missing or out of date the
 * item crumbles to dust in the holder's inventory.
 */
public final class WorldUniqueItem {
    private WorldUniqueItem() {}

    /** Serial / integrity check for a unique held by a player. */
    public static void inventoryTick(String id, ItemStack stack, Level level, Entity entity) {
        // Only checked on the server and only for players; copies in other entities or containers
        // are not checked here.
        if (level.isClientSide || !(entity instanceof ServerPlayer sp)) return;
        // Based on the player's tickCount, so every unique a player carries is checked on the same
        // tick.
        if (sp.tickCount % 20 != 0) return; // once a second is plenty
        UniqueRecords records = UniqueRecords.get(sp.server);
        UniqueRecords.Entry e = records.entry(id);
        Integer serial = stack.get(ModGear.UNIQUE_SERIAL.get());
        // creative players may hold copies without a serial
        if (sp.isCreative() && serial == null) return;
        // Missing serial outside creative, a serial other than the current one, or a unique that
        // has been reformed all count as invalid.
        if (serial == null || serial != e.serial || !e.out) {
            // Emptying the stack in place removes it from the inventory.
            stack.setCount(0);
            sp.sendSystemMessage(Component.translatable("message.lotm.unique_crumbles",
                    Component.translatable("item.lotm." + id))
                    .withStyle(ChatFormatting.DARK_GRAY));
            level.playSound(null, sp.blockPosition(), SoundEvents.SAND_BREAK,
                    SoundSource.PLAYERS, 1.0f, 0.6f);
            return;
        }
        // 100 is a multiple of 20, so this runs on every fifth check and records the holder.
        if (sp.tickCount % 100 == 0)
            records.seen(id, sp.getUUID(), sp.getGameProfile().getName(),
                    level.getServer().overworld().getGameTime());
    }

    /** Issues a fresh world unique with the next serial. */
    public static ItemStack issue(MinecraftServer server, String id) {
        // The record is updated before the stack is built, and the stack carries that same serial.
        int serial = UniqueRecords.get(server).issue(id, server.overworld().getGameTime());
        ItemStack stack = new ItemStack(ModUnique.item(id));
        stack.set(ModGear.UNIQUE_SERIAL.get(), serial);
        return stack;
    }

    /** Appends this unique's tooltip lines. */
    public static void tooltip(String id, List<Component> tooltip) {
        tooltip.add(Component.translatable("tooltip.lotm.world_unique")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        tooltip.add(Component.translatable("tooltip.lotm." + id + ".power")
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.lotm." + id + ".lore")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.add(Component.translatable("tooltip.lotm.unique_rules")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
