/*
 * Tests that drive a running game host through text commands such as place, useon, click slot,
 * tick, use and break, then read block entities, block states, open menus and player data to check
 * how the mod's blocks, items and gear behave. Each test takes its player from Fixture.fresh() and
 * undoes its own world edits, such as placed blocks, a replaced floor or the day time, before
 * Host.tidy runs after it. The order of steps matters throughout: a block, a held item or a ward
 * has to be in place before the ticks or clicks that act on it, and a test then reads the result.
 * The overworld() and drops() helpers are shared by several tests.
 */
package dev.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.block.RitualCauldronBlock;
import dev.dalnoren.block.RitualCauldronBlockEntity;
import dev.dalnoren.block.SealBlock;
import dev.dalnoren.block.SealBlockEntity;
import dev.dalnoren.entity.BossCreature;
import dev.dalnoren.entity.creature.LotmCreature;
import dev.dalnoren.gear.BelieverShrineBlock;
import dev.dalnoren.gear.BelieverShrineBlockEntity;
import dev.dalnoren.gear.BulletEntity;
import dev.dalnoren.gear.FogCondenserBlockEntity;
import dev.dalnoren.gear.GearTier;
import dev.dalnoren.gear.Regalia;
import dev.dalnoren.gear.WeaponClass;
import dev.dalnoren.gear.HarvestNodeBlock;
import dev.dalnoren.gear.ModGear;
import dev.dalnoren.item.CharacteristicItem;
import dev.dalnoren.item.GuildTagItem;
import dev.dalnoren.item.InvocationItem;
import dev.dalnoren.item.PotionFormulaItem;
import dev.dalnoren.menu.RitualCauldronMenu;
import dev.dalnoren.mysticism.RitualCircles;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Blocks, items and gear (J84-J89, J92-J95, J97-J107). */
class BlockItemJobsTest {

    /**
     * JUnit runs this after every test, including one whose assertions failed, so Host.tidy always
     * gets its turn before the next test.
     */
    @AfterEach
    void tidy() {
        Host.tidy();
    }

    /**
     * The server's overworld, where most tests build their blocks and read them back.
     */
    private static ServerLevel overworld() {
        return Host.server().overworld();
    }

    /** Items lying on the ground near a position. */
    private static List<ItemStack> drops(ServerLevel level, BlockPos at) {
        // new AABB(at) is the unit cube of the block, and inflate(3) grows it by 3 on every side,
        // giving a 7 by 7 by 7 box centred on it. The result is an unmodifiable list, empty if
        // nothing dropped.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(3)).stream().map(ItemEntity::getItem).toList();
    }

    @Test
    void j84_ritualCauldronBrewsAFormulaIntoAPotion() {
        ServerPlayer dev = Fixture.fresh();
        // The fool sequence 9 kit supplies the formula, ingredients and water bottle that the
        // clicks below move. The potion's pathway is checked against "fool" at the end.
        Host.run("/lotm give brewingkit fool 9");
        Fixture.hold(dev, 8, new ItemStack(ModItems.RITUAL_CAULDRON.get()));
        // On the cauldron's screen, shift-clicks move formula, ingredient and supplement in from the hotbar (menu
        // slots 36 on); the water bottle is picked up and laid in the base slot.
        Host.run("place 2 64 0", "hold 7", "useon 2 64 0", "click slot 36 shift", "click slot 37 shift", "click slot 38 shift",
                "click slot 39", "click slot " + RitualCauldronBlockEntity.BASE);
        RitualCauldronBlockEntity be = (RitualCauldronBlockEntity) overworld().getBlockEntity(new BlockPos(2, 64, 0));
        // Ten ticks give the block entity time to see its filled slots. The status and the block's
        // BREWING property are both checked before the brew runs out.
        Host.run("tick 10");
        assertEquals(RitualCauldronBlockEntity.Status.BREWING, be.evaluate());
        assertTrue(overworld().getBlockState(new BlockPos(2, 64, 0)).getValue(RitualCauldronBlock.BREWING));
        // A further full BREW_TIME finishes the brew, with the 10 ticks already run as margin. The
        // potion appears in OUTPUT and the base bottle is used up.
        Host.run("tick " + RitualCauldronBlockEntity.BREW_TIME);
        ItemStack potion = be.container().getItem(RitualCauldronBlockEntity.OUTPUT);
        assertTrue(potion.is(ModItems.BEYONDER_POTION.get()), potion.toString());
        assertEquals("fool", potion.get(ModComponents.SEQUENCE.get()).pathway());
        assertTrue(be.container().getItem(RitualCauldronBlockEntity.BASE).isEmpty());
        // The screen is closed before the block is removed, so the menu is not left pointing at a
        // cauldron that is gone.
        dev.closeContainer();
        overworld().removeBlock(new BlockPos(2, 64, 0), false);
    }

    @Test
    void j84_aHeatedBrewShowsHalfWayAtHalfItsTime() {
        ServerPlayer dev = Fixture.fresh();
        BlockPos below = new BlockPos(2, 63, 0);
        // The floor is saved so it can be put back after the magma block has served as the heat
        // source.
        BlockState floor = overworld().getBlockState(below);
        Host.run("/lotm give brewingkit fool 9", "/setblock 2 63 0 minecraft:magma_block");
        Fixture.hold(dev, 8, new ItemStack(ModItems.RITUAL_CAULDRON.get()));
        Host.run("place 2 64 0", "hold 7", "useon 2 64 0", "click slot 36 shift", "click slot 37 shift", "click slot 38 shift",
                "click slot 39", "click slot " + RitualCauldronBlockEntity.BASE);
        // The cast holds because the useon in the command above opened the cauldron screen.
        RitualCauldronMenu menu = (RitualCauldronMenu) dev.containerMenu;
        // Heat adds 2 a tick, so progress reaches half of BREW_TIME exactly.
        while (menu.progress() < RitualCauldronBlockEntity.BREW_TIME / 2) Host.run("tick 1");
        String shown = Host.run("screen");
        // The screen text shows progress as a percentage of BREW_TIME, so exactly half prints as
        // 50%.
        assertTrue(shown.contains("Brewing: 50%"), shown);
        dev.closeContainer();
        overworld().removeBlock(new BlockPos(2, 64, 0), false);
        // Flag 3 is the standard block-update-and-notify-clients setting used for every setBlock
        // in these tests.
        overworld().setBlock(below, floor, 3);
    }

    /** A seal as an operator places it, set to its structure, guardian and lock. */
    private static SealBlockEntity seal(ServerLevel level, BlockPos pos, String lock, String extra) {
        // The operator command fills the seal's NBT. The guardian is an ember hound summoned as
        // the generic extraordinary creature, and it has a wake radius of 6 and a dungeon chest
        // loot table. The extra argument is quoted into Relic, and it stays empty except for a
        // relic lock.
        Host.run("/setblock " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " lotm:seal{Structure:shadow_lair,"
                + "Entity:\"lotm:extraordinary_creature\",Creature:ember_hound,Lock:" + lock + ",Radius:6,"
                + "Reward:\"minecraft:chests/simple_dungeon\",Relic:\"" + extra + "\"}");
        // The seal is read straight back from the level, so a failed setblock shows up here as
        // null or a failed cast.
        return (SealBlockEntity) level.getBlockEntity(pos);
    }

    @Test
    void j85_sealWakesItsGuardianAndClearsToARewardChest() {
        ServerPlayer dev = Fixture.fresh();
        ServerLevel level = overworld();
        BlockPos at = new BlockPos(30, 64, 30);
        SealBlockEntity prox = seal(level, at, "proximity", "");
        // The fresh player stands far outside the 6-block radius, so ten ticks leave a proximity
        // seal dormant.
        Host.run("tick 10");
        assertEquals(SealBlock.Phase.DORMANT, prox.phase());
        // At about 1.5 blocks from the seal the player is well inside its radius, so the next
        // ticks wake it.
        dev.teleportTo(31.5, 64, 31.5);
        Host.run("tick 10");
        assertEquals(SealBlock.Phase.AWAKE, prox.phase());
        // The guardian is recognised by the lotm_seal key in its persistent data. get(0) throws if
        // no guardian spawned within 6 blocks.
        Entity guardian = level.getEntities((Entity) null, new AABB(at).inflate(6), e -> e.getPersistentData().contains("lotm_seal")).get(0);
        // Killing the guardian and then ticking lets the seal see it gone, clear, and place its
        // reward chest on top.
        guardian.kill();
        Host.run("tick 10");
        assertEquals(SealBlock.Phase.CLEARED, prox.phase());
        assertTrue(level.getBlockState(at.above()).is(Blocks.CHEST));
        // The chest is removed so the reseal and the cleanup below start from the bare seal.
        level.removeBlock(at.above(), false);
        // Four candles around a cleared seal let a right-click reseal it.
        for (BlockPos c : List.of(at.east(3), at.west(3), at.north(3), at.south(3))) {
            level.setBlock(c, ModBlocks.RITUAL_CANDLE.get().defaultBlockState(), 3);
        }
        Host.run("useon 30 64 30");
        assertEquals(SealBlock.Phase.DORMANT, prox.phase());
        for (BlockPos c : List.of(at.east(3), at.west(3), at.north(3), at.south(3))) level.removeBlock(c, false);
        level.removeBlock(at, false);
        // An invocation lock wakes its boss guardian carrying the invocation's claim.
        BlockPos inv = new BlockPos(30, 64, -30);
        // This seal sets only the boss entity and the lock, so every other field keeps its
        // default.
        Host.run("/setblock 30 64 -30 lotm:seal{Entity:\"lotm:ahab\",Lock:invocation}");
        SealBlockEntity invoked = (SealBlockEntity) level.getBlockEntity(inv);
        dev.teleportTo(31.5, 64, -29.5);
        // The tyrant invocation has to be in hand when the seal is right-clicked. The boss then
        // carries that pathway as its claim.
        Fixture.hold(dev, 0, InvocationItem.create("tyrant"));
        Host.run("useon 30 64 -30");
        assertEquals(SealBlock.Phase.AWAKE, invoked.phase());
        BossCreature ahab = level.getEntitiesOfClass(BossCreature.class, new AABB(inv).inflate(8)).get(0);
        assertEquals("tyrant", ahab.claim());
        // The boss is discarded so it cannot act on later tests.
        ahab.discard();
        level.removeBlock(inv, false);
        // A relic lock wakes only for its relic, which the right-click spends.
        BlockPos rel = new BlockPos(-30, 64, 30);
        SealBlockEntity relic = seal(level, rel, "relic", "lotm:drowned_compass");
        dev.teleportTo(-29.5, 64, 31.5);
        // The compass is not in hand here, so the relic lock keeps the seal dormant.
        Host.run("useon -30 64 30");
        assertEquals(SealBlock.Phase.DORMANT, relic.phase());
        Fixture.hold(dev, 0, new ItemStack(ModItems.DROWNED_COMPASS.get()));
        Host.run("useon -30 64 30");
        assertEquals(SealBlock.Phase.AWAKE, relic.phase());
        // The wake used up the compass, leaving the hand empty.
        assertTrue(dev.getMainHandItem().isEmpty());
        Host.run("/lotm seal reset");
        level.removeBlock(rel, false);
    }

    /** The outer seal of a linked pair stays awake while its inner partner's guardian fights. */
    @Test
    void j85_outerLinkedSealStaysAwakeThroughTheInnerFight() {
        ServerPlayer dev = Fixture.fresh();
        ServerLevel level = overworld();
        // The shared NBT ends in an open comma. Each seal below appends its own lock, link and
        // target fields and closes the brace.
        String guardian = "lotm:seal{Structure:shadow_lair,Entity:\"lotm:extraordinary_creature\",Creature:ember_hound,Radius:6,";
        // Each seal targets the other. The relic-locked one at z 60 is marked outer, and the
        // linked one at z 90 is marked inner.
        Host.run("/setblock 60 64 90 " + guardian + "Lock:linked,Link:inner,Target:[60,64,60]}",
                "/setblock 60 64 60 " + guardian + "Lock:relic,Relic:\"lotm:drowned_compass\",Link:outer,Target:[60,64,90]}");
        SealBlockEntity outer = (SealBlockEntity) level.getBlockEntity(new BlockPos(60, 64, 60));
        dev.teleportTo(60.5, 64, 61.5);
        Fixture.hold(dev, 0, new ItemStack(ModItems.DROWNED_COMPASS.get()));
        // Waking the outer seal with its relic is what wakes the inner partner, as the next
        // assertion checks.
        Host.run("useon 60 64 60");
        assertEquals(SealBlock.Phase.AWAKE, ((SealBlockEntity) level.getBlockEntity(new BlockPos(60, 64, 90))).phase());
        // The player is put back beside the outer seal before the 300 ticks. Without that,
        // wandering away from it could be what decides its phase.
        dev.teleportTo(60.5, 64, 61.5);
        Host.run("tick 300");
        assertEquals(SealBlock.Phase.AWAKE, outer.phase());
        // inflate(20) turns the thin box into x 40 to 81, y 40 to 90 and z 60 to 120. That covers
        // both seals and any guardian that roamed.
        level.getEntities((Entity) null, new AABB(60, 60, 80, 61, 70, 100).inflate(20), e -> e.getPersistentData().contains("lotm_seal")).forEach(Entity::discard);
        level.removeBlock(new BlockPos(60, 64, 60), false);
        level.removeBlock(new BlockPos(60, 64, 90), false);
    }

    @Test
    void j86_creatureAnchorSpawnsItsGuardians() {
        ServerPlayer dev = Fixture.fresh();
        ServerLevel level = overworld();
        BlockPos at = new BlockPos(5, 64, 5);
        Host.run("/setblock 5 64 5 lotm:creature_anchor{Spawns:[{Creature:ember_hound}],Count:2}");
        // Counted on the tick the anchor's two-second cadence comes round, before the pack can wander off.
        Host.run("tick " + (Math.floorMod(-(level.getGameTime() + 1 + at.asLong()), 40) + 1));
        // Exactly two creatures within 8 blocks, which matches the anchor's Count of 2.
        assertEquals(2, level.getEntities((Entity) null, new AABB(at).inflate(8), e -> e instanceof LotmCreature).size());
        level.removeBlock(at, false);
    }

    @Test
    void j87_ritualCandlesWardOnlyWhenTheyEncloseThePlayer() {
        ServerPlayer dev = Fixture.fresh();
        Fixture.ward(dev);
        assertTrue(RitualCircles.warded(dev));
        // Three candles, or four all on one side, do not ward.
        dev.level().removeBlock(new BlockPos(-30, 64, -33), false);
        assertFalse(RitualCircles.warded(dev));
        // The added candle makes four again, but all on one side of the player, so the ward stays
        // off.
        dev.level().setBlock(new BlockPos(-28, 64, -30), ModBlocks.RITUAL_CANDLE.get().defaultBlockState(), 3);
        assertFalse(RitualCircles.warded(dev));
        Fixture.unward(dev);
        // unward leaves the extra candle in place, so it is removed separately here.
        dev.level().removeBlock(new BlockPos(-28, 64, -30), false);
    }

    @Test
    void j88_wayhomeReturnsAndWayOutLeavesThePocket() {
        ServerPlayer dev = Fixture.fresh();
        // The player is moved into the spirit dimension first, so the wayhome has somewhere to
        // return from.
        Host.run("/lotm visit spirit");
        assertEquals(LotmDimensions.SPIRIT, Host.dev().level().dimension());
        // The player is read again from the host after the dimension change rather than kept from
        // the earlier reference.
        dev = Host.dev();
        BlockPos home = dev.blockPosition().offset(1, 0, 0);
        dev.level().setBlock(home, ModBlocks.WAYHOME.get().defaultBlockState(), 3);
        Host.run("useon " + home.getX() + " " + home.getY() + " " + home.getZ());
        assertEquals(net.minecraft.world.level.Level.OVERWORLD, Host.dev().level().dimension());
        // The Way Out door in a pocket space takes him back to where he entered from.
        dev = Host.dev();
        // The return point is written as dimension|x|y|z. With an x of 7.5, the block position
        // after return has x 7.
        dev.getPersistentData().putString("lotm_pocket_return", "minecraft:overworld|7.5|64|7.5");
        ServerLevel pocket = Host.server().getLevel(LotmDimensions.POCKET);
        dev.teleportTo(pocket, 0.5, 64, 0.5, 0F, 0F);
        pocket.setBlock(new BlockPos(1, 64, 0), ModBlocks.WAY_OUT.get().defaultBlockState(), 3);
        Host.run("useon 1 64 0");
        assertEquals(net.minecraft.world.level.Level.OVERWORLD, Host.dev().level().dimension());
        assertEquals(7, Host.dev().blockPosition().getX());
        pocket.removeBlock(new BlockPos(1, 64, 0), false);
        // Styx water holds whoever wades in.
        dev = Fixture.fresh();
        dev.level().setBlock(new BlockPos(0, 64, 0), ModBlocks.STYX_WATER.get().defaultBlockState(), 3);
        // An eastward push of 0.1 is set. One tick in Styx water has to slow it below 0.08.
        dev.setDeltaMovement(0.1, 0, 0);
        Host.run("tick");
        assertTrue(Host.dev().getDeltaMovement().x < 0.08, String.valueOf(Host.dev().getDeltaMovement()));
        dev.level().removeBlock(new BlockPos(0, 64, 0), false);
        // A spatial wall lets a Door sequence 4 pass and stops anyone else.
        dev.level().setBlock(new BlockPos(0, 64, 2), ModBlocks.SPATIAL_WALL.get().defaultBlockState(), 3);
        assertFalse(dev.level().getBlockState(new BlockPos(0, 64, 2))
                .getCollisionShape(dev.level(), new BlockPos(0, 64, 2), net.minecraft.world.phys.shapes.CollisionContext.of(dev)).isEmpty());
        Host.run("/lotm set Dev door 4");
        assertTrue(dev.level().getBlockState(new BlockPos(0, 64, 2))
                .getCollisionShape(dev.level(), new BlockPos(0, 64, 2), net.minecraft.world.phys.shapes.CollisionContext.of(Host.dev())).isEmpty());
        dev.level().removeBlock(new BlockPos(0, 64, 2), false);
    }

    @Test
    void j89_barrierBlocksHoldAndPrick() {
        ServerPlayer dev = Fixture.fresh();
        ServerLevel level = overworld();
        // The barrier is set at 0, 64, 0, where the fresh player stands, so one tick of contact is
        // enough to cost health.
        level.setBlock(new BlockPos(0, 64, 0), ModBlocks.PLANT_BARRIER.get().defaultBlockState(), 3);
        Host.run("tick");
        assertTrue(Host.dev().getHealth() < Host.dev().getMaxHealth());
        level.setBlock(new BlockPos(0, 64, 0), ModBlocks.WEB_TRAP.get().defaultBlockState(), 3);
        // The player is moved into the web's block so that the tick after it drags the 0.1 push
        // below 0.03.
        dev.teleportTo(0.5, 64, 0.5);
        dev.setDeltaMovement(0.1, 0, 0);
        Host.run("tick");
        assertTrue(Host.dev().getDeltaMovement().x < 0.03, String.valueOf(Host.dev().getDeltaMovement()));
        level.removeBlock(new BlockPos(0, 64, 0), false);
        // Ice walls and stone cages are solid.
        level.setBlock(new BlockPos(0, 64, 3), ModBlocks.STONE_CAGE.get().defaultBlockState(), 3);
        level.setBlock(new BlockPos(0, 64, 4), ModBlocks.ICE_WALL.get().defaultBlockState(), 3);
        // Without a context, the shape shows whether the block is solid for anything at all.
        assertFalse(level.getBlockState(new BlockPos(0, 64, 3)).getCollisionShape(level, new BlockPos(0, 64, 3)).isEmpty());
        assertFalse(level.getBlockState(new BlockPos(0, 64, 4)).getCollisionShape(level, new BlockPos(0, 64, 4)).isEmpty());
        level.removeBlock(new BlockPos(0, 64, 3), false);
        level.removeBlock(new BlockPos(0, 64, 4), false);
    }

    @Test
    void j92_believerShrineUpgradesAndShelters() {
        ServerPlayer dev = Fixture.fresh();
        ServerLevel level = overworld();
        BlockPos at = new BlockPos(3, 64, 0);
        level.setBlock(at, ModGear.BELIEVER_SHRINE.get().defaultBlockState(), 3);
        // One tick lets the shrine's block entity come up before it is used.
        Host.run("tick");
        Fixture.hold(dev, 0, new ItemStack(ModGear.FOGSALT.get(), 2));
        dev.getInventory().setItem(1, new ItemStack(ModGear.RELIC_BRONZE_INGOT.get(), 2));
        // Two fogsalt in hand and two relic bronze ingots in slot 1 upgrade the shrine to tier 2
        // and use up the ingots.
        Host.run("useon 3 64 0");
        assertEquals(2, level.getBlockState(at).getValue(BelieverShrineBlock.TIER));
        assertTrue(dev.getInventory().getItem(1).isEmpty());
        // Forty ticks give the shrine time to mark the nearby player as sheltered.
        Host.run("tick 40");
        assertTrue(BelieverShrineBlockEntity.sheltered(dev));
        level.removeBlock(at, false);
    }

    @Test
    void j95_revolverReloadsAndFires() {
        ServerPlayer dev = Fixture.fresh();
        Fixture.hold(dev, 0, new ItemStack(ModGear.REVOLVER.get()));
        dev.getInventory().setItem(1, new ItemStack(ModGear.MOONSILVER_BULLET.get(), 6));
        // The first use with an empty cylinder loads it from the bullets in the inventory. That
        // fills the cylinder string and lowers the bullet count.
        Host.run("use");
        assertFalse(dev.getMainHandItem().getOrDefault(ModGear.CYLINDER.get(), "").isEmpty());
        assertTrue(dev.getInventory().getItem(1).getCount() < 6);
        String before = dev.getMainHandItem().get(ModGear.CYLINDER.get());
        // Thirty ticks are waited before firing. A shot then shortens the cylinder string by one
        // character and leaves a bullet entity within 64 blocks.
        Host.run("tick 30", "use");
        assertEquals(before.length() - 1, dev.getMainHandItem().get(ModGear.CYLINDER.get()).length());
        assertFalse(overworld().getEntitiesOfClass(BulletEntity.class, new AABB(dev.blockPosition()).inflate(64)).isEmpty());
    }

    @Test
    void j97_fogCondenserCollectsOnlyInTheGrayFog() {
        ServerPlayer dev = Fixture.fresh();
        ServerLevel level = overworld();
        BlockPos at = new BlockPos(3, 64, 0);
        level.setBlock(at, ModGear.FOG_CONDENSER.get().defaultBlockState(), 3);
        CompoundTag tag = new CompoundTag();
        // Progress is set one below SECONDS_PER_SALT, so one more counted second yields a salt.
        // Forty ticks cover two seconds.
        tag.putInt("Progress", FogCondenserBlockEntity.SECONDS_PER_SALT - 1);
        level.getBlockEntity(at).loadWithComponents(tag, level.registryAccess());
        Host.run("tick 40");
        // In the overworld no salt appears despite the nearly full progress.
        assertEquals(0, ((FogCondenserBlockEntity) level.getBlockEntity(at)).salt());
        level.removeBlock(at, false);
        ServerLevel fog = Host.server().getLevel(LotmDimensions.GRAY_FOG);
        BlockPos f = new BlockPos(3, 80, 3);
        fog.setBlock(f, ModGear.FOG_CONDENSER.get().defaultBlockState(), 3);
        // The same tag is loaded into the gray fog condenser, so the two runs differ only by
        // dimension.
        fog.getBlockEntity(f).loadWithComponents(tag, fog.registryAccess());
        Host.run("tick 40");
        assertEquals(1, ((FogCondenserBlockEntity) fog.getBlockEntity(f)).salt());
        fog.removeBlock(f, false);
    }

    @Test
    void j98_harvestNodeYieldsOnlyRipeAndInItsWindow() {
        ServerPlayer dev = Fixture.fresh();
        ServerLevel level = overworld();
        BlockPos at = new BlockPos(2, 64, 0);
        level.setBlock(at, ModGear.NIGHTBLOOM.get().defaultBlockState(), 3);
        // The day time is saved and restored at 520, because the harvest window depends on it.
        long time = level.getDayTime();
        // At 6000, noon, the node is ripe but the right-click takes nothing, so it stays RIPE.
        level.setDayTime(6000);
        Host.run("useon 2 64 0");
        assertEquals(HarvestNodeBlock.RIPE, level.getBlockState(at).getValue(HarvestNodeBlock.AGE));
        // At 18000, midnight, the harvest succeeds. It resets the node's age to 0 and drops a
        // petal nearby.
        level.setDayTime(18000);
        Host.run("useon 2 64 0");
        assertEquals(0, level.getBlockState(at).getValue(HarvestNodeBlock.AGE));
        assertTrue(drops(level, at).stream().anyMatch(s -> s.is(ModGear.NIGHTBLOOM_PETAL.get())));
        // Another use on the unripe node changes nothing.
        Host.run("useon 2 64 0");
        assertEquals(0, level.getBlockState(at).getValue(HarvestNodeBlock.AGE));
        level.setDayTime(time);
        level.removeBlock(at, false);
        // A node lives on the soil the gear photo sets under it.
        var floor = level.getBlockState(at.below());
        java.util.Map.of(ModGear.SOULWAX_NODE.get(), Blocks.CALCITE, ModGear.DEW_POOL.get(), Blocks.SMOOTH_QUARTZ,
                ModGear.ORIGIN_DRIFT.get(), Blocks.OBSIDIAN).forEach((node, soil) -> {
            level.setBlock(at.below(), soil.defaultBlockState(), 3);
            // canSurvive is asked for the node's default state at `at` with only the soil below
            // set. The node itself is not placed.
            assertTrue(node.defaultBlockState().canSurvive(level, at), node + " on " + soil);
        });
        level.setBlock(at.below(), floor, 3);
    }

    @Test
    void j99_ritualWorkbenchSocketsAndGatesRecipesBySequence() {
        ServerPlayer dev = Fixture.fresh();
        ServerLevel level = overworld();
        BlockPos at = new BlockPos(2, 64, 0);
        level.setBlock(at, ModGear.RITUAL_WORKBENCH.get().defaultBlockState(), 3);
        Host.run("useon 2 64 0");
        var menu = dev.containerMenu;
        // Grid slots are 1 to 9 and slot 0 is the result. Slots 1, 4 and 7 make one column: ingot,
        // petal, stick.
        menu.getSlot(1).set(new ItemStack(ModGear.MOONSILVER_INGOT.get()));
        menu.getSlot(4).set(new ItemStack(ModGear.NIGHTBLOOM_PETAL.get()));
        menu.getSlot(7).set(new ItemStack(Items.STICK));
        // Not a Beyonder: the sequence-9 recipe is refused.
        assertTrue(menu.getSlot(0).getItem().isEmpty());
        Host.run("/lotm set Dev fool 9");
        // Setting the stick again after the sequence change makes the menu work out its result
        // anew, and the blade now appears.
        menu.getSlot(7).set(new ItemStack(Items.STICK));
        assertEquals("lotm:moonsilver_blade", BuiltInRegistries.ITEM.getKey(menu.getSlot(0).getItem().getItem()).toString());
        // A gear piece and a socket material temper into the piece with that socket.
        for (int i = 1; i < 10; i++) menu.getSlot(i).set(ItemStack.EMPTY);
        menu.getSlot(1).set(new ItemStack(ModGear.ARMOR.get(GearTier.MOONSILVER).get(ArmorItem.Type.HELMET).get()));
        menu.getSlot(2).set(new ItemStack(ModGear.TIDEPEARL.get()));
        assertEquals("tidepearl", menu.getSlot(0).getItem().get(ModGear.SOCKET.get()));
        dev.closeContainer();
        level.removeBlock(at, false);
    }

    @Test
    void j100_voidglassOreAddsLossOfControlAndTinctureSteadies() {
        ServerPlayer dev = Fixture.fresh();
        // Only a Beyonder collects loss of control from the ore, so the player is made fool
        // sequence 9 first.
        Host.run("/lotm set Dev fool 9");
        ServerLevel level = overworld();
        level.setBlock(new BlockPos(2, 64, 0), ModGear.VOIDGLASS_ORE.get().defaultBlockState(), 3);
        float before = BeyonderManager.get(dev).lossOfControl();
        Host.run("break 2 64 0");
        // Unsteadied, one broken ore adds 4.0.
        assertEquals(before + 4.0F, BeyonderManager.get(dev).lossOfControl(), 0.01F);
        Fixture.hold(dev, 0, new ItemStack(ModGear.STABILIZER.get()));
        Host.run("use", "tick 40");
        // Drinking the stabilizer leaves either an empty hand or some other item.
        assertTrue(dev.getMainHandItem().isEmpty() || !dev.getMainHandItem().is(ModGear.STABILIZER.get()));
        level.setBlock(new BlockPos(2, 64, 0), ModGear.VOIDGLASS_ORE.get().defaultBlockState(), 3);
        float mid = BeyonderManager.get(dev).lossOfControl();
        Host.run("break 2 64 0");
        // Once steadied, the same ore adds only 0.5.
        assertEquals(mid + 0.5F, BeyonderManager.get(dev).lossOfControl(), 0.01F);
    }

    @Test
    void j101_formulaPrintsAndUniquenessIsClaimed() {
        ServerPlayer dev = Fixture.fresh();
        Fixture.hold(dev, 0, PotionFormulaItem.create("fool", 9));
        String out = Host.run("use");
        // Reading a fool 9 formula prints the sequence name and its ingredient's name.
        assertTrue(out.contains("Seer") && out.contains("Seer Root"), out);
        Fixture.hold(dev, 0, CharacteristicItem.createUniqueness("fool"));
        Host.run("use");
        // A first uniqueness is consumed and recorded against the fool pathway.
        assertTrue(dev.getMainHandItem().isEmpty());
        assertTrue(BeyonderManager.get(dev).uniqueness().contains("fool"));
        Fixture.hold(dev, 0, CharacteristicItem.createUniqueness("fool"));
        Host.run("use");
        // A second one for the same pathway is refused and stays in hand.
        assertEquals(1, dev.getMainHandItem().getCount());
        assertTrue(Host.run("/lotm give ingredient fool_root").contains("Seer Root"));
    }

    @Test
    void j102_invocationIsCraftedFromCharacteristicStarShardAndSigil() {
        Fixture.fresh();
        ServerLevel level = overworld();
        List<ItemStack> grid = List.of(CharacteristicItem.create("tyrant", 2), new ItemStack(Items.NETHER_STAR),
                new ItemStack(Items.ECHO_SHARD), new ItemStack(ModGear.SIGILS.get("tidal").get()));
        // The four items are laid out as a 2 by 2 grid and matched against the crafting recipes.
        var found = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(2, 2, grid), level);
        assertTrue(found.isPresent());
        ItemStack out = found.get().value().assemble(CraftingInput.of(2, 2, grid), level.registryAccess());
        assertEquals("tyrant", InvocationItem.pathwayOf(out));
        // A sequence-3 characteristic is not enough.
        List<ItemStack> weak = List.of(CharacteristicItem.create("tyrant", 3), new ItemStack(Items.NETHER_STAR),
                new ItemStack(Items.ECHO_SHARD), new ItemStack(ModGear.SIGILS.get("tidal").get()));
        assertTrue(level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(2, 2, weak), level).isEmpty());
    }

    @Test
    void j106_primerAndCodexOpenTheirScreens() {
        ServerPlayer dev = Fixture.fresh();
        Minecraft mc = Minecraft.getInstance();
        Fixture.hold(dev, 0, new ItemStack(ModItems.MYSTICISM_PRIMER.get()));
        // A right-click runs the item's use on the client as well as on the server.
        mc.player.getMainHandItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        assertEquals("PrimerScreen", mc.screen.getClass().getSimpleName());
        // The screen is cleared so the next assertion sees the codex screen and not the primer
        // left over.
        mc.setScreen(null);
        Fixture.hold(dev, 0, new ItemStack(ModItems.ARTIFACT_CODEX.get()));
        mc.player.getMainHandItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        assertEquals("ArtifactCodexScreen", mc.screen.getClass().getSimpleName());
        mc.setScreen(null);
    }

    @Test
    void j107_guildTagShowsItsOwnGuild() {
        Fixture.fresh();
        ItemStack a = GuildTagItem.create("Alpha");
        ItemStack b = GuildTagItem.create("Beta");
        assertTrue(a.getHoverName().getString().contains("Alpha"));
        assertTrue(b.getHoverName().getString().contains("Beta"));
        assertFalse(a.getHoverName().getString().contains("Beta"));
        // A tag made empty names no guild.
        assertFalse(GuildTagItem.createEmpty().getHoverName().getString().contains("Alpha"));
    }

    @Test
    void j93_gearAwakensWithTheSequenceAndSoulboundRegaliaSurvivesDeath() {
        ServerPlayer dev = Fixture.fresh();
        // A hellsteel blade sets its target alight only once its bearer reaches sequence 6.
        Fixture.hold(dev, 0, new ItemStack(ModGear.WEAPONS.get(GearTier.HELLSTEEL).get(WeaponClass.BLADE).get()));
        // The rat is placed a block away, within reach of the attack selector below.
        LotmCreature rat = CreatureRulesTest.summon("plague_rat");
        rat.teleportTo(1.5, 64, 0.5);
        Host.run("attack @e[type=lotm:plague_rat]");
        assertFalse(rat.isOnFire());
        Host.run("/lotm set Dev fool 6");
        // Vanilla ignores a hit taken during the post-hit immunity window, so it is reset to let
        // the second attack land.
        rat.invulnerableTime = 0;
        Host.run("attack @e[type=lotm:plague_rat]");
        assertTrue(rat.isOnFire() || !rat.isAlive());
        rat.discard();
        // Awake armor takes its share off a hit; a thunderglass socket turns lightning away.
        ItemStack chest = new ItemStack(ModGear.ARMOR.get(GearTier.HELLSTEEL).get(ArmorItem.Type.CHESTPLATE).get());
        chest.set(ModGear.SOCKET.get(), "thunderglass");
        dev.setItemSlot(EquipmentSlot.CHEST, chest);
        float hp = dev.getHealth();
        // The thunderglass socket turns away all of the 5 lightning damage, leaving health
        // unchanged.
        dev.hurt(dev.damageSources().lightningBolt(), 5F);
        assertEquals(hp, dev.getHealth(), 0.01F);
        dev.invulnerableTime = 0;
        dev.hurt(dev.damageSources().generic(), 8F);
        // The armor takes part of the 8 generic damage, so the loss is under 8.
        assertTrue(hp - dev.getHealth() < 8F, String.valueOf(hp - dev.getHealth()));
        // Regalia is soulbound: it comes back after death.
        dev.getInventory().setItem(5, new ItemStack(Regalia.ITEMS.get("drowned_tricorne").get()));
        dev.kill();
        Host.run("respawn");
        boolean kept = false;
        // The respawned player is read from Host.dev(), and every main inventory slot is checked
        // for the tricorne.
        for (ItemStack st : Host.dev().getInventory().items) kept |= st.is(Regalia.ITEMS.get("drowned_tricorne").get());
        assertTrue(kept);
    }
}
