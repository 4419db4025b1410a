/*
 * The realm dimensions, domain seal and lock, site location, star chart, waygate sigil and slate
 * altar are checked mostly through the text Host.run returns and through the dimension the player
 * ends up in. Tests that leave the overworld send the player back with "/lotm visit home" before
 * they end. The terrain test calls LotmTerrain.naturalTop directly, without a world, to check its
 * distance arithmetic far from the origin.
 */
package dev.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModItems;
import dev.dalnoren.unique.ModUnique;
import dev.dalnoren.unique.UniqueRecords;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Realms, domains, sites, star chart, waygates and world uniques (J103-J105, J116-J118), and the terrain's distance math. */
class WorldJobsTest {

    @AfterEach
    void tidy() {
        Host.tidy();
    }

    @Test
    void j116_realmDimensionsExistWithTheirTerrain() {
        Fixture.fresh();
        // Every key in LotmDimensions.ALL must have a loaded level, and every one except POCKET
        // must be generated by LotmChunkGenerator.
        for (var key : LotmDimensions.ALL) {
            ServerLevel level = Host.server().getLevel(key);
            assertTrue(level != null, key.toString());
            if (key.equals(LotmDimensions.POCKET)) continue;
            assertInstanceOf(LotmChunkGenerator.class, level.getChunkSource().getGenerator(), key.toString());
        }
        Host.run("/lotm visit underworld");
        ServerPlayer dev = Host.dev();
        assertEquals(LotmDimensions.UNDERWORLD, dev.level().dimension());
        // He stands on the hall floor the generator laid.
        assertFalse(dev.level().getBlockState(dev.blockPosition().below()).isAir());
        Host.run("/lotm visit home");
    }

    /** Far out (past about 46,000 blocks) the squared distance does not wrap, so the wastes are not the hall. */
    @Test
    void terrainDistanceDoesNotOverflowFarOut() {
        boolean wobbles = false;
        // Sixty-four columns at x from 40000 to 40063 and z 40000 are scanned; there the squared
        // distance is 40000² + 40000² = 3,200,000,000, past Integer.MAX_VALUE of 2,147,483,647, so
        // at least one top differing from 64 shows the wastes rather than the flat hall.
        for (int x = 40_000; x < 40_064; x++) wobbles |= LotmTerrain.naturalTop(LotmTerrain.Style.UNDERWORLD, x, 40_000) != 64;
        assertTrue(wobbles);
        // At (3, 4) the distance from the origin is 5, well inside the hall, whose top is 64.
        assertEquals(64, LotmTerrain.naturalTop(LotmTerrain.Style.UNDERWORLD, 3, 4));
    }

    @Test
    void j117_domainSealsAndLocksReportedAndOperatorsStillPass() {
        Fixture.fresh();
        // Host.run returns the commands' output text, so the status line must report the spirit
        // domain as sealed after the seal command.
        assertTrue(Host.run("/lotm domain spirit seal", "/lotm domain status").contains("spirit=sealed"));
        Host.run("/lotm visit spirit");
        // Even with the domain sealed, the visit still lands the player in the Spirit World.
        assertEquals(LotmDimensions.SPIRIT, Host.dev().level().dimension());
        Host.run("/lotm visit home");
        assertTrue(Host.run("/lotm domain spirit unseal", "/lotm domain status").contains("spirit=open"));
        Host.run("/lotm visit fog");
        assertTrue(Host.run("/lotm domain fog lock").contains("0"));
        // Locking the fog leaves the player who is already inside where he is.
        assertEquals(LotmDimensions.GRAY_FOG, Host.dev().level().dimension());
        Host.run("/lotm domain fog unlock", "/lotm visit home");
    }

    @Test
    void j118_sitesAreLocatedOnTheRealmGridAndAtFixedPositions() {
        Fixture.fresh();
        Host.run("/lotm visit spirit");
        assertTrue(Host.run("/lotm locate any").contains("Drowned Flagship"));
        // No camp exists in the Spirit World, so the reply must contain "no" in any case.
        assertTrue(Host.run("/lotm locate camp").toLowerCase().contains("no"));
        Host.run("/lotm visit fog");
        // The palace has a fixed position, printed with "~" in place of its height.
        assertTrue(Host.run("/lotm locate gray_fog_palace").contains("[-20, ~, -44]"));
        Host.run("/lotm visit home");
    }

    @Test
    void j103_starChartPointsToTheNearestSiteOfItsTier() {
        ServerPlayer dev = Fixture.fresh();
        Host.run("/lotm visit spirit");
        dev = Host.dev();
        Fixture.hold(dev, 0, new ItemStack(ModItems.STAR_CHART.get()));
        assertTrue(Host.run("use").contains("Drowned Flagship"));
        // Sneaking turns the chart to camps, and there is no camp in the Spirit World.
        Host.run("key sneak down", "tick 40", "use", "key sneak up");
        assertEquals(1, dev.getMainHandItem().get(ModComponents.CHART_TIER.get()));
        assertFalse(Host.run("tick 40", "use").contains("Drowned Flagship"));
        Host.run("/lotm visit home");
    }

    @Test
    void j105_waygateTravelsToItsRealm() {
        ServerPlayer dev = Fixture.fresh();
        Fixture.hold(dev, 0, new ItemStack(ModItems.FORSAKEN_SIGIL.get()));
        Host.run("use");
        assertEquals(LotmDimensions.FORSAKEN, Host.dev().level().dimension());
        Host.run("/lotm visit home");
        assertEquals(Level.OVERWORLD, Host.dev().level().dimension());
    }

    @Test
    void j104_slateAltarIssuesTheOneSlateWhichRevealsTheNextFormula() {
        ServerPlayer dev = Fixture.fresh();
        // The slate's record is marked as not out, so the altar will issue it again in this test.
        UniqueRecords.get(Host.server()).entry(ModUnique.SLATE_ID).out = false;
        BlockPos at = new BlockPos(2, 64, 0);
        dev.level().setBlock(at, ModUnique.SLATE_ALTAR.get().defaultBlockState(), 3);
        Host.run("useon 2 64 0");
        ItemStack slate = dev.getInventory().getItem(0);
        assertTrue(slate.is(ModUnique.BLASPHEMY_SLATE.get()));
        // A second use from the empty slot 1 must leave that slot empty, since only one slate can
        // be out.
        Host.run("hold 1", "useon 2 64 0");
        assertTrue(dev.getInventory().getItem(1).isEmpty());
        dev.level().removeBlock(at, false);
        Host.run("/lotm set Dev fool 7", "hold 0");
        // The lotm_slate_day entry is removed before the slate is used, so any value stored there
        // earlier plays no part in this use.
        dev.getPersistentData().remove("lotm_slate_day");
        Host.run("use");
        ItemStack formula = dev.getInventory().getItem(1);
        assertTrue(formula.is(ModItems.POTION_FORMULA.get()), formula.toString());
        // A player at sequence 7 receives the formula for sequence 6, the one that follows it.
        assertEquals(6, formula.get(ModComponents.SEQUENCE.get()).sequence());
        assertNotEquals(0, BeyonderManager.get(dev).sequence());
    }
}
