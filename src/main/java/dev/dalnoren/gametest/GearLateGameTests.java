/*
 * Runs NeoForge game tests for the late-game gear, potion, rite and reward code inside the
 * "gametest_arena" template. Each test builds a mock server player with the shared beyonder
 * helper, calls straight into the mod's gear, beyonder, rite and reward classes, and asserts on
 * the result before calling succeed. The tests share no state, and each creates its own player.
 * Several switch the player to survival mode before checking that items get used up. The shrine
 * test is the only one that waits: its final check runs two ticks later through runAfterDelay.
 */
package dev.dalnoren.gametest;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.gear.BelieverShrineBlock;
import dev.dalnoren.gear.BelieverShrineBlockEntity;
import dev.dalnoren.gear.BossRewards;
import dev.dalnoren.gear.Gear;
import dev.dalnoren.gear.GearTier;
import dev.dalnoren.gear.ModGear;
import dev.dalnoren.gear.Regalia;
import dev.dalnoren.gear.Sockets;
import dev.dalnoren.item.InvocationRecipe;
import dev.dalnoren.item.SealedArtifactItem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Gameplay tests: the Sequence-1 gear, tinctures, the workbench tempering path,
 * recipe unlocks as gates, the shrine upgrades, and the rite kit — verified in a running world.
 */
@GameTestHolder("lotm")
@PrefixGameTestTemplate(false)
public final class GearLateGameTests {

    private GearLateGameTests() {
    }

    /**
     * Creates a mock player, centres it on the arena block at relative (8,1,8) by adding 0.5 to x
     * and z, and then sets its pathway and sequence through becomeSequence, so every test starts
     * from the same place.
     */
    private static ServerPlayer beyonder(GameTestHelper helper, String pathway, int seq) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        BlockPos p = helper.absolutePos(new BlockPos(8, 1, 8));
        player.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        BeyonderManager.becomeSequence(player, PathwayRegistry.get(pathway), seq, false);
        return player;
    }

    /** The grade-1 set only wakes at Sequence 1. */
    @GameTest(template = "gametest_arena")
    public static void voidglassWakesAtSequenceOne(GameTestHelper helper) {
        ServerPlayer player = beyonder(helper, "fool", 2);
        for (var e : ModGear.ARMOR.get(GearTier.VOIDGLASS).entrySet()) {
            player.setItemSlot(e.getKey().getSlot(), new ItemStack(e.getValue().get()));
        }
        // With all four voidglass pieces worn at Sequence 2, the reduction must be exactly zero,
        // because the set gives nothing below Sequence 1.
        helper.assertTrue(Gear.reduction(player) == 0.0f, "voidglass sleeps at Sequence 2");

        // The player is promoted while still wearing the set, so this checks that reduction and
        // fullSet are worked out from the current sequence and not from the sequence when the
        // pieces were put on.
        BeyonderManager.becomeSequence(player, PathwayRegistry.get("fool"), 1, false);
        float r = Gear.reduction(player);
        // The 0.001 tolerance allows for float rounding around the expected 0.55.
        helper.assertTrue(Math.abs(r - 0.55f) < 0.001, "four voidglass pieces should give 55%, got " + r);
        helper.assertTrue(Gear.fullSet(player) == GearTier.VOIDGLASS, "voidglass set awake");
        // Holds the total at or under the 0.60 ceiling even with a full awake set.
        helper.assertTrue(r <= 0.60f, "cap holds");
        helper.succeed();
    }

    /** Feeding a material into the workbench tempers it onto the result. */
    @GameTest(template = "gametest_arena")
    public static void workbenchTempersGear(GameTestHelper helper) {
        ServerPlayer player = beyonder(helper, "sun", 6);
        // The menu uses container id 1 and ContainerLevelAccess.NULL, so no workbench block is
        // needed in the world. As this test uses it, slot 0 is the result, slot 1 the gear and
        // slot 2 the material.
        dev.dalnoren.gear.RitualWorkbenchMenu menu =
                new dev.dalnoren.gear.RitualWorkbenchMenu(1, player.getInventory(), net.minecraft.world.inventory.ContainerLevelAccess.NULL);

        ItemStack helmet = new ItemStack(ModGear.ARMOR.get(GearTier.HELLSTEEL).get(ArmorItem.Type.HELMET).get());
        menu.getSlot(1).set(helmet);
        menu.getSlot(2).set(new ItemStack(ModGear.TIDEPEARL.get()));
        // The result in slot 0 is read only after slotsChanged, so the menu has built it from the
        // helmet and the tidepearl.
        menu.slotsChanged(menu.getSlot(1).container);

        ItemStack out = menu.getSlot(0).getItem();
        helper.assertTrue(out.is(helmet.getItem()) && "tidepearl".equals(Sockets.socket(out)),
                "helmet should come out with a tidepearl socket");

        // The socket counts for anyone wearing it.
        player.setItemSlot(ArmorItem.Type.HELMET.getSlot(), out.copy());
        // A copy of the output is worn, so the count comes from the equipped helmet: one socketed
        // piece gives exactly 1.
        helper.assertTrue(Sockets.count(player, "tidepearl") == 1, "socket counted on the wearer");
        helper.succeed();
    }

    /** The invocation only matches with the sigil it was built around. */
    @GameTest(template = "gametest_arena")
    public static void invocationNeedsMatchingSigil(GameTestHelper helper) {
        // The recipe is built directly and checked only through matches, so no recipe data has to
        // be loaded.
        InvocationRecipe recipe = new InvocationRecipe(CraftingBookCategory.MISC);
        ItemStack characteristic = dev.dalnoren.item.CharacteristicItem.create("tyrant", 2);
        ItemStack risk = new ItemStack(Items.NETHER_STAR);
        ItemStack relic = new ItemStack(Items.ECHO_SHARD);

        ServerLevel level = helper.getLevel();
        // The 2x2 grid is filled row by row: Tyrant Sequence 2 characteristic, nether star, echo
        // shard, then an empty fourth cell where the sigil would go.
        CraftingInput noSigil = CraftingInput.of(2, 2, List.of(characteristic, risk, relic, ItemStack.EMPTY));
        helper.assertFalse(recipe.matches(noSigil, level), "no sigil, no invocation");

        CraftingInput wrongSigil = CraftingInput.of(2, 2,
                List.of(characteristic, risk, relic, new ItemStack(ModGear.SIGILS.get("ember").get())));
        // An ember sigil in the fourth cell must still fail, so any sigil at all is not enough.
        helper.assertFalse(recipe.matches(wrongSigil, level), "the wrong sigil does not work");

        CraftingInput rightSigil = CraftingInput.of(2, 2,
                List.of(characteristic, risk, relic, new ItemStack(ModGear.SIGILS.get("tidal").get())));
        // Only the tidal sigil completes this characteristic's invocation.
        helper.assertTrue(recipe.matches(rightSigil, level), "the tidal sigil opens Ahab's invocation");
        helper.succeed();
    }

    /** Absorbing another pathway at Sequence 0 needs polished voidglass, which is used up. */
    @GameTest(template = "gametest_arena")
    public static void absorptionNeedsCatalyst(GameTestHelper helper) {
        ServerPlayer player = beyonder(helper, "fool", 0);
        player.setGameMode(GameType.SURVIVAL);
        BeyonderData d = BeyonderManager.get(player);
        // The player is granted the "error" uniqueness and loss of control is set to zero, so the
        // missing catalyst is the only thing that can block the drink.
        d.grantUniqueness("error");
        d.setLossOfControl(0.0f);

        // With no polished voidglass, the drink returns REJECTED and the pathway is not added.
        BeyonderManager.DrinkResult first = BeyonderManager.drinkPotion(player, "error", 0);
        helper.assertTrue(first == BeyonderManager.DrinkResult.REJECTED && !d.hasPathway("error"),
                "absorption waits for voidglass");

        player.getInventory().add(new ItemStack(ModGear.POLISHED_VOIDGLASS.get()));
        BeyonderManager.DrinkResult second = BeyonderManager.drinkPotion(player, "error", 0);
        helper.assertTrue(second == BeyonderManager.DrinkResult.ADVANCED && d.hasPathway("error"),
                "voidglass lets the absorption through, got " + second);
        // contains with a new stack checks that no polished voidglass is left after the successful
        // absorption.
        helper.assertFalse(player.getInventory().contains(new ItemStack(ModGear.POLISHED_VOIDGLASS.get())),
                "the catalyst is consumed");
        helper.succeed();
    }

    /** The authorities spend origin dust: with empty pockets they will not fire. */
    @GameTest(template = "gametest_arena")
    public static void authorityCostsOriginDust(GameTestHelper helper) {
        ServerPlayer player = beyonder(helper, "fool", 0);
        player.setGameMode(GameType.SURVIVAL);

        // Two extra pathways are absorbed before the authority list for "lord_of_mysteries" is
        // read and its first entry is cast.
        BeyonderManager.absorbPathway(player, PathwayRegistry.get("error"), false);
        BeyonderManager.absorbPathway(player, PathwayRegistry.get("door"), false);

        BeyonderData d = BeyonderManager.get(player);
        List<Ability> auth = dev.dalnoren.ability.AbilityRegistry.authorities("lord_of_mysteries");
        helper.assertFalse(auth.isEmpty(), "lord of mysteries has authorities");
        Ability a = auth.get(0);

        // Spirituality is topped up before each cast, so missing origin dust is the only thing
        // that can stop the first cast.
        d.setSpirituality(d.maxSpirituality());
        BeyonderManager.tryCast(player, a.id());
        // A cast that did not fire leaves the cooldown end at or before the current game time.
        helper.assertTrue(d.cooldownEnd(a.id()) <= helper.getLevel().getGameTime(),
                "no origin dust: the authority does not fire");

        // Two dust are given, so exactly one must remain after a single successful cast.
        player.getInventory().add(new ItemStack(ModGear.ORIGIN_DUST.get(), 2));
        d.setSpirituality(d.maxSpirituality());
        BeyonderManager.tryCast(player, a.id());
        helper.assertTrue(player.getInventory().countItem(ModGear.ORIGIN_DUST.get()) == 1,
                "one origin dust spent per authority");
        helper.succeed();
    }

    /** The top rites demand a tougher kit. */
    @GameTest(template = "gametest_arena")
    public static void kitsGateTheHighestRites(GameTestHelper helper) {
        // requiredKit maps sequence to kit grade: 2 gives 2, 1 gives 3 and 0 gives 4.
        helper.assertTrue(dev.dalnoren.gear.RiteMaterials.requiredKit(2) == 2
                && dev.dalnoren.gear.RiteMaterials.requiredKit(1) == 3
                && dev.dalnoren.gear.RiteMaterials.requiredKit(0) == 4, "kit gates 2/3/4 at Sequence 2/1/0");

        ServerPlayer player = beyonder(helper, "fool", 2);
        // Four ritual candles go at the corners of a square two blocks out from the player's spot
        // at (8,1,8).
        for (BlockPos p : List.of(new BlockPos(6, 1, 6), new BlockPos(10, 1, 6),
                new BlockPos(6, 1, 10), new BlockPos(10, 1, 10))) {
            helper.setBlock(p, dev.dalnoren.registry.ModBlocks.RITUAL_CANDLE.get());
        }
        player.getInventory().add(new ItemStack(ModGear.RELIC_BRONZE_THURIBLE.get()));
        // kitGrade is read from the inventory. The thurible gives 3, and adding the fogsalt circle
        // next to it gives 4.
        helper.assertTrue(dev.dalnoren.gear.RiteMaterials.kitGrade(player) == 3, "thurible is grade 3");
        player.getInventory().add(new ItemStack(ModGear.FOGSALT_CIRCLE.get()));
        helper.assertTrue(dev.dalnoren.gear.RiteMaterials.kitGrade(player) == 4, "fogsalt circle is grade 4");
        helper.succeed();
    }

    /** Feeding a shrine raises its tier, which changes its shelter factor. */
    @GameTest(template = "gametest_arena")
    public static void shrineUpgradesAndShelters(GameTestHelper helper) {
        BlockPos rel = new BlockPos(4, 1, 4);
        helper.setBlock(rel, ModGear.BELIEVER_SHRINE.get());
        ServerPlayer player = beyonder(helper, "fool", 2);
        player.setGameMode(GameType.SURVIVAL);
        // Two fogsalt and two relic bronze ingots go into the inventory, and a separate fogsalt
        // stack is then put in the main hand.
        player.getInventory().add(new ItemStack(ModGear.FOGSALT.get(), 2));
        player.getInventory().add(new ItemStack(ModGear.RELIC_BRONZE_INGOT.get(), 2));

        BlockPos abs = helper.absolutePos(rel);
        ItemStack salt = new ItemStack(ModGear.FOGSALT.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, salt);
        // The right-click is done by calling useItemOn on the block state, with a hit on the
        // centre of the top face of the shrine.
        helper.getLevel().getBlockState(abs).useItemOn(salt, helper.getLevel(), player,
                InteractionHand.MAIN_HAND, new net.minecraft.world.phys.BlockHitResult(
                        net.minecraft.world.phys.Vec3.atCenterOf(abs),
                        net.minecraft.core.Direction.UP, abs, false));

        // The new tier is read back from the TIER property of the block state at the same absolute
        // position.
        helper.assertTrue(helper.getLevel().getBlockState(abs).getValue(BelieverShrineBlock.TIER) == 2,
                "shrine should reach tier 2");

        // A villager next to the shrine gets the tier 2 shelter factor.
        Villager villager = helper.spawn(EntityType.VILLAGER, new BlockPos(5, 1, 5));
        // The check waits two ticks after the villager spawns at (5,1,5), next to the shrine at
        // (4,1,4), before reading its loss factor.
        helper.runAfterDelay(2, () -> {
            float f = BelieverShrineBlockEntity.lossFactor(villager);
            // The factor the villager gets is compared with the block's own static lossFactor for
            // tier 2.
            helper.assertTrue(Math.abs(f - BelieverShrineBlock.lossFactor(2)) < 0.0001,
                    "tier 2 shelter factor, got " + f);
            helper.succeed();
        });
    }

    /** Tincture doses fade with each dose, and astral dew shelters. */
    @GameTest(template = "gametest_arena")
    public static void tinctureDosesFade(GameTestHelper helper) {
        ServerPlayer player = beyonder(helper, "sun", 6);
        float first = dev.dalnoren.gear.Consumables.dose(player);
        float second = dev.dalnoren.gear.Consumables.dose(player);
        // Two doses in a row return 1.0 and then 0.5, so the second dose gives half.
        helper.assertTrue(first == 1.0f && second == 0.5f, "doses fade: " + first + ", " + second);

        dev.dalnoren.gear.Consumables.grant(player, "astral_shelter", 10);
        helper.assertTrue(dev.dalnoren.gear.Consumables.astralShelter(player), "astral dew shelters");
        helper.succeed();
    }

    /** Defeating a guardian pays everyone who fought it, exactly once. */
    @GameTest(template = "gametest_arena")
    public static void guardiansRewardContributorsOnce(GameTestHelper helper) {
        ServerPlayer fighter = beyonder(helper, "tyrant", 2);
        java.util.Map<UUID, Float> damage = new java.util.HashMap<>();
        // The fighter is credited with 900 damage, and a random UUID that is not in the level is
        // credited with 10. Only one rewarded player is expected.
        damage.put(fighter.getUUID(), 900f);
        damage.put(UUID.randomUUID(), 10f);

        int rewarded = BossRewards.reward(helper.getLevel(), "ahab", damage);
        helper.assertTrue(rewarded == 1, "one contributor rewarded, got " + rewarded);

        boolean gotRegalia = false;
        boolean gotSignature = false;
        // Scans the main inventory for the drowned tricorne and for a sealed artifact whose info
        // is tideline_anchor at grade 1.
        for (ItemStack s : fighter.getInventory().items) {
            gotRegalia |= s.is(Regalia.ITEMS.get("drowned_tricorne").get());
            ArtifactCatalog.ArtifactInfo info = SealedArtifactItem.info(s);
            gotSignature |= info != null && info.id().equals("tideline_anchor") && info.grade() == 1;
        }
        helper.assertTrue(gotRegalia && gotSignature, "tricorne and tide-line anchor given");

        // Rewarding the same player for the same guardian a second time must return zero.
        helper.assertTrue(BossRewards.reward(helper.getLevel(), "ahab", Map.of(fighter.getUUID(), 900f)) == 0,
                "only once per player");
        helper.succeed();
    }

    /**
     * Every catalogued artifact has an ability that casts without throwing. The wishing lamp and
     * creeping hunger are skipped.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 400)
    public static void everyArtifactAbilityCasts(GameTestHelper helper) {
        // The player is a Fool at Sequence 1, and a zombie with no free will stands four blocks
        // south as a target.
        ServerPlayer player = beyonder(helper, "fool", 1);
        // Give abilities something to hit.
        helper.spawnWithNoFreeWill(net.minecraft.world.entity.EntityType.ZOMBIE, new BlockPos(8, 1, 12));

        java.util.List<String> failures = new java.util.ArrayList<>();
        int cast = 0;
        // Each catalogue entry except the two skipped ids must have an ability registered as
        // "artifact:" plus its id. Each cast runs inside try/catch, so one failure is recorded and
        // the loop goes on.
        for (ArtifactCatalog.ArtifactInfo info : dev.dalnoren.data.ArtifactCatalog.all()) {
            if (info.id().equals("magic_wishing_lamp") || info.id().equals("creeping_hunger")) {
                continue;
            }
            if (dev.dalnoren.ability.AbilityRegistry.get("artifact:" + info.id()) == null) {
                failures.add(info.id() + ": no ability");
                continue;
            }
            try {
                SealedArtifactItem.castAbility(player, info);
                cast++;
            } catch (Exception e) {
                failures.add(info.id() + ": " + e);
            }
            // Keep the test character alive and composed between casts.
            BeyonderManager.get(player).setLossOfControl(0f);
            player.setHealth(player.getMaxHealth());
            BlockPos p = helper.absolutePos(new BlockPos(8, 1, 8));
            player.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        }
        // All failures are reported together in one fail message instead of stopping at the first.
        if (!failures.isEmpty()) {
            helper.fail(failures.size() + " artifact abilities failed: " + failures);
            return;
        }
        // Also requires at least 40 successful casts.
        helper.assertTrue(cast >= 40, "expected 40+ artifact abilities, cast " + cast);
        helper.succeed();
    }
}
