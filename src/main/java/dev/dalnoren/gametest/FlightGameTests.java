/*
 * Game tests that drive FlightManager and BeyonderManager directly on server-side players to check
 * when flight is granted, toggled, ended and kept. Each test builds a survival player with
 * survivor and sets a pathway sequence with become. It then calls FlightManager.toggle and tick by
 * hand and asserts on canFly, isFlying, the gravity attribute and health. Tests that need the
 * server to run first wait with runAfterDelay, and the timed ability test polls with succeedWhen.
 * Every test calls cleanup before it succeeds, undoing the beyonder and flight state and removing
 * the player.
 */
package dev.dalnoren.gametest;

import com.mojang.authlib.GameProfile;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.FlightManager;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.PathwayRegistry;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests the Door's innate flight and the Tyrant's short-lived flight
 * ability, plus the edge cases: no fall damage while able to fly, landing
 * when you touch the ground, flight across a respawn or a dimension change,
 * and spirituality never draining.
 */
@GameTestHolder("lotm")
@PrefixGameTestTemplate(false)
public final class FlightGameTests {

    private FlightGameTests() {}

    /**
     * Builds a real ServerPlayer with a random UUID rather than a mock, in survival mode, and
     * places it mid-air over relative block (8, 5, 8). Calling it twice, as two tests do, gives
     * two independent players at the same spot.
     */
    private static ServerPlayer survivor(GameTestHelper helper) {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "flight-test"), false);
        ServerPlayer p = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        // Registering the connection as a handler on an EmbeddedChannel gives it an active
        // in-memory channel, so placeNewPlayer can send packets without a socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        helper.getLevel().getServer().getPlayerList().placeNewPlayer(connection, p, cookie);
        p.setGameMode(GameType.SURVIVAL);
        BlockPos c = helper.absolutePos(new BlockPos(8, 5, 8));
        // The + 0.5 centres the player on the block in x and z, while y stays at the block's base.
        p.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
        // Cleared so that ground-dependent flight checks start from an airborne state.
        p.setOnGround(false);
        return p;
    }

    /**
     * The gating test calls this repeatedly on one player and expects each call's pathway and
     * sequence alone to decide canFly.
     */
    private static void become(ServerPlayer p, String pathway, int seq) {
        BeyonderManager.becomeSequence(p, PathwayRegistry.get(pathway), seq, false);
    }

    /**
     * Undoes survivor and become in this order: beyonder data, then FlightManager state, then
     * player-list removal and discard.
     */
    private static void cleanup(ServerPlayer p) {
        BeyonderManager.reset(p);
        FlightManager.forget(p);
        p.server.getPlayerList().remove(p);
        p.discard();
    }

    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_flight")
    public static void flightUnlockGating(GameTestHelper helper) {
        ServerPlayer p = survivor(helper);

        // A fresh survivor has no sequence, so canFly must start false.
        helper.assertTrue(!FlightManager.canFly(p), "Non-Beyonders cannot fly");

        // Door Sequence 4 has no flight yet.
        become(p, "door", 4);
        helper.assertTrue(!FlightManager.canFly(p), "Door Sequence 4: no flight yet");

        // Sequence 3 flies.
        become(p, "door", 3);
        // Door's flight data gives 3 as its threshold, and lower numbers are stronger, so 4 fails
        // while 3 and later 1 pass.
        helper.assertTrue(FlightManager.data("door").sequence() == 3 && FlightManager.canFly(p),
                "Door flies from Sequence 3");
        helper.assertTrue(!FlightManager.data("door").trail().isEmpty(),
                "Door has its starlight trail");
        become(p, "door", 1);
        helper.assertTrue(FlightManager.canFly(p), "Stronger sequences keep flight");

        // Tyrant has no innate flight at Sequence 5, but flies from Sequence 4.
        become(p, "tyrant", 5);
        helper.assertTrue(!FlightManager.canFly(p), "Tyrant Sequence 5: no innate flight");
        // Same player, new pathway: Tyrant's threshold is 4, so 5 fails and 4 passes.
        become(p, "tyrant", 4);
        helper.assertTrue(FlightManager.canFly(p), "Tyrant flies from Sequence 4");

        // Flying is weightless, and is never vanilla creative flight.
        FlightManager.toggle(p);
        // Flight is checked through gravity dropping to exactly 0.0, while the vanilla mayfly and
        // flying abilities both stay false.
        helper.assertTrue(FlightManager.isFlying(p)
                        && p.getAttributeValue(Attributes.GRAVITY) == 0.0,
                "Flying: weightless");
        helper.assertTrue(!p.getAbilities().mayfly && !p.getAbilities().flying,
                "Vanilla creative flight is never used");

        // Losing the sequence revokes it and lands the player.
        BeyonderManager.reset(p);
        // Only BeyonderManager.reset is called here, yet it must clear both canFly and isFlying
        // and bring gravity back above zero.
        helper.assertTrue(!FlightManager.canFly(p) && !FlightManager.isFlying(p),
                "Losing the sequence revokes flight and lands");
        helper.assertTrue(p.getAttributeValue(Attributes.GRAVITY) > 0.0, "Gravity restored");

        cleanup(p);
        helper.succeed();
    }

    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_flight")
    public static void flightToggleValidated(GameTestHelper helper) {
        ServerPlayer p = survivor(helper);

        // A toggle without the capability is refused by the server.
        become(p, "door", 4);
        // Sequence 4 is one step short of Door's threshold of 3, so the toggle must leave isFlying
        // false.
        FlightManager.toggle(p);
        helper.assertFalse(FlightManager.isFlying(p), "The server refuses a toggle without the capability");

        become(p, "door", 3);
        // Two toggles in a row switch flight on and then off.
        FlightManager.toggle(p);
        helper.assertTrue(FlightManager.isFlying(p), "Toggle on");
        FlightManager.toggle(p);
        helper.assertFalse(FlightManager.isFlying(p), "Toggle off");

        // Creative players keep vanilla flight and are left alone.
        ServerPlayer creative = helper.makeMockServerPlayerInLevel();
        // This mock player is treated as creative, and even at Door Sequence 3 the toggle must not
        // start mod flight for it.
        become(creative, "door", 3);
        FlightManager.toggle(creative);
        helper.assertFalse(FlightManager.isFlying(creative), "Creative players keep vanilla flight");

        cleanup(creative);
        cleanup(p);
        helper.succeed();
    }

    @GameTest(template = "gametest_arena", timeoutTicks = 120, batch = "lotm_flight")
    public static void flightIsFreeAndSurvivesCombat(GameTestHelper helper) {
        ServerPlayer p = survivor(helper);
        ServerPlayer foe = survivor(helper);
        become(p, "door", 3);
        BeyonderData d = BeyonderManager.get(p);
        FlightManager.toggle(p);
        // Spirituality is recorded after take-off, so the comparison measures only what happens
        // while flying.
        float spirit = d.spirituality();

        // The 70-tick wait fits inside the 120-tick timeout, leaving 50 ticks for the checks.
        helper.runAfterDelay(70L, () -> {
            // Forty extra manual ticks must not lower spirituality, and >= still allows it to
            // rise.
            for (int i = 0; i < 40; i++) FlightManager.tick(p);
            helper.assertTrue(d.spirituality() >= spirit,
                    "No spirituality drain: " + spirit + " -> " + d.spirituality());

            // Combat does not cancel flight and the hit lands for real.
            float hp = p.getHealth();
            // A 3.0 generic hit must lower health, so flight gives no damage immunity.
            p.hurt(p.damageSources().generic(), 3.0f);
            helper.assertTrue(p.getHealth() < hp, "The hit lands");
            // Attacking foe and then ticking once more must leave flight on.
            p.attack(foe);
            FlightManager.tick(p);
            helper.assertTrue(FlightManager.isFlying(p), "Combat never cancels flight");

            cleanup(foe);
            cleanup(p);
            helper.succeed();
        });
    }

    @GameTest(template = "gametest_arena", timeoutTicks = 120, batch = "lotm_flight")
    public static void flightNoFallDamage(GameTestHelper helper) {
        ServerPlayer control = survivor(helper);
        ServerPlayer p = survivor(helper);
        become(p, "door", 3);
        // Both players wait 70 ticks first; control has no sequence and serves as the baseline.
        helper.runAfterDelay(70L, () -> {
            // Control: a normal fall hurts.
            control.causeFallDamage(30.0f, 1.0f, control.damageSources().fall());
            helper.assertTrue(control.getHealth() < control.getMaxHealth(), "Control player takes fall damage");

            float hp = p.getHealth();
            // The same 30-block fall at multiplier 1.0 that hurt control must return false and
            // leave health unchanged; p never toggled flight, so canFly alone must prevent the
            // damage.
            boolean hurt = p.causeFallDamage(30.0f, 1.0f, p.damageSources().fall());
            helper.assertTrue(!hurt && p.getHealth() == hp, "No fall damage while able to fly");

            cleanup(control);
            cleanup(p);
            helper.succeed();
        });
    }

    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_flight")
    public static void flightLandsOnGround(GameTestHelper helper) {
        ServerPlayer p = survivor(helper);
        become(p, "door", 3);
        FlightManager.toggle(p);

        // Grounded right at take-off does not land...
        p.setOnGround(true);
        // Ground contact on the first tick after toggle is ignored, so the player stays flying.
        FlightManager.tick(p);
        helper.assertTrue(FlightManager.isFlying(p), "Ground contact right at take-off does not land");

        // ...but touching the ground a little later does, and keeps the
        // capability.
        helper.runAfterDelay(15L, () -> {
            // Fifteen ticks later the same contact ends flight, while canFly stays true because
            // landing clears only isFlying.
            p.setOnGround(true);
            FlightManager.tick(p);
            helper.assertFalse(FlightManager.isFlying(p), "Touching the ground ends flight");
            helper.assertTrue(FlightManager.canFly(p), "but keeps the capability");
            cleanup(p);
            helper.succeed();
        });
    }

    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_flight")
    public static void flightSurvivesRespawnAndDimensionChange(GameTestHelper helper) {
        ServerPlayer p = survivor(helper);
        become(p, "door", 3);
        FlightManager.toggle(p);

        // Flight carries across a dimension change; a respawn keeps the
        // capability but lands the player.
        ServerLevel nether = p.server.getLevel(Level.NETHER);
        // The level is looked up from the server, so the test checks it is present before building
        // the transition.
        helper.assertTrue(nether != null, "Nether exists");
        // The transition puts the player at (0.5, 100, 0.5) with zero velocity and rotation, and
        // DO_NOTHING runs no action on arrival; the returned entity is the one checked.
        ServerPlayer moved = (ServerPlayer) p.changeDimension(new DimensionTransition(
                nether, new Vec3(0.5, 100.0, 0.5), Vec3.ZERO, 0.0f, 0.0f,
                DimensionTransition.DO_NOTHING));
        helper.assertTrue(moved != null && moved.level() == nether
                        && FlightManager.canFly(moved) && FlightManager.isFlying(moved),
                "Still flying across a dimension change");

        // Respawn yields a new ServerPlayer object, so the capability must be re-granted to it,
        // while flying is off and gravity is positive again.
        ServerPlayer respawned = p.server.getPlayerList().respawn(moved, false, Entity.RemovalReason.KILLED);
        helper.assertTrue(respawned != moved && FlightManager.canFly(respawned),
                "Capability re-granted on respawn");
        helper.assertTrue(!FlightManager.isFlying(respawned)
                        && respawned.getAttributeValue(Attributes.GRAVITY) > 0.0,
                "Respawning lands");

        // Cleanup runs on respawned, the player object that now stands for this player.
        cleanup(respawned);
        helper.succeed();
    }

    @GameTest(template = "gametest_arena", timeoutTicks = 400, batch = "lotm_flight")
    public static void shortFlightIsTimed(GameTestHelper helper) {
        ServerPlayer p = survivor(helper);
        // Tyrant's innate threshold is Sequence 4, so at 6 only the ability can give flight.
        become(p, "tyrant", 6); // no innate flight
        helper.assertFalse(FlightManager.canFly(p), "No innate flight at Tyrant Sequence 6");

        BeyonderData d = BeyonderManager.get(p);
        // The ability is looked up by id against this player's data, and its effect must be the
        // flight effect.
        Ability a = AbilityRegistry.get("tyrant:short_flight", d);
        helper.assertTrue(a != null && "flight".equals(a.effectName()), "short_flight is a flight ability");
        // Builds the cast context from the player, data and ability, with null as the final
        // argument in this test.
        AbilityContext ctx = BeyonderManager.context(p, d, a, null);

        // A successful cast must grant canFly and start flight at once, without calling toggle.
        helper.assertTrue(a.effect().cast(ctx), "short_flight casts");
        helper.assertTrue(FlightManager.canFly(p) && FlightManager.isFlying(p), "short_flight takes off");

        // Once its duration has run out the player is back on foot.
        helper.succeedWhen(() -> {
            // succeedWhen reruns this lambda every tick until it passes or the 400-tick timeout
            // expires. Each run ticks FlightManager once more so the flight timer advances, and
            // cleanup runs only after both flags are false.
            FlightManager.tick(p);
            helper.assertFalse(FlightManager.canFly(p) || FlightManager.isFlying(p),
                    "short_flight ends after its duration");
            cleanup(p);
        });
    }
}
