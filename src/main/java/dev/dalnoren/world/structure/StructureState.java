/*
 * A SavedData ledger kept in the overworld's data storage, so the server has one instance
 * whichever dimension uses it. Keys are plain strings built by startKey and sealKey; both start
 * with the dimension id, so the same coordinates in different dimensions stay separate. Every
 * mutator that changes something calls setDirty so the game writes the data on its next save, and
 * load and save mirror each other through four tags: Statuses, Clears, Pending and Bosses.
 */
package dev.dalnoren.world.structure;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The living-world ledger: statuses and clear counts per structure start, pending guardian
 * deaths per seal, and the structures whose boss has been defeated. Structure starts are keyed
 * by {@code dim|structure|startChunkX|startChunkZ}, seals by {@code dim|x|y|z}.
 *
 * <p>A missing status means "unknown", not "sealed".
 */
public final class StructureState extends SavedData {
    /**
     * Name of the saved-data file in the overworld's data storage.
     */
    private static final String NAME = "lotm_structures";

    public enum Status {
        /** The guardian rests in its seal. */
        SEALED,
        /** The guardian has woken. */
        AWAKE,
        /** The place has been cleared. */
        CLEARED
    }

    private final Map<String, Status> statuses = new HashMap<>();
    /**
     * Clear count per start key; a missing key counts as zero.
     */
    private final Map<String, Integer> clears = new HashMap<>();
    /**
     * Seal keys waiting for a guardian death to be handled; because it is a set, marking the same
     * seal twice before it is consumed queues only one death.
     */
    private final Set<String> pendingDeaths = new HashSet<>();
    /** Structure ids whose boss has been defeated. */
    private final Set<String> bossesDefeated = new HashSet<>();

    /**
     * Creates an empty ledger or loads the saved one; it always goes through the overworld, so
     * every dimension shares it.
     */
    public static StructureState get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(StructureState::new, StructureState::load), NAME);
    }

    public static String startKey(ResourceKey<Level> dim, String structure, ChunkPos chunk) {
        // For example the overworld, structure "camp" and chunk (3, -2) give
        // "minecraft:overworld|camp|3|-2".
        return dim.location() + "|" + structure + "|" + chunk.x + "|" + chunk.z;
    }

    public static String sealKey(ResourceKey<Level> dim, BlockPos pos) {
        return dim.location() + "|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ();
    }

    @Nullable
    public Status status(String startKey) {
        return statuses.get(startKey);
    }

    public int clears(String startKey) {
        return clears.getOrDefault(startKey, 0);
    }

    public void setStatus(String startKey, Status status) {
        // put returns the previous status, so setting the same status again does not mark the data
        // dirty.
        if (statuses.put(startKey, status) != status) {
            setDirty();
        }
    }

    public void recordClear(String startKey, String structure, boolean boss) {
        // Overwrites any status, adds one to the count and always marks dirty.
        statuses.put(startKey, Status.CLEARED);
        clears.merge(startKey, 1, Integer::sum);
        if (boss) {
            // Keyed by structure id, not start key, so one boss kill counts for every start of
            // that structure.
            bossesDefeated.add(structure);
        }
        setDirty();
    }

    public boolean bossDefeated(String structure) {
        return bossesDefeated.contains(structure);
    }

    public void markPendingDeath(String sealKey) {
        pendingDeaths.add(sealKey);
        setDirty();
    }

    /** Returns true once for each queued death. */
    public boolean consumePendingDeath(String sealKey) {
        if (pendingDeaths.remove(sealKey)) {
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Missing tags read as an empty compound or list, so an older save without one of them loads
     * with that part empty; 8 is the string tag type for the lists.
     */
    private static StructureState load(CompoundTag tag, HolderLookup.Provider provider) {
        StructureState s = new StructureState();
        CompoundTag st = tag.getCompound("Statuses");
        for (String k : st.getAllKeys()) {
            try {
                s.statuses.put(k, Status.valueOf(st.getString(k)));
            } catch (IllegalArgumentException ignored) {
                // Unknown status name: drop the entry, keep the rest.
            }
        }
        CompoundTag cl = tag.getCompound("Clears");
        for (String k : cl.getAllKeys()) {
            s.clears.put(k, cl.getInt(k));
        }
        ListTag pending = tag.getList("Pending", 8);
        for (int i = 0; i < pending.size(); i++) {
            s.pendingDeaths.add(pending.getString(i));
        }
        ListTag bosses = tag.getList("Bosses", 8);
        for (int i = 0; i < bosses.size(); i++) {
            s.bossesDefeated.add(bosses.getString(i));
        }
        return s;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag st = new CompoundTag();
        // Stores the enum constant's name, which load reads back with valueOf, so renaming a
        // constant drops saved statuses that use the old name.
        statuses.forEach((k, v) -> st.putString(k, v.name()));
        tag.put("Statuses", st);
        CompoundTag cl = new CompoundTag();
        clears.forEach(cl::putInt);
        tag.put("Clears", cl);
        ListTag pending = new ListTag();
        pendingDeaths.forEach(k -> pending.add(StringTag.valueOf(k)));
        tag.put("Pending", pending);
        ListTag bosses = new ListTag();
        bossesDefeated.forEach(k -> bosses.add(StringTag.valueOf(k)));
        tag.put("Bosses", bosses);
        return tag;
    }
}
