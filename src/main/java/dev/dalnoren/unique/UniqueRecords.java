package dev.dalnoren.unique;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Serial-number ledger for the world uniques. The world allows at most one of
 * each at a time; records live in one overworld SavedData. An item whose
 * serial no longer matches the current record is invalid; a unique that has
 * not been seen for seven game days is reformed with a new serial.
 */
public final class UniqueRecords extends SavedData {

    /**
     * Fields are changed in place; only the methods of UniqueRecords call setDirty, so direct
     * edits are not saved unless something else marks the data dirty.
     */
    public static final class Entry {
        /** Current valid serial; an item carrying any other serial is a fake. */
        public int serial = 0;
        public boolean out = false; // currently issued into the world
        public boolean claimedOnce = false; // has the world ever received it
        public UUID holder = null;
        public String holderName = "";
        public long lastSeen = 0;
    }

    /** Not seen for this long (seven days of game time) gets reformed. */
    public static final long LOST_AFTER = 168_000L;

    private static final String NAME = "lotm_unique_items";

    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * Kept in the overworld's data storage, so all dimensions share one ledger.
     */
    public static UniqueRecords get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(UniqueRecords::new,
                        UniqueRecords::load, null), NAME);
    }

    public Entry entry(String id) {
        // An unknown id gets a default entry (serial 0, not out) without setDirty, so it is only
        // saved after a later change.
        return entries.computeIfAbsent(id, k -> new Entry());
    }

    /** Issues a fresh serial and marks the unique as out. */
    public int issue(String id, long now) {
        Entry e = entry(id);
        // Bumping invalidates every earlier copy. The first issue gives serial 1, so no issued
        // item carries 0.
        e.serial++;
        e.out = true;
        e.claimedOnce = true;
        e.lastSeen = now;
        setDirty();
        return e.serial;
    }

    /**
     * A null holder updates only lastSeen and keeps the previous holder.
     */
    public void seen(String id, UUID holder, String name, long now) {
        Entry e = entry(id);
        e.lastSeen = now;
        if (holder != null) {
            e.holder = holder;
            e.holderName = name;
        }
        setDirty();
    }

    /** Invalidates the current copy and marks the unique as no longer out. */
    public void reform(String id) {
        Entry e = entry(id);
        // claimedOnce is kept, so later drops use the repeat message.
        e.serial++;
        e.out = false;
        e.holder = null;
        e.holderName = "";
        setDirty();
    }

    /**
     * Returns the live map; changes made through it skip setDirty.
     */
    public Map<String, Entry> all() { return entries; }

    /**
     * Missing keys read back as 0, false or ""; holder stays null unless it was stored.
     */
    private static UniqueRecords load(CompoundTag tag, HolderLookup.Provider registries) {
        UniqueRecords r = new UniqueRecords();
        CompoundTag items = tag.getCompound("items");
        for (String key : items.getAllKeys()) {
            CompoundTag t = items.getCompound(key);
            Entry e = new Entry();
            e.serial = t.getInt("serial");
            e.out = t.getBoolean("out");
            e.claimedOnce = t.getBoolean("claimed_once");
            e.lastSeen = t.getLong("last_seen");
            e.holderName = t.getString("holder_name");
            if (t.hasUUID("holder")) e.holder = t.getUUID("holder");
            r.entries.put(key, e);
        }
        return r;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag items = new CompoundTag();
        entries.forEach((key, e) -> {
            CompoundTag t = new CompoundTag();
            t.putInt("serial", e.serial);
            t.putBoolean("out", e.out);
            t.putBoolean("claimed_once", e.claimedOnce);
            t.putLong("last_seen", e.lastSeen);
            t.putString("holder_name", e.holderName);
            if (e.holder != null) t.putUUID("holder", e.holder);
            items.put(key, t);
        });
        tag.put("items", items);
        return tag;
    }
}
