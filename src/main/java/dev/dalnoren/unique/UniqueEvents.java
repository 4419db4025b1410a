/*
 * Runs the server side of the world-unique lifecycle, with every step reading and writing the one
 * UniqueRecords ledger kept in the overworld's saved data. A player kill of a boss that relicOf
 * maps to an id issues a new serial through WorldUniqueItem.issue and drops a glowing item.
 * Dropped copies are made permanent and invulnerable when they enter a level, and they refresh
 * lastSeen while their serial is current. A once-a-minute check reforms any unique that has been
 * out longer than LOST_AFTER without being seen. Arriving in the forsaken dimension while the
 * slate is not out whispers the vault's location.
 */
package dev.dalnoren.unique;

import dev.dalnoren.gear.ModGear;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.world.LotmDimensions;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Drops a boss's unique relic on a player kill and keeps track of uniques in the world. */
@EventBusSubscriber(modid = "lotm")
public final class UniqueEvents {
    private UniqueEvents() {}

    /**
     * Maps a boss type to the relic id used as the ledger key and translation suffix; any other
     * type gives null, which onBossDeath treats as having no relic.
     */
    private static String relicOf(EntityType<?> type) {
        if (type == ModEntities.LAWGIVER.get()) return "scepter_of_order";
        if (type == ModEntities.AHAB.get()) return "leviathans_tooth";
        return null;
    }

    @SubscribeEvent
    public static void onBossDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        String id = relicOf(dead.getType());
        if (id == null || !(dead.level() instanceof ServerLevel level)) return;
        // The damage source's causing entity must be a server player, so deaths caused by mobs or
        // the environment drop nothing.
        if (!(event.getSource().getEntity() instanceof ServerPlayer)) return;
        UniqueRecords.Entry e = UniqueRecords.get(level.getServer()).entry(id);
        // While a copy is out, later kills drop nothing, so there is at most one valid serial in
        // the world.
        if (e.out) return; // already in the world
        // Read before issue runs, because issue sets claimedOnce to true; read afterwards, it
        // would always pick the repeat message.
        boolean first = !e.claimedOnce;
        ItemEntity drop = new ItemEntity(level, dead.getX(), dead.getY() + 1, dead.getZ(),
                WorldUniqueItem.issue(level.getServer(), id));
        drop.setGlowingTag(true);
        level.addFreshEntity(drop);
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable(first ? "message.lotm.unique_first_drop"
                        : "message.lotm.unique_drop",
                        Component.translatable("item.lotm." + id), dead.getDisplayName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    /** A dropped world unique never despawns and cannot be destroyed. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ItemEntity item
                && item.getItem().has(ModGear.UNIQUE_SERIAL.get())) {
            item.setUnlimitedLifetime();
            item.setInvulnerable(true);
        }
    }

    /** A dropped unique with the current serial still counts as seen. */
    @SubscribeEvent
    public static void onItemTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof ItemEntity item)) return;
        // Each item entity checks itself only on the server and only every 100 ticks; for example,
        // tickCount 200 checks and 150 skips.
        if (item.tickCount % 100 != 0 || item.level().isClientSide) return;
        Integer serial = item.getItem().get(ModGear.UNIQUE_SERIAL.get());
        if (serial == null) return;
        // The ledger key is the path part of the item's registry name, so it has to match the ids
        // returned by relicOf.
        String id = BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).getPath();
        MinecraftServer server = item.level().getServer();
        UniqueRecords records = UniqueRecords.get(server);
        // The Integer unboxes here, so values are compared; an outdated serial refreshes nothing,
        // and the null holder leaves the recorded holder and name unchanged.
        if (records.entry(id).serial == serial)
            records.seen(id, null, "", server.overworld().getGameTime());
    }

    /** A unique that has not been seen for seven game days is reformed. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        // Keyed to overworld game time, so the check runs on ticks that are multiples of 1200.
        if (now % 1200 != 0) return; // once a minute
        UniqueRecords records = UniqueRecords.get(server);
        for (var e : records.all().entrySet()) {
            if (!e.getValue().out) continue;
            // For example, with lastSeen 10000 and now 178800 the gap is 168800, which is more
            // than 168000, so the unique reforms. The bumped serial then makes any remaining copy
            // crumble in WorldUniqueItem.inventoryTick, and out=false lets the boss drop it again.
            if (now - e.getValue().lastSeen > UniqueRecords.LOST_AFTER) {
                // reform only looks up an existing key through entry, so the map is not changed in
                // structure during this loop.
                records.reform(e.getKey());
                server.getPlayerList().broadcastSystemMessage(
                        Component.translatable("message.lotm.unique_reformed",
                                Component.translatable("item.lotm." + e.getKey()))
                                .withStyle(ChatFormatting.DARK_PURPLE), false);
            }
        }
    }

    @SubscribeEvent
    public static void onTravel(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!event.getTo().equals(LotmDimensions.FORSAKEN)) return;
        if (UniqueRecords.get(sp.server).entry("blasphemy_slate").out) return; // only while the slate is not out
        // The arguments are the vault's fixed centre, the same spot where UniqueVault builds the
        // slate altar.
        sp.sendSystemMessage(Component.translatable("message.lotm.slate_whisper",
                UniqueVault.CENTER_X, UniqueVault.CENTER_Z)
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }
}
