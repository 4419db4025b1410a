/*
 * Exercises the mod's Beyonder system inside a live test level, where each static test builds its
 * own mock player or spawned entities in the arena template. Each test drives progression,
 * abilities, commands, items or registries directly and checks the results with helper assertions.
 * Tests share no state; every one creates what it needs and discards or ignores it afterwards. A
 * failed helper assertion throws and ends that test at once, so later checks in a method rely on
 * the earlier steps having passed. Most tests succeed at the end of their checks, while the
 * ability smoke test and the rogue fight defer success to later ticks.
 */
package dev.dalnoren.gametest;

import dev.dalnoren.LotmMod;
import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.beyonder.AbilityBar;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for abilities, Beyonder progression, dimensions, creatures, structures and rites.
 */
@GameTestHolder("lotm")
@PrefixGameTestTemplate(false)
public final class AbilityGameTests {

    private AbilityGameTests() {}

    /** The big one: walks EVERY ability, grants its exact pathway and sequence, and
        casts it at a dummy. Any exception anywhere fails the test. */
    @GameTest(template = "gametest_arena", timeoutTicks = 400, batch = "lotm_every_ability")
    public static void everyAbilityCasts(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Arena coordinates are relative to the test structure, so (8, 1, 8) is converted to world
        // coordinates; the player returns here, centred by the +0.5 offsets, after every ability.
        BlockPos c = helper.absolutePos(new BlockPos(8, 1, 8));
        player.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);

        // Failures are collected rather than thrown so one run reports every broken ability
        // instead of stopping at the first.
        List<String> failures = new ArrayList<>();
        int casts = 0;
        for (Pathway pathway : PathwayRegistry.all()) {
            // Each pathway's abilities are expanded into their stages and flattened, so every
            // stage is granted and cast as its own entry.
            for (Ability a : AbilityRegistry.forPathway(pathway.id()).stream()
                    .flatMap(b -> AbilityRegistry.stages(b).stream()).toList()) {
                // A fresh zombie with no AI spawns at (8, 1, 11), three blocks along z, for each
                // ability, so a target killed or moved by one ability never affects the next.
                net.minecraft.world.entity.monster.Zombie target =
                        helper.spawnWithNoFreeWill(net.minecraft.world.entity.EntityType.ZOMBIE,
                                new BlockPos(8, 1, 11));
                // The player faces the zombie's eyes so abilities that depend on the look
                // direction have the target in front of them.
                player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                        target.getEyePosition());
                try {
                    // The player is re-granted the ability's own pathway and sequence each
                    // iteration, so the sequence moves up and down across the loop; passives are
                    // reapplied to match the new state.
                    BeyonderManager.becomeSequence(player, pathway, a.sequence(), false);
                    BeyonderManager.applyPassives(player);
                    // Non-castable abilities still go through becomeSequence and applyPassives,
                    // which catches exceptions there, but they add nothing to casts.
                    if (a.isCastable()) {
                        BeyonderData d = BeyonderManager.get(player);
                        // Abilities without variants get a one-element list holding null, so the
                        // loop runs once and effectFor receives null.
                        List<String> variants = a.hasVariants()
                                ? a.variants() : Collections.singletonList(null);
                        for (String variant : variants) {
                            // The manager's context supplies level, caster sequence and power; a
                            // new AbilityContext copies those and adds the current variant.
                            var base = BeyonderManager.context(player, d, a, target);
                            AbilityContext ctx = new AbilityContext(base.level, player, a,
                                    base.casterSequence, base.power, target, variant);
                            // Toggles run on, one tick, then off, in that order, so no toggle is
                            // left active when the next ability starts; each variant counts as one
                            // cast either way.
                            if (a.isToggle()) {
                                a.effectFor(variant).toggleOn(ctx);
                                a.effectFor(variant).toggleTick(ctx);
                                a.effectFor(variant).toggleOff(ctx);
                            } else {
                                a.effectFor(variant).cast(ctx);
                            }
                            casts++;
                        }

                        // Mobs use the same effects — exercise the beyonder-entity path too.
                        if (a.effect().usableByMobs()) {
                            RogueBeyonderEntity rogue = helper.spawnWithNoFreeWill(
                                    ModEntities.ROGUE_BEYONDER.get(), new BlockPos(5, 1, 8));
                            rogue.setBeyonder(pathway.id(), Math.max(a.sequence(), 1));
                            rogue.setTarget(target);
                            a.effect().cast(new AbilityContext(helper.getLevel(), rogue, a,
                                    Math.max(a.sequence(), 1),
                                    dev.dalnoren.beyonder.BeyonderStats.power(a.sequence(), Math.max(a.sequence(), 1)),
                                    target));
                            // The rogue is discarded straight after its cast so spawned entities
                            // do not pile up over the loop.
                            rogue.discard();
                            casts++;
                        }
                    }
                } catch (Exception ex) {
                    // Only Exception is caught; the ability id and stack trace are logged and the
                    // loop moves on, while an Error would escape and end the test.
                    LotmMod.LOGGER.error("Ability {} threw", a.id(), ex);
                    failures.add(a.id() + ": " + ex);
                }
                // Cleanup runs whether the cast succeeded or threw: the target goes, health is
                // refilled, effects and fire are cleared and the player is moved home, so damage
                // or knockback from one ability cannot leak into the next.
                target.discard();
                player.setHealth(player.getMaxHealth());
                player.removeAllEffects();
                player.clearFire();
                player.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
            }
        }
        // Once every ability has run, the player's Beyonder state is reset, whatever
        // AbilityTracker holds for its UUID is cancelled, and the mock player is removed.
        BeyonderManager.reset(player);
        dev.dalnoren.ability.AbilityTracker.cancelOwner(player.getUUID());
        player.discard();

        LotmMod.LOGGER.info("Ability smoke test: {} casts, {} failures", casts, failures.size());
        // The failure message carries the full count but at most ten entries joined by "; ": with
        // 13 failures it names the first 10.
        if (!failures.isEmpty()) {
            helper.fail(failures.size() + " abilities threw: "
                    + String.join("; ", failures.subList(0, Math.min(10, failures.size()))));
            return;
        }
        // Success waits 200 ticks so effects that play out after their cast still run inside the
        // test; the loop itself finishes within one tick, so this fits the 400-tick timeout.
        helper.runAfterDelay(200, helper::succeed);
    }

    /** Power scaling, hotbar refill, slot casting + cross-pathway safety, and reset. */
    @GameTest(template = "gametest_arena")
    public static void powerScalingAndHotbar(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        Pathway sun = PathwayRegistry.get("sun");
        // The sun pathway at Sequence 9 is the starting point; the later checks walk it to
        // Sequence 4, then 0, then reset.
        BeyonderManager.becomeSequence(player, sun, 9, false);
        BeyonderData d = BeyonderManager.get(player);

        double seq9Health = player.getMaxHealth();
        // At least 26 max health is expected, above the vanilla 20 that reset must restore at the
        // end.
        helper.assertTrue(seq9Health >= 26.0,
                "Sequence 9 should have at least 26 max health, got " + seq9Health);

        // The hotbar is a list of ability ids where an empty string marks an unbound slot; its
        // size must stay 40 whatever is bound.
        List<String> bound = d.hotbar().stream().filter(id -> !id.isEmpty()).toList();
        helper.assertTrue(!bound.isEmpty(), "becoming a Beyonder should fill the hotbar");
        helper.assertTrue(d.hotbar().size() == 40, "hotbar size should be fixed");
        for (String id : bound) {
            // Every bound id must resolve to an ability that castable returns for the player's
            // current pathway and sequence.
            helper.assertTrue(BeyonderManager.castable(player)
                            .contains(AbilityRegistry.get(id)), id + " in hotbar is not castable");
        }

        // Casting a slot runs that ability.
        String first = d.hotbarSlot(0);
        BeyonderManager.castSlot(player, 0);
        // The cast is confirmed indirectly: the slot's ability either has a cooldown ending after
        // the current game time or is now toggled on.
        helper.assertTrue(d.cooldownEnd(first) > helper.getLevel().getGameTime() || d.isToggled(first),
                "casting slot 1 should use " + first);

        // Assigning takes only real abilities of this pathway/sequence, and moves are clean.
        Ability foreign = AbilityRegistry.forPathway("fool").stream()
                .filter(Ability::isCastable).findFirst().orElseThrow();
        // The first castable fool ability is offered to slot 4; the assignment must be refused, so
        // slot 4 never holds the foreign id.
        BeyonderManager.assignSlot(player, 4, foreign.id());
        helper.assertFalse(d.hotbarSlot(4).equals(foreign.id()),
                "abilities of other pathways must not be assignable");

        // other is the index AbilityBar.slot(1, 1) returns; binding first there must also empty
        // slot 0, so one ability is bound in at most one slot.
        int other = AbilityBar.slot(1, 1);
        BeyonderManager.assignSlot(player, other, first);
        helper.assertTrue(d.hotbarSlot(other).equals(first) && !d.hotbarSlot(0).equals(first),
                "re-assigning should move the ability");
        // Assigning the empty id is how a slot is cleared.
        BeyonderManager.assignSlot(player, other, "");
        helper.assertTrue(d.hotbarSlot(other).isEmpty(), "empty id should clear a slot");

        // Slots hidden by the layout stay unbound.
        for (int i = 0; i < 40; i++) {
            // A bound slot must be one AbilityBar.usable accepts, so hidden slots stay empty after
            // becoming a Beyonder and after the moves above.
            helper.assertTrue(d.hotbarSlot(i).isEmpty() || AbilityBar.usable(i),
                    "slot " + i + " is bound but hidden by the layout");
        }

        // A demigod has huge health and is never hungry.
        BeyonderManager.becomeSequence(player, sun, 4, false);
        helper.assertTrue(player.getMaxHealth() >= 80.0f,
                "demigods should have at least 80 max health, got " + player.getMaxHealth());
        // Food 3 and health 10 are set before a single transcendence call, which must bring food
        // to 20 and raise health above 10.
        player.getFoodData().setFoodLevel(3);
        player.setHealth(10.0f);
        BeyonderManager.transcendence(player, d);
        helper.assertTrue(player.getFoodData().getFoodLevel() == 20, "demigods should never be hungry");
        helper.assertTrue(player.getHealth() > 10.0f, "demigods should regenerate");

        // Sequence 0 is far stronger, and the hotbar cannot hold every ability the pathway has.
        BeyonderManager.becomeSequence(player, sun, 0, false);
        // At Sequence 0 max health must fall in 500..1024, and castable abilities must outnumber
        // AbilityBar.capacity().
        helper.assertTrue(player.getMaxHealth() >= 500.0f && player.getMaxHealth() <= 1024.0f,
                "Sequence 0 max health should be 500..1024, got " + player.getMaxHealth());
        helper.assertTrue(BeyonderManager.castable(player).size() > AbilityBar.capacity(),
                "the hotbar must not be able to hold a whole pathway");
        Ability a = AbilityRegistry.forPathway("sun").stream()
                .filter(x -> x.sequence() == 9 && x.isCastable()).findFirst().orElseThrow();
        // A sun Sequence 9 ability scaled from 10 with no target must reach at least 240, that is
        // 24 times the base amount.
        float low = BeyonderManager.context(player, d, a, null).scaled(10);
        helper.assertTrue(low >= 24.0f * 10, "Sequence 0 should hit far harder, got " + low);

        BeyonderManager.reset(player);
        // Reset must empty every slot and bring max health back to exactly 20.
        helper.assertTrue(d.hotbar().stream().allMatch(String::isEmpty), "reset should clear the hotbar");
        helper.assertTrue(player.getMaxHealth() == 20.0f, "reset should restore vanilla health");
        helper.succeed();
    }

    /** Every dimension's world generates and its arrival point is solid ground with
        head room and a way home. */
    @GameTest(template = "gametest_arena")
    public static void dimensionsHaveSolidArrivals(GameTestHelper helper) {
        net.minecraft.core.RegistryAccess access = helper.getLevel().registryAccess();
        // The lotm:terrain chunk generator must be registered before any dimension's terrain is
        // checked.
        helper.assertTrue(access.registryOrThrow(net.minecraft.core.registries.Registries.CHUNK_GENERATOR)
                        .containsKey(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                "lotm", "terrain")),
                "terrain generator did not register");
        for (net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension
                : dev.dalnoren.world.LotmDimensions.ALL) {
            // Each dimension in LotmDimensions.ALL needs a dimension type under the same id as its
            // level key.
            helper.assertTrue(access.registryOrThrow(net.minecraft.core.registries.Registries.DIMENSION_TYPE)
                            .containsKey(dimension.location()),
                    dimension.location() + " dimension type did not load");
            dev.dalnoren.world.LotmTerrain.Style style = dev.dalnoren.world.LotmDimensions.style(dimension);
            // topSolid gives the highest solid height for the style at x 0, z 0, and it must be
            // above 0.
            int floor = dev.dalnoren.world.LotmTerrain.topSolid(style, 0, 0);
            helper.assertTrue(floor > 0, style + " origin has no floor");
            net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> biomes =
                    access.registryOrThrow(net.minecraft.core.registries.Registries.BIOME);
            // A standalone ProtoChunk at chunk (0, 0), using the level's biome registry and no
            // blending data, is filled with the style's terrain outside real world generation.
            net.minecraft.world.level.chunk.ProtoChunk chunk = new net.minecraft.world.level.chunk.ProtoChunk(
                    new net.minecraft.world.level.ChunkPos(0, 0),
                    net.minecraft.world.level.chunk.UpgradeData.EMPTY, helper.getLevel(), biomes, null);
            dev.dalnoren.world.LotmTerrain.fill(chunk, style);
            // With a floor at, say, 64, the checks expect a solid block at (0, 64, 0), air at (0,
            // 65, 0) and a wayhome block at (3, 65, 0), three blocks along x at head height.
            helper.assertFalse(chunk.getBlockState(new net.minecraft.core.BlockPos(0, floor, 0)).isAir(),
                    style + " floor block is air");
            helper.assertTrue(chunk.getBlockState(new net.minecraft.core.BlockPos(0, floor + 1, 0)).isAir(),
                    style + " spawn space is blocked");
            helper.assertTrue(chunk.getBlockState(new net.minecraft.core.BlockPos(3, floor + 1, 0))
                            .is(dev.dalnoren.registry.ModBlocks.WAYHOME.get()),
                    style + " is missing its way home");
        }
        helper.succeed();
    }

    /** Admin cheats: no-risk mode, instant sequences, pathway change, digestion
        and cooldown management. */
    @GameTest(template = "gametest_arena")
    public static void adminCheatsSkipProgress(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        var server = helper.getLevel().getServer();
        // Commands run as the mock player, so @s resolves to it, and their chat output is
        // suppressed.
        var source = server.createCommandSourceStack()
                .withEntity(player).withSuppressedOutput();
        java.util.function.Consumer<String> run = cmd ->
                server.getCommands().performPrefixedCommand(source, cmd);

        // Turn on no-risk before drinking.
        run.accept("lotm norisk @s true");
        BeyonderManager.drinkPotion(player, "sun", 7);
        BeyonderData d = BeyonderManager.get(player);
        helper.assertTrue(d.isBeyonder() && d.sequence() == 7 && d.pathwayId().equals("sun"),
                "no-risk potion should grant Sequence 7");

        // Sequences count down: advance 2 takes 7 to 5, demote takes 5 to 6, and switch to fool
        // keeps 6.
        run.accept("lotm advance @s 2");
        helper.assertTrue(d.sequence() == 5, "advance 2 should reach Sequence 5, got " + d.sequence());
        run.accept("lotm demote @s");
        helper.assertTrue(d.sequence() == 6, "demote should return to Sequence 6");

        run.accept("lotm switch @s fool");
        helper.assertTrue(d.pathwayId().equals("fool") && d.sequence() == 6,
                "switch should keep the sequence");

        run.accept("lotm digest @s");
        // digest must bring digestion to at least 1.0.
        helper.assertTrue(d.digestion() >= 1.0f, "digest should fully digest");

        // Cooldown management.
        d.setCooldown("fool:test", helper.getLevel().getGameTime() + 1000L);
        run.accept("lotm cooldowns @s");
        helper.assertTrue(d.cooldowns().isEmpty(), "cooldowns should be cleared");

        // Back to mortal while keeping no-risk, then turn it off.
        run.accept("lotm demote @s 10");
        helper.assertTrue(!d.isBeyonder() && BeyonderManager.noRisk(player),
                "demoting past 9 resets but keeps no-risk");
        run.accept("lotm norisk @s false");
        helper.assertFalse(BeyonderManager.noRisk(player), "no-risk should be off");
        helper.succeed();
    }

    /** The Great Old Ones: absorbing pathways, group cheats, and how demotion
        interacts with them. */
    @GameTest(template = "gametest_arena")
    public static void greatOldOnes(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        var server = helper.getLevel().getServer();
        var source = server.createCommandSourceStack().withEntity(player).withSuppressedOutput();
        java.util.function.Consumer<String> run = cmd ->
                server.getCommands().performPrefixedCommand(source, cmd);

        // d is read once before becomeSequence, and every later check in this test reads that same
        // object.
        BeyonderData d = BeyonderManager.get(player);

        // Without its Uniqueness, another pathway's Sequence 0 potion is refused.
        BeyonderManager.becomeSequence(player, PathwayRegistry.get("fool"), 0, false);
        // As the Fool at Sequence 0, drinking error's Sequence 0 potion without its Uniqueness
        // must return REJECTED and add no pathway.
        helper.assertTrue(BeyonderManager.drinkPotion(player, "error", 0) == BeyonderManager.DrinkResult.REJECTED
                        && !d.hasPathway("error"),
                "without the Error Uniqueness the Sequence 0 potion is refused");
        d.grantUniqueness("error");
        d.grantUniqueness("door");
        d.grantUniqueness("sun");

        // With the Uniqueness, the Sequence 0 potion is absorbed.
        BeyonderManager.drinkPotion(player, "error", 0);
        // After absorbing error, the pathway is held but no Great Old One is formed yet.
        helper.assertTrue(d.hasPathway("error") && d.greatOldOne().isEmpty(),
                "error should be absorbed, not yet a Great Old One");

        // Other groups stay closed before becoming a Great Old One.
        BeyonderManager.drinkPotion(player, "sun", 0);
        // Even with the sun Uniqueness granted, the sun potion must not add the pathway before a
        // Great Old One exists.
        helper.assertFalse(d.hasPathway("sun"), "other groups are closed before becoming a Great Old One");

        // Absorbing error and door as the Fool forms the Lord of Mysteries.
        BeyonderManager.becomeSequence(player, PathwayRegistry.get("fool"), 0, false);
        // Loss of control is zeroed before each drink so every drink starts from the same state.
        d.setLossOfControl(0);
        BeyonderManager.drinkPotion(player, "error", 0);
        d.setLossOfControl(0);
        BeyonderManager.drinkPotion(player, "door", 0);
        // Fool plus error plus door must form lord_of_mysteries, and the absorbed door pathway
        // must add its Sequence 0 abilities to the castable set.
        helper.assertTrue(d.greatOldOne().equals("lord_of_mysteries"),
                "fool+error+door should be the Lord of Mysteries");
        helper.assertTrue(AbilityRegistry.castable(d).stream().anyMatch(
                        a -> a.pathway().equals("door") && a.sequence() == 0),
                "absorbed pathways grant their Sequence 0 abilities");

        // Cheats: any group, any pathway.
        run.accept("lotm greatoldone @s all");
        // all must hold exactly as many pathways as PathwayRegistry has ids.
        helper.assertTrue(d.greatOldOne().equals("all")
                && d.pathways().size() == PathwayRegistry.ids().size(), "all should hold every pathway");
        run.accept("lotm greatoldone @s god_almighty");
        helper.assertTrue(d.greatOldOne().equals("god_almighty"), "group cheat should give that group");

        // Demotion drops the absorbed pathways; clear removes everything extra.
        run.accept("lotm advance @s");
        // Starting from Sequence 0, advance then demote must end at Sequence 1 with every absorbed
        // pathway dropped; the clear that follows is not checked.
        run.accept("lotm demote @s");
        helper.assertTrue(d.extraPathways().isEmpty() && d.sequence() == 1,
                "demoting below Sequence 0 drops absorbed pathways");
        run.accept("lotm greatoldone @s clear");
        helper.succeed();
    }

    /** A rogue Beyonder actually uses the pathway's abilities in a fight. */
    @GameTest(template = "gametest_arena")
    public static void rogueBeyonderFightsBack(GameTestHelper helper) {
        // The rogue at (4, 1, 8) and the zombie at (12, 1, 8) are eight blocks apart and spawn
        // with normal AI, so the rogue must close in or cast from range.
        RogueBeyonderEntity rogue = helper.spawn(ModEntities.ROGUE_BEYONDER.get(), new BlockPos(4, 1, 8));
        rogue.setBeyonder("sun", 7);
        var zombie = helper.spawn(net.minecraft.world.entity.EntityType.ZOMBIE, new BlockPos(12, 1, 8));
        rogue.setTarget(zombie);
        // succeedWhen re-checks each tick until the zombie has lost health or died, and fails the
        // test if the timeout passes first.
        helper.succeedWhen(() -> helper.assertTrue(
                zombie.getHealth() < zombie.getMaxHealth() || !zombie.isAlive(),
                "rogue Beyonder never hurt its target"));
    }

    /** The creature and artifact catalogs. */
    @GameTest(template = "gametest_arena")
    public static void creaturesAndArtifacts(GameTestHelper helper) {
        // The catalogs must hold at least 45 creatures and 20 artifacts.
        helper.assertTrue(dev.dalnoren.data.CreatureCatalog.all().size() >= 45,
                "creature catalog is too small");
        helper.assertTrue(dev.dalnoren.data.ArtifactCatalog.all().size() >= 20,
                "artifact catalog is too small");

        // A giant spawns at its intended height.
        dev.dalnoren.entity.creature.LotmCreature giant = helper.spawn(
                dev.dalnoren.registry.ModCreatures.type("giant"), new BlockPos(4, 1, 8));
        // A giant's bounding box must be taller than 2.5 blocks, above a player's 1.8.
        helper.assertTrue(giant.getBbHeight() > 2.5f,
                "a giant should stand taller than a player, got " + giant.getBbHeight());
        helper.assertTrue(giant.getName().getString().contains("Giant"),
                "giant should be named from the catalog");

        // A catalog artifact can be given, ticked and used by a Beyonder.
        net.minecraft.world.item.ItemStack quill =
                dev.dalnoren.item.SealedArtifactItem.create("quill_of_alzuhod");
        helper.assertTrue(quill.getHoverName().getString().contains("Quill"),
                "quill name should come from the catalog");
        net.minecraft.server.level.ServerPlayer player = helper.makeMockServerPlayerInLevel();
        BeyonderManager.becomeSequence(player, PathwayRegistry.get("fool"), 9, true);
        // Inventory.add can shrink the stack it is given, so a copy goes in and quill stays whole
        // for the main hand.
        if (!player.getInventory().add(quill.copy())) {
            helper.fail("could not give the quill");
            return;
        }
        // One artifact tick runs with the quill in the inventory; then the quill is used from the
        // main hand. The test passes if none of this throws, since use's result is not checked.
        dev.dalnoren.event.ArtifactEvents.tick(player);
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, quill);
        quill.use(helper.getLevel(), player, net.minecraft.world.InteractionHand.MAIN_HAND);
        helper.succeed();
    }

    /** The mystical structures are registered and their templates load. */
    @GameTest(template = "gametest_arena")
    public static void mysticalStructuresLoad(GameTestHelper helper) {
        var structures = helper.getLevel().registryAccess()
                .registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE);
        var templates = helper.getLevel().getServer().getStructureManager();
        // Each of the twelve names must be registered as a lotm structure and have a template
        // whose height is above 0.
        for (String name : java.util.List.of("ritual_site", "gathering_house", "sealed_vault", "chapel",
                "buried_hall", "sea_wreck", "abyss_pit", "spirit_nest", "giant_dwelling",
                "dead_altar", "angel_seat", "star_ruin")) {
            net.minecraft.resources.ResourceLocation id =
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lotm", name);
            helper.assertTrue(structures.containsKey(id), name + " is not in the structure registry");
            java.util.Optional<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate> template =
                    templates.get(id);
            helper.assertTrue(template.isPresent() && template.get().getSize().getY() > 0,
                    name + " template did not load");
        }
        // The Gray Fog palace template loads at its full width.
        java.util.Optional<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate> palace =
                templates.get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                        "lotm", "gray_fog_palace"));
        // The Gray Fog palace template must be exactly 41 blocks along x.
        helper.assertTrue(palace.isPresent() && palace.get().getSize().getX() == 41,
                "the Gray Fog palace template did not load");
        helper.succeed();
    }

    /** Advancement rites, Cogitation, and Believer's Tokens against live entities. */
    @GameTest(template = "gametest_arena")
    public static void ritualsCogitationAndAnchors(GameTestHelper helper) {
        // The advancement text maps onto the right requirements.
        java.util.EnumSet<dev.dalnoren.mysticism.AdvancementRite.Need> seaSong =
                dev.dalnoren.mysticism.AdvancementRite.detect(
                        java.util.List.of("Consume potion amidst the singing of mermaids"), 5);
        // Mermaid text at the first call must yield both SEA and WITNESSES.
        helper.assertTrue(seaSong.contains(dev.dalnoren.mysticism.AdvancementRite.Need.SEA)
                        && seaSong.contains(dev.dalnoren.mysticism.AdvancementRite.Need.WITNESSES),
                "mermaid rite should ask for the sea and witnesses");
        java.util.EnumSet<dev.dalnoren.mysticism.AdvancementRite.Need> performance =
                dev.dalnoren.mysticism.AdvancementRite.detect(
                        java.util.List.of("orchestrate a grand performance before many spectators to kill a demigod"), 4);
        // A demigod performance at the second call must yield both CIRCLE and BLOOD.
        helper.assertTrue(performance.contains(dev.dalnoren.mysticism.AdvancementRite.Need.CIRCLE)
                        && performance.contains(dev.dalnoren.mysticism.AdvancementRite.Need.BLOOD),
                "a demigod performance should ask for blood and a candle circle");

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        BeyonderManager.becomeSequence(player, PathwayRegistry.get("fool"), 6, false);
        BeyonderData data = BeyonderManager.get(player);
        // Full digestion and zero loss of control leave the unmet rite as the only reason left for
        // the Sequence 5 potion to be refused.
        data.setDigestion(1.0f);
        data.setLossOfControl(0);
        BeyonderManager.DrinkResult blocked = BeyonderManager.drinkPotion(player, "fool", 5);
        helper.assertTrue(blocked == BeyonderManager.DrinkResult.REJECTED && data.sequence() == 6,
                "Marionettist potion should wait for its ritual");
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        BlockPos feet = player.blockPosition();
        // Water at the feet and head, plus two villagers one and two blocks along x, meet the sea
        // and witness needs, but without a tidepearl the potion is still refused.
        level.setBlockAndUpdate(feet, net.minecraft.world.level.block.Blocks.WATER.defaultBlockState());
        level.setBlockAndUpdate(feet.above(), net.minecraft.world.level.block.Blocks.WATER.defaultBlockState());
        for (int i = 0; i < 2; i++) {
            Villager villager = EntityType.VILLAGER.create(level);
            helper.assertTrue(villager != null, "villager did not spawn");
            villager.moveTo(player.getX() + 1 + i, player.getY(), player.getZ(), 0, 0);
            level.addFreshEntity(villager);
        }
        BeyonderManager.DrinkResult noOffering = BeyonderManager.drinkPotion(player, "fool", 5);
        helper.assertTrue(noOffering == BeyonderManager.DrinkResult.REJECTED && data.sequence() == 6,
                "the sea rite should wait for its tidepearl offering");
        player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // With the tidepearl in a survival inventory, the drink must return ADVANCED at Sequence 5
        // and the tidepearl must be gone, since contains matches any stack of that item.
        player.getInventory().add(new net.minecraft.world.item.ItemStack(dev.dalnoren.gear.ModGear.TIDEPEARL.get()));
        BeyonderManager.DrinkResult advanced = BeyonderManager.drinkPotion(player, "fool", 5);
        helper.assertTrue(advanced == BeyonderManager.DrinkResult.ADVANCED && data.sequence() == 5,
                "a prepared Marionettist rite should advance, got " + advanced + " seq " + data.sequence());
        helper.assertFalse(player.getInventory().contains(new net.minecraft.world.item.ItemStack(dev.dalnoren.gear.ModGear.TIDEPEARL.get())),
                "the rite should consume the tidepearl");

        // Cogitation: crouching, still, on spirituality, calms the mind.
        data.setSpirituality(5.0f);
        // Spirituality 5 and loss of control 20 are set with the player crouching, grounded and
        // motionless; one applyCogitation call must raise the first and lower the second.
        data.setLossOfControl(20.0f);
        player.setShiftKeyDown(true);
        player.setOnGround(true);
        player.setDeltaMovement(0, 0, 0);
        dev.dalnoren.beyonder.BeyonderManager.applyCogitation(player, data);
        helper.assertTrue(data.spirituality() > 5.0f && data.lossOfControl() < 20.0f,
                "cogitation should calm spirituality and madness");

        // A villager becomes a Believer's anchor, and severing it is detected.
        BeyonderManager.becomeSequence(player, PathwayRegistry.get("fool"), 2, false);
        // Loss of control is zeroed here so the later rise after severing can be seen.
        data.setLossOfControl(0);
        Villager believer = EntityType.VILLAGER.create(level);
        believer.moveTo(player.getX() + 1, player.getY(), player.getZ(), 0, 0);
        level.addFreshEntity(believer);
        net.minecraft.world.item.ItemStack token =
                new net.minecraft.world.item.ItemStack(dev.dalnoren.registry.ModItems.BELIEVER_TOKEN.get());
        dev.dalnoren.item.BelieverTokenItem item =
                (dev.dalnoren.item.BelieverTokenItem) token.getItem();
        // The token's entity interaction is called directly on the villager and must bind exactly
        // one anchor.
        item.interactLivingEntity(token, player, believer, net.minecraft.world.InteractionHand.MAIN_HAND);
        helper.assertTrue(data.anchorCount() == 1, "a villager should bind as an anchor");
        // sever must report the bound villager as the anchor that breaks, leaving no anchors and a
        // loss of control above 0.
        helper.assertTrue(dev.dalnoren.mysticism.MysticismEvents.sever(player, believer),
                "the bound villager should be the anchor that breaks");
        helper.assertTrue(data.anchorCount() == 0 && data.lossOfControl() > 0,
                "a dead anchor should fray the Beyonder, loc=" + data.lossOfControl());
        helper.succeed();
    }
}
