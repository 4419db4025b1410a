/*
 * Holds one guild's name, member profile names, level, capacity and ability levels, and writes
 * them to and reads them from NBT. setLevel, setCapacity and addAbility clamp their values, while
 * load writes stored values into the fields as they are. promoteLevel and demoteLevel gate level
 * changes on member count and shift capacity alongside. getMembers and getAbilities hand out
 * copies, so callers change the collections only through the add and remove methods.
 */
package dev.dalnoren.beyonder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Represents a group of Beyonders aligned under a shared identity.
 */
public class Guild {
    private String name;
    /** Members by profile name, so the list outlives a log-out and a restart. */
    private List<String> members = new ArrayList<>();
    private int level;
    private int capacity;
    /**
     * Ability id to level; addAbility stores at least 1, and getAbilityLevel reports 0 for an id
     * the guild does not hold.
     */
    private Map<String, Integer> abilities = new HashMap<>();

    public Guild() {
        this.name = "";
        this.level = 1;
        this.capacity = 4;
    }

    public Guild(String name) {
        this();
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public List<String> getMembers() { return new ArrayList<>(members); }
    public boolean addMember(ServerPlayer player) {
        // Refuses once the list has reached capacity, so with capacity 4 a fifth add returns false
        // and changes nothing.
        if (members.size() >= capacity) return false;
        members.add(player.getGameProfile().getName());
        return true;
    }
    public boolean removeMember(ServerPlayer player) {
        return members.remove(player.getGameProfile().getName());
    }
    public int getMemberCount() { return members.size(); }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = Math.max(1, level); }

    public int getCapacity() { return capacity; }
    public void setCapacity(int capacity) { this.capacity = Math.max(4, capacity); }

    public Map<String, Integer> getAbilities() { return new HashMap<>(abilities); }
    public void addAbility(String id, int level) { abilities.put(id, Math.max(1, level)); }
    public boolean removeAbility(String id) { return abilities.remove(id) != null; }
    public int getAbilityLevel(String id) { return abilities.getOrDefault(id, 0); }

    public CompoundTag save(CompoundTag nbt) {
        // A null or empty name is left out, and load then keeps the empty name that a new Guild
        // starts with.
        if (name != null && !name.isEmpty()) nbt.putString("Name", name);
        ListTag memberList = new ListTag();
        for (String playerName : members) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putString("Name", Component.literal(playerName).getString());
            memberList.add(playerTag);
        }
        nbt.put("Members", memberList);
        nbt.putInt("Level", level);
        nbt.putInt("Capacity", capacity);
        var abilitiesNbt = new net.minecraft.nbt.CompoundTag();
        for (var entry : abilities.entrySet()) abilitiesNbt.putInt(entry.getKey(), entry.getValue());
        nbt.put("Abilities", abilitiesNbt);
        return nbt;
    }

    public static Guild load(CompoundTag nbt) {
        var guild = new Guild();
        String name = nbt.getString("Name");
        if (!name.isEmpty()) guild.name = name;
        // Type 10 is the NBT compound type, matching the per-member compounds that save writes.
        var memberList = nbt.getList("Members", 10);
        for (int i = 0; i < memberList.size(); i++) {
            var tag = memberList.getCompound(i);
            guild.members.add(tag.getString("Name"));
        }
        // Level and capacity go into the fields directly, skipping the floors that setLevel and
        // setCapacity apply.
        guild.level = nbt.getInt("Level");
        guild.capacity = nbt.getInt("Capacity");
        var abilitiesNbt = nbt.getCompound("Abilities");
        if (!abilitiesNbt.isEmpty()) {
            for (String key : abilitiesNbt.getAllKeys()) {
                guild.abilities.put(key, abilitiesNbt.getInt(key));
            }
        }
        return guild;
    }

    public String getDescription() {
        var desc = new StringBuilder();
        desc.append("Guild: ").append(name).append("\n");
        desc.append("Level: ").append(level).append("/10\n");
        desc.append("Members: ").append(members.size()).append("/").append(capacity).append("\n");
        if (!abilities.isEmpty()) {
            desc.append("Abilities:\n");
            for (var entry : abilities.entrySet()) {
                desc.append("  - ").append(entry.getKey()).append(": Lvl ").append(entry.getValue()).append("\n");
            }
        }
        return desc.toString();
    }

    public boolean hasAbility(String id) { return abilities.containsKey(id); }

    public int getRemainingCapacity() {
        return Math.max(0, capacity - members.size());
    }

    /**
     * Needs a target above the current level and at most 10, plus at least min(target times 2, 8)
     * members; success raises level by one step only and capacity by one up to 8, so level 1,
     * target 2 with 4 members gives level 2 and capacity 5.
     */
    public boolean promoteLevel(int targetLevel) {
        if (targetLevel <= level || targetLevel > 10) return false;
        int requiredMembers = Math.min(targetLevel * 2, 8);
        if (members.size() < requiredMembers) return false;
        setLevel(Math.min(level + 1, targetLevel));
        setCapacity(Math.min(capacity + 1, 8));
        return true;
    }

    /**
     * Needs a target from 1 up to one below the current level and max(2, capacity / 2) members;
     * level jumps straight to the target, and capacity drops by one but setCapacity keeps it at 4
     * or more, so capacity 6 needs 3 members and becomes 5.
     */
    public boolean demoteLevel(int targetLevel) {
        if (targetLevel < 1 || targetLevel >= level) return false;
        int minMembers = Math.max(2, capacity / 2);
        if (members.size() < minMembers) return false;
        setLevel(targetLevel);
        setCapacity(Math.min(capacity - 1, 8));
        return true;
    }

    public void disband() {
        // Leaves the name null, so callers must read it first, as GuildManager.disbandGuild does.
        this.name = null;
        this.members.clear();
        this.level = 0;
        this.capacity = 4;
        this.abilities.clear();
    }
}
