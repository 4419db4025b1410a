/*
 * Game tests for the gear systems, run inside the "gametest_arena" template. Most tests build a
 * player with `beyonder`, which stands them at the arena centre (8,1,8) with a chosen pathway and
 * Sequence. Tests that need a rite ring place one with `candleRing` only after checking the
 * ringless case first. Each test then drives the real registries, block states, item use and world
 * entities, and asserts on the results. The tests cover ritual recipe lookup, armor and focus
 * scaling by Sequence, rite kits, artifact unsealing and wearing, revolver reloading, harvest
 * nodes, world-unique items, and whether every gear item has a lang entry and a model.
 */
package dev.dalnoren.gametest;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.gear.Artifacts;
import dev.dalnoren.gear.BulletEntity;
import dev.dalnoren.gear.Gear;
import dev.dalnoren.gear.GearTier;
import dev.dalnoren.gear.HarvestNodeBlock;
import dev.dalnoren.gear.ModGear;
import dev.dalnoren.gear.RevolverItem;
import dev.dalnoren.gear.RiteMaterials;
import dev.dalnoren.gear.RitualRecipe;
import dev.dalnoren.gear.WeaponClass;
import dev.dalnoren.item.SealedArtifactItem;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.unique.ModUnique;
import dev.dalnoren.unique.UniqueEffects;
import dev.dalnoren.unique.UniqueRecords;
import dev.dalnoren.unique.WorldUniqueItem;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-game tests for the gear systems, run against the real game tick, the
 * registries and an actual world.
 */
@GameTestHolder("lotm")
@PrefixGameTestTemplate(false)
public final class GearGameTests {
    /**
     * The class holds only static tests and helpers, so it is never instantiated.
     */
    private GearGameTests() {}

    /** A player of the given pathway and Sequence, standing at the arena's center. */
    private static ServerPlayer beyonder(GameTestHelper helper, String pathway, int seq) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Test positions are relative to the arena, so `absolutePos` turns the centre (8,1,8) into
        // world coordinates before teleporting.
        BlockPos at = helper.absolutePos(new BlockPos(8, 1, 8));
        // Adding 0.5 to x and z stands the player in the middle of the block rather than on its
        // corner.
        player.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        BeyonderManager.becomeSequence(player, PathwayRegistry.get(pathway), seq, false);
        return player;
    }

    /** Four candles around the center: a ring to work in. */
    private static void candleRing(GameTestHelper helper) {
        // The four candles sit diagonally two blocks from the centre (8,8) that `beyonder` uses,
        // so a player made by `beyonder` stands inside the ring.
        for (BlockPos p : List.of(new BlockPos(6, 1, 6), new BlockPos(10, 1, 6),
                new BlockPos(6, 1, 10), new BlockPos(10, 1, 10))) {
            helper.setBlock(p, ModBlocks.RITUAL_CANDLE.get());
        }
    }

    // ---------------------------------------------------------------- rites

    @GameTest(template = "gametest_arena")
    public static void ritualRecipesLoad(GameTestHelper helper) {
        RecipeManager manager = helper.getLevel().getRecipeManager();
        // A lower bound rather than an exact count, so adding new ritual recipes does not break
        // this test.
        int count = manager.getAllRecipesFor(ModGear.RITUAL_RECIPE.get()).size();
        helper.assertTrue(count >= 29, "expected at least 29 ritual recipes, got " + count);

        // The recipe book entry: moonsilver ingot + nightbloom + stick = dagger.
        ItemStack m = new ItemStack(ModGear.MOONSILVER_INGOT.get());
        // `CraftingInput` of width 1 and height 3 builds a vertical column: ingot on top, petal in
        // the middle, stick at the bottom. A shaped recipe only matches if this order and layout
        // are kept.
        CraftingInput dagger = CraftingInput.of(1, 3, List.of(m,
                new ItemStack(ModGear.NIGHTBLOOM_PETAL.get()), new ItemStack(Items.STICK)));
        Optional<RecipeHolder<RitualRecipe>> found = manager.getRecipeFor(
                ModGear.RITUAL_RECIPE.get(), dagger, helper.getLevel());
        helper.assertTrue(found.isPresent(), "moonsilver dagger recipe should match");
        RitualRecipe r = found.get().value();
        helper.assertTrue(r.result().is(
                ModGear.WEAPONS.get(GearTier.MOONSILVER).get(WeaponClass.BLADE).get()),
                "wrong dagger result");
        // Sequences count downward, so 9 is the lowest requirement a Beyonder can meet.
        helper.assertTrue(r.minSequence() == 9, "dagger should need Sequence 9");
        helper.succeed();
    }

    // ---------------------------------------------------------------- armor

    @GameTest(template = "gametest_arena")
    public static void armorWakesBySequence(GameTestHelper helper) {
        ServerPlayer player = beyonder(helper, "fool", 9);
        // Wearing hellsteel at Sequence 9 must NOT awaken — it sleeps.
        for (var e : ModGear.ARMOR.get(GearTier.HELLSTEEL).entrySet()) {
            player.setItemSlot(e.getKey().getSlot(), new ItemStack(e.getValue().get()));
        }
        // At Sequence 9 the worn hellsteel gives no reduction at all, which shows dormancy comes
        // from the wearer's Sequence and not from the items.
        helper.assertTrue(Gear.reduction(player) == 0F, "hellsteel should sleep at Sequence 9");
        helper.assertTrue(Gear.fullSet(player) == null, "no set bonus while dormant");

        // Raise the Sequence: same armor, now awake.
        BeyonderManager.becomeSequence(player, PathwayRegistry.get("fool"), 6, false);
        float r = Gear.reduction(player);
        // The float comparison uses a tolerance: four pieces are expected to sum to 0.25, and
        // float arithmetic need not hit it exactly.
        helper.assertTrue(Math.abs(r - 0.25F) < 0.0001, "four hellsteel pieces should give 25%, got " + r);
        helper.assertTrue(Gear.fullSet(player) == GearTier.HELLSTEEL, "hellsteel set should be awake");
        // 0.6 is the cap that `Gear.reduction` is expected never to exceed.
        helper.assertTrue(r <= 0.6F, "reduction must respect the cap");
        helper.succeed();
    }

    // ------------------------------------------------------------ focuses

    @GameTest(template = "gametest_arena")
    public static void focusBoostsAbilities(GameTestHelper helper) {
        ServerPlayer player = beyonder(helper, "fool", 6);
        // With an empty hand the multiplier is exactly 1, the baseline that the focus must raise.
        helper.assertTrue(Gear.abilityPower(player) == 1F, "no focus held");

        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(ModGear.WEAPONS.get(GearTier.HELLSTEEL).get(WeaponClass.FOCUS).get()));
        helper.assertTrue(Gear.abilityPower(player) > 1.15F, "hellsteel focus should add power");
        // A cost multiplier below 1.0 means abilities become cheaper while the focus is held.
        helper.assertTrue(Gear.abilityCost(player) < 1.0F, "focus should cut cost");
        helper.succeed();
    }

    // -------------------------------------------------------- rite materials

    @GameTest(template = "gametest_arena")
    public static void kitGradeNeedsRing(GameTestHelper helper) {
        ServerPlayer player = beyonder(helper, "fool", 5);
        // The censer only has to be somewhere in the inventory, not in a hand, for `kitGrade` to
        // consider it.
        player.getInventory().add(new ItemStack(ModGear.SOULWAX_CENSER.get()));
        helper.assertTrue(RiteMaterials.kitGrade(player) == 0, "a kit outside a ring does nothing");

        candleRing(helper);
        // The player has not moved, so the only change since the grade-0 check is the candle ring
        // now around them.
        helper.assertTrue(RiteMaterials.kitGrade(player) == 2, "censer in a ring should be grade 2");
        helper.assertTrue(RiteMaterials.riskFactor(player) < 0.7F, "grade 2 should cut risk");
        helper.succeed();
    }

    // -------------------------------------------------------------- artifacts

    @GameTest(template = "gametest_arena")
    public static void artifactSealingAndSlots(GameTestHelper helper) {
        ServerPlayer player = beyonder(helper, "sun", 8);
        // `create` takes only a catalogue id, and the stack it returns starts sealed.
        ItemStack key = SealedArtifactItem.create("master_key");
        helper.assertFalse(Artifacts.unsealed(key), "a new artifact should be sealed");

        // The seance: outside a ring nothing happens.
        player.setItemInHand(InteractionHand.MAIN_HAND, key);
        // Using the key with no ring placed must leave it sealed, which proves unsealing depends
        // on the ring.
        key.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        helper.assertFalse(Artifacts.unsealed(key), "no ring, no unsealing");

        candleRing(helper);
        ArtifactCatalog.ArtifactInfo info = ArtifactCatalog.get("master_key");
        // Unsealing is attempted up to 40 times, stopping once it succeeds. After each attempt the
        // player's loss of control is zeroed and their health refilled, so every try starts from
        // the same state.
        for (int i = 0; i < 40 && !Artifacts.unsealed(key); i++) {
            Artifacts.tryUnseal(player, key, info);
            BeyonderManager.get(player).setLossOfControl(0);
            player.setHealth(player.getMaxHealth());
        }
        helper.assertTrue(Artifacts.unsealed(key), "master key should unseal in a ring");
        // A freshly unsealed artifact must report the catalogue's maximum charges for its info.
        helper.assertTrue(Artifacts.charges(key, info) == ArtifactCatalog.maxCharges(info),
                "unsealed with full charges");

        // Wear the crown: it goes to slot 1.
        ItemStack crown = Artifacts.unsealedStack("thorned_crown", 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, crown);
        Artifacts.wear(player, crown, InteractionHand.MAIN_HAND, ArtifactCatalog.get("thorned_crown"));
        BeyonderData d = BeyonderManager.get(player);
        // `worn(0)` is the first wear slot. `startsWith` is used so that anything appended after
        // "thorned_crown:3" in the record does not fail the check.
        helper.assertTrue(d.worn(0).startsWith("thorned_crown:3"), "crown should be in slot 1, got '" + d.worn(0) + "'");
        helper.assertTrue(player.getMainHandItem().isEmpty(), "worn artifact leaves the hand");

        // Take it off: it returns to the inventory, still unsealed.
        Artifacts.takeOff(player, 0);
        helper.assertTrue(d.worn(0).isEmpty(), "slot should be empty after taking off");
        boolean back = false;
        // Scans the whole main inventory; `back` becomes true if any stack is an unsealed thorned
        // crown, wherever it landed.
        for (ItemStack s : player.getInventory().items) {
            ArtifactCatalog.ArtifactInfo i = SealedArtifactItem.info(s);
            back |= i != null && i.id().equals("thorned_crown") && Artifacts.unsealed(s);
        }
        helper.assertTrue(back, "the crown should come back unsealed");
        helper.succeed();
    }

    // ------------------------------------------------------------- firearms

    @GameTest(template = "gametest_arena")
    public static void revolverLoadsAndFires(GameTestHelper helper) {
        ServerPlayer player = beyonder(helper, "red_priest", 9);
        ItemStack gun = new ItemStack(ModGear.REVOLVER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, gun);
        // Ten hellsteel bullets are more than one full cylinder, so the reload is not limited by
        // ammunition.
        player.getInventory().add(new ItemStack(ModGear.HELLSTEEL_BULLET.get(), 10));

        // The cylinder starts empty, so this first use reloads. The cylinder string holds one
        // character per round, and 'H' marks hellsteel.
        gun.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        helper.assertTrue(RevolverItem.cylinder(gun).equals("HHHHHH"),
                "reload should fill six hellsteel rounds, got " + RevolverItem.cylinder(gun));

        // The use above put the revolver on cooldown, and clearing it lets the second use fire
        // instead of being blocked.
        player.getCooldowns().removeCooldown(gun.getItem());
        gun.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        helper.assertTrue(RevolverItem.cylinder(gun).length() == 5, "firing should spend a round");

        // Counts bullet entities within 8 blocks of the player, and expects exactly one from the
        // single shot.
        int bullets = helper.getLevel().getEntitiesOfClass(BulletEntity.class,
                player.getBoundingBox().inflate(8)).size();
        helper.assertTrue(bullets == 1, "one bullet should be in flight, got " + bullets);
        helper.succeed();
    }

    // ---------------------------------------------------------------- nodes

    @GameTest(template = "gametest_arena")
    public static void harvestNodeRegrows(GameTestHelper helper) {
        // The node is placed on a calcite block, which is set first, directly beneath it.
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.CALCITE);
        helper.setBlock(new BlockPos(3, 2, 3), ModGear.SOULWAX_NODE.get().defaultBlockState());

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        BlockPos abs = helper.absolutePos(new BlockPos(3, 2, 3));
        BlockState state = helper.getLevel().getBlockState(abs);
        // Simulates an empty-handed right-click on the node, hitting the centre of its top face.
        state.useWithoutItem(helper.getLevel(), player,
                new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false));

        // After picking, the node's AGE property is back at 0, its starting growth stage.
        helper.assertTrue(helper.getLevel().getBlockState(abs).getValue(HarvestNodeBlock.AGE) == 0,
                "picked node should reset");
        // Looks for dropped soulwax item entities within two blocks of the node.
        int wax = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new net.minecraft.world.phys.AABB(abs).inflate(2),
                e -> e.getItem().is(ModGear.SOULWAX.get())).size();
        helper.assertTrue(wax > 0, "picking should drop soulwax");
        helper.succeed();
    }

    // -------------------------------------------------------------- uniques

    @GameTest(template = "gametest_arena")
    public static void uniqueItemsStayUnique(GameTestHelper helper) {
        ServerPlayer player = beyonder(helper, "fool", 7);
        MinecraftServer server = helper.getLevel().getServer();
        UniqueRecords records = UniqueRecords.get(server);

        // `issue` both records the slate with the server and returns the stack to hand out.
        ItemStack first = WorldUniqueItem.issue(server, "blasphemy_slate");
        player.getInventory().add(first);
        helper.assertTrue(UniqueEffects.slateSteadies(player), "the real slate should steady advancement");

        // Issue a second copy: the first one becomes outdated.
        ItemStack second = WorldUniqueItem.issue(server, "blasphemy_slate");
        helper.assertFalse(UniqueEffects.holds(player, "blasphemy_slate"),
                "an outdated copy is not the real one");

        // The tick count is set to 20 before ticking the first copy by hand. The following
        // assertion expects that stack to be emptied in place.
        player.tickCount = 20;
        first.inventoryTick(helper.getLevel(), player, 0, false);
        helper.assertTrue(first.isEmpty(), "the outdated copy should crumble");
        // The second copy is added only after the first has crumbled, so `slateSteadies` can only
        // be seeing the new one.
        player.getInventory().add(second);
        helper.assertTrue(UniqueEffects.slateSteadies(player), "the new copy is real");

        // Reforming the slate sends it back to its altar.
        records.reform("blasphemy_slate");
        helper.assertFalse(records.entry("blasphemy_slate").out, "reformed slate waits at its altar");
        helper.succeed();
    }

    @GameTest(template = "gametest_arena")
    public static void everyGearItemHasModelAndName(GameTestHelper helper) {
        // Collects every problem before failing, so one run reports all missing lang keys and
        // models together, with models marked "model:".
        List<String> missing = new java.util.ArrayList<>();
        com.google.gson.JsonObject lang;
        // The lang file is read from the classpath. If the resource is missing, the null stream
        // makes the reader throw, and the catch turns that into a test failure.
        try (var in = GearGameTests.class.getResourceAsStream("/assets/lotm/lang/en_us.json")) {
            lang = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in,
                    java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            helper.fail("cannot read en_us.json: " + e);
            return;
        }
        // Everything the creative tab shows, plus the unique items.
        java.util.List<net.minecraft.world.item.Item> items = new java.util.ArrayList<>();
        // `TAB` holds the registry entries shown in the creative tab. The four unique items below
        // are added separately, because this check must cover them too.
        ModGear.TAB.forEach(i -> items.add(i.get()));
        items.addAll(List.of(
                ModUnique.BLASPHEMY_SLATE.get(), ModUnique.SCEPTER_OF_ORDER.get(),
                ModUnique.LEVIATHANS_TOOTH.get(), ModUnique.SLATE_ALTAR_ITEM.get()));
        for (net.minecraft.world.item.Item item : items) {
            // The description id is the key the lang file must contain.
            String key = item.getDescriptionId();
            // The registry path names the item's model file under models/item.
            String path = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).getPath();
            if (!lang.has(key)) missing.add(key);
            if (GearGameTests.class.getResource("/assets/lotm/models/item/" + path + ".json") == null)
                missing.add("model:" + path);
        }
        if (!missing.isEmpty()) helper.fail("missing names: " + missing);
        else helper.assertTrue(EquipmentSlot.HEAD == ArmorItem.Type.HELMET.getSlot(), "sanity");
        helper.succeed();
    }
}
