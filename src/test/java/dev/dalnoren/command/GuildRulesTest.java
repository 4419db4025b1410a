/*
 * Exercises the /lotm guild subcommands with Dev and extra players logged in through join. Each
 * check reads what GuildManager and Guild recorded: member lists, the player-to-guild map behind
 * getPlayerGuildName, levels, abilities, handed-out tags, saved data and the chat lines members
 * received. Every test starts and ends with clearAllGuilds, and the players a test joined are
 * removed from the player list afterwards. Some tests set up guilds by calling GuildManager
 * directly, so only the command under test goes through chat.
 */
package dev.dalnoren.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.dalnoren.Host;
import dev.dalnoren.beyonder.Guild;
import dev.dalnoren.beyonder.GuildManager;
import dev.dalnoren.item.GuildTagItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J22 and the guild membership rules: GuildManager keeps the member lists and the player map together. */
class GuildRulesTest {

    /** Other players who joined for a test; each keeps the chat lines it was sent. */
    private final List<ServerPlayer> joined = new ArrayList<>();
    /**
     * Index i belongs to joined.get(i), in join order. inboxes.get(0) is the first player joined
     * in that test.
     */
    private final List<List<String>> inboxes = new ArrayList<>();

    @BeforeEach
    void noGuilds() {
        Host.reset();
        GuildManager.clearAllGuilds();
    }

    @AfterEach
    void leaveServer() {
        for (ServerPlayer p : joined) Host.server().getPlayerList().remove(p);
        GuildManager.clearAllGuilds();
    }

    /** A second player logs in next to Dev; what the server tells it lands in its inbox. */
    private ServerPlayer join(String name) {
        MinecraftServer server = Host.server();
        // The id is derived from "OfflinePlayer:" plus the name, as in offline mode, so a given
        // name always gets the same UUID.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        List<String> inbox = new ArrayList<>();
        // Overriding sendSystemMessage catches each chat line as plain text in this player's
        // inbox.
        ServerPlayer p = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault()) {
            @Override
            public void sendSystemMessage(Component message) {
                inbox.add(message.getString());
            }
        };
        p.moveTo(2.5, 64.0, 0.5, 0F, 0F);
        // placeNewPlayer adds the player to the server's player list, so commands naming it can
        // find it.
        server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), p, CommonListenerCookie.createInitial(profile, false));
        joined.add(p);
        inboxes.add(inbox);
        return p;
    }

    private static String guildOf(ServerPlayer p) {
        // Returns null for a player in no guild, which the tests check with assertNull.
        return GuildManager.getPlayerGuildName(p);
    }

    @Test
    void j22_guildCommandsRecordAndCheckMembership() {
        ServerPlayer ann = join("Ann");
        join("Bob");
        join("Cy");
        assertTrue(Host.run("/lotm guild create Alpha").contains("Guild Alpha created!"));
        Host.run("/lotm guild invite Alpha Ann", "/lotm guild invite Alpha Bob", "/lotm guild invite Alpha Cy");
        Guild alpha = GuildManager.getGuild("Alpha");
        // Dev as creator plus Ann, Bob and Cy make four members.
        assertEquals(4, alpha.getMemberCount());
        // The list shows the count against level 1's capacity of 4.
        assertTrue(Host.run("/lotm guild list").contains("Alpha — Level 1 | Members: 4/4"));
        Host.run("/lotm guild promote Alpha 2");
        assertEquals(2, alpha.getLevel());
        Host.run("/lotm guild demote Alpha 1");
        assertEquals(1, alpha.getLevel());
        // The ability id is quoted because a colon cannot appear in an unquoted string argument.
        Host.run("/lotm guild ability add Alpha \"fool:air_bullet\" 3");
        assertEquals(3, alpha.getAbilityLevel("fool:air_bullet"));
        Host.run("/lotm guild ability remove Alpha \"fool:air_bullet\"");
        assertFalse(alpha.hasAbility("fool:air_bullet"));
        Host.run("/lotm guild kick Alpha Ann");
        assertNull(guildOf(ann));
        // A kicked player can be invited back.
        assertTrue(Host.run("/lotm guild invite Alpha Ann").contains("Invited Ann to guild Alpha"));
        Host.run("/lotm guild leave Alpha");
        assertNull(guildOf(Host.dev()));
        // Once Dev has left, the invite is refused, because only a member may invite.
        assertTrue(Host.run("/lotm guild invite Alpha Ann").contains("You are not a member of Alpha."));
    }

    /** Create enrols the creator, who stays in that guild when founding a second. */
    @Test
    void createEnrolsTheCreator() {
        Host.run("/lotm guild create Alpha");
        assertEquals("Alpha", guildOf(Host.dev()));
        assertEquals(List.of("Dev"), GuildManager.getGuild("Alpha").getMembers());
        // Beta is created with no members, because Dev stays in Alpha.
        Host.run("/lotm guild create Beta");
        assertEquals("Alpha", guildOf(Host.dev()));
        assertEquals(List.of(), GuildManager.getGuild("Beta").getMembers());
    }

    /** The creator and an invited member are each handed a tag showing the guild. */
    @Test
    void j107_createAndInviteHandOutTheGuildsTag() {
        ServerPlayer ann = join("Ann");
        Host.run("/lotm guild create Alpha", "/lotm guild invite Alpha Ann");
        for (ServerPlayer p : List.of(Host.dev(), ann)) {
            // Both the creator and the invited player find the tag in slot 0, with the guild name
            // read back from the item.
            assertEquals("Alpha", GuildTagItem.getGuildNameFromItem(p.getInventory().getItem(0)));
        }
    }

    /** Invite, kick and leave keep the player map in step with the member list. */
    @Test
    void inviteKickLeaveGoThroughGuildManager() {
        ServerPlayer ann = join("Ann");
        Host.run("/lotm guild create Alpha", "/lotm guild invite Alpha Ann");
        assertEquals("Alpha", guildOf(ann));
        Host.run("/lotm guild kick Alpha Ann");
        assertNull(guildOf(ann));
        assertFalse(GuildManager.getGuild("Alpha").getMembers().contains("Ann"));
        // Kicking someone who is not a member is refused with a message.
        assertTrue(Host.run("/lotm guild kick Alpha Ann").contains("Target is not a member of Alpha."));
        Host.run("/lotm guild leave Alpha");
        assertNull(guildOf(Host.dev()));
        // After the last member leaves, the guild still exists, with zero members.
        assertEquals(0, GuildManager.getGuild("Alpha").getMemberCount());
    }

    /** A member of one guild is not told that another guild is theirs. */
    @Test
    void infoRefusesMembershipOfAnotherGuild() {
        // Beta is made directly and given no members, and Dev joins only Alpha.
        GuildManager.createGuild("Beta");
        GuildManager.createGuild("Alpha");
        GuildManager.inviteMember(GuildManager.getGuild("Alpha"), Host.dev());
        String other = Host.run("/lotm guild Beta info");
        assertFalse(other.contains("You are a member of this guild."), other);
        // With no members, Beta shows all four slots free.
        assertTrue(other.contains("Slots available: 4"), other);
        assertTrue(Host.run("/lotm guild Alpha info").contains("You are a member of this guild."));
    }

    /** "guild ability <n> <ab>" shows the named ability only. */
    @Test
    void abilityShowNamesTheAskedAbility() {
        GuildManager.createGuild("Alpha");
        Guild alpha = GuildManager.getGuild("Alpha");
        GuildManager.inviteMember(alpha, Host.dev());
        alpha.addAbility("fool:air_bullet", 2);
        alpha.addAbility("sun:daylight", 4);
        String out = Host.run("/lotm guild ability Alpha \"sun:daylight\"");
        assertTrue(out.contains("Daylight: Lvl 4"), out);
        assertFalse(out.contains("Air Bullet"), out);
        // An ability the guild lacks is shown at level 0 rather than refused.
        assertTrue(Host.run("/lotm guild ability Alpha \"fool:divination\"").contains("Divination: Lvl 0"));
    }

    /** The guilds, their members and the player map are saved with the world and read back at start. */
    @Test
    void guildsSurviveARestart() {
        ServerPlayer ann = join("Ann");
        Host.run("/lotm guild create Alpha", "/lotm guild invite Alpha Ann", "/lotm guild ability add Alpha \"fool:air_bullet\" 2");
        DimensionDataStorage storage = Host.server().overworld().getDataStorage();
        // After the save and cache clear, and with the in-memory guilds emptied, the values
        // checked below can only come back from what was saved. They are read when
        // ServerStartedEvent is posted.
        storage.save();
        storage.clearCache();
        GuildManager.clearAllGuilds();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(Host.server()));
        Guild alpha = GuildManager.getGuild("Alpha");
        assertNotNull(alpha);
        // The member order, creator first, survives the reload.
        assertEquals(List.of("Dev", "Ann"), alpha.getMembers());
        assertEquals(2, alpha.getAbilityLevel("fool:air_bullet"));
        assertEquals("Alpha", guildOf(ann));
        assertEquals("Alpha", guildOf(Host.dev()));
    }

    /** Guild news reaches the online members and no one else. */
    @Test
    void broadcastsReachTheMembers() {
        ServerPlayer ann = join("Ann");
        join("Bob");
        join("Cy");
        Host.run("/lotm guild create Alpha", "/lotm guild invite Alpha Ann");
        // Ann's inbox is cleared so that lines from her own invite do not count. Only the news
        // about Bob is checked.
        inboxes.get(0).clear();
        Host.run("/lotm guild invite Alpha Bob");
        assertTrue(inboxes.get(0).contains(CommandJobsTest.tr("message.lotm.guild_invite_accepted", "Bob")), inboxes.get(0).toString());
        assertTrue(inboxes.get(1).contains(CommandJobsTest.tr("message.lotm.guild_invite_accepted", "Bob")));
        // Cy is online but in no guild and must receive nothing.
        assertTrue(inboxes.get(2).isEmpty(), "Cy is no member: " + inboxes.get(2));
        Host.run("/lotm guild kick Alpha Bob");
        assertTrue(inboxes.get(0).stream().anyMatch(s -> s.equals(CommandJobsTest.tr("message.lotm.guild_member_kicked", "Bob"))), inboxes.get(0).toString());
        // Kicking Bob leaves Ann's membership untouched.
        assertEquals("Alpha", guildOf(ann));
    }
}
