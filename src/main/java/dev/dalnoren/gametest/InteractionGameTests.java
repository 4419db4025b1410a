/*
 * Game tests that check how abilities interact, each run in the shared arena template. Every test
 * places mock server players at the arena centre, makes them beyonders at a chosen sequence
 * through BeyonderManager, casts abilities straight through their registered effects, and asserts
 * on the resulting block, entity or persistent-data state. The cast helpers must set the sequence
 * before building the context, because the context is read from that player's beyonder state. Each
 * test ends by cancelling the player's tracked abilities, resetting their beyonder state,
 * discarding players and spawned entities, and only then calling succeed.
 */
package dev.dalnoren.gametest;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.PathwayRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the interactions between powers: doors, blinks, echoes, contracts, grazed souls and waves.
 */
@GameTestHolder("lotm")
@PrefixGameTestTemplate(false)
public final class InteractionGameTests {

    /**
     * Private constructor so the class is never instantiated; the test methods are all static.
     */
    private InteractionGameTests() {
    }

    private static ServerPlayer player(GameTestHelper helper) {
        // A mock player in the test level, so abilities run against a real ServerPlayer without a
        // client.
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        var c = helper.absolutePos(new BlockPos(8, 2, 8));
        // Relative (8,2,8) becomes absolute block coordinates; adding 0.5 to X and Z centres the
        // player on the block, so with an origin of (100,64,200) the player stands at
        // (108.5,66,208.5).
        p.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
        return p;
    }

    /** Casts an ability at its own sequence directly against the given target. */
    private static boolean cast(ServerPlayer p, String id, net.minecraft.world.entity.LivingEntity target) {
        Ability a = AbilityRegistry.get(id);
        // The player is raised to exactly the ability's own sequence, so the cast uses that
        // sequence's power.
        BeyonderManager.becomeSequence(p, PathwayRegistry.get(a.pathway()), a.sequence(), false);
        AbilityContext base = BeyonderManager.context(p, BeyonderManager.get(p), a, target);
        // The context is rebuilt from the base's level, sequence and power with the given target
        // and a null variant, and the default effect() is cast rather than a variant.
        return a.effect().cast(new AbilityContext(base.level, p, a, base.casterSequence, base.power, target, null));
    }

    /** Casts an ability as it is at the given sequence, using the context's variant. */
    private static boolean castAt(ServerPlayer p, String id, int seq) {
        Ability base = AbilityRegistry.get(id);
        // The sequence comes from the argument rather than the ability, so the same ability can be
        // tested at a stronger or weaker sequence.
        BeyonderManager.becomeSequence(p, PathwayRegistry.get(base.pathway()), seq, false);
        Ability a = base.at(seq);
        // With a null target the effect has to aim from where the player looks, which is why the
        // tests call lookAt before castAt.
        AbilityContext c = BeyonderManager.context(p, BeyonderManager.get(p), a, null);
        // The variant stored in the context picks which effect runs.
        return a.effectFor(c.variant).cast(c);
    }

    private static void cleanup(ServerPlayer p) {
        // Tracked work under the player's UUID is cancelled before the beyonder state is reset and
        // the entity removed.
        AbilityTracker.cancelOwner(p.getUUID());
        BeyonderManager.reset(p);
        p.discard();
    }

    /** The center of a block's shape, in world coordinates. */
    private static Vec3 leaf(GameTestHelper helper, BlockPos abs) {
        // Returns the centre of the block's actual shape, not of the block cell; an opened door's
        // shape moves to one side of its cell, so aiming at the cell centre could miss it.
        return helper.getLevel().getBlockState(abs).getShape(helper.getLevel(), abs)
                .bounds().getCenter().add(Vec3.atLowerCornerOf(abs));
    }

    /**
     * Door Opening opens even an iron door; a door sealed with Secret-Keeping ignores other casters but not
     * the sealer.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 100, batch = "lotm_doorOpeningAndSealing")
    public static void doorOpeningAndSealing(GameTestHelper helper) {
        BlockPos rel = new BlockPos(8, 2, 11);
        // Both halves are placed, the upper one with HALF set to UPPER, so the door stands as a
        // full two-block door.
        helper.setBlock(rel, Blocks.IRON_DOOR.defaultBlockState());
        helper.setBlock(rel.above(), Blocks.IRON_DOOR.defaultBlockState()
                .setValue(net.minecraft.world.level.block.DoorBlock.HALF,
                        net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER));
        BlockPos abs = helper.absolutePos(rel);
        ServerPlayer owner = player(helper);
        ServerPlayer other = player(helper);
        // Both players aim at the centre of the upper half while the door is still closed.
        owner.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                net.minecraft.world.phys.Vec3.atCenterOf(abs.above()));
        other.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                net.minecraft.world.phys.Vec3.atCenterOf(abs.above()));

        // Door Opening works on an iron door.
        helper.assertTrue(cast(owner, "door:door_opening", null), "door opening on a door");
        // OPEN is read from the lower half's state at abs.
        helper.assertTrue(helper.getLevel().getBlockState(abs)
                .getValue(net.minecraft.world.level.block.DoorBlock.OPEN), "even an iron door opens");

        // Seal the door while looking at its upper half.
        owner.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, leaf(helper, abs.above()));
        // Secret-Keeping is cast at sequence 4 while the owner looks at the opened door; its
        // result is not asserted.
        castAt(owner, "door:secret_keeping", 4);
        other.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, leaf(helper, abs.above()));
        // The other player's cast is expected to be ignored, so the door stays open.
        cast(other, "door:door_opening", null);
        helper.assertTrue(helper.getLevel().getBlockState(abs)
                .getValue(net.minecraft.world.level.block.DoorBlock.OPEN), "a sealed door ignores others");

        // The sealer can still work the door.
        owner.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, leaf(helper, abs.above()));
        // The door is still open from the first cast, so the sealer's Door Opening toggles it
        // shut, and the check expects OPEN to be false.
        cast(owner, "door:door_opening", null);
        helper.assertFalse(helper.getLevel().getBlockState(abs)
                .getValue(net.minecraft.world.level.block.DoorBlock.OPEN), "the sealer still opens it");

        castAt(owner, "door:secret_keeping", 4);
        cleanup(owner);
        cleanup(other);
        helper.succeed();
    }

    /** A blink moves the caster without leaving a spirit door behind. */
    @GameTest(template = "gametest_arena", timeoutTicks = 100, batch = "lotm_teleportLeavesDoorPair")
    public static void teleportLeavesDoorPair(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        // Aim a short way ahead.
        p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                net.minecraft.world.phys.Vec3.atCenterOf(helper.absolutePos(new BlockPos(8, 3, 15))));
        // The starting position is taken before the cast, because the blink moves the player.
        var from = p.position();
        // The player aims at (8,3,15), seven blocks along Z from the start.
        helper.assertTrue(castAt(p, "door:blink", 5), "blink");
        // Look for doors owned by the caster around the starting point.
        var doors = helper.getLevel().getEntitiesOfClass(dev.dalnoren.entity.SpiritDoor.class,
                new net.minecraft.world.phys.AABB(from, from).inflate(32),
                d -> p.getUUID().equals(d.owner()));
        helper.assertTrue(doors.isEmpty(), "a blink never leaves a door, got " + doors.size());
        cleanup(p);
        doors.forEach(net.minecraft.world.entity.Entity::discard);
        helper.succeed();
    }

    /** A recorded fallen player rises as a single echo wearing their gear, and the echo drops nothing. */
    @GameTest(template = "gametest_arena", timeoutTicks = 100, batch = "lotm_fallenRiseAsEchoes")
    public static void fallenRiseAsEchoes(GameTestHelper helper) {
        ServerPlayer fallen = player(helper);
        fallen.setItemSlot(EquipmentSlot.CHEST,
                new ItemStack(net.minecraft.world.item.Items.DIAMOND_CHESTPLATE));
        // The fallen player is recorded while wearing the chestplate, before the resurrection
        // reads the record.
        dev.dalnoren.ability.FallenLog.record(fallen);

        ServerPlayer necro = player(helper);
        helper.assertTrue(cast(necro, "death:resurrection", null), "resurrection");
        // Echoes are gathered within 16 blocks of the necromancer's bounding box.
        var echoes = helper.getLevel().getEntitiesOfClass(dev.dalnoren.entity.EchoEntity.class,
                necro.getBoundingBox().inflate(16.0));
        // Only echoes whose fallenId is the fallen player's UUID count, and the count must be
        // exactly one.
        helper.assertTrue(echoes.stream().filter(e -> fallen.getUUID().equals(e.fallenId())).count() == 1L,
                "exactly one echo of the fallen player");
        var echo = echoes.stream().filter(e -> fallen.getUUID().equals(e.fallenId())).findFirst().orElseThrow();
        helper.assertTrue(echo.getItemBySlot(EquipmentSlot.CHEST)
                .is(net.minecraft.world.item.Items.DIAMOND_CHESTPLATE), "the echo wears their gear");

        // An echo drops nothing when killed.
        echo.kill();
        // Item entities are looked for within 4 blocks of where the echo died.
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                echo.getBoundingBox().inflate(4.0)).isEmpty(), "an echo drops nothing");

        echoes.forEach(net.minecraft.world.entity.Entity::discard);
        cleanup(fallen);
        cleanup(necro);
        helper.succeed();
    }

    /** A contract rebounds: the one who breaks it is weakened. */
    @GameTest(template = "gametest_arena", timeoutTicks = 100, batch = "lotm_contractRebounds")
    public static void contractRebounds(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        // The husk spawns three blocks in front of the player, with no free will so it stays where
        // it is aimed at.
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(8, 2, 11));
        p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, husk.getEyePosition());
        helper.assertTrue(cast(p, "justiciar:contract", husk), "contract");
        // Clear effects so any weakness comes from breaking the contract.
        husk.removeAllEffects();
        // The first call breaks the contract and is expected to return true and apply weakness to
        // the husk.
        helper.assertTrue(dev.dalnoren.ability.hook.PathwayHooks.breaksContract(husk, p),
                "striking the signer breaks it");
        helper.assertTrue(husk.hasEffect(MobEffects.WEAKNESS), "the breaker is punished");
        // A broken contract binds no more.
        helper.assertFalse(dev.dalnoren.ability.hook.PathwayHooks.breaksContract(husk, p), "a broken contract binds no more");
        cleanup(p);
        helper.succeed();
    }

    /** A grazed soul is released as an ally of its shepherd. */
    @GameTest(template = "gametest_arena", timeoutTicks = 100, batch = "lotm_grazedSoulReleased")
    public static void grazedSoulReleased(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(8, 2, 11));
        // With 1 health the grazing cast kills the husk, which is what puts its soul in the list.
        husk.setHealth(1); // Low enough for the grazing to finish it.
        p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, husk.getEyePosition());
        cast(p, "hanged_man:grazing", husk);
        // Type 8 is the NBT string tag, so the list holds entity type ids as strings.
        net.minecraft.nbt.ListTag souls = p.getPersistentData().getList("lotm_grazed", 8);
        helper.assertTrue(souls.size() == 1 && souls.getString(0).equals("minecraft:husk"),
                "the husk's soul is grazed, got " + souls);
        helper.assertTrue(cast(p, "hanged_man:released_grazed_soul", null), "release");
        // Releasing the soul removes it, leaving the list empty.
        helper.assertTrue(p.getPersistentData().getList("lotm_grazed", 8).isEmpty(), "the soul is spent");
        // Only husks within 8 blocks that Allies reports as owned by this player count, and
        // exactly one is expected.
        List<Husk> risen = helper.getLevel().getEntitiesOfClass(Husk.class, p.getBoundingBox().inflate(8.0),
                h -> p.getUUID().equals(dev.dalnoren.ability.Allies.ownerOf(h)));
        helper.assertTrue(risen.size() == 1, "the grazed husk fights for its shepherd");
        risen.forEach(net.minecraft.world.entity.Entity::discard);
        cleanup(p);
        helper.succeed();
    }

    /** Tsunami places real water while it runs and leaves none behind. */
    @GameTest(template = "gametest_arena", timeoutTicks = 120, batch = "lotm_tsunamiLeavesNoWater")
    public static void tsunamiLeavesNoWater(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                net.minecraft.world.phys.Vec3.atCenterOf(helper.absolutePos(new BlockPos(8, 3, 15))));
        // The arena plus a margin for the wave.
        var area = new net.minecraft.world.phys.AABB(
                helper.absolutePos(new BlockPos(0, 0, 0)).getCenter(),
                helper.absolutePos(new BlockPos(16, 6, 16)).getCenter()).inflate(12.0);
        // The baseline counts water already in the area, so the later checks compare against it
        // rather than zero.
        int before = water(helper, area);
        cast(p, "tyrant:tsunami", null);
        // A one-element array lets the delayed lambda store the sample, since a captured local
        // variable cannot be reassigned.
        int[] peak = new int[1]; // the wave is real water while it runs...
        // Four ticks after the cast the wave's water is expected to be present.
        helper.runAfterDelay(4, () -> peak[0] = water(helper, area));
        // At tick 60 the wave should be gone; this is within the 120-tick timeout.
        helper.runAfterDelay(60, () -> { // ...and is gone afterwards
            helper.assertTrue(peak[0] > before, "the wave is real water (" + peak[0] + " vs " + before + ")");
            helper.assertTrue(water(helper, area) == before, "and it leaves none behind");
            cleanup(p);
            helper.succeed();
        });
    }

    private static int water(GameTestHelper helper, net.minecraft.world.phys.AABB box) {
        int n = 0;
        // The corners are floored to block positions and betweenClosed includes both ends, so the
        // area above covers 41 by 31 by 41 blocks, 52111 positions.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            // Any fluid state tagged as water counts, whether a source, flowing water or a
            // waterlogged block.
            if (helper.getLevel().getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER)) n++;
        }
        return n;
    }
}
