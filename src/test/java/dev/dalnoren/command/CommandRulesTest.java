/*
 * Runs /lotm commands with bad arguments, then checks both the refusal text and that Dev's
 * pathway, sequence, extras, uniqueness and inventory are unchanged. The range refusals come from
 * the integer argument bounds: set refuses a sequence above 9, demote a count above 10, and give a
 * sequence below 0.
 */
package dev.dalnoren.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** Argument errors of /lotm: a refused command names the fault and leaves every target as it was. */
class CommandRulesTest {

    @Test
    void outOfRangeSequenceIsRefusedBeforeAnyChange() {
        Host.reset();
        Host.run("/lotm set Dev fool 8");
        // All three commands go in one run, so the output must hold all three refusals.
        String out = Host.run("/lotm set Dev fool 10", "/lotm demote Dev 11", "/lotm give potion fool -1");
        assertTrue(out.contains("Integer must not be more than 9"), out);
        assertTrue(out.contains("Integer must not be more than 10"), out);
        assertTrue(out.contains("Integer must not be less than 0"), out);
        BeyonderData d = BeyonderManager.get(Host.dev());
        assertEquals("fool", d.pathwayId());
        assertEquals(8, d.sequence());
        // An empty inventory shows that the refused give handed out nothing.
        assertTrue(Host.dev().getInventory().isEmpty());
    }

    @Test
    void unknownPathwayOrGroupIsRefusedBeforeAnyChange() {
        Host.reset();
        Host.run("/lotm set Dev sun 9");
        String unknown = CommandJobsTest.tr("command.lotm.unknown_pathway");
        // Every command that takes a pathway or group name must answer with the same
        // unknown_pathway line.
        for (String line : new String[]{"/lotm set Dev nope 5", "/lotm switch Dev nope", "/lotm greatoldone Dev nope",
                "/lotm uniqueness grant Dev nope", "/lotm give brewingkit nope 9", "/lotm summon nope 9"}) {
            assertTrue(Host.run(line).contains(unknown), line);
        }
        BeyonderData d = BeyonderManager.get(Host.dev());
        assertEquals("sun", d.pathwayId());
        assertEquals(9, d.sequence());
        // The refused greatoldone added no extras.
        assertEquals(Set.of(), d.extraPathways());
        assertTrue(!d.hasUniqueness("nope"));
        assertTrue(Host.dev().getInventory().isEmpty());
    }
}
