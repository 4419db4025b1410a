package dev.dalnoren.world;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Domain control and access. The Lord of Mysteries group commands the
 * spirit world and the gray fog; the God Almighty group commands the
 * astral world. Control state — guests, seals, blessings — persists in
 * the overworld's saved data.
 */
public final class Domains {

    private Domains() {}

    public enum Realm {
        SPIRIT("spirit", LotmDimensions.SPIRIT, "lord_of_mysteries"),
        FOG("fog", LotmDimensions.GRAY_FOG, "lord_of_mysteries"),
        ASTRAL("astral", LotmDimensions.ASTRAL, "god_almighty");

        public final String id;
        public final ResourceKey<Level> dimension;
        public final String group;

        Realm(String id, ResourceKey<Level> dimension, String group) {
            this.id = id;
            this.dimension = dimension;
            this.group = group;
        }

        @Nullable
        public static Realm of(ResourceKey<Level> dimension) {
            for (Realm r : values()) {
                if (r.dimension.equals(dimension)) {
                    return r;
                }
            }
            return null;
        }
    }

    /** True if the player holds the realm's group, or holds every Great Old One. */
    public static boolean controls(ServerPlayer player, Realm realm) {
        BeyonderData d = BeyonderManager.get(player);
        // A greatOldOne of "all" grants every realm, whatever groups are held.
        return d.heldGroups().contains(realm.group) || d.greatOldOne().equals("all");
    }

    public static boolean controls(ServerPlayer player, ResourceKey<Level> dimension) {
        Realm r = Realm.of(dimension);
        // Dimensions outside Realm, including the overworld, are controlled by no one.
        return r != null && controls(player, r);
    }

    public static boolean controlsAny(ServerPlayer player) {
        for (Realm r : Realm.values()) {
            if (controls(player, r)) {
                return true;
            }
        }
        return false;
    }

    /** True if the player may cross into {@code destination} right now. */
    public static boolean mayEnter(ServerPlayer player, ResourceKey<Level> destination) {
        // Permission level 2 or control of the realm bypasses every seal and lock.
        if (player.hasPermissions(2) || controls(player, destination)) {
            return true;
        }
        State s = State.get(player.server);
        if (destination.equals(LotmDimensions.SPIRIT)) {
            // A sealed spirit world has no guest list, so only the bypasses above get in.
            return !s.spiritSealed;
        }
        if (destination.equals(LotmDimensions.GRAY_FOG)) {
            // A locked fog admits only listed guests. An unlocked fog admits everyone.
            return !s.fogLocked || s.fogGuests.contains(player.getUUID());
        }
        // Every other dimension, the astral world included, is open here. The astral blessing is
        // checked only by astralBlessed.
        return true;
    }

    /** True if the player controls the astral realm or has been blessed for it. */
    public static boolean astralBlessed(ServerPlayer player) {
        return controls(player, Realm.ASTRAL) || State.get(player.server)
                .astralBlessed.contains(player.getUUID());
    }

    /**
     * Expels every unauthorized being from a closed domain, returning
     * each to their home door.
     *
     * @return how many were returned
     */
    public static int expel(MinecraftServer server, Realm realm) {
        ServerLevel level = server.getLevel(realm.dimension);
        if (level == null) {
            return 0;
        }
        int n = 0;
        // The list is copied because returnHome moves players out of this level while the loop
        // runs.
        for (ServerPlayer p : new ArrayList<>(level.players())) {
            // The same rule as crossing in, so guests and controllers stay.
            if (!mayEnter(p, realm.dimension)) {
                DimensionTravel.returnHome(p);
                n++;
            }
        }
        return n;
    }

    /** Persistent control state. */
    public static final class State extends SavedData {

        private static final String NAME = "lotm_domains";

        /**
         * The fields are public and mutable. As SavedData, changes are written only after the
         * state is marked dirty.
         */
        public boolean spiritSealed;
        public boolean fogLocked;
        /** Guests admitted to a locked gray fog. */
        public final Set<UUID> fogGuests = new HashSet<>();
        /** Walkers blessed for the astral plane. */
        public final Set<UUID> astralBlessed = new HashSet<>();

        public static State get(MinecraftServer server) {
            // Kept in the overworld's storage, so one state serves every dimension. It is created
            // empty on first access.
            return server.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(State::new, State::load), NAME);
        }

        private static State load(CompoundTag tag, HolderLookup.Provider provider) {
            State s = new State();
            s.spiritSealed = tag.getBoolean("SpiritSealed");
            s.fogLocked = tag.getBoolean("FogLocked");
            // The element type must match how writeIds stores UUIDs. Otherwise getList yields an
            // empty list and the set loads empty.
            readIds(tag.getList("FogGuests", 11), s.fogGuests);
            readIds(tag.getList("AstralBlessed", 11), s.astralBlessed);
            return s;
        }

        private static void readIds(ListTag list, Set<UUID> into) {
            for (Tag t : list) {
                into.add(NbtUtils.loadUUID(t));
            }
        }

        private static ListTag writeIds(Set<UUID> ids) {
            ListTag list = new ListTag();
            for (UUID id : ids) {
                list.add(NbtUtils.createUUID(id));
            }
            return list;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            tag.putBoolean("SpiritSealed", spiritSealed);
            tag.putBoolean("FogLocked", fogLocked);
            tag.put("FogGuests", writeIds(fogGuests));
            tag.put("AstralBlessed", writeIds(astralBlessed));
            return tag;
        }

        /** Human-readable summary of the control state. */
        public List<String> summary() {
            List<String> out = new ArrayList<>();
            out.add("spirit=" + (spiritSealed ? "sealed" : "open"));
            // The guest count is shown only while the fog is locked.
            out.add("fog=" + (fogLocked ? "locked (" + fogGuests.size() + " guests)" : "open"));
            out.add("astral_blessed=" + astralBlessed.size());
            return out;
        }
    }
}
