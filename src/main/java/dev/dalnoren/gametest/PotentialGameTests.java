package dev.dalnoren.gametest;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.HitPayload;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.PathwayRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for statuses (sleep, calm, exposed), pins, barrier breaking, power theft and wards.
 */
@GameTestHolder("lotm")
@PrefixGameTestTemplate(false)
public final class PotentialGameTests {

    private PotentialGameTests() {
    }

    private static ServerPlayer player(GameTestHelper helper) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        var c = helper.absolutePos(new BlockPos(8, 2, 8));
        p.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
        return p;
    }

    /**
     * Sets the player to the ability's own pathway and sequence, then builds a context with no
     * target.
     */
    private static AbilityContext ctx(ServerPlayer p, String id) {
        Ability a = AbilityRegistry.get(id);
        BeyonderManager.becomeSequence(p, PathwayRegistry.get(a.pathway()), a.sequence(), false);
        return BeyonderManager.context(p, BeyonderManager.get(p), a, null);
    }

    private static void hit(ServerPlayer p, String id, LivingEntity t) {
        AbilityContext c = ctx(p, id);
        // Applies the ability's hit payload straight to t, with no projectile or aiming involved.
        new HitPayload(c.p()).apply(c, t, p, p.position());
    }

    private static Husk tough(GameTestHelper helper, int x, int z) {
        Husk h = helper.spawn(EntityType.HUSK, new BlockPos(x, 2, z));
        h.setNoAi(true);
        // Max health is raised first because setHealth clamps to the current maximum. In the other
        // order the husk would keep its default health.
        h.getAttribute(Attributes.MAX_HEALTH).setBaseValue(400);
        h.setHealth(400);
        return h;
    }

    private static void cleanup(ServerPlayer p) {
        AbilityTracker.cancelOwner(p.getUUID());
        BeyonderManager.reset(p);
        p.discard();
    }

    /** Slumber puts targets to sleep; a sleeper takes more and any hit wakes it; pacify calms and is broken by a strike. */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_sleepCalmExpose")
    public static void sleepCalmExpose(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        Husk sleeper = tough(helper, 4, 4);
        Husk awake = tough(helper, 12, 4);
        hit(p, "darkness:slumber_induction", sleeper);
        helper.assertTrue(dev.dalnoren.ability.Statuses.has(sleeper, "asleep"), "slumber puts the target to sleep");

        // A dreamer takes the invasion in full; the hit wakes them.
        hit(p, "darkness:dream_invasion", sleeper);
        hit(p, "darkness:dream_invasion", awake);
        // The sleeper must lose more than twice what the awake husk loses. If the awake one loses
        // 6, the sleeper must lose over 12.
        helper.assertTrue((400 - sleeper.getHealth()) > 2 * (400 - awake.getHealth()),
                "a dreamer takes the invasion in full: "
                        + (400 - sleeper.getHealth()) + " vs " + (400 - awake.getHealth()));
        helper.assertFalse(dev.dalnoren.ability.Statuses.has(sleeper, "asleep"), "the hit wakes them");

        // Pacify calms the target and is broken by a strike.
        hit(p, "darkness:midnight_poem_pacify", awake);
        helper.assertTrue(dev.dalnoren.ability.Statuses.has(awake, "calm"), "pacify calms");
        // A target is offered directly. A calm creature must refuse it.
        awake.setTarget(p);
        helper.assertTrue(awake.getTarget() == null, "a calm creature picks no fight");
        // Exposure deepens the next hit: set the marker directly, then strike.
        dev.dalnoren.ability.Statuses.set(awake, "exposed", 100, 1);
        float before = awake.getHealth();
        // The husk was just hit, so its invulnerability ticks are cleared. Otherwise this hurt
        // could be ignored.
        awake.invulnerableTime = 0;
        awake.hurt(helper.getLevel().damageSources().generic(), 4f); // exposed: 4 * 1.5 = 6
        // 5.9 leaves a margin below the expected 6 for float rounding.
        helper.assertTrue(before - awake.getHealth() >= 5.9f, "an exposed target takes +50%");
        helper.assertFalse(dev.dalnoren.ability.Statuses.has(awake, "calm"), "being hurt ends the calm");

        cleanup(p);
        helper.succeed();
    }

    /** Torment stacks to a root; a spear pins the target against the wall behind it. */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_tormentAndPin")
    public static void tormentAndPin(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        Husk h = tough(helper, 8, 11);
        // Invulnerability is cleared before each lash, so all five land in the same tick.
        for (int i = 0; i < 5; i++) { h.invulnerableTime = 0; hit(p, "justiciar:whip_of_pain", h); } // 5 lashes
        helper.assertTrue(dev.dalnoren.ability.Statuses.has(h, "rooted"), "five torments stun");

        // Pin against the wall: a stone wall just behind the target, on the far side from the caster.
        Husk w = tough(helper, 8, 5);
        // The caster stands at z 8 and the target at z 5, so stone at z 4 is directly behind it.
        // It is two blocks tall to cover the husk's height.
        helper.setBlock(new BlockPos(8, 2, 4), Blocks.STONE);
        helper.setBlock(new BlockPos(8, 3, 4), Blocks.STONE);
        hit(p, "sun:unshadowed_spear", w);
        helper.assertTrue(dev.dalnoren.ability.Statuses.has(w, "rooted"), "a spear pins a target against the wall");
        cleanup(p);
        helper.succeed();
    }

    /** Barrier breaking lifts summoned bars; Withering Wind spoils grass to coarse dirt until the cast is reverted. */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_barrierAndBlight")
    public static void barrierAndBlight(GameTestHelper helper) {
        ServerPlayer jailer = player(helper);
        ServerPlayer breaker = player(helper);
        BlockPos cage = new BlockPos(9, 2, 8);
        // The bars are placed as a temporary block owned by the jailer, which is what breaking
        // barriers looks for.
        dev.dalnoren.ability.Scheduler.temp(helper.getLevel(), helper.absolutePos(cage),
                Blocks.IRON_BARS.defaultBlockState(), 400).caster(jailer).place();
        helper.assertBlockPresent(Blocks.IRON_BARS, cage);
        // Breaking barriers removes the temporary bars.
        AbilityContext c = ctx(breaker, "door:door_opening");
        dev.dalnoren.ability.effect.TeleportEffect.breakBarriers(c, 8);
        helper.assertBlockPresent(Blocks.AIR, cage);

        // At y 1 the grass replaces the floor under the players, who stand at y 2.
        BlockPos grass = new BlockPos(10, 1, 8);
        helper.setBlock(grass, Blocks.GRASS_BLOCK);
        BeyonderManager.becomeSequence(jailer, PathwayRegistry.get("death"), 4, false);
        // The ability is looked up against the jailer's current state, after becoming sequence 4.
        Ability channel = AbilityRegistry.get("death:spirit_channeling",
                BeyonderManager.get(jailer));
        AbilityContext base = BeyonderManager.context(jailer, BeyonderManager.get(jailer), channel, null);
        // Cast the Withering Wind variant of the channel.
        AbilityContext w = new AbilityContext(base.level, jailer, channel, base.casterSequence, base.power, null,
                "withering_wind");
        channel.effectFor("withering_wind").cast(w);
        helper.assertBlockPresent(Blocks.COARSE_DIRT, grass);

        // Reverting the cast restores the grass.
        dev.dalnoren.ability.Scheduler.revertCast(helper.getLevel().getServer(), w.castId);
        helper.assertBlockPresent(Blocks.GRASS_BLOCK, grass);

        cleanup(jailer);
        cleanup(breaker);
        helper.succeed();
    }

    /** Inconceivable Theft puts the victim's power on cooldown and fires it for the thief; imitation repeats the last power seen. */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_powerTheftAndImitation")
    public static void powerTheftAndImitation(GameTestHelper helper) {
        // PvP is turned on so powers cast by one player can act on another.
        helper.getLevel().getServer().setPvpAllowed(true);
        ServerPlayer thief = player(helper);
        // A random UUID keeps this victim's data apart from any other test's player.
        ServerPlayer victim = net.neoforged.neoforge.common.util.FakePlayerFactory.get(helper.getLevel(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "victim"));
        var at = helper.absolutePos(new BlockPos(11, 2, 8));
        victim.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        // The victim has Air Bullet selected.
        Ability bullet = AbilityRegistry.get("fool:air_bullet");
        BeyonderManager.becomeSequence(victim, PathwayRegistry.get("fool"), 7, false);
        // The theft acts on the selected power, so Air Bullet is selected first.
        BeyonderManager.get(victim).setSelected(bullet.id());

        // Steal it: aim at the victim and run the theft.
        AbilityContext c = ctx(thief, "error:inconceivable_theft");
        AbilityContext aimed = new AbilityContext(c.level, thief, c.ability, c.casterSequence, c.power, victim, null);
        // The thief faces the victim before casting so the stolen power fires toward them.
        thief.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, victim.getEyePosition());
        c.ability.effect().cast(aimed);
        // The cooldown must end more than 100 ticks from now, not just be set.
        helper.assertTrue(BeyonderManager.get(victim).cooldownEnd(bullet.id())
                > helper.getLevel().getGameTime() + 100, "the stolen power is gone from the victim for a while");
        helper.assertFalse(helper.getLevel()
                .getEntitiesOfClass(dev.dalnoren.entity.AbilityProjectile.class, thief.getBoundingBox().inflate(6)).isEmpty(),
                "the thief fires the stolen power");
        // Clear the projectiles before the next check.
        helper.getLevel().getEntitiesOfClass(dev.dalnoren.entity.AbilityProjectile.class,
                thief.getBoundingBox().inflate(30)).forEach(net.minecraft.world.entity.Entity::discard);

        // Imitation repeats the last power recorded, the victim's Air Bullet.
        dev.dalnoren.ability.CastLog.record(victim, bullet);
        AbilityContext im = ctx(thief, "white_tower:perfect_imitation");
        im.ability.effect().cast(im);
        helper.assertFalse(helper.getLevel()
                .getEntitiesOfClass(dev.dalnoren.entity.AbilityProjectile.class, thief.getBoundingBox().inflate(6)).isEmpty(),
                "imitation repeats the last power seen");
        BeyonderManager.reset(victim);
        cleanup(thief);
        // CastLog is static and shared, so its records are cleared for later tests.
        dev.dalnoren.ability.CastLog.clear();
        helper.succeed();
    }

    /** A time worm's bite marks its target; fire burns a paper figurine; Mother's Grace grants the undying ward. */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_wormsAndPaper")
    public static void wormsAndPaper(GameTestHelper helper) {
        ServerPlayer p = player(helper);
        // A bite from a creature carrying a hit status applies that status.
        Husk h = tough(helper, 4, 4);
        net.minecraft.world.entity.monster.Silverfish worm =
                helper.spawn(EntityType.SILVERFISH, new BlockPos(5, 2, 4));
        worm.setNoAi(true);
        // The hit status is carried in the attacker's persistent data, with its name and duration
        // in ticks.
        worm.getPersistentData().putString("lotm_hit_status", "time_worm");
        worm.getPersistentData().putInt("lotm_hit_status_ticks", 200);
        // mobAttack makes the worm the attacker, which is where the status is read from.
        h.hurt(helper.getLevel().damageSources().mobAttack(worm), 1f);
        helper.assertTrue(dev.dalnoren.ability.Statuses.has(h, "time_worm"), "a time worm's bite leaves its mark");

        // A burning target loses its paper figurine instead of swapping places.
        Husk paper = tough(helper, 12, 12);
        dev.dalnoren.ability.Statuses.set(paper, "ward_substitute", 200, 1);
        // Both the substitute and paper wards are set. Fire is expected to remove the substitute
        // instead of triggering a swap.
        dev.dalnoren.ability.Statuses.set(paper, "ward_paper", 200, 1);
        paper.igniteForSeconds(5);
        var before = paper.position();
        // Invulnerability is cleared so this hit is not ignored.
        paper.invulnerableTime = 0;
        paper.hurt(helper.getLevel().damageSources().mobAttack(worm), 2f);
        helper.assertFalse(dev.dalnoren.ability.Statuses.has(paper, "ward_substitute"), "fire burns the paper figurine");
        // Moving less than 0.5 blocks means the husk stayed where it was hit.
        helper.assertTrue(paper.position().distanceTo(before) < 0.5, "a burnt figurine does not swap places");

        // Mother's Grace grants the undying ward.
        AbilityContext g = ctx(p, "mother:mothers_grace");
        g.ability.effect().cast(g);
        helper.assertTrue(dev.dalnoren.ability.Statuses.has(p, "ward_undying"), "Mother's Grace keeps her children alive");
        cleanup(p);
        helper.succeed();
    }
}
