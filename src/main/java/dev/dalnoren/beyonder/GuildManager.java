/*
 * Keeps every guild in a static map keyed by name and a static map from player UUID to guild name,
 * and persists both through one SavedData in the overworld. loadAllGuilds must run at server
 * start: until it sets the server, saveAllGuilds and every broadcast do nothing. Most changing
 * methods update the Guild and the player map, send a translatable message to online members, and
 * then mark the save dirty so the world writes it with its other data.
 */
package dev.dalnoren.beyonder;

import dev.dalnoren.item.GuildTagItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Manages all guilds on the server.
 */
public final class GuildManager {
    /**
     * Keyed by the name given at creation; Data.load rebuilds it from each saved guild's own name.
     */
    private static Map<String, Guild> guilds = new ConcurrentHashMap<>();
    /**
     * Each player maps to at most one guild name, and entries stay while the player is offline.
     */
    private static Map<UUID, String> playerGuildMap = new ConcurrentHashMap<>();
    /** The running server, whose overworld keeps the guilds' save; set by loadAllGuilds. */
    private static MinecraftServer server;

    private GuildManager() {}

    public static void init() {
    }

    public static GuildManager getInstance() {
        return new GuildManager();
    }

    public static boolean createGuild(String name) {
        // Null, empty and already used names are refused; the new guild has no members until
        // inviteMember adds them.
        if (name == null || name.isEmpty()) return false;
        if (guilds.containsKey(name)) return false;
        var guild = new Guild(name);
        guilds.put(name, guild);
        saveAllGuilds();
        return true;
    }

    public static Guild getGuild(String name) {
        return guilds.get(name);
    }

    public static Collection<Guild> getAllGuilds() {
        return new ArrayList<>(guilds.values());
    }

    public static boolean inviteMember(Guild guild, ServerPlayer player) {
        String currentGuild = playerGuildMap.get(player.getUUID());
        if (currentGuild != null && !currentGuild.equals(guild.getName())) return false;
        if (!guild.addMember(player)) return false;
        // The map is updated only after addMember succeeded, so a full guild leaves the player
        // unmapped.
        playerGuildMap.put(player.getUUID(), guild.getName());
        // The new member (the creator too) is handed a tag showing the guild; a full inventory drops it.
        ItemStack tag = GuildTagItem.createForPlayer(player);
        if (!player.getInventory().add(tag)) player.drop(tag, false);
        broadcastToGuild(guild, "message.lotm.guild_invite_accepted", player.getName());
        saveAllGuilds();
        return true;
    }

    public static boolean kickMember(Guild guild, ServerPlayer player) {
        String currentGuild = playerGuildMap.get(player.getUUID());
        // The player map must name this guild before the member list is touched.
        if (currentGuild == null || !currentGuild.equals(guild.getName())) return false;
        if (!guild.removeMember(player)) return false;
        playerGuildMap.remove(player.getUUID());
        broadcastToGuild(guild, "message.lotm.guild_member_kicked", player.getName());
        saveAllGuilds();
        return true;
    }

    public static boolean leaveGuild(Guild guild, ServerPlayer player) {
        String currentGuild = playerGuildMap.get(player.getUUID());
        if (currentGuild == null || !currentGuild.equals(guild.getName())) return false;
        // The player map entry is removed whatever removeMember returns.
        guild.removeMember(player);
        playerGuildMap.remove(player.getUUID());
        broadcastToGuild(guild, "message.lotm.guild_member_left", player.getName());
        saveAllGuilds();
        return true;
    }

    public static boolean disbandGuild(Guild guild) {
        // Guilds with fewer than two members cannot be disbanded this way.
        if (guild == null || guild.getMemberCount() < 2) return false;
        // disband() clears the name, so keep it for the lookups below
        String name = guild.getName();
        // Offline members are mapped too, so every mapping to this guild is dropped.
        playerGuildMap.values().removeIf(name::equals);
        guild.disband();
        guilds.remove(name);
        // By now the guild is out of the map and emptied, so broadcastToAll reaches only members
        // of the remaining guilds.
        broadcastToAll("message.lotm.guild_disbanded", name);
        saveAllGuilds();
        return true;
    }

    public static boolean promoteGuild(Guild guild, int targetLevel) {
        if (guild == null) return false;
        if (!guild.promoteLevel(targetLevel)) return false;
        broadcastToGuild(guild, "message.lotm.guild_promoted", guild.getName());
        saveAllGuilds();
        return true;
    }

    public static boolean demoteGuild(Guild guild, int targetLevel) {
        if (guild == null) return false;
        if (!guild.demoteLevel(targetLevel)) return false;
        broadcastToGuild(guild, "message.lotm.guild_demoted", guild.getName());
        saveAllGuilds();
        return true;
    }

    public static boolean addGuildAbility(Guild guild, String id, int level) {
        if (guild == null) return false;
        // Only raises an ability the guild already holds; the stored level is the given level plus
        // one, capped at 5, so 2 becomes 3 and 7 becomes 5.
        if (!guild.hasAbility(id)) return false;
        guild.addAbility(id, Math.min(level + 1, 5));
        broadcastToGuild(guild, "message.lotm.guild_ability_upgraded", id);
        saveAllGuilds();
        return true;
    }

    public static boolean removeGuildAbility(Guild guild, String id) {
        if (guild == null) return false;
        if (guild.removeAbility(id)) {
            broadcastToGuild(guild, "message.lotm.guild_ability_removed", id);
            saveAllGuilds();
            return true;
        }
        return false;
    }

    public static Guild getPlayerGuild(ServerPlayer player) {
        String guildName = playerGuildMap.get(player.getUUID());
        // A name left in the map for a guild no longer registered yields null rather than a Guild.
        if (guildName == null || !guilds.containsKey(guildName)) return null;
        return guilds.get(guildName);
    }

    public static boolean isInGuild(ServerPlayer player) {
        return playerGuildMap.containsKey(player.getUUID());
    }

    public static String getPlayerGuildName(ServerPlayer player) {
        return playerGuildMap.get(player.getUUID());
    }

    private static void broadcastToGuild(Guild guild, String key, Object... args) {
        if (server == null || guild == null || guild.getMembers().isEmpty()) return;
        // Members are kept by name, so only those online now are told.
        List<String> members = guild.getMembers();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Online players are matched by profile name against the stored member names.
            if (members.contains(player.getGameProfile().getName())) {
                player.sendSystemMessage(Component.translatable(key, args));
            }
        }
    }

    private static void broadcastToAll(String key, Object... args) {
        for (Guild guild : getAllGuilds()) {
            if (!guild.getMembers().isEmpty()) {
                broadcastToGuild(guild, key, args);
            }
        }
    }

    /** Marks the save changed; the host writes it with the world. */
    public static void saveAllGuilds() {
        // Data.get loads or creates the save on first use; setDirty only flags it, and Data.save
        // runs when the game writes saved data.
        if (server != null) Data.get(server).setDirty();
    }

    /** Server start: drops the last world's guilds and reads this world's back. */
    public static void loadAllGuilds(MinecraftServer server) {
        // Clearing first keeps a previous world's guilds, still held in the static maps, out of
        // this one.
        clearAllGuilds();
        GuildManager.server = server;
        // Fetching the data makes the storage run Data.load when a save exists, which refills both
        // static maps.
        Data.get(server);
    }

    /**
     * The guilds and the player map in one overworld save. It holds nothing itself: loading fills
     * the two maps and saving writes them out.
     */
    private static final class Data extends SavedData {
        static Data get(MinecraftServer server) {
            return server.overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), "lotm_guilds");
        }

        static Data load(CompoundTag tag, HolderLookup.Provider reg) {
            for (var t : tag.getList("guilds", 10)) {
                Guild g = Guild.load((CompoundTag) t);
                // A guild saved without a name loads with an empty name and is keyed by the empty
                // string.
                guilds.put(g.getName(), g);
            }
            CompoundTag players = tag.getCompound("players");
            // Keys are the UUID strings that save writes; UUID.fromString throws on any other key.
            for (String id : players.getAllKeys()) playerGuildMap.put(UUID.fromString(id), players.getString(id));
            // The returned object holds no state of its own, because the static maps are the data.
            return new Data();
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            ListTag list = new ListTag();
            for (Guild g : guilds.values()) list.add(g.save(new CompoundTag()));
            tag.put("guilds", list);
            CompoundTag players = new CompoundTag();
            playerGuildMap.forEach((id, name) -> players.putString(id.toString(), name));
            tag.put("players", players);
            return tag;
        }
    }

    public static void clearAllGuilds() {
        guilds.clear();
        playerGuildMap.clear();
    }

    public static int getGuildCount() {
        return guilds.size();
    }

    public static List<String> getAllGuildNames() {
        return new ArrayList<>(guilds.keySet());
    }
}
