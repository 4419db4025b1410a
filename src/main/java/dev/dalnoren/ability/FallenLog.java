/*
 * Keeps one saved snapshot per player in the overworld's data storage: profile name, first skin
 * texture value and signature, copies of six equipment slots, dimension, block position and game
 * time. The record method replaces a player's entry and evicts the oldest entries beyond 64. The
 * candidates method ranks entries for a place. The load and save methods turn the map into an NBT
 * list and back in map order, so eviction order survives a restart.
 */
package dev.dalnoren.ability;

import com.mojang.authlib.properties.Property;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A persistent log of recorded players: name, skin texture and signature, gear,
 * and where and when they were recorded. One entry per player, capped at 64,
 * oldest evicted.
 */
public final class FallenLog extends SavedData {
    private static final int MAX = 64;
    /**
     * Array order fixes each gear list index (0 main hand, 1 off hand, 2 feet, 3 legs, 4 chest, 5
     * head); record, save and load all keep it.
     */
    public static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};

    /** One recorded player — enough to show them while they are offline. */
    public record Record(UUID id, String name, String texture, String signature,
                         List<ItemStack> gear, String dim, BlockPos pos, long time) {}

    /**
     * Insertion order makes the first key the oldest entry, which is what eviction in record
     * removes.
     */
    private final Map<UUID, Record> byPlayer = new LinkedHashMap<>();

    public static FallenLog get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(FallenLog::new, FallenLog::load, null), "lotm_fallen");
    }

    /** Record one player. The latest record wins; the log stays capped. */
    public static void record(ServerPlayer p) {
        // With no texture property, the texture and signature are stored as empty strings, never
        // null.
        Property tex = p.getGameProfile().getProperties().get("textures")
                .stream().findFirst().orElse(null);
        List<ItemStack> gear = new ArrayList<>();
        // Copies keep the record fixed when the player's items change later.
        for (EquipmentSlot s : SLOTS) gear.add(p.getItemBySlot(s).copy());
        FallenLog log = get(p.server);
        // Removing first moves a re-recorded player to the end of insertion order; a plain put
        // would keep the old slot, and that player could be evicted as the oldest.
        log.byPlayer.remove(p.getUUID());
        log.byPlayer.put(p.getUUID(), new Record(p.getUUID(), p.getGameProfile().getName(),
                tex == null ? "" : tex.value(),
                tex != null && tex.signature() != null ? tex.signature() : "",
                gear, p.level().dimension().location().toString(), p.blockPosition(), p.level().getGameTime()));
        while (log.byPlayer.size() > MAX) log.byPlayer.remove(log.byPlayer.keySet().iterator().next());
        log.setDirty();
    }

    @Nullable
    public Record find(UUID player) { return byPlayer.get(player); }

    /** Records within 256 blocks of {@code near} in the same dimension first, then most recent first. */
    public List<Record> candidates(ServerLevel level, Vec3 near) {
        String dim = level.dimension().location().toString();
        List<Record> all = new ArrayList<>(byPlayer.values());
        // Key 0 means same dimension and block centre within 256 blocks (squared distance under
        // 65536); otherwise key 1. Newer time breaks ties. A same-dimension record 100 blocks away
        // at time 500 comes before one 300 blocks away at time 900.
        all.sort(Comparator
                .comparingInt((Record r) -> (r.dim.equals(dim) && r.pos.distToCenterSqr(near) < 256.0 * 256.0) ? 0 : 1)
                .thenComparing(Comparator.comparingLong(Record::time).reversed()));
        return all;
    }

    private static FallenLog load(CompoundTag tag, HolderLookup.Provider reg) {
        FallenLog log = new FallenLog();
        for (net.minecraft.nbt.Tag t : tag.getList("fallen", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            List<ItemStack> gear = new ArrayList<>();
            for (net.minecraft.nbt.Tag g : c.getList("gear", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                // Reading the empty compounds that save writes back as empty stacks keeps each
                // stack at its slot index.
                gear.add(ItemStack.parseOptional(reg, (CompoundTag) g));
            }
            Record r = new Record(c.getUUID("id"), c.getString("name"), c.getString("tex"), c.getString("sig"),
                    gear, c.getString("dim"), BlockPos.of(c.getLong("pos")), c.getLong("time"));
            log.byPlayer.put(r.id, r);
        }
        return log;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        ListTag list = new ListTag();
        for (Record r : byPlayer.values()) {
            CompoundTag c = new CompoundTag();
            c.putUUID("id", r.id);
            c.putString("name", r.name);
            c.putString("tex", r.texture);
            c.putString("sig", r.signature);
            ListTag gear = new ListTag();
            // The empty compound holds the place of an empty stack, so the list stays six long.
            for (ItemStack s : r.gear) gear.add(s.isEmpty() ? new CompoundTag() : s.save(reg));
            c.put("gear", gear);
            c.putString("dim", r.dim);
            c.putLong("pos", r.pos.asLong());
            c.putLong("time", r.time);
            list.add(c);
        }
        tag.put("fallen", list);
        return tag;
    }
}
