/*
 * Runs registered abilities against a mock player in a shared arena template and checks the
 * outcomes each promises. The guarantees cover the temporary-block ledger, control limits, trap
 * and summon caps, tether and labyrinth lifecycles, decree grace, rewinds, theft, safe summons,
 * old-save loading and variant validation. The player helper places a mock player at block
 * (8,2,8). The context helper promotes that player to the ability's own pathway and sequence
 * before a context is built, so a cast is never refused for lack of rank. Tests that wait nest
 * delayed callbacks so assertions run after ticks have passed, and each test that creates a player
 * finishes with the cleanup helper.
 */
package dev.dalnoren.gametest;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.ControlPolicy;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.effect.AoeEffect;
import dev.dalnoren.ability.hook.TetherHook;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.registry.ModEntities;

import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Behavioural tests for ability guarantees. Each one asserts its guarantee
 * directly, so a regression fails with a reason.
 */
@GameTestHolder("lotm")
@PrefixGameTestTemplate(false)
public final class AbilityUpgradeGameTests {

    private AbilityUpgradeGameTests() {}

    /**
     * Spawns a mock server player and stands it on block (8,2,8) of the test structure, which is
     * the origin for the mob positions the tests use.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        var c = helper.absolutePos(new BlockPos(8, 2, 8));
        // The +0.5 offsets centre the player on the block, so a mob at relative (8,2,11) sits
        // about three blocks straight ahead.
        p.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
        return p;
    }

    /**
     * Resolves an ability id through the registry and fails at once with the id in the message,
     * rather than letting a null reach a later cast.
     */
    private static Ability ability(String id) {
        Ability a = AbilityRegistry.get(id);
        if (a == null) throw new IllegalStateException("missing ability " + id);
        return a;
    }

    /**
     * Makes the player exactly the ability's sequence in its pathway, then builds the cast
     * context. Every call repeats the promotion, so calling it again before each cast starts from
     * the same rank. target and variant may be null and are passed through unchanged.
     */
    private static AbilityContext ctx(ServerPlayer p, String id, LivingEntity target, String variant) {
        Ability a = ability(id);
        BeyonderManager.becomeSequence(p, PathwayRegistry.get(a.pathway()), a.sequence(), false);
        BeyonderData d = BeyonderManager.get(p);
        AbilityContext base = BeyonderManager.context(p, d, a, target);
        // The base context carries no variant, so a new one is built that keeps its level, caster
        // sequence and power and adds the requested variant.
        return new AbilityContext(base.level, p, a, base.casterSequence, base.power, target, variant);
    }

    /**
     * A tough but ordinary mob: damage tests need room to observe without the
     * mob dying first.
     */
    private static net.minecraft.world.entity.monster.Husk tank(GameTestHelper helper, BlockPos rel) {
        // The spawned mob is made without free will so it stays where the test puts it; the cast
        // goes through Object because the helper's return type is generic.
        var h = (net.minecraft.world.entity.monster.Husk) (Object)
                helper.spawnWithNoFreeWill(EntityType.HUSK, rel);
        var hp = h.getAttribute(Attributes.MAX_HEALTH);
        // A flat ADD_VALUE modifier adds 5000 to whatever the base maximum is, giving room for
        // many hits before death.
        hp.addPermanentModifier(new AttributeModifier(
                ResourceLocation.fromNamespaceAndPath("lotm", "test_tank"),
                5000.0, AttributeModifier.Operation.ADD_VALUE));
        // Current health is set after the modifier so the husk starts at the raised maximum
        // instead of its old value.
        h.setHealth(h.getMaxHealth());
        return h;
    }

    /**
     * Ends every tracked effect keyed to the player's UUID, clears their Beyonder state, then
     * removes the player, so nothing the test cast keeps running under that owner.
     */
    private static void cleanup(ServerPlayer p) {
        AbilityTracker.cancelOwner(p.getUUID());
        BeyonderManager.reset(p);
        p.discard();
    }

    /** A temporary block change must give back what was there. */
    @GameTest(template = "gametest_arena", batch = "lotm_ledgerRestoresOnlyUnchangedBlocks")
    public static void ledgerRestoresOnlyUnchangedBlocks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos a = helper.absolutePos(new BlockPos(3, 2, 3));
        BlockPos b = helper.absolutePos(new BlockPos(4, 2, 3));
        BlockPos c = helper.absolutePos(new BlockPos(5, 2, 3));
        // Real world state the ledger must preserve — properties included.
        level.setBlockAndUpdate(a, Blocks.AIR.defaultBlockState());
        // A light block with level 5 is used so the check can tell whether block-state properties,
        // not just the block type, are restored.
        level.setBlockAndUpdate(b, Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, 5));
        level.setBlockAndUpdate(c, Blocks.AIR.defaultBlockState());

        // All three placements share one cast id, which is what lets a single revertCast undo them
        // together.
        UUID cast = UUID.randomUUID();
        helper.assertTrue(Scheduler.temp(level, a, Blocks.GLASS.defaultBlockState(), 2000)
                .cast(cast).place(), "place a");
        helper.assertTrue(Scheduler.temp(level, b, Blocks.GLASS.defaultBlockState(), 2000)
                .cast(cast).place(), "place b");
        helper.assertTrue(Scheduler.temp(level, c, Blocks.GLASS.defaultBlockState(), 2000)
                .cast(cast).place(), "place c");

        // Someone else rebuilds one of the placed blocks mid-effect.
        level.setBlockAndUpdate(a, Blocks.DIRT.defaultBlockState());
        // Server crash / forced unload.
        Scheduler.simulateRestart(level);
        // Only c is probed here; it is the untouched entry that must still be known after the
        // simulated restart.
        helper.assertTrue(Scheduler.isLedgered(level, c), "ledger entry should survive a restart");

        // Reverting the cast must skip a (now dirt), restore b with LEVEL 5 intact and return c to
        // air.
        Scheduler.revertCast(level.getServer(), cast);
        helper.assertTrue(level.getBlockState(a).is(Blocks.DIRT),
                "a changed block must not be overwritten");
        helper.assertTrue(level.getBlockState(b).is(Blocks.LIGHT)
                && level.getBlockState(b).getValue(LightBlock.LEVEL) == 5,
                "the real original state (with properties) must come back");
        helper.assertTrue(level.getBlockState(c).isAir(), "revertCast should restore every block of the cast");
        helper.assertFalse(Scheduler.isLedgered(level, c), "reverted entries leave the ledger");

        // Break policies read the ledger too.
        BlockPos m = helper.absolutePos(new BlockPos(6, 2, 3));
        BlockPos u = helper.absolutePos(new BlockPos(7, 2, 3));
        BlockPos h = helper.absolutePos(new BlockPos(8, 2, 3));
        // m and u both use MARKED_ONLY and differ only in the marked flag; h uses the default
        // policy but needs three hits.
        Scheduler.temp(level, m, Blocks.GLASS.defaultBlockState(), 200)
                .policy(Scheduler.BreakPolicy.MARKED_ONLY).marked(true).place();
        Scheduler.temp(level, u, Blocks.GLASS.defaultBlockState(), 200)
                .policy(Scheduler.BreakPolicy.MARKED_ONLY).marked(false).place();
        Scheduler.temp(level, h, Blocks.GLASS.defaultBlockState(), 200).hits(3).place();
        // The ledger entry is looked up again before each tryBreak, and the hit count must carry
        // over between calls: h holds on calls one and two and breaks on three.
        helper.assertFalse(Scheduler.tryBreak(level, Scheduler.ledgerAt(level, u)), "unmarked block must hold");
        helper.assertTrue(Scheduler.tryBreak(level, Scheduler.ledgerAt(level, m)), "marked block must break");
        helper.assertFalse(Scheduler.tryBreak(level, Scheduler.ledgerAt(level, h)), "hit 1 holds");
        helper.assertFalse(Scheduler.tryBreak(level, Scheduler.ledgerAt(level, h)), "hit 2 holds");
        helper.assertTrue(Scheduler.tryBreak(level, Scheduler.ledgerAt(level, h)), "hit 3 breaks");
        helper.assertTrue(level.getBlockState(m).isAir() && level.getBlockState(h).isAir(),
                "broken ledger blocks restore the original");
        // u was never broken, so it is reverted directly to leave no glass in the arena.
        Scheduler.revertNow(level, u);
        helper.succeed();
    }

    /** Bosses, higher sequences and diminishing returns actually limit control. */
    @GameTest(template = "gametest_arena", batch = "lotm_controlPolicyLimits")
    public static void controlPolicyLimits(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        var wither = (net.minecraft.world.entity.boss.wither.WitherBoss)
                (Object) helper.spawnWithNoFreeWill(EntityType.WITHER, new BlockPos(4, 2, 4));
        // The second argument is the caster's sequence. A boss is refused a tether outright but
        // only weakened by a ring, so the kind of control matters.
        helper.assertTrue(ControlPolicy.check(p, 5, wither, ControlPolicy.Kind.TETHER, true).denied(),
                "bosses ignore tethers");
        helper.assertTrue(ControlPolicy.check(p, 5, wither, ControlPolicy.Kind.RING, true).weakened(),
                "bosses get a weakened ring");
        wither.discard();

        // Sequence gap: caster 9 vs target Sequence 6 = gap 3 → denied.
        var rogue = helper.spawnWithNoFreeWill(
                ModEntities.ROGUE_BEYONDER.get(), new BlockPos(12, 2, 12));
        rogue.setBeyonder("sun", 6);
        helper.assertTrue(ControlPolicy.check(p, 9, rogue, ControlPolicy.Kind.CAGE, false).denied(),
                "gap 3 is denied");
        rogue.setBeyonder("sun", 7);
        helper.assertTrue(ControlPolicy.check(p, 9, rogue, ControlPolicy.Kind.CAGE, false).scale() == 0.5f,
                "gap 2 is halved");
        rogue.setBeyonder("sun", 8);
        helper.assertTrue(ControlPolicy.check(p, 9, rogue, ControlPolicy.Kind.CAGE, false).scale() == 1f,
                "gap 1 is full");
        rogue.discard();

        // Stacking control on one target halves and then quarters it.
        var husk = (net.minecraft.world.entity.monster.Husk) (Object)
                helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(10, 2, 10));
        // All three checks hit the same husk in a row. Each one must count against the target,
        // because the expected scale goes 1, then 0.5, then 0.25.
        float s1 = ControlPolicy.check(p, 5, husk, ControlPolicy.Kind.TETHER, true).scale();
        float s2 = ControlPolicy.check(p, 5, husk, ControlPolicy.Kind.CAGE, true).scale();
        float s3 = ControlPolicy.check(p, 5, husk, ControlPolicy.Kind.RING, true).scale();
        helper.assertTrue(s1 == 1f && s2 == 0.5f && s3 == 0.25f,
                "diminishing control should give 1, 0.5, 0.25, got " + s1 + ", " + s2 + ", " + s3);
        cleanup(p);
        helper.succeed();
    }

    /** Hunting Trap keeps its "Max 3" promise and springs once per trap. */
    @GameTest(template = "gametest_arena", timeoutTicks = 200, batch = "lotm_huntingTrapCapAndSpring")
    public static void huntingTrapCapAndSpring(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        p.setXRot(90f); // looking down
        var origin = helper.absolutePos(new BlockPos(2, 2, 8));
        // Four traps are cast four blocks apart along x, one more than the cap of three. The pitch
        // is set again after each teleport so every cast is aimed straight down.
        for (int i = 0; i < 4; i++) {
            p.teleportTo(origin.getX() + 0.5 + i * 4, origin.getY(), origin.getZ() + 0.5);
            p.setXRot(90f);
            // All four casts must return true; the cap is checked afterwards on the tracker, not
            // on the cast result.
            helper.assertTrue(ability("red_priest:hunting_trap").effect()
                    .cast(ctx(p, "red_priest:hunting_trap", null, null)), "trap " + i + " should set");
        }
        // The player steps six blocks away in z so the trap that is lured is not standing under
        // its caster.
        p.teleportTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 6.5);
        helper.assertTrue(AbilityTracker.byOwner(p.getUUID(), "trap").size() == 3, "only three traps may be armed");

        // Lure one of them to spring it: the husk must end up right on it.
        var trap = AbilityTracker.byOwner(p.getUUID(), "trap").get(0);
        // Unused beyond this line; the husk is teleported to the exact trap centre instead.
        BlockPos trapBlock = BlockPos.containing(trap.center);
        // Spawn off the trap, then move the husk onto it.
        var husk = (net.minecraft.world.entity.monster.Husk) (Object)
                helper.spawnWithNoFreeWill(EntityType.HUSK,
                new BlockPos(1, 2, 14));
        husk.teleportTo(trap.center.x, trap.center.y, trap.center.z);
        // succeedWhen re-runs the check every tick until both assertions hold or 200 ticks pass.
        // Cleanup therefore runs only on the passing attempt.
        helper.succeedWhen(() -> {
            helper.assertTrue(husk.hasEffect(net.minecraft.world.effect.MobEffects.GLOWING),
                    "a sprung trap reveals its prey: traps="
                            + AbilityTracker.byOwner(p.getUUID(), "trap").stream()
                                    .map(t -> t.center.toString()).toList()
                            + " husk=" + husk.position() + " alive=" + husk.isAlive());
            // After springing, the tracker must hold exactly one fewer trap, 3 → 2, and must stay
            // there rather than re-arming.
            helper.assertTrue(AbilityTracker.byOwner(p.getUUID(), "trap").size() == 2, "a trap springs only once");
            cleanup(p);
        });
    }

    /** Chains of Deviance: one opening hit, 1–8 tethers, and the target is freed when its anchor breaks. */
    @GameTest(template = "gametest_arena", timeoutTicks = 200, batch = "lotm_chainsTetherOnceAndSnap")
    public static void chainsTetherOnceAndSnap(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        // The first tank stands three blocks from the player along x, inside the cast radius, with
        // nine more lined up at z=12 to crowd the area.
        var first = tank(helper, new BlockPos(5, 2, 8));
        // Crowd the radius; only a few may be bound.
        for (int i = 0; i < 9; i++) tank(helper, new BlockPos(2 + i, 2, 12));
        float before = first.getHealth();
        helper.assertTrue(ability("chained:chains_of_deviance").effect()
                .cast(ctx(p, "chained:chains_of_deviance", null, null)), "chains cast");
        float afterCast = first.getHealth();
        // The opening hit is checked right after the cast returns, so it must land synchronously
        // and not on a later pulse.
        helper.assertTrue(afterCast < before, "the opening hit should land");
        helper.runAfterDelay(40L, () -> {
            // Forty ticks later health must be exactly the post-cast value, which rules out any
            // repeated tether damage in between.
            helper.assertTrue(first.getHealth() == afterCast,
                    "chains must hit once, not every pulse: " + afterCast + " -> "
                            + first.getHealth() + " src=" + first.getLastDamageSource()
                            + " pos=" + first.position());
            var tethers = AbilityTracker.byClass(TetherHook.Tether.class);
            helper.assertTrue(!tethers.isEmpty() && tethers.size() <= 8,
                    "1..8 tethers expected, got " + tethers.size());

            // Breaking an anchor frees its target within a few ticks.
            var t = tethers.get(0);
            // Replacing the first tether's anchor with air must end that tether; three ticks are
            // allowed for the break to be noticed.
            helper.getLevel().setBlockAndUpdate(t.anchor(), Blocks.AIR.defaultBlockState());
            helper.runAfterDelay(3L, () -> {
                helper.assertTrue(t.ended(), "breaking the anchor frees the target");
                cleanup(p);
                helper.succeed();
            });
        });
    }

    /** The labyrinth moves enemies around inside its area — but never beyond it. */
    @GameTest(template = "gametest_arena", timeoutTicks = 200, batch = "lotm_labyrinthStaysInsideAndCleansUp")
    public static void labyrinthStaysInsideAndCleansUp(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        var husk = tank(helper, new BlockPos(5, 2, 5));
        var c = ctx(p, "door:space_time_labyrinth", null, null);
        helper.assertTrue(ability("door:space_time_labyrinth").effect().cast(c), "labyrinth cast");
        // The centre is the player's position at cast time and the radius comes from the same
        // context, so the bound matches what the effect used.
        net.minecraft.world.phys.Vec3 center = p.position();
        double r = AoeEffect.radiusOf(c);

        helper.runAfterDelay(70L, () -> {
            // One block of slack over the radius allows for the mob's own size and a hop landing
            // at the edge.
            helper.assertTrue(husk.position().distanceTo(center) <= r + 1.0,
                    "no hop may leave the area");
            var mazes = AbilityTracker.byClass(dev.dalnoren.ability.hook.LabyrinthHook.Maze.class);
            helper.assertTrue(!mazes.isEmpty(), "the maze should be running");
            // The cast's temporary blocks are reverted and every maze is ended by hand. Two ticks
            // later no ledger entry may remain under the cast id.
            Scheduler.revertCast(helper.getLevel().getServer(), c.castId);
            for (var m : mazes) AbilityTracker.end(m);
            helper.runAfterDelay(2L, () -> {
                helper.assertTrue(Scheduler.countForCast(c.castId) == 0,
                        "anchors must be cleaned up");
                cleanup(p);
                helper.succeed();
            });
        });
    }

    /** Laws and Decrees punishes an action once per opening, then grants grace. */
    @GameTest(template = "gametest_arena", timeoutTicks = 200, batch = "lotm_decreePunishesOnceThenGrace")
    public static void decreePunishesOnceThenGrace(GameTestHelper helper) {
        // The decree has no execute path left: punishment only.
        helper.assertFalse(ability("justiciar:laws_and_decrees").params()
                .has("execute_below"), "no execute path may remain");
        ServerPlayer p = player(helper);
        var husk = tank(helper, new BlockPos(5, 2, 8));
        // The variant selects the rule being decreed; here it forbids sprinting.
        var c = ctx(p, "justiciar:laws_and_decrees", null, "no_sprint");
        helper.assertTrue(ability("justiciar:laws_and_decrees").effect().cast(c), "decree cast");
        // Health is read after the cast so any damage from the cast itself is not mistaken for the
        // punishment.
        float afterOpen = husk.getHealth();
        helper.runAfterDelay(2L, () -> {
            // The violation starts two ticks after the cast and is never stopped until the end. A
            // second drop would therefore mean the grace period failed, not that the husk stopped
            // offending.
            husk.setSprinting(true); // violates "no_sprint"
            helper.runAfterDelay(20L, () -> {
                float once = husk.getHealth();
                helper.assertTrue(once < afterOpen, "sprinting should be punished");
                helper.runAfterDelay(20L, () -> {
                    // The husk is still sprinting here, so equal health over these 20 ticks proves
                    // the grace period.
                    helper.assertTrue(husk.getHealth() == once,
                            "the grace period should stop a second punishment: " + once + " -> "
                                    + husk.getHealth()
                                    + " src=" + husk.getLastDamageSource()
                                    + " by=" + (husk.getLastDamageSource() == null ? null
                                    : husk.getLastDamageSource().getEntity())
                                    + " me=" + p);
                    husk.setSprinting(false);
                    cleanup(p);
                    helper.succeed();
                });
            });
        });
    }

    /** Eternal Cycle: bodies rewind, health does not. */
    @GameTest(template = "gametest_arena", timeoutTicks = 200, batch = "lotm_eternalCycleRewindsPositionNotHealth")
    public static void eternalCycleRewindsPositionNotHealth(GameTestHelper helper) {
        Ability a = ability("wheel_of_fortune:eternal_cycle");
        // No extreme Slowness effect may remain in the ability's parameters.
        helper.assertTrue(a.params().effects("effects").stream()
                .noneMatch(e -> e.amplifier() >= 100), "no Slowness 255 may remain");
        ServerPlayer p = player(helper);
        var husk = tank(helper, new BlockPos(5, 2, 8));
        helper.assertTrue(a.effect().cast(ctx(p, a.id(), null, null)), "cycle cast");
        // The start point is recorded after the cast, where the rewind should return the mob.
        var start = husk.position();

        // Move it and wear it down while the cycle runs.
        husk.teleportTo(start.x, start.y, start.z + 3);
        // Health drops by 50 from the tank's full pool; after the rewind it may be lower still but
        // never higher.
        float hurt = husk.getHealth() - 50f;
        husk.setHealth(hurt);
        helper.runAfterDelay(45L, () -> {
            // A 0.6 block tolerance accepts small drift; the message includes the loop anchor
            // count to show whether the cycle is still active.
            helper.assertTrue(husk.position().distanceTo(start) < 0.6,
                    "the target should be back where the cycle began: " + start + " now "
                            + husk.position() + " loops=" + AbilityTracker.byKind("loop_anchor").size());
            // Rewinding the BODY must not rewind the WOUNDS.
            helper.assertTrue(husk.getHealth() <= hurt,
                    "health must never be restored");
            cleanup(p);
            helper.succeed();
        });
    }

    /** Nation of the Dead: spawner mobs never rise, the cap is enforced. */
    @GameTest(template = "gametest_arena", timeoutTicks = 200, batch = "lotm_nationRaisesCappedAndSkipsSpawners")
    public static void nationRaisesCappedAndSkipsSpawners(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        helper.assertTrue(ability("death:nation_of_the_dead").effect()
                .cast(ctx(p, "death:nation_of_the_dead", null, null)), "nation cast");
        // The checks wait two ticks after the cast so the effect is active before any mob dies.
        helper.runAfterDelay(2L, () -> {
            // Spawner provenance: marker must block raising.
            var spawned = (net.minecraft.world.entity.monster.Husk) (Object)
                    helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(3, 2, 3));
            // This persistent-data marker is what must stop a death from being raised, independent
            // of how the mob was really spawned.
            spawned.getPersistentData().putBoolean("lotm_from_spawner", true);
            spawned.kill();
            int afterSpawner = raised(helper, p);
            helper.assertTrue(afterSpawner == 0, "spawner mobs never rise");

            // Cap: only four deaths may be raised.
            for (int i = 0; i < 6; i++) {
                ((net.minecraft.world.entity.monster.Husk) (Object)
                        helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(3 + i, 2, 4))).kill();
            }
            helper.assertTrue(raised(helper, p) == 4, "six deaths should raise exactly four, got " + raised(helper, p));
            cleanup(p);
            helper.succeed();
        });
    }

    /**
     * Counts living, tagged summons owned by this player in an 81-block cube: the unit box at the
     * owner's block grown 40 blocks each way. Ownership is read through Allies, so another
     * caster's summons are not counted.
     */
    private static int raised(GameTestHelper helper, ServerPlayer owner) {
        return helper.getLevel().getEntitiesOfClass(LivingEntity.class,
                        new net.minecraft.world.phys.AABB(owner.blockPosition()).inflate(40),
                        e -> e.isAlive() && e.getPersistentData().getBoolean("lotm_summon")
                                && owner.getUUID().equals(Allies.ownerOf(e))).size();
    }

    /**
     * Inconceivable Theft moves ONE thing per cast — an item or a blessing,
     * never a whole hand and never every buff at once.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 100, batch = "lotm_theftMovesExactlyOneThing")
    public static void theftMovesExactlyOneThing(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        Ability theft = ability("error:inconceivable_theft");
        // The husk holds an iron sword and Speed II for 400 ticks, giving two distinct things to
        // steal.
        var husk = tank(helper, new BlockPos(8, 2, 11)); // ~3 blocks ahead
        husk.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        husk.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 1));

        // The player faces the husk's eyes, and the husk is also passed as the context target.
        p.lookAt(EntityAnchorArgument.Anchor.EYES, husk.getEyePosition());
        helper.assertTrue(theft.effect().cast(ctx(p, theft.id(), husk, null)), "first theft");
        helper.assertTrue(husk.getMainHandItem().isEmpty() && p.getInventory()
                .contains(new ItemStack(Items.IRON_SWORD)), "the sword should move");
        // The first cast must take the sword and leave the Speed effect, proving it moves one
        // thing only.
        helper.assertTrue(husk.hasEffect(MobEffects.MOVEMENT_SPEED),
                "only one thing per cast");
        // Second cast takes the blessing, copying amplifier and remaining time.
        helper.assertTrue(theft.effect().cast(ctx(p, theft.id(), husk, null)), "second theft");
        helper.assertFalse(husk.hasEffect(MobEffects.MOVEMENT_SPEED), "the blessing should move");
        var mine = p.getEffect(MobEffects.MOVEMENT_SPEED);
        // More than 300 of the original 400 ticks must remain on the copy, so the remaining time
        // is carried over rather than reset.
        helper.assertTrue(mine != null && mine.getAmplifier() == 1 && mine.getDuration() > 300,
                "the copy keeps amplifier and remaining time");
        // Nothing left to take: the cast must fail.
        helper.assertFalse(theft.effect().cast(ctx(p, theft.id(), husk, null)),
                "an empty target must fail (no cost, no cooldown)");
        cleanup(p);
        helper.succeed();
    }

    /**
     * Mutated Summoning: looking at a mob summons that kind of mob, and a
     * summoned Creeper can never grief or hurt its owner.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 100, batch = "lotm_mutatedSummonWhitelistAndSafeCreeper")
    public static void mutatedSummonWhitelistAndSafeCreeper(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        Ability a = ability("moon:mutated_summoning");

        // Looking at a spider and casting summons a spider.
        var spider = (Spider) (Object) helper.spawnWithNoFreeWill(EntityType.SPIDER,
                new BlockPos(8, 2, 12));
        helper.assertTrue(a.effect().cast(ctx(p, a.id(), spider, null)), "summon");
        // Exactly one tagged spider within eight blocks must exist, so the summon matches the
        // looked-at mob and is not duplicated.
        boolean gotSpider = helper.getLevel().getEntitiesOfClass(Spider.class,
                new net.minecraft.world.phys.AABB(p.blockPosition()).inflate(8),
                e -> e.getPersistentData().getBoolean("lotm_summon")).size() == 1;
        helper.assertTrue(gotSpider, "looking at a spider summons a spider");
        spider.discard();

        // Grief is checked against the explosion API itself, so this does not
        // depend on fuse timing.
        var creeperTarget = (net.minecraft.world.entity.monster.Creeper)
                (Object) helper.spawnWithNoFreeWill(EntityType.CREEPER, new BlockPos(12, 2, 8));
        helper.assertTrue(a.effect().cast(ctx(p, a.id(), creeperTarget, null)), "creeper summon");
        // The original creeper is removed so the later search can only find the summoned one.
        creeperTarget.discard();
        var creeper = helper.getLevel().getEntitiesOfClass(
                net.minecraft.world.entity.monster.Creeper.class,
                new net.minecraft.world.phys.AABB(p.blockPosition()).inflate(8),
                e -> e.getPersistentData().getBoolean("lotm_summon")).get(0);
        // Give the blast something real to destroy: the summoned creeper must NOT grief.
        BlockPos stone = creeper.blockPosition().offset(1, 0, 0);
        helper.getLevel().setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        float hp = p.getHealth();
        // The explosion is caused with the summoned creeper as source and MOB interaction, the
        // same path a creeper's own blast takes.
        helper.getLevel().explode(creeper, creeper.getX(), creeper.getY(), creeper.getZ(), 3.0f,
                net.minecraft.world.level.Level.ExplosionInteraction.MOB);
        helper.assertTrue(helper.getLevel().getBlockState(stone).is(Blocks.STONE),
                "a summoned creeper never breaks blocks");
        helper.assertTrue(p.getHealth() >= hp, "a summoned creeper never hurts its owner");
        cleanup(p);
        helper.succeed();
    }

    /** Old saves have no `variants` field and must still load. */
    @GameTest(template = "gametest_arena", batch = "lotm_beyonderDataLoadsOldSaves")
    public static void beyonderDataLoadsOldSaves(GameTestHelper helper) {
        // Encoding a real object and then deleting the field produces a save missing only that
        // field.
        BeyonderData d = new BeyonderData();
        d.setPathwayAndSequence("sun", 7);
        var json = BeyonderData.CODEC.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, d)
                .getOrThrow().getAsJsonObject();
        json.remove("variants"); // simulate an old save
        BeyonderData old = BeyonderData.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, json)
                .getOrThrow();
        // Parsing must still succeed, keep the sequence and yield an empty variant map instead of
        // failing.
        helper.assertTrue(old.sequence() == 7 && old.variants().isEmpty(),
                "a save without variants must load");

        // And round-trips once the field exists.
        d.setVariant("black_emperor:rule_distortion", "bend");
        // Encoding again after a variant is set, then parsing, must keep the chosen variant for
        // that ability.
        var withVariant = BeyonderData.CODEC.encodeStart(
                com.mojang.serialization.JsonOps.INSTANCE, d).getOrThrow();
        BeyonderData back = BeyonderData.CODEC.parse(
                com.mojang.serialization.JsonOps.INSTANCE, withVariant).getOrThrow();
        helper.assertTrue("bend".equals(back.variant("black_emperor:rule_distortion")),
                "variants must round-trip");
        helper.succeed();
    }

    /**
     * Server-side validation of variant picks by index: locked, out-of-range
     * or unknown picks are refused and never stored.
     */
    @GameTest(template = "gametest_arena", batch = "lotm_setVariantValidates")
    public static void setVariantValidates(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        String id = "door:ritual_of_seeking";
        // At Sequence 9 of this pathway, index 1 of the ability's variants is still locked.
        BeyonderManager.becomeSequence(p, dev.dalnoren.data.PathwayRegistry.get("door"), 9, false);
        // d is fetched once and read after the later promotion, so the test expects the manager to
        // keep returning this same data object.
        BeyonderData d = BeyonderManager.get(p);

        // A variant this sequence still cannot reach is refused and NOT stored.
        helper.assertTrue(!BeyonderManager.setVariant(p, id, 1),
                "a variant still locked at Sequence 9 must be refused");
        helper.assertTrue(d.variant(id) == null,
                "a refused pick must not store a variant");

        // Once unlocked, the same index is accepted and stored.
        BeyonderManager.becomeSequence(p, dev.dalnoren.data.PathwayRegistry.get("door"), 7, false);
        helper.assertTrue(BeyonderManager.setVariant(p, id, 1) && "astrology".equals(d.variant(id)),
                "an unlocked index must be picked");

        // Out-of-range indices and unknown abilities are refused outright.
        helper.assertTrue(!BeyonderManager.setVariant(p, id, -1)
                && !BeyonderManager.setVariant(p, id, 99), "out-of-range indices must be refused");
        helper.assertTrue(!BeyonderManager.setVariant(p, "sun:not_an_ability", 0),
                "unknown abilities must be refused");

        // An ability the player cannot cast yet is refused even at index 0.
        helper.assertTrue(!BeyonderManager.setVariant(p, "door:travelers_door", 0),
                "an ability the player cannot cast yet must be refused");

        // None of the refused picks changed the stored choice above.
        helper.assertTrue("astrology".equals(d.variant(id)),
                "refused picks must leave the choice alone");

        // Cycling still steps to the next unlocked variant.
        BeyonderManager.cycleVariant(p, id); // astrology -> intuition
        helper.assertTrue("intuition".equals(d.variant(id)),
                "cycling still steps to the next unlocked variant");

        cleanup(p);
        helper.succeed();
    }
}
