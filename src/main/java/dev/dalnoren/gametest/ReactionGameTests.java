/*
 * Game tests that drive element reactions, block changes, rule volumes, theft, spirit-door
 * transport and hit payloads directly against a mock caster, fake-player victims and husks with no
 * AI in the arena template. The helpers place the caster at a fixed arena spot, promote it to the
 * pathway and sequence of a named ability so a context can be built, and can fire that ability's
 * effect without the usual casting path. Each test has its own batch name and calls cleanup on its
 * caster at the end, which cancels the caster's tracked abilities, resets its Beyonder data and
 * discards it.
 */
package dev.dalnoren.gametest;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.Reactions;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.ability.hook.RuleVolumes;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.entity.SpiritDoor;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for powers that react to what they hit.
 *
 * <p>Elements react with each other and change the blocks they hit. Laws and
 * shackles restrict what a caster is allowed to do.
 *
 * <p>Husks are spawned with no AI, so they stay where they are put.
 */
@GameTestHolder("lotm")
@PrefixGameTestTemplate(false)
public final class ReactionGameTests {

    private ReactionGameTests() {}

    /** A mock player placed at (8, 2, 8) of the arena. */
    private static ServerPlayer player(GameTestHelper h) {
        ServerPlayer p = h.makeMockServerPlayerInLevel();
        // absolutePos turns the arena-relative (8, 2, 8) into world coordinates, and the +0.5 on x
        // and z stands the player in the middle of that block.
        var c = h.absolutePos(new BlockPos(8, 2, 8));
        p.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
        return p;
    }

    /** A fake player with a fresh profile of the given name, placed at (10, 2, 8) of the arena. */
    private static ServerPlayer victim(GameTestHelper h, String name) {
        // A random UUID gives each call its own profile, so the victim is a different player from
        // the mock caster.
        ServerPlayer p = net.neoforged.neoforge.common.util.FakePlayerFactory.get(
                h.getLevel(), new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), name));
        var c = h.absolutePos(new BlockPos(10, 2, 8));
        // moveTo sets position and a zero yaw and pitch at once, two blocks along x from the
        // caster at (8, 2, 8), which is close enough for the aimed casts below.
        p.moveTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0f, 0f);
        return p;
    }

    /**
     * The player is made exactly the ability's own pathway and sequence before the context is
     * built, so the same helper works for any ability id from any pathway.
     */
    private static AbilityContext ctx(ServerPlayer p, String id, LivingEntity target) {
        var a = AbilityRegistry.get(id);
        BeyonderManager.becomeSequence(p, PathwayRegistry.get(a.pathway()), a.sequence(), false);
        return BeyonderManager.context(p, BeyonderManager.get(p), a, target);
    }

    /** Casts a power directly through its effect at the given target. */
    private static boolean cast(ServerPlayer p, String id, LivingEntity target) {
        // A second context is built from the first one's level, caster sequence and power, with
        // the same target and null as the last argument; the effect's boolean result is returned
        // so callers can assert that the cast took.
        var ability = ctx(p, id, target);
        return ability.ability.effect()
                .cast(new dev.dalnoren.ability.AbilityContext(ability.level, p, ability.ability,
                        ability.casterSequence, ability.power, target, null));
    }

    /** A husk with no AI, so it stands still where it is put. */
    private static net.minecraft.world.entity.monster.Husk husk(GameTestHelper h, int x, int z) {
        // h.spawn takes arena-relative coordinates, so (4, 4) and (5, 4) are neighbours one block
        // apart.
        var m = h.spawn(EntityType.HUSK, new BlockPos(x, 2, z));
        m.setNoAi(true);
        return m;
    }

    private static void cleanup(ServerPlayer p) {
        // Tracked abilities are cancelled before the data is reset, which also ends anything the
        // player left in the world, such as a decree.
        AbilityTracker.cancelOwner(p.getUUID());
        BeyonderManager.reset(p);
        p.discard();
    }

    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_elementReactions")
    public static void elementReactions(GameTestHelper h) {
        var p = player(h);
        var target = husk(h, 4, 4);
        var neighbour = husk(h, 5, 4);
        // This one lightning context is the source for every hit below; only the element passed to
        // onHit changes.
        var bolt = ctx(p, "tyrant:lightning_strike", target);
        // Reactions.of reads the element from the ability's params, not from its id.
        h.assertTrue(Reactions.of(bolt.ability.params()) == Reactions.Element.LIGHTNING,
                "lightning strike is lightning");

        // A dry target takes the hit plain.
        h.assertTrue(Reactions.onHit(bolt, target, Reactions.Element.LIGHTNING, 10f) == 10f,
                "dry target takes plain damage");

        // Water soaks in and makes the next shock stronger and farther-reaching.
        Statuses.set(target, "wet", 100, 1f);
        // The neighbour is wet too, so the chain check below has a wet target to jump to.
        Statuses.set(neighbour, "wet", 100, 1f);
        // Health is recorded first so that any drop afterwards proves the shock spread.
        float before = neighbour.getHealth();
        // 10 times 1.5 is exactly 15 in float, so the == comparison is sound here.
        h.assertTrue(Reactions.onHit(bolt, target, Reactions.Element.LIGHTNING, 10f) == 15f,
                "wet target takes +50%");
        h.assertTrue(neighbour.getHealth() < before, "the shock jumps to a wet neighbour");

        // Frost freezes what is wet, with the water spent.
        Reactions.onHit(bolt, target, Reactions.Element.FROST, 5f);
        var slow = target.getEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN);
        // An amplifier of 5 or more marks a freeze rather than a plain slow.
        h.assertTrue(slow != null && slow.getAmplifier() >= 5, "frost freezes a wet target");
        h.assertFalse(Statuses.has(target, "wet"), "freezing uses up the water");

        // Water hits a burning target harder and puts the fire out.
        target.igniteForSeconds(5f);
        // Frost already removed the wet status, so this hit meets a burning but dry target.
        h.assertTrue(Reactions.onHit(bolt, target, Reactions.Element.WATER, 10f) > 10f,
                "water hits a burning target harder");
        h.assertFalse(target.isOnFire(), "water puts the fire out");

        // A wet target resists fire.
        h.assertTrue(Reactions.isWet(target), "water soaks");
        // The water hit above is what left the target wet, which the fire hit checks.
        h.assertTrue(Reactions.onHit(bolt, target, Reactions.Element.FIRE, 10f) < 10f,
                "fire on wet is weaker");

        // A toxic target ignites outward.
        neighbour.clearFire();
        // The neighbour's fire was cleared above, so if it burns after this hit the fire must have
        // spread from the target.
        Statuses.set(target, "toxic", 100, 1f);
        // Wet is removed so that the fire hit is not weakened as in the previous step.
        Statuses.remove(target, "wet");
        Reactions.onHit(bolt, target, Reactions.Element.FIRE, 10f);
        h.assertTrue(neighbour.isOnFire(), "the poison ignites onto neighbours");

        // Wind fans the flames already on a target onto enemies around it.
        var third = husk(h, 4, 6);
        // The water hit put the target out, so it is lit again for wind to fan; the third husk
        // stands two blocks from it.
        target.igniteForSeconds(2f);
        Reactions.onHit(bolt, target, Reactions.Element.WIND, 4f);
        h.assertTrue(third.isOnFire(), "wind fans the flames onto enemies around");

        // Light reveals the invisible.
        target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.INVISIBILITY, 200));
        // Light needs no other status; the invisibility just added is the only thing it has to
        // remove.
        Reactions.onHit(bolt, target, Reactions.Element.LIGHT, 4f);
        h.assertFalse(target.hasEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY),
                "light reveals the invisible");

        cleanup(p);
        h.succeed();
    }

    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_surfaceReactions")
    public static void surfaceReactions(GameTestHelper h) {
        var p = player(h);
        // Both blocks sit at y = 1, the floor layer the effects act on.
        var sand = new BlockPos(3, 1, 3);
        var water = new BlockPos(12, 1, 12);
        h.setBlock(sand, net.minecraft.world.level.block.Blocks.SAND);
        h.setBlock(water, net.minecraft.world.level.block.Blocks.WATER);
        // Air above the water leaves it open as a surface for frost to freeze.
        h.setBlock(water.above(), net.minecraft.world.level.block.Blocks.AIR);
        // A null target is enough, since only block reactions are used.
        var c = ctx(p, "tyrant:lightning_strike", null);

        // Lightning fuses sand into glass.
        Reactions.onBlock(c, Reactions.Element.LIGHTNING, h.absolutePos(sand));
        h.assertBlockPresent(net.minecraft.world.level.block.Blocks.GLASS, sand);

        // Frost freezes water surfaces over.
        Reactions.onBlock(c, Reactions.Element.FROST, h.absolutePos(water));
        h.assertBlockPresent(net.minecraft.world.level.block.Blocks.ICE, water);

        // Reverting the cast restores the blocks it changed.
        Scheduler.revertCast(h.getLevel().getServer(), c.castId);
        // revertCast is keyed by the context's castId, so the sand and water come back only
        // because onBlock recorded its changes against that cast.
        h.assertBlockPresent(net.minecraft.world.level.block.Blocks.SAND, sand);
        h.assertBlockPresent(net.minecraft.world.level.block.Blocks.WATER, water);

        cleanup(p);
        h.succeed();
    }

    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_teleportBans")
    public static void teleportBans(GameTestHelper h) {
        // PvP is turned on before any power is used between the two players.
        h.getLevel().getServer().setPvpAllowed(true);
        var judge = player(h);
        var fugitive = victim(h, "fugitive");
        var blink = AbilityRegistry.get("door:blink");
        var bolt = AbilityRegistry.get("fool:air_bullet");

        // Free to move, then the law is laid down around the fugitive.
        h.assertFalse(RuleVolumes.blocksCast(fugitive, blink), "free to blink");
        var verdict = ctx(judge, "justiciar:verdict_prohibition", fugitive);
        // A no_teleport decree of radius 6.0 and length 100 is centred on the fugitive's current
        // position.
        RuleVolumes.openDecree(verdict, fugitive.position(), "no_teleport", 6.0, 100);

        // The decree forbids teleporting only, not every power.
        h.assertTrue(RuleVolumes.blocksCast(fugitive, blink), "the law forbids teleporting");
        // The air bullet is not a teleport, so the decree must not block it.
        h.assertFalse(RuleVolumes.blocksCast(fugitive, bolt), "other powers still work");

        // Lifting the decree releases them again.
        AbilityTracker.cancelOwner(judge.getUUID());
        // Cancelling the judge's tracked abilities ends the decree, so the decree belongs to its
        // caster.
        h.assertFalse(RuleVolumes.blocksCast(fugitive, blink), "free again once the law ends");

        // Being rooted stops teleports too, and Jailbreak removes it.
        Statuses.set(judge, "rooted", 100, 1f);
        // The rooted status alone blocks the blink, with no decree in place.
        h.assertTrue(RuleVolumes.blocksCast(judge, blink), "shackles stop teleports");
        // Jailbreak is cast with no target; ctx first moves the judge onto that ability's pathway.
        cast(judge, "chained:jailbreak", null);
        h.assertFalse(Statuses.has(judge, "rooted"), "Jailbreak breaks the shackles");

        cleanup(judge);
        // The fugitive is a fake player and is only reset, not discarded.
        BeyonderManager.reset(fugitive);
        h.succeed();
    }

    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_theftTargets")
    public static void theftTargets(GameTestHelper h) {
        h.getLevel().getServer().setPvpAllowed(true);
        var thief = player(h);
        var mark = victim(h, "mark");
        mark.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND));
        // Dirt also sits in the inventory, so picking the diamond shows the held item comes first.
        mark.getInventory().add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIRT, 32));

        // Theft takes a target's held item first.
        thief.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                mark.getEyePosition());
        // The thief faces the victim's eyes first, then casts at it as the explicit target.
        cast(thief, "error:theft", mark);
        h.assertTrue(thief.getInventory().contains(
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND)),
                "theft takes the held item first");

        // And a block that holds items, aimed at like any other mark.
        var chest = new BlockPos(8, 2, 6);
        h.setBlock(chest, net.minecraft.world.level.block.Blocks.CHEST);
        var box = (net.minecraft.world.level.block.entity.ChestBlockEntity)
                (Object) h.getBlockEntity(chest);
        box.setItem(0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD, 3));
        thief.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                net.minecraft.world.phys.Vec3.atCenterOf(h.absolutePos(chest)));
        // With a null target, theft has to find the chest from the thief's gaze alone.
        h.assertTrue(cast(thief, "error:theft", null), "theft reaches into a chest");
        h.assertTrue(thief.getInventory().contains(
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD)),
                "the chest's stack is taken");
        // All three emeralds were in one slot, so the whole stack was taken.
        h.assertTrue(box.isEmpty(), "the chest is emptied");

        cleanup(thief);
        h.succeed();
    }

    @GameTest(template = "gametest_arena", timeoutTicks = 80, batch = "lotm_doorCarriesProjectiles")
    public static void doorCarriesProjectiles(GameTestHelper h) {
        var owner = player(h);
        // The door is created outside the world, then positioned, set up and linked before
        // addFreshEntity adds it.
        var door = dev.dalnoren.registry.ModEntities.SPIRIT_DOOR.get().create(h.getLevel());
        var at = h.absolutePos(new BlockPos(4, 2, 4));
        door.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        door.setup(100, SpiritDoor.STYLE_DOOR, 0xFFFFFF);
        var dest = net.minecraft.world.phys.Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(12, 2, 12)));
        // The exit lies at the bottom centre of (12, 2, 12), eight blocks from the door on both x
        // and z.
        door.link(owner.getUUID(), h.getLevel().dimension(), dest, 0f);
        h.getLevel().addFreshEntity(door);

        // The shot goes 14 ticks after the door is added and is checked 2 ticks later, well inside
        // the 80-tick timeout.
        h.runAfterDelay(14, () -> {
            // A snowball fired into the door must come out the other side.
            var ball = new net.minecraft.world.entity.projectile.Snowball(
                    h.getLevel(), door.getX(), door.getY() + 1.0, door.getZ());
            ball.setNoGravity(true);
            // With gravity off, the snowball moves 0.3 blocks a tick along +z, starting one block
            // above the door's base.
            ball.setDeltaMovement(0, 0, 0.3);
            h.getLevel().addFreshEntity(ball);
            h.runAfterDelay(2, () -> {
                // Four blocks of tolerance lets the ball move on a little after it comes out of
                // the exit.
                h.assertTrue(ball.position().distanceTo(dest) < 4.0,
                        "a shot into the door comes out of the other side");
                ball.discard();
                door.discard();
                cleanup(owner);
                h.succeed();
            });
        });
    }

    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_utilityPayloads")
    public static void utilityPayloads(GameTestHelper h) {
        var p = player(h);
        var target = husk(h, 4, 4);
        target.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_CHESTPLATE));

        // Acid eats armour.
        Statuses.set(target, "ward_reduce", 200, 0.5f);
        // ward_reduce is set first so the flaw unraveling payload later has a ward to strip.
        var flask = ctx(p, "paragon:aqua_regia_flask", target);
        // The payload is built from the context's params and applied as a hit on the target, with
        // the caster's position given as the hit point.
        new dev.dalnoren.ability.HitPayload(flask.p()).apply(flask, target, p, p.position());
        h.assertTrue(target.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST).getDamageValue() > 0,
                "aqua regia eats armour");
        h.assertTrue(Statuses.has(target, "toxic"), "a poison flask leaves the target toxic");

        // Flaw unraveling strips protection.
        var unravel = ctx(p, "white_tower:flaw_unraveling", target);
        // This is the same path as the flask, so only the ability's params decide what the hit
        // does.
        new dev.dalnoren.ability.HitPayload(unravel.p()).apply(unravel, target, p, p.position());
        h.assertFalse(Statuses.has(target, "ward_reduce"), "flaw unraveling breaks wards");

        cleanup(p);
        h.succeed();
    }
}
