/*
 * Exercises the far-door request by sending a FarDoorPayload with standard output captured, so
 * each refusal is checked by the text Dev is told. It then counts SpiritDoor entities near the
 * origin to see whether a door opened. The last test calls FarDoor's static cost, distance, range,
 * scatter and world helpers directly with fixed inputs. Each test begins from HookJobsTest.as or
 * Host.reset, so Dev's pathway, sequence and spirituality are set fresh.
 */
package dev.dalnoren.event;

import static dev.dalnoren.event.HookJobsTest.as;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import dev.dalnoren.Host;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.FarDoor;
import dev.dalnoren.ability.Params;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.network.FarDoorPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** FarDoor.request: every refusal branch, the price formula and the reach, scatter and world rules behind J72. */
class FarDoorRulesTest {

    /** Sends the screen's answer and returns what Dev was told. */
    static String ask(String dim, double x, double y, double z) {
        // The previous stream is kept so the finally block can restore it even if sending throws;
        // otherwise all later output would keep landing in this method's buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes everything printed during the send reach the buffer before toString
        // reads it.
        System.setOut(new PrintStream(out, true));
        try {
            PacketDistributor.sendToServer(new FarDoorPayload(dim, x, y, z));
        } finally {
            System.setOut(old);
        }
        // An empty string means nothing at all was printed while the payload was handled.
        return out.toString();
    }

    static int doors() {
        // Counts only doors inside a box reaching 48 blocks each way from the origin and 0 to 128
        // in height, in Dev's current level.
        return Host.dev().level().getEntitiesOfClass(SpiritDoor.class, new AABB(-48, 0, -48, 48, 128, 48)).size();
    }

    @Test
    void requestRefusesWhatTheDoorCannotReach() {
        Host.reset();
        // Host.reset has just run and as has not, so Dev holds no pathway here and the request
        // must print nothing.
        assertEquals("", ask("minecraft:overworld", 10, 64, 0), "a non-Beyonder is dropped without a word");
        as("door", 5);
        // Worlds visited by earlier tests (a /lotm visit) would be offered.
        Host.dev().getPersistentData().getCompound("PlayerPersisted").remove("lotm_visited_dims");
        assertTrue(ask("minecraft:overworld", Double.NaN, 64, 0).contains("Those coordinates are not valid"));
        assertTrue(ask("lotm:nowhere", 10, 64, 0).contains("You cannot open a door to that world"));
        assertTrue(ask("lotm:concealed_space", 10, 64, 0).contains("You cannot open a door to that world"), "never the pocket");
        assertTrue(ask("lotm:spirit_world", 10, 64, 0).contains("You cannot open a door to that world"), "an unvisited world below sequence 2");
        // Both a height of 5000 and an x of 1e9 are expected to draw the same out-of-world
        // refusal.
        assertTrue(ask("minecraft:overworld", 10, 5000, 0).contains("That place is outside the world"));
        assertTrue(ask("minecraft:overworld", 1e9, 64, 0).contains("That place is outside the world"));
        // Sequence 5 has a reach of 2000, as the third test asserts, and the message reports the
        // distance as a whole number of blocks.
        assertTrue(ask("minecraft:overworld", 2500.5, 64, 0.5).contains("Too far: 2500 blocks, your reach is 2000"));
        ServerPlayer dev = Host.dev();
        // With 1 spirituality the request is refused on price, which lets the message show the
        // exact price.
        BeyonderManager.get(dev).setSpirituality(1);
        // Same curve as FarDoor.cost at distance 30 (30.5 against Dev's spot): 30^0.7 ≈ 10.81, so
        // base ≈ 30 + 3.24 = 33.24.
        double base = 30 + 0.3 * Math.pow(30, 0.7);
        // The price is the curve times the ability's total cost multiplier, rounded to match the
        // whole number in the message.
        long price = Math.round(base * FarDoor.totalCost(dev, AbilityRegistry.get(FarDoor.ABILITY), 1.0));
        assertTrue(ask("minecraft:overworld", 30.5, 64, 0.5).contains("The door costs " + price + " spirituality; you have 1"));
        // Every refusal above must leave the area without a SpiritDoor.
        assertEquals(0, doors(), "no refusal opens a door");
        // At sequence 2 any world may be chosen, visited or not.
        as("door", 2);
        // anyDimension is true at sequence 2, so the unvisited spirit world passes the world
        // check; only that refusal is checked to be absent.
        assertFalse(ask("lotm:spirit_world", 10, 80, 0).contains("You cannot open a door to that world"));
    }

    @Test
    void requestChargesTheCurveAndRemembersExactSpots() {
        ServerPlayer dev = as("door", 5);
        // Clearing the remembered destinations makes recent hold exactly the one spot this test
        // opens.
        dev.getPersistentData().remove("lotm_recent_far");
        BeyonderData d = BeyonderManager.get(dev);
        float before = d.spirituality();
        // Priced before the door opens: opening it makes far_door a recent destination, which is cheaper next time.
        float mult = FarDoor.totalCost(dev, AbilityRegistry.get(FarDoor.ABILITY), 1.0);
        ask("minecraft:overworld", 30.5, 64, 0.5);
        double base = 30 + 0.3 * Math.pow(30, 0.7);
        // The spirituality spent must equal the curve at distance 30 times the multiplier read
        // before the cast, within 0.01.
        assertEquals(base * mult, before - d.spirituality(), 0.01);
        assertEquals(2, doors(), "a pair opens");
        assertEquals(1, FarDoor.recent(dev).size());
        // Refilled so the second request is not refused for lack of spirituality.
        Host.run("/lotm refill Dev");
        // This spot lies 0.2 from the first on both x and z, close enough to replace the first
        // entry rather than add a second.
        ask("minecraft:overworld", 30.7, 64, 0.7);
        assertEquals(1, FarDoor.recent(dev).size(), "a near-duplicate replaces the remembered spot");
    }

    @Test
    void priceReachScatterAndWorldsFollowTheSequence() {
        // Boots first: read before the mod has loaded, the ability registry would load once, for good, before the
        // mod has registered the effects it names.
        Host.reset();
        Params far = FarDoor.params(AbilityRegistry.get(FarDoor.ABILITY));
        // 1000^0.7 = 10^2.1 ≈ 125.89, so the curve is about 30 + 37.77 = 67.77.
        double curve = 30 + 0.3 * Math.pow(1000, 0.7);
        assertEquals(curve, FarDoor.cost(far, 1000, false, 1, 1), 1e-4);
        // Crossing worlds adds 25 per unit of the scale ratio: 25 × 8 = 200, about 267.77 in all.
        assertEquals(curve + 25 * 8, FarDoor.cost(far, 1000, true, 1, 8), 1e-4, "crossing the world costs by the scale ratio");
        assertEquals(curve + 25 * 8, FarDoor.cost(far, 1000, true, 8, 1), 1e-4, "whichever side is larger");
        // A distance at or below zero leaves only the flat 30.
        assertEquals(30, FarDoor.cost(far, -5, false, 1, 1), 1e-6, "a negative distance costs the base");
        assertEquals(100, FarDoor.distance(new net.minecraft.world.phys.Vec3(800, 64, 0), 1, new net.minecraft.world.phys.Vec3(200, 64, 0), 8), 1e-9,
                "coordinates compare after their scale");
        // Twenty blocks straight up count as 10.
        assertEquals(10, FarDoor.distance(net.minecraft.world.phys.Vec3.ZERO, 1, new net.minecraft.world.phys.Vec3(0, 20, 0), 1), 1e-9,
                "height counts half");
        // Reach grows from 2000 at sequence 5 to 50000 at sequence 3 and has no limit at sequence
        // 2.
        assertEquals(2000, FarDoor.range(far, 5));
        assertEquals(50000, FarDoor.range(far, 3));
        assertEquals(Double.POSITIVE_INFINITY, FarDoor.range(far, 2));
        // Scatter at sequence 5 over 2000 blocks is 20; at sequence 4 over 8000 it stops at the
        // cap of 16.
        assertEquals(20, FarDoor.scatter(far, 5, 2000), 1e-6);
        assertEquals(16, FarDoor.scatter(far, 4, 8000), 1e-6, "capped");
        assertEquals(0, FarDoor.scatter(far, 2, 8000), 1e-6, "no scatter table, no scatter");
        assertTrue(FarDoor.anyDimension(far, 2));
        assertFalse(FarDoor.anyDimension(far, 3));
    }
}
