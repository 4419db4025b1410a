/*
 * Checks that ingredient sourcing data holds together: which creature drops each ingredient, the
 * rank bands for creatures and vanilla mobs, the drop roll's killer gate and pity counter, the
 * sentinel for each pathway group, and creature trophies. Most tests loop over CreatureCatalog or
 * PathwayRegistry, collect mismatches into a list and assert once with the whole list.
 * killerGateAndPity instead calls IngredientDrops.roll directly with a mock player and a seeded
 * random.
 */
package dev.dalnoren.gametest;

import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.IngredientDrops;
import dev.dalnoren.data.IngredientInfo;
import dev.dalnoren.data.IngredientSources;
import dev.dalnoren.gear.Sockets;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for where ingredients come from: creature drops and their bands, vanilla drops, the
 * killer gate and pity, sentinels and trophies.
 */
@GameTestHolder("lotm")
@PrefixGameTestTemplate(false)
public final class IngredientSourceGameTests {

    private IngredientSourceGameTests() {
    }

    /** The ingredient ranks a creature of a given sequence may drop. */
    private static java.util.Set<Integer> band(int seq) {
        // For example, Sequence 9 or higher gives {9,8}, 7 to 8 gives {8,7} and 5 to 6 gives
        // {6,5}. Below 5, ranks from seq-1 to seq+1 are kept only where they fall in 2 to 4:
        // Sequence 4 gives {3,4}, Sequence 3 gives {2,3,4}, Sequence 1 gives {2} and Sequence 0
        // gives an empty set.
        if (seq >= 9) return java.util.Set.of(9, 8);
        if (seq >= 7) return java.util.Set.of(8, 7);
        if (seq >= 5) return java.util.Set.of(6, 5);
        java.util.Set<Integer> out = new java.util.HashSet<>();
        for (int r = seq - 1; r <= seq + 1; r++) {
            if (r >= 2 && r <= 4) out.add(r);
        }
        return out;
    }

    /**
     * Every catalogued ingredient of rank 2 to 8 (except characteristics and uniquenesses) must
     * drop from a creature; rank 1 ingredients must come from a guardian.
     */
    @GameTest(template = "gametest_arena")
    public static void everyIngredientHasASource(GameTestHelper helper) {
        // Gathers every ingredient id that any creature drops, so the check below is a lookup in
        // one set.
        java.util.Set<String> byCreature = new java.util.HashSet<>();
        for (var c : dev.dalnoren.data.CreatureCatalog.all()) {
            c.drops().forEach(d -> byCreature.add(d.ingredient()));
        }
        java.util.List<String> missing = new java.util.ArrayList<>();
        for (IngredientInfo info : dev.dalnoren.data.PathwayRegistry.ingredients()) {
            // Ranks 2 to 8 must appear in a creature's drops unless the ingredient is a
            // characteristic or a uniqueness.
            if (info.rank() >= 2 && info.rank() <= 8 && info.icon() != IngredientInfo.Icon.CHARACTERISTIC
                    && info.icon() != IngredientInfo.Icon.UNIQUENESS && !byCreature.contains(info.id())) {
                missing.add(info.id() + " (rank " + info.rank() + ")");
            }
            IngredientSources.Kind kind = IngredientSources.kind(info);
            // Apart from that, any rank 1 ingredient must be classed as BOSS by IngredientSources,
            // whether or not a creature drops it.
            if (info.rank() == 1 && kind != IngredientSources.Kind.BOSS) {
                missing.add(info.id() + " should come from a guardian");
            }
        }
        helper.assertTrue(missing.isEmpty(), "ingredients without a creature source: " + missing);
        helper.succeed();
    }

    /** No creature drop may land outside its creature's band. */
    @GameTest(template = "gametest_arena")
    public static void dropsMatchTheCreature(GameTestHelper helper) {
        java.util.List<String> bad = new java.util.ArrayList<>();
        for (var c : dev.dalnoren.data.CreatureCatalog.all()) {
            for (var d : c.drops()) {
                var info = dev.dalnoren.data.PathwayRegistry.ingredient(d.ingredient());
                // An ingredient id the registry does not know counts as bad, as does a known rank
                // outside the creature's band.
                if (info == null || !band(c.sequence()).contains(info.rank())) {
                    bad.add(c.id() + " (Seq " + c.sequence() + ") -> " + d.ingredient()
                            + (info == null ? "" : " rank " + info.rank()));
                }
            }
            // Gray Fog creatures outside structures must not drop ingredients.
            if ("gray_fog".equals(c.dimension()) && !c.structureOnly() && !c.drops().isEmpty()) {
                // This Gray Fog rule applies only to creatures not limited to structures, and only
                // when they have at least one drop.
                bad.add(c.id() + " lives in the Gray Fog sanctuary but drops ingredients");
            }
        }
        helper.assertTrue(bad.isEmpty(), "drops off their creature's band: " + bad);
        helper.succeed();
    }

    /** Vanilla mobs only drop ingredients of rank 7 and 8. */
    @GameTest(template = "gametest_arena")
    public static void vanillaFadesOut(GameTestHelper helper) {
        // Loops over every registered entity type and checks each ingredient that vanillaDrops
        // returns for it.
        for (EntityType<?> type : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE) {
            for (IngredientSources.Drop d : IngredientSources.vanillaDrops(type)) {
                var info = dev.dalnoren.data.PathwayRegistry.ingredient(d.ingredient());
                // Each such drop must name a known ingredient of rank 7 or 8.
                helper.assertTrue(info != null && info.rank() >= 7 && info.rank() <= 8,
                        net.minecraft.world.entity.EntityType.getKey(type) + " drops "
                                + d.ingredient() + ", vanilla mobs stop at rank 7");
            }
        }
        // Vanilla bosses drop no ingredients.
        for (EntityType<?> boss : java.util.List.of(EntityType.WITHER, EntityType.ENDER_DRAGON,
                EntityType.WARDEN, EntityType.ELDER_GUARDIAN)) {
            // The four vanilla bosses listed must return an empty drop list.
            helper.assertTrue(IngredientSources.vanillaDrops(boss).isEmpty(),
                    net.minecraft.world.entity.EntityType.getKey(boss) + " should drop no ingredients");
        }
        helper.succeed();
    }

    /** A kill only drops ranks the killer can reach, and pity guarantees a drop. */
    @GameTest(template = "gametest_arena")
    public static void killerGateAndPity(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        BeyonderManager.becomeSequence(player, dev.dalnoren.data.PathwayRegistry.get("fool"), 9, false);

        // forPathway is called with a rank range of exactly 8 and then exactly 7, and the first
        // Fool ingredient from each is used.
        var r8 = IngredientSources.forPathway("fool", 8, 8);
        var r7 = IngredientSources.forPathway("fool", 7, 7);
        IngredientInfo count8 = r8.get(0);
        IngredientInfo count7 = r7.get(0);

        // A fixed seed makes the random rolls the same on every run.
        RandomSource random = RandomSource.create(1);

        // Gated: a Seq 9 Beyonder cannot get rank 7 yet, however lucky the roll.
        helper.assertTrue(IngredientDrops.roll(player, count8, 1f, random, true), "a Seq 9 Beyonder gets rank 8");
        // Even with chance 1, the rank 7 roll fails, because a Sequence 9 killer can only reach
        // rank 8.
        helper.assertFalse(IngredientDrops.roll(player, count7, 1f, random, true), "a Seq 9 Beyonder does not get rank 7 yet");

        // Without a player killer nothing drops.
        helper.assertFalse(IngredientDrops.roll(null, count8, 1f, random, true), "no player, no ingredient");
        // Pity: after enough dry kills a drop is guaranteed.
        int n = IngredientSources.pity();
        // For n from pity(), kills 1 to n-1 roll with chance 0 and must all fail; kill n must then
        // drop. The final true argument is what lets these rolls count toward pity.
        for (int i = 1; i < n; i++) {
            helper.assertFalse(IngredientDrops.roll(player, count8, 0f, random, true), "no drop before the pity count (kill " + i + ")");
        }
        helper.assertTrue(IngredientDrops.roll(player, count8, 0f, random, true), "kill " + n + " is guaranteed");
        // And the counter resets.
        helper.assertFalse(IngredientDrops.roll(player, count8, 0f, random, true), "the counter resets after a drop");
        // Right after the reset, one roll with the last argument false must also fail.
        helper.assertFalse(IngredientDrops.roll(player, count8, 0f, random, false), "vanilla rolls never build pity");

        // A stronger Beyonder still gets lower-rank ingredients.
        BeyonderManager.becomeSequence(player, dev.dalnoren.data.PathwayRegistry.get("fool"), 3, false);
        // After promotion to Sequence 3, the same rank 7 ingredient that was blocked before now
        // drops at chance 1.
        helper.assertTrue(IngredientDrops.roll(player, count7, 1f, random, true), "a strong Beyonder can farm easier ingredients for others");
        helper.succeed();
    }

    /** Every pathway group has exactly one structure-locked Seq 2 sentinel dropping its rank-2 ingredients. */
    @GameTest(template = "gametest_arena")
    public static void sentinels(GameTestHelper helper) {
        java.util.Set<String> groups = new java.util.HashSet<>();
        for (var c : dev.dalnoren.data.CreatureCatalog.all()) {
            if (!c.hasTrait("sentinel")) continue;
            // The group name is read from the sentinel trait's "group" field.
            String g = dev.dalnoren.entity.creature.JsonHelper.str(c.trait("sentinel"), "group", "");
            helper.assertTrue(c.sequence() == 2 && c.structureOnly(),
                    c.id() + " should be a structure-locked Seq 2 elite");
            // Set.add returns false for a group already seen, so a second sentinel in the same
            // group fails here.
            helper.assertTrue(groups.add(g), "two sentinels for " + g);
            // Its drop covers the group's own rank-2 items.
            for (String pw : dev.dalnoren.data.PathwayRegistry.group(g)) {
                // For each pathway in the group, every rank 2 ingredient except characteristics
                // must appear in this sentinel's drops.
                for (IngredientInfo info : IngredientSources.forPathway(pw, 2, 2)) {
                    if (info.icon() == IngredientInfo.Icon.CHARACTERISTIC) continue;
                    helper.assertTrue(c.drops().stream().anyMatch(d -> d.ingredient().equals(info.id())),
                            c.id() + " should drop " + info.id());
                }
            }
        }
        // The groups with sentinels must equal the registry's group names exactly, so both a
        // missing group and an extra one fail.
        helper.assertTrue(groups.equals(dev.dalnoren.data.PathwayRegistry.groupNames().keySet()),
                "every group needs a sentinel, got " + groups);
        helper.succeed();
    }

    /** Creature trophies are registered items that work as socket materials. */
    @GameTest(template = "gametest_arena")
    public static void trophies(GameTestHelper helper) {
        int n = 0;
        for (var c : dev.dalnoren.data.CreatureCatalog.all()) {
            if (!c.hasTrait("trophy")) continue;
            // The trophy item id is read from the trophy trait's "item" field.
            String id = dev.dalnoren.entity.creature.JsonHelper.str(c.trait("trophy"), "item", "");
            var item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .get(net.minecraft.resources.ResourceLocation.parse(id));
            // The item registry gives back air for an id it does not hold, so comparing with AIR
            // checks that the trophy is registered.
            helper.assertTrue(item != net.minecraft.world.item.Items.AIR, c.id() + " trophy " + id + " is not registered");
            // materialOf must give a non-null result for a stack of the trophy, so it can be used
            // as a socket material.
            helper.assertTrue(Sockets.materialOf(new net.minecraft.world.item.ItemStack(item)) != null,
                    c.id() + " trophy " + id + " is not a socket material");
            n++;
        }
        // Only trophy-bearing creatures are counted, and at least three are required.
        helper.assertTrue(n >= 3, "expected trophies on the sea serpent, frost dragon and giant, found " + n);
        helper.succeed();
    }
}
