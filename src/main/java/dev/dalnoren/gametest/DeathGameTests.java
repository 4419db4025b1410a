/*
 * Game tests for the Death pathway, driven through mock server players. Each test follows the same
 * pattern. It builds a player at a chosen Sequence with player(). It spawns mobs beside that
 * player with spawn() or pig(). It then casts abilities through cast(), or calls DeathHooks entry
 * points directly, and asserts on health, statuses, marks, owners and stored tags. Some tests
 * never cast and only read stage parameters through at(). Remembered deaths, AbilityTracker
 * entries and Beyonder data live outside the test helper, so tests clear remembered deaths before
 * reading them and end with cleanup() or explicit discards. Delayed checks use runAfterDelay or
 * startSequence chains so that spawns, zones and dimension moves get ticks to settle.
 */
package dev.dalnoren.gametest;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.FlightManager;
import dev.dalnoren.ability.Marks;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.ability.Teleports;
import dev.dalnoren.ability.WorldDoors;
import dev.dalnoren.ability.hook.DeathHooks;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.entity.DeathServant;
import dev.dalnoren.entity.EchoEntity;
import dev.dalnoren.entity.PaleGirl;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.event.ArtifactEvents;
import dev.dalnoren.gear.Artifacts;
import dev.dalnoren.mysticism.AdvancementRite;
import dev.dalnoren.registry.ModAttachments;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.registry.ModDamageTypes;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.world.LotmDimensions;
import dev.dalnoren.world.LotmTerrain;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Game tests for the Death pathway: its abilities, their evolution stages from Sequence 9 to 0,
 * and the Underworld's rules for the living and the dead.
 */
@GameTestHolder("lotm")
@PrefixGameTestTemplate(false)
public final class DeathGameTests {
    /**
     * The class holds only static test methods and helpers, so it is never instantiated.
     */
    private DeathGameTests() {}

    /** Ticks a test waits before acting on freshly spawned entities. */
    private static final int SPAWN_GRACE = 2;

    /**
     * Builds the standard test caster: a mock server player centred on the arena block at relative
     * (8, 2, 8), made a Death Beyonder of the given Sequence, in survival mode and with no spawn
     * protection. Every test that calls this twice puts both players on the same spot. Distances
     * are therefore always measured from that shared centre.
     */
    private static ServerPlayer player(GameTestHelper helper, int seq) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        BlockPos c = helper.absolutePos(new BlockPos(8, 2, 8));
        // The +0.5 offsets put the player in the middle of the block rather than on its corner.
        // The dx offsets passed to spawn() are measured from this point.
        p.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
        BeyonderManager.becomeSequence(p, PathwayRegistry.get("death"), seq, false);
        // Survival mode matters because creative players ignore damage, and many tests read health
        // before and after a hit.
        p.setGameMode(GameType.SURVIVAL);
        // Sets the private spawnInvulnerableTime field to 0 through reflection. A freshly made
        // player ignores damage for a short window, so without this the first hurt() in a test
        // would change nothing and lethal-blow checks would pass or fail for the wrong reason.
        ObfuscationReflectionHelper.setPrivateValue(ServerPlayer.class, p, 0, "spawnInvulnerableTime");
        return p;
    }

    /**
     * Builds a context for one ability, resolved against the player's current Beyonder data so the
     * stage matches the player's Sequence. The level, caster Sequence and power are taken from
     * BeyonderManager's own context, so scaling matches a real cast. Target and variant are then
     * swapped in. Callers may change the returned context before casting; paleDeathHomes and
     * ripSoulKillsTheWeak lower damageScale this way.
     */
    private static AbilityContext ctx(ServerPlayer p, String id, @Nullable LivingEntity target,
            @Nullable String variant) {
        BeyonderData d = BeyonderManager.get(p);
        Ability a = AbilityRegistry.get(id, d);
        AbilityContext base = BeyonderManager.context(p, d, a, null);
        // The base context is built with no target or variant. A fresh context is created with the
        // same level, sequence and power plus the test's target and variant.
        return new AbilityContext(base.level, p, a, base.casterSequence, base.power, target, variant);
    }

    /**
     * Casts as a player would and returns the effect's boolean result. The tests read false as
     * "the cast was refused", for example when there is no corpse, the army is full or the target
     * is too healthy.
     */
    private static boolean cast(ServerPlayer p, String id, @Nullable LivingEntity target,
            @Nullable String variant) {
        AbilityContext c = ctx(p, id, target, variant);
        // effectFor picks the effect for the chosen variant. Abilities with one effect are called
        // with a null variant throughout this class.
        return c.ability.effectFor(c.variant).cast(c);
    }

    /**
     * Creates a mob dx blocks along +x from the player, at the same y and z, facing yaw 0 and
     * pitch 0. A negative dx places it on the other side. Unlike pig(), the mob keeps its AI, so
     * tests that need it still wait SPAWN_GRACE ticks or set NoAi themselves.
     */
    private static <T extends Mob> T spawn(GameTestHelper helper, EntityType<T> type, ServerPlayer p,
            double dx) {
        T m = type.create(helper.getLevel());
        m.moveTo(p.getX() + dx, p.getY(), p.getZ(), 0, 0);
        // Until the mob is added to the level, it does not appear in getEntitiesOfClass searches
        // and cannot be targeted or hit by area effects.
        helper.getLevel().addFreshEntity(m);
        return m;
    }

    /**
     * Counts dropped item entities near a point. The AABB from at to at has zero size, so
     * inflate(4) gives an 8-block cube centred on the point. collectCorpseOnce compares this count
     * before and after a cast.
     */
    private static int items(GameTestHelper helper, Vec3 at) {
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(at, at).inflate(4))
                .size();
    }

    /**
     * Tears a test down. It cancels tracker entries owned by the player, so zones or timed effects
     * cannot act in the next test. It forgets all remembered deaths, not just this player's. It
     * then discards the extra entities, resets the Beyonder data and discards the player. Tests
     * with two players call this once per player, passing the shared mobs only once.
     */
    private static void cleanup(ServerPlayer p, LivingEntity... others) {
        AbilityTracker.cancelOwner(p.getUUID());
        DeathHooks.clearDead();
        for (LivingEntity e : others) e.discard();
        BeyonderManager.reset(p);
        p.discard();
    }

    // ---------- The undead and the Death Beyonder ----------

    /** Undead leave a Death Beyonder alone until struck, and under Zombie Disguise even then. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_cold")
    public static void undeadIgnoreDeathBeyonder(GameTestHelper helper) {
        // Sequence 9 is the lowest stage, so this shows the undead indifference holds from the
        // start of the pathway.
        ServerPlayer p = player(helper, 9);
        Zombie z = spawn(helper, EntityType.ZOMBIE, p, 3);

        // The zombie is asked to target the player directly. The assertion expects the request to
        // be ignored, leaving the target null.
        z.setTarget(p);
        helper.assertTrue(z.getTarget() == null, "a zombie will not target a Death Beyonder");

        // One point of player damage is the "struck" case that the next setTarget must now accept.
        z.hurt(helper.getLevel().damageSources().playerAttack(p), 1);
        z.setTarget(p);
        helper.assertTrue(z.getTarget() == p, "once struck, it takes revenge");

        // Under Zombie Disguise even a struck zombie passes you by.
        z.setTarget(null);
        // Applies the disguise as a status on the player. The checks after it expect even the
        // already-struck zombie to refuse the target.
        Statuses.set(p, "zombie_disguise", 200, 1);
        z.setTarget(p);
        helper.assertTrue(z.getTarget() == null,
                "under Zombie Disguise it ignores you even after being struck");

        // To anyone else it is any zombie.
        Statuses.remove(p, "zombie_disguise");
        // Resetting Beyonder data makes the player ordinary. With the disguise also removed,
        // setTarget must work like it does for any zombie.
        BeyonderManager.reset(p);
        z.setTarget(p);
        helper.assertTrue(z.getTarget() == p, "anyone else is fair game");

        // cleanup discards the zombie along with the player.
        cleanup(p, z);
        helper.succeed();
    }

    // ---------- Eye of Death: aim, mark, crit ----------

    /** The mark doubles the next hit and is spent by it. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_node")
    public static void eyeOfDeathNodeCrits(GameTestHelper helper) {
        // Sequence 8 is enough for the single-target Eye; the cone version is tested separately at
        // Sequence 4.
        ServerPlayer p = player(helper, 8);
        Pig pig = spawn(helper, EntityType.PIG, p, 3);

        // The pig is passed as the target; the checks below expect a mark on it and no change to
        // its health.
        helper.assertTrue(cast(p, "death:eye_of_death", pig, null), "eye of death cast");
        helper.assertTrue(Marks.has(pig, Marks.Mark.DEATH_NODE), "the node is marked");
        helper.assertTrue(pig.getHealth() == pig.getMaxHealth(), "the eye itself does no damage");

        float before = pig.getHealth();
        // A 2-point player hit is the probe. With the mark the pig should lose 4. For example, a
        // full 10-health vanilla pig goes to 6, and crit = 10 - 6 = 4.
        pig.hurt(helper.getLevel().damageSources().playerAttack(p), 2);
        float crit = before - pig.getHealth();
        // Damage is compared with a 0.01 tolerance rather than exactly, because health is a float.
        helper.assertTrue(Math.abs(crit - 4F) < 0.01,
                "the next hit on the node deals double (got " + crit + ")");
        // The mark is expected to be gone after that one hit, so only the first hit is doubled.
        helper.assertFalse(Marks.has(pig, Marks.Mark.DEATH_NODE), "the hit spends the node");

        // Clears the hurt-invulnerability window from the previous hit. Without this, vanilla
        // would absorb the second 2-point hit, and the "normal damage" check would read 0 instead
        // of 2.
        pig.invulnerableTime = 0;
        before = pig.getHealth();
        pig.hurt(helper.getLevel().damageSources().playerAttack(p), 2);
        // before - health - 2 must be near zero, meaning exactly the plain 2 damage landed.
        helper.assertTrue(Math.abs(before - pig.getHealth() - 2F) < 0.01, "later hits are normal");

        cleanup(p, pig);
        helper.succeed();
    }

    // ---------- Spirit Grasp: the root holds ----------

    /** A rooted target stays put even when pushed and sent walking. */
    @GameTest(template = "gametest_arena", timeoutTicks = 80, batch = "lotm_death_grasp")
    public static void spiritGraspRoots(GameTestHelper helper) {
        // Sequence 8 Spirit Grasp only roots; the drag is checked at Sequence 5 in
        // graspOfTheUnderworldDrags.
        ServerPlayer p = player(helper, 8);
        Pig pig = spawn(helper, EntityType.PIG, p, 3);
        // Waits SPAWN_GRACE ticks so the pig has settled in the world before it is measured and
        // targeted.
        helper.runAfterDelay(SPAWN_GRACE, () -> {
            // The starting position is taken before the cast, so any later drift counts against
            // the root.
            Vec3 start = pig.position();
            helper.assertTrue(cast(p, "death:spirit_grasp", pig, null), "spirit grasp cast");
            helper.assertTrue(Statuses.has(pig, "rooted"), "the target is held");

            // Push it and give it a path away; the root must keep it in place.
            pig.setDeltaMovement(1.2, 0.4, 0.8);
            pig.getNavigation().moveTo(start.x + 10, start.y, start.z + 10, 1.5);

            // Twenty-five ticks gives both the push and the path time to move an unrooted pig well
            // past the threshold.
            helper.runAfterDelay(25, () -> {
                // Only horizontal distance is measured, so the pig settling or bouncing vertically
                // does not count as escaping.
                double moved = pig.position().subtract(start).horizontalDistance();
                // A tolerance of 0.3 blocks allows small jitter but not real movement.
                helper.assertTrue(moved < 0.3, "a rooted target stays put (moved " + moved + ")");
                cleanup(p, pig);
                helper.succeed();
            });
        });
    }

    // ---------- The three Channeling spirits ----------

    /**
     * Channeling offers three spirits at Seq 7: the illusory eye, a Frost Shadow that answers as
     * an ally, and an earth spirit that holds its target with small damage only.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 120, batch = "lotm_death_channel")
    public static void channelingVariants(GameTestHelper helper) {
        // The Sequence 7 player is used both for the variant list and for the casts below.
        ServerPlayer p = player(helper, 7);
        // The ability is resolved with the player's data, so variants(7) below reflects the
        // Sequence 7 stage.
        Ability a = AbilityRegistry.get("death:spirit_channeling", BeyonderManager.get(p));
        List<String> v = a.variants(7);
        // Requires exactly three variants, and all three named ones, so an extra or renamed
        // variant fails.
        helper.assertTrue(
                v.size() == 3 && v.containsAll(List.of("illusory_eye", "frost_shadow", "earth_spirit")),
                "three channeling variants: " + v);
        // The one-argument registry lookup must return null for the retired id, proving it is no
        // longer registered on its own.
        helper.assertTrue(AbilityRegistry.get("death:wraith_chill") == null,
                "wraith chill is folded into Frost Shadow");

        // The pig stands 4 blocks away and is the target for the earth spirit only.
        Pig pig = spawn(helper, EntityType.PIG, p, 4);

        helper.assertTrue(cast(p, "death:spirit_channeling", null, "illusory_eye"), "illusory eye");
        helper.assertTrue(cast(p, "death:spirit_channeling", null, "frost_shadow"), "frost shadow");
        // Finds Strays within 6 blocks whose owner, according to Allies, is this player. Calling
        // equals on the player's UUID also handles an unowned Stray, whose owner is null, and
        // makes it simply not match.
        List<Stray> shadows = helper.getLevel().getEntitiesOfClass(Stray.class,
                p.getBoundingBox().inflate(6),
                s -> p.getUUID().equals(Allies.ownerOf(s)));
        // Exactly one shadow must answer the single frost_shadow cast.
        helper.assertTrue(shadows.size() == 1, "a Frost Shadow answers");

        // Only earth_spirit is given a target; the other two variants are cast with null.
        helper.assertTrue(cast(p, "death:spirit_channeling", pig, "earth_spirit"), "earth spirit");
        helper.assertTrue(Statuses.has(pig, "rooted"), "the earth spirit holds its target");

        // Sixty ticks later the pig must still be alive, which is how the test bounds the earth
        // spirit's damage.
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(pig.isAlive(), "small damage only");
            // The Stray is not in cleanup's list, so it is discarded here by hand.
            shadows.forEach(Entity::discard);
            cleanup(p, pig);
            helper.succeed();
        });
    }

    // ---------- Corpses and the dead ----------

    /** A corpse yields its loot again once, and only once; with no corpse there is no cast. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_corpse")
    public static void collectCorpseOnce(GameTestHelper helper) {
        // Forgets any death left over from earlier tests, so the first cast really has no corpse
        // to use.
        DeathHooks.clearDead();
        ServerPlayer p = player(helper, 9);
        // Without a remembered death, the cast must return false.
        helper.assertFalse(cast(p, "death:collect_corpse", null, null), "no corpse, no cast");

        Cow cow = spawn(helper, EntityType.COW, p, 2);
        // 100 player damage is far above a cow's health, so this kills it and, per the checks
        // below, records a corpse.
        cow.hurt(helper.getLevel().damageSources().playerAttack(p), 100);
        helper.assertTrue(cow.isDeadOrDying(), "the cow dies");

        // The cow's ordinary death drops are already on the ground, so the cast must add items
        // beyond this count, not merely leave some nearby.
        int before = items(helper, cow.position());
        helper.assertTrue(cast(p, "death:collect_corpse", null, null), "collect corpse");
        helper.assertTrue(items(helper, cow.position()) > before, "the corpse yields its loot again");

        // The same corpse is refused on a second cast.
        helper.assertFalse(cast(p, "death:collect_corpse", null, null), "a corpse is collected only once");
        cleanup(p, cow);
        helper.succeed();
    }

    /** A death is remembered where it happened and answers; with none remembered, nobody does. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_question")
    public static void questionTheDead(GameTestHelper helper) {
        // Clears older deaths so the lookup below can only find this cow.
        DeathHooks.clearDead();
        ServerPlayer p = player(helper, 7);
        Cow cow = spawn(helper, EntityType.COW, p, 3);
        cow.hurt(helper.getLevel().damageSources().playerAttack(p), 100);

        // Searches for the nearest remembered death from the player's position, using the
        // arguments shown. The assertion requires that the position is within 0.01 of where the
        // cow died.
        DeathHooks.Dead d = DeathHooks.nearestDead(helper.getLevel(), p.position(), 6, 200, false);
        helper.assertTrue(d != null && d.pos.distanceTo(cow.position()) < 0.01,
                "the death is remembered where it happened");

        // The same death lets Question the Dead succeed.
        helper.assertTrue(cast(p, "death:question_the_dead", null, null), "the dead answer");
        // Once the memory is cleared, the same cast must fail, so its result depends on remembered
        // deaths and not on the cow's body.
        DeathHooks.clearDead();
        helper.assertFalse(cast(p, "death:question_the_dead", null, null),
                "with no dead around nobody answers");
        cleanup(p, cow);
        helper.succeed();
    }

    // ---------- The evolution chain ----------

    private static Params at(String id, int seq) {
        // Looks up an ability without player data and returns the parameters of its stage at the
        // given Sequence. The stage tests use it to read tuning values without casting anything.
        return AbilityRegistry.get(id).at(seq).params();
    }

    /** The player's summoned servants. */
    private static List<Mob> servants(GameTestHelper helper, ServerPlayer p) {
        // DeathHooks finds the mobs summoned by this owner's UUID in the test level.
        return DeathHooks.servants(helper.getLevel(), p.getUUID());
    }

    private static void dropServants(GameTestHelper helper, ServerPlayer p) {
        // Discards every current servant, so a later count starts from zero or so cleanup leaves
        // none behind.
        servants(helper, p).forEach(Entity::discard);
    }

    /**
     * Every stage from Seq 7 to 5 resolves to the sequence's own numbers, the retired stages are
     * gone, and the held params follow the player's sequence.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_death_stages")
    public static void evolutionStagesResolve(GameTestHelper helper) {
        // Cold Presence: the aura and Soul Swap arrive at Seq 6
        helper.assertTrue(at("death:cold_presence", 7).f("defend_radius", 0) == 0
                        && !at("death:cold_presence", 7).b("soul_swap", false),
                "Seq 7 Cold Presence only calms");
        // Sequences 6 and 5 must both carry the aura values, which shows the Sequence 6 stage
        // carries forward.
        for (int seq : new int[] { 6, 5 }) {
            Params cp = at("death:cold_presence", seq);
            helper.assertTrue(
                    cp.f("defend_radius", 0) == 16 && cp.b("soul_swap", false)
                            && cp.f("swap_cooldown", 0) == 30,
                    "Spirit Guide's Aura with Soul Swap at Seq " + seq);
        }
        // The stage at Sequence 6 is also checked by its display name.
        helper.assertTrue(AbilityRegistry.get("death:cold_presence").at(6).name()
                        .equals("Spirit Guide's Aura"),
                "stage name");

        // Spirit Grasp: the pull starts at Seq 5
        for (int seq : new int[] { 7, 6 }) {
            // Both Sequence 7 and 6 must have no pull and a 2.5-second root; only Sequence 5 adds
            // the pull.
            helper.assertTrue(at("death:spirit_grasp", seq).f("pull", 0) == 0
                            && at("death:spirit_grasp", seq).f("root_seconds", 0) == 2.5F,
                    "Seq " + seq + " Spirit Grasp only roots");
        }
        // At Sequence 5 the pull only needs to be positive, while the root time must be exactly 4.
        helper.assertTrue(at("death:spirit_grasp", 5).f("pull", 0) > 0
                        && at("death:spirit_grasp", 5).f("root_seconds", 0) == 4F,
                "Seq 5 Grasp of the Underworld holds 4s and drags");

        // Channeling: from Seq 6 the Frost Shadow lasts longer and follows, the earth spirit holds two
        Params ch7 = at("death:spirit_channeling", 7);
        // At Sequence 7 each variant is read from its own parameter set through forVariant. The
        // checks are a 15-second shadow with no follow and an earth spirit limited to one target.
        helper.assertTrue(ch7.forVariant("frost_shadow").f("duration", 0) == 15
                        && !ch7.forVariant("frost_shadow").b("follow", false)
                        && ch7.forVariant("earth_spirit").i("targets", 1) == 1,
                "Seq 7 Channeling");
        // Sequences 6 and 5 must share every Commandeer value: a 30-second following shadow, two
        // earth-spirit targets with a 4-second root, and a 20-second glow for the eye.
        for (int seq : new int[] { 6, 5 }) {
            Params ch = at("death:spirit_channeling", seq);
            helper.assertTrue(
                    ch.forVariant("frost_shadow").f("duration", 0) == 30
                            && ch.forVariant("frost_shadow").b("follow", false)
                            && ch.forVariant("earth_spirit").i("targets", 1) == 2
                            && ch.forVariant("earth_spirit").f("root_seconds", 0)
                                    == 4F
                            && ch.forVariant("illusory_eye").f("glow_seconds", 0)
                                    == 20F,
                    "Commandeer at Seq " + seq);
            // The stage's variant list is checked separately, so the upgrade must not drop any of
            // the three spirits.
            helper.assertTrue(AbilityRegistry.get("death:spirit_channeling").at(seq).variants().size() == 3,
                    "Commandeer keeps the three spirits");
        }

        // Question the Dead: markers and tracking from Seq 6
        helper.assertTrue(at("death:question_the_dead", 7).f("marker_seconds", 0) == 0
                        && at("death:question_the_dead", 7).f("track_seconds", 0) == 0,
                "Seq 7 Question the Dead only answers");
        // From Sequence 6, markers last 10 seconds and tracking lasts 30 seconds.
        for (int seq : new int[] { 6, 5 }) {
            helper.assertTrue(
                    at("death:question_the_dead", seq).f("marker_seconds", 0) == 10
                            && at("death:question_the_dead", seq).f("track_seconds", 0) == 30,
                    "Language of the Dead at Seq " + seq);
        }

        // Resurrection: the army
        Ability res = AbilityRegistry.get("death:resurrection");
        // Resurrection first appears at Sequence 6 with a cap of 4, no stored army, and exactly
        // these three variants in this order.
        helper.assertTrue(res.sequence() == 6
                        && res.at(6).params().i("cap", 0) == 4
                        && !res.at(6).params().b("store_army", false)
                        && res.at(6).variants().equals(
                                List.of("risen_corpse", "bone_archer", "wraith")),
                "Seq 6 Resurrection: three servants, cap 4");
        // At Sequence 5 only the cap changes, to 8. The variant list must equal Sequence 6's and
        // must not gain release_army.
        helper.assertTrue(res.at(5).params().i("cap", 0) == 8
                        && !res.at(5).params().b("store_army", false)
                        && !res.at(5).variants().contains("release_army")
                        && res.at(5).variants().equals(res.at(6).variants()),
                "Seq 5: cap 8, no stored army");

        // The retired stages live only in their lines now
        for (String gone : List.of("resurrection_zombies", "resurrection_skeletons",
                "spirit_messengers", "internal_underworld", "language_of_the_dead",
                "corpse_tracing")) {
            // Each retired id must be gone from the registry, so that only the merged line holds
            // it.
            helper.assertTrue(AbilityRegistry.get("death:" + gone) == null,
                    gone + " is merged into its line");
        }

        // The held registry knows what was earned at each sequence
        ServerPlayer p = player(helper, 7);
        // held returns the parameters of the stage this player has earned. At Sequence 7 the aura
        // radius must still be 0.
        helper.assertTrue(DeathHooks.held(p, "death:cold_presence").f("defend_radius", 0) == 0,
                "held at 7");
        // Resurrection starts at Sequence 6, so at Sequence 7 held returns null for it.
        helper.assertTrue(DeathHooks.held(p, "death:resurrection") == null,
                "Resurrection is not held at 7");
        // The same player is advanced in place. The next assertion shows that held follows the new
        // Sequence rather than a cached one.
        BeyonderManager.becomeSequence(p, PathwayRegistry.get("death"), 6, false);
        helper.assertTrue(DeathHooks.held(p, "death:cold_presence").f("defend_radius", 0) == 16,
                "held at 6");
        BeyonderManager.becomeSequence(p, PathwayRegistry.get("death"), 5, false);
        // At Sequence 5 the held Resurrection stage carries the cap of 8.
        helper.assertTrue(DeathHooks.held(p, "death:resurrection").i("cap", 0) == 8,
                "held at 5");
        cleanup(p);
        helper.succeed();
    }

    /**
     * The aura defends from Seq 6: a Seq 7 is struck with the undead indifferent, while at Seq 6
     * an unbound zombie turns on whoever hurts you.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 120, batch = "lotm_death_aura")
    public static void spiritGuidesAuraDefends(GameTestHelper helper) {
        // Both players are created on the same block, so the zombie and cow are equally near to
        // each.
        ServerPlayer seven = player(helper, 7);
        ServerPlayer six = player(helper, 6);
        // The zombie stands 4 blocks on one side of the players and the cow stands 3 blocks on the
        // other.
        Zombie z = spawn(helper, EntityType.ZOMBIE, six, 4);
        Cow foe = spawn(helper, EntityType.COW, six, -3);

        // Waits SPAWN_GRACE ticks so both mobs are in the world before the hits.
        helper.runAfterDelay(SPAWN_GRACE, () -> {
            float hp = seven.getHealth();
            // The cow is the attacker in the damage source, which is what a defending undead
            // should turn on.
            seven.hurt(helper.getLevel().damageSources().mobAttack(foe), 1);
            helper.assertTrue(seven.getHealth() < hp, "the blow lands");
            // The check only requires the zombie not to have taken the cow as its target after the
            // Sequence 7 player is hurt.
            helper.assertTrue(z.getTarget() != foe, "Seq 7: the undead do not defend you");

            // The same blow on the Sequence 6 player is expected to set the zombie's target to the
            // cow.
            six.hurt(helper.getLevel().damageSources().mobAttack(foe), 1);
            helper.assertTrue(z.getTarget() == foe,
                    "Seq 6: an unbound undead turns on whoever hurts you");

            // Each player is cleaned up on its own. The shared zombie and cow are passed only with
            // the second player.
            cleanup(seven);
            cleanup(six, z, foe);
            helper.succeed();
        });
    }

    /** One Seq 6 over a risen servant: a <em>mental</em> blow passes to the servant, and while
     *  the swap is on cooldown the next one lands on the master. */
    @GameTest(template = "gametest_arena", timeoutTicks = 120, batch = "lotm_death_swap")
    public static void soulSwapRedirectsMentalBlows(GameTestHelper helper) {
        // Soul Swap arrives at Sequence 6, so that is the lowest Sequence this can run at.
        ServerPlayer p = player(helper, 6);
        helper.runAfterDelay(SPAWN_GRACE, () -> {
            // A risen corpse gives the player at least one servant that can take the swapped blow.
            helper.assertTrue(cast(p, "death:resurrection", null,
                    "risen_corpse"), "resurrection");
            List<Mob> mine = servants(helper, p);
            helper.assertTrue(!mine.isEmpty(), "servants rise");

            float hp = p.getHealth();
            // The servants' combined health is summed, because the test does not fix which servant
            // receives the blow.
            float servantsHp = mine.stream().map(LivingEntity::getHealth)
                    .reduce(0F, Float::sum);
            // Mental damage with a null entity argument, so the swap responds to the damage type
            // and not to who dealt it.
            p.hurt(ModDamageTypes.mental(helper.getLevel(), null), 4);
            // Exact equality is required: none of the 4 damage may reach the player on the first
            // blow.
            helper.assertTrue(p.getHealth() == hp, "the mental blow passes to a servant");
            helper.assertTrue(mine.stream().map(LivingEntity::getHealth)
                    .reduce(0F, Float::sum) < servantsHp, "the servant takes it");
            // The cooldown shows up as a status on the player.
            helper.assertTrue(Statuses.has(p, "soul_swap_cooldown"),
                    "Soul Swap goes on cooldown");

            // A second mental blow while the cooldown status holds must now reduce the player's
            // health below the starting value.
            p.hurt(ModDamageTypes.mental(helper.getLevel(), null), 4);
            helper.assertTrue(p.getHealth() < hp, "on cooldown the next blow lands on you");

            dropServants(helper, p);
            cleanup(p);
            helper.succeed();
        });
    }

    /** The army's size is the sequence's business, not the spell's: nobody can summon past
     *  their own Sequence's cap, whichever variant they choose. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_cap")
    public static void servantCapAndReskins(GameTestHelper helper) {
        // Each pair is a Sequence and its expected servant cap: 4 at Sequence 6 and 8 at Sequence
        // 5.
        int[][] caps = { { 6, 4 }, { 5, 8 } };
        for (int[] c : caps) {
            ServerPlayer p = player(helper, c[0]);
            // Casts at most ten times and stops at the first refused cast. The cast is in the loop
            // condition, so it runs only while i is below 10. Each successful cast is followed by
            // a check that the count never passes the cap. The count must then equal the cap
            // exactly.
            for (int i = 0;
                    i < 10 && cast(p, "death:resurrection", null, "risen_corpse");
                    i++) {
                helper.assertTrue(servants(helper, p).size() <= c[1], "never above the cap");
            }
            helper.assertTrue(servants(helper, p).size() == c[1],
                    "Seq " + c[0] + " cap is " + c[1] + ", got " + servants(helper, p).size());
            // A different variant is refused too, so the cap counts servants of every kind
            // together.
            helper.assertFalse(cast(p, "death:resurrection", null, "wraith"),
                    "a full army raises no more");
            // Servants are cleared so the two casts below are tested on an empty army.
            dropServants(helper, p);

            // The reskin actually draws a different thing
            helper.assertTrue(cast(p, "death:resurrection", null, "bone_archer"),
                    "bone archers");
            helper.assertTrue(cast(p, "death:resurrection", null, "wraith"), "a wraith");
            List<Mob> mine = servants(helper, p);
            // Passes if an ARCHER-kind DeathServant holds a bow, or if any EchoEntity is among the
            // servants.
            helper.assertTrue(mine.stream().anyMatch(
                            m -> m instanceof DeathServant d
                                    && d.kind() == DeathServant.Kind.ARCHER
                                    && d.getMainHandItem().is(Items.BOW))
                            || mine.stream().anyMatch(m -> (Object) m instanceof EchoEntity),
                    "an archer with a bow");
            // Likewise a WRAITH-kind DeathServant must have no gravity, or an EchoEntity must be
            // present.
            helper.assertTrue(mine.stream().anyMatch(
                            m -> m instanceof DeathServant d
                                    && d.kind() == DeathServant.Kind.WRAITH
                                    && d.isNoGravity())
                            || mine.stream().anyMatch(m -> (Object) m instanceof EchoEntity),
                    "a flying wraith");

            // and none of them is allowed to turn on its master
            for (Mob m : mine) {
                m.setTarget(p);
                helper.assertTrue(m.getTarget() != p, "a servant never turns on its master");
                // Points each servant at another one: the first servant is aimed at the second,
                // every other servant at the first. This needs at least two servants, which the
                // two casts above provide.
                m.setTarget(mine.get(0) == m ? mine.get(1) : mine.get(0));
                helper.assertTrue(m.getTarget() == null, "nor on its fellow servants");
            }
            dropServants(helper, p);
            cleanup(p);
        }
        helper.succeed();
    }

    /** Enslave Spirit at Seq 6 binds only a weakened undead, below 30%, and at most two. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_enslave")
    public static void enslaveSpirit(GameTestHelper helper) {
        // Sequence 6 is the Enslave Spirit stage with a cap of two, as the last checks show.
        ServerPlayer p = player(helper, 6);
        // Three zombies fill three roles, two to bind and one to exceed the cap. The pig tests the
        // undead-only rule.
        Zombie a = spawn(helper, EntityType.ZOMBIE, p, 3);
        Zombie b = spawn(helper, EntityType.ZOMBIE, p, -3);
        Zombie c = spawn(helper, EntityType.ZOMBIE, p, 5);
        Pig pig = spawn(helper, EntityType.PIG, p, -5);

        // At full health the cast on zombie a must be refused and must bind nothing.
        helper.assertFalse(cast(p, "death:enslave_spirit", a, null), "a healthy undead resists");
        helper.assertTrue(Allies.ownerOf(a) == null, "and stays free");

        // Everyone drops to a quarter of full health: 5 for a 20-health zombie and 2.5 for a
        // 10-health pig. All are below the 30% line.
        for (LivingEntity e : List.of(a, b, c, pig)) e.setHealth(e.getMaxHealth() * 0.25F);

        // The pig meets the health rule but is not undead, so it is refused.
        helper.assertFalse(cast(p, "death:enslave_spirit", pig, null), "only undead and spirits");
        helper.assertTrue(cast(p, "death:enslave_spirit", a, null), "below 30% it submits");
        helper.assertTrue(p.getUUID().equals(Allies.ownerOf(a)), "it is bound to you");

        // The binding must also stop a direct setTarget on the master.
        a.setTarget(p);
        helper.assertTrue(a.getTarget() == null, "an enslaved spirit never targets you");

        helper.assertTrue(cast(p, "death:enslave_spirit", b, null), "a second one");
        // The third zombie is refused even though it is equally weak, because two are already
        // bound.
        helper.assertFalse(cast(p, "death:enslave_spirit", c, null), "at most two");
        // DeathHooks.enslaved must list exactly the two bound zombies for this owner.
        helper.assertTrue(DeathHooks.enslaved(helper.getLevel(), p.getUUID()).size() == 2,
                "two enslaved");
        cleanup(p, a, b, c, pig);
        helper.succeed();
    }

    /**
     * The Underworld lets its own live: a Death Beyonder is spared at any Sequence, as is any
     * Beyonder of Sequence 4 or lower, while an ordinary visitor, a Sequence 5 of another pathway
     * and mobs are not.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_death_spares")
    public static void underworldSparesItsOwn(GameTestHelper helper) {
        // The Underworld is looked up on the running server and must exist for the rest of the
        // test.
        ServerLevel under = helper.getLevel().getServer()
                .getLevel(LotmDimensions.UNDERWORLD);
        helper.assertTrue(under != null, "the Underworld exists");

        ServerPlayer p = player(helper, 9);
        // The player starts in the test level, so being a Death Beyonder alone is not enough to be
        // spared.
        helper.assertFalse(DeathHooks.underworldSpares(p), "outside the Underworld nobody is spared");

        // Switches the level the player belongs to, without teleporting, so underworldSpares sees
        // the Underworld.
        p.setServerLevel(under);
        helper.assertTrue(DeathHooks.underworldSpares(p), "a Death Beyonder of any Sequence is spared");

        // With the Beyonder data reset, the same player counts as an ordinary visitor.
        BeyonderManager.reset(p);
        helper.assertFalse(DeathHooks.underworldSpares(p), "an ordinary visitor is not");

        // Moving from the Door pathway at Sequence 5 to Sequence 4 flips the answer, so the line
        // for other pathways lies between 5 and 4.
        BeyonderManager.becomeSequence(p, PathwayRegistry.get("door"), 5, false);
        helper.assertFalse(DeathHooks.underworldSpares(p), "a Sequence 5 Beyonder of another pathway is not");
        BeyonderManager.becomeSequence(p, PathwayRegistry.get("door"), 4, false);
        helper.assertTrue(DeathHooks.underworldSpares(p), "Sequence 4 and lower are spared");

        // mobs never qualify
        Zombie z = EntityType.ZOMBIE.create(under);
        helper.assertFalse(DeathHooks.underworldSpares(z), "mobs are not");

        // The player's level is set back to the test level before cleanup discards it.
        p.setServerLevel(helper.getLevel());
        cleanup(p);
        helper.succeed();
    }

    /** At Seq 5 the hands that hold also reel in: a held target is dragged toward the caster. */
    @GameTest(template = "gametest_arena", timeoutTicks = 100, batch = "lotm_death_drag")
    public static void graspOfTheUnderworldDrags(GameTestHelper helper) {
        ServerPlayer p = player(helper, 5);
        // The pig starts 7 blocks away, so the required 2.5-block pull cannot be reached by
        // standing still.
        Pig pig = spawn(helper, EntityType.PIG, p, 7);
        helper.runAfterDelay(SPAWN_GRACE, () -> {
            // The distance is read after the spawn grace, before the cast, as the baseline.
            double before = pig.distanceTo(p);
            helper.assertTrue(cast(p, "death:spirit_grasp", pig, null), "grasp of the underworld");
            helper.assertTrue(Statuses.has(pig, "rooted"), "the target is held");

            // Nothing else moves the pig; only the grasp can bring it closer.
            helper.runAfterDelay(60, () -> {
                double after = pig.distanceTo(p);
                // The pig must end more than 2.5 blocks closer. From 7 blocks, for example, it
                // must finish nearer than 4.5.
                helper.assertTrue(after < before - 2.5,
                        "the hands drag it toward you (" + before + " -> " + after + ")");
                cleanup(p, pig);
                helper.succeed();
            });
        });
    }

    /** Commandeer at Seq 6: calling the earth spirit roots <em>two</em> targets. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_commandeer")
    public static void commandeerEarthHoldsTwo(GameTestHelper helper) {
        ServerPlayer p = player(helper, 6);
        // Zombie a stands 4 blocks away and zombie b stands 6 blocks away, so b is 2 blocks beyond
        // the aimed target.
        Zombie a = spawn(helper, EntityType.ZOMBIE, p, 4);
        Zombie b = spawn(helper, EntityType.ZOMBIE, p, 6);

        // Only a is passed as the target. The check below expects b to be rooted too, so the cast
        // chooses the second target itself.
        helper.assertTrue(cast(p, "death:spirit_channeling", a, "earth_spirit"), "earth spirit");
        helper.assertTrue(Statuses.has(a, "rooted") && Statuses.has(b, "rooted"),
                "Commandeer: two targets held");
        cleanup(p, a, b);
        helper.succeed();
    }

    /** Language of the Dead at Seq 6: the question reveals who slew the dead one; at Seq 7 the
     *  dead still answer but the killer is not tracked. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_language")
    public static void languageOfTheDeadTracksKiller(GameTestHelper helper) {
        // Runs the same scene at Sequence 7 and then at 6, with a fresh player and fresh mobs each
        // time.
        for (int seq : new int[] { 7, 6 }) {
            // Remembered deaths are cleared each round, so the Sequence 6 round cannot answer from
            // the Sequence 7 round's cow.
            DeathHooks.clearDead();
            ServerPlayer p = player(helper, seq);
            Zombie killer = spawn(helper, EntityType.ZOMBIE, p, 6);
            Cow cow = spawn(helper, EntityType.COW, p, 3);
            // The cow is killed with the zombie as the attacker in the damage source. That gives
            // the remembered death a killer to track.
            cow.hurt(helper.getLevel().damageSources().mobAttack(killer), 100);

            helper.assertTrue(cast(p, "death:question_the_dead", null, null), "the dead answer at " + seq);
            // Compares two booleans: the killer must glow exactly when the Sequence is 6, and not
            // at all at 7.
            helper.assertTrue(killer.hasEffect(MobEffects.GLOWING) == (seq == 6),
                    "only Language of the Dead tracks the killer (Seq " + seq + ")");
            // The killer, the cow and the player are all discarded before the next round.
            cleanup(p, killer, cow);
        }
        helper.succeed();
    }

    /**
     * Pale Girl at Seq 5: the ward shows a spirit at your shoulder that can neither collide nor
     * be harmed, and leaves when the ward does.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_pale_girl")
    public static void paleGirlFollowsTheWard(GameTestHelper helper) {
        ServerPlayer p = player(helper, 5);
        // No target is given; the ward is cast on the caster.
        helper.assertTrue(cast(p, "death:pale_girl", null, null), "pale girl ward");

        // Searches 4 blocks around the player for the shown spirit.
        List<PaleGirl> girls = helper.getLevel().getEntitiesOfClass(
                PaleGirl.class, p.getBoundingBox().inflate(4));
        helper.assertTrue(girls.size() == 1, "she shows herself at your shoulder");
        // Not pickable and invulnerable: nothing can select or hit it.
        helper.assertTrue(!girls.get(0).isPickable() && girls.get(0).isInvulnerable(),
                "a sight only: no collision, no harm");

        // Removing the ward_mental status is how the test ends the ward, without waiting for it to
        // expire.
        Statuses.remove(p, "ward_mental");
        // Three ticks later the same PaleGirl object must report that it has been removed, so she
        // goes within a few ticks of the status.
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(girls.get(0).isRemoved(), "she fades with the ward");
            cleanup(p);
            helper.succeed();
        });
    }

    /**
     * Seq 4 stages resolve: the Pall of the Grave, the Eye's cone, Withering Wind, a day-long
     * reach for Question the Dead, any undead for Enslave Spirit, the Gate from anywhere and the
     * Undying passive; and the rite onward to Seq 3 is held in the Underworld.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_death_stages4")
    public static void sequenceFourStagesResolve(GameTestHelper helper) {
        // At Sequence 4 the Pall adds a radius of 12 while keeping the Sequence 6 aura radius of
        // 16 and Soul Swap.
        Params cp = at("death:cold_presence", 4);
        helper.assertTrue(cp.f("weaken_radius", 0) == 12 && cp.b("soul_swap", false)
                        && cp.f("defend_radius", 0) == 16,
                "Seq 4 Pall of the Grave keeps the Spirit Guide's Aura");
        // The pall radius is 0 at Sequence 5, so weakening starts exactly at Sequence 4.
        helper.assertTrue(at("death:cold_presence", 5).f("weaken_radius", 0) == 0,
                "Seq 5 does not weaken");

        // The cone reaches three targets at Sequence 4 and one at Sequence 5.
        helper.assertTrue(at("death:eye_of_death", 4).i("cone_targets", 1) == 3
                        && at("death:eye_of_death", 5).i("cone_targets", 1) == 1,
                "the Eye's cone opens at Seq 4");

        // At Sequence 4 the Channeling variant list must equal these four names in this exact
        // order. At Sequence 5 it must not contain withering_wind.
        Ability ch = AbilityRegistry.get("death:spirit_channeling");
        helper.assertTrue(ch.at(4).variants()
                        .equals(List.of("illusory_eye", "frost_shadow", "earth_spirit", "withering_wind"))
                        && !ch.at(5).variants().contains("withering_wind"),
                "Withering Wind joins Channeling at Seq 4: " + ch.at(4).variants());
        // Adding a variant must not drop Commandeer's two earth-spirit targets.
        helper.assertTrue(ch.at(4).params().forVariant("earth_spirit").i("targets", 1) == 2,
                "Seq 4 keeps Commandeer");

        // 1200 seconds is 20 minutes, one in-game day at 20 ticks per second (24000 ticks), while
        // tracking keeps its 30 seconds.
        helper.assertTrue(at("death:question_the_dead", 4).f("dead_seconds", 0) == 1200
                        && at("death:question_the_dead", 4).f("track_seconds", 0) == 30,
                "Seq 4 Question the Dead reaches a day back and still tracks");

        // any_undead is on at Sequence 4 and off at Sequence 5, with the health threshold still
        // 0.3.
        helper.assertTrue(at("death:enslave_spirit", 4).b("any_undead", false)
                        && at("death:enslave_spirit", 4).f("hp_below", 0) == 0.3F
                        && !at("death:enslave_spirit", 5).b("any_undead", false),
                "Seq 4 Enslave Spirit takes any undead, still below 30%");

        // The Gate's anywhere flag is on at Sequence 4 and off at Sequence 5.
        helper.assertTrue(at("death:door_to_the_underworld", 4).b("anywhere", false)
                        && !at("death:door_to_the_underworld", 5).b("anywhere", false),
                "the Gate opens from anywhere at Seq 4");

        // Undying must be passive, start at Sequence 4 and allow three imprints.
        // undyingReviveLeavesImprint and imprintCapWakesInUnderworld rely on that cap.
        Ability undying = AbilityRegistry.get("death:undying_body");
        helper.assertTrue(undying.isPassive() && undying.sequence() == 4
                        && undying.params().i("imprint_cap", 0) == 3,
                "Undying is the Seq 4 passive");

        // Four retired ids, each required to be absent from the registry.
        for (String gone : List.of("withering_wind", "spirit_world_traversal", "undying_ward",
                "styx_servants")) {
            helper.assertTrue(AbilityRegistry.get("death:" + gone) == null,
                    gone + " is folded into its line");
        }

        // Detects what the Sequence 3 ritual requires; the assertion wants UNDERWORLD among the
        // needs.
        EnumSet<AdvancementRite.Need> rite = AdvancementRite.detect(
                PathwayRegistry.get("death").sequence(3).ritual(), 3);
        helper.assertTrue(rite.contains(AdvancementRite.Need.UNDERWORLD),
                "the Seq 4 -> 3 rite is held in the Underworld: " + rite);
        helper.succeed();
    }

    /** Strikes the player with a blow no unaided body survives. */
    private static void lethal(GameTestHelper helper, ServerPlayer p) {
        // Clears the hurt-invulnerability window, so the blow cannot be absorbed by a hit just
        // before it.
        p.invulnerableTime = 0;
        // 1000 magic damage is far past a player's health, so only an ability can keep the player
        // alive.
        p.hurt(helper.getLevel().damageSources().magic(), 1000);
    }

    /**
     * Undying at Seq 4: a lethal blow is survived but leaves a death imprint and a cooldown; the
     * imprint is saved with the player and fades after an in-game day.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_undying")
    public static void undyingReviveLeavesImprint(GameTestHelper helper) {
        // Undying is the Sequence 4 passive, so this is its first stage.
        ServerPlayer p = player(helper, 4);
        helper.runAfterDelay(SPAWN_GRACE, () -> {
            // The game time before the blow is the reference point for the cooldown and fading
            // checks.
            long now = helper.getLevel().getGameTime();
            lethal(helper, p);
            helper.assertTrue(p.isAlive() && !p.isDeadOrDying() && p.getHealth() > 0,
                    "a lethal blow does not kill");
            // The imprint count rises from 0 to 1 after one survived blow.
            helper.assertTrue(DeathHooks.imprints(p) == 1, "it leaves a death imprint");
            // The revive also grants Damage Resistance.
            helper.assertTrue(p.hasEffect(MobEffects.DAMAGE_RESISTANCE), "brief protection after rising");
            // The cd value in the imprint tag is a game time that must be later than the blow, so
            // the next revive waits.
            helper.assertTrue(DeathHooks.imprint(p).getLong("cd") > now, "the next revive is on cooldown");

            // Saved and loaded back, the imprint is still there.
            CompoundTag saved = p.saveWithoutId(new CompoundTag());
            // The live imprint count is deleted before loading, so the check after load can only
            // pass if the saved tag restores it.
            DeathHooks.imprint(p).remove("imprints");
            p.load(saved);
            helper.assertTrue(DeathHooks.imprints(p) == 1, "the imprint persists with the player");

            // Back-dates the last imprint by exactly one DAY. imprints() then reads 0, so the
            // count is worked out from the time of the last imprint.
            DeathHooks.imprint(p).putLong("last", now - DeathHooks.DAY);
            helper.assertTrue(DeathHooks.imprints(p) == 0, "an imprint fades after an in-game day");
            cleanup(p);
            helper.succeed();
        });
    }

    /**
     * At the imprint cap the body gives out, and the next life begins in the Underworld, once,
     * paying off the imprints.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_death_imprint_cap")
    public static void imprintCapWakesInUnderworld(GameTestHelper helper) {
        // The Underworld is looked up once and is later compared with the reborn player's level.
        ServerLevel under = helper.getLevel().getServer().getLevel(LotmDimensions.UNDERWORLD);
        ServerPlayer p = player(helper, 4);
        helper.runAfterDelay(SPAWN_GRACE, () -> {
            // Sets the count to the cap of 3 and stamps it with the current time, so none has
            // faded.
            DeathHooks.imprint(p).putInt("imprints", 3);
            DeathHooks.imprint(p).putLong("last", helper.getLevel().getGameTime());
            // At the cap, the lethal blow must kill outright and mark the next respawn for the
            // Underworld.
            lethal(helper, p);
            helper.assertTrue(p.isDeadOrDying(), "at the imprint cap the body gives out");
            helper.assertTrue(DeathHooks.imprint(p).getBoolean("underworld"),
                    "and the next respawn is marked for the Underworld");

            // The respawned player carries the old imprint data over.
            ServerPlayer reborn = player(helper, 4);
            // Merges a copy of the dead player's imprint tag into the new player's attachment, the
            // way carried-over data would arrive after a respawn.
            reborn.getData(ModAttachments.DEATH_IMPRINT).merge(DeathHooks.imprint(p).copy());
            // The old body is discarded once its data has been copied.
            p.discard();

            // wakeInUnderworld returns true when it acts, moving the player and clearing the debt,
            // as the next two checks require.
            helper.assertTrue(DeathHooks.wakeInUnderworld(reborn), "it wakes in the Underworld");
            helper.assertTrue(reborn.level() == under, "inside the Underworld");
            helper.assertTrue(DeathHooks.imprints(reborn) == 0
                            && !DeathHooks.imprint(reborn).getBoolean("underworld"),
                    "the imprints are paid");
            // A second call returns false, because the underworld flag was cleared by the first
            // call.
            helper.assertFalse(DeathHooks.wakeInUnderworld(reborn), "only once");

            // The reborn player was made through player() and now stands in the Underworld; it is
            // reset and discarded directly.
            BeyonderManager.reset(reborn);
            reborn.discard();
            helper.succeed();
        });
    }

    /** Underworld Sealing on the artifact in hand halves its drawback chance; a recast breaks it. */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_death_sealing")
    public static void sealingHalvesDrawbacks(GameTestHelper helper) {
        ServerPlayer p = player(helper, 4);
        // With an empty main hand, the sealing cast is refused.
        helper.assertFalse(cast(p, "death:underworld_sealing", null, null),
                "nothing in hand, nothing to seal");

        // Picks the first catalogued artifact that has a drawback and zero attunement for this
        // player. orElseThrow ends the test if the catalog has none.
        ArtifactCatalog.ArtifactInfo info = ArtifactCatalog.all().stream()
                .filter(i -> !i.drawback().isEmpty() && Artifacts.attunement(p, i) == 0)
                .findFirst().orElseThrow();
        // Builds an unsealed stack of that artifact with the argument 3, as passed to
        // unsealedStack, and puts it in the main hand for the cast to find.
        ItemStack stack = Artifacts.unsealedStack(info.id(), 3);
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);

        // The drawback chance is computed with the current sealed state, which is still unsealed
        // here.
        float open = ArtifactEvents.drawbackChance(p, info, Artifacts.underworldSealed(p.getMainHandItem()));
        helper.assertTrue(cast(p, "death:underworld_sealing", null, null), "sealing");
        helper.assertTrue(Artifacts.underworldSealed(p.getMainHandItem()),
                "the artifact is sealed through the Underworld");
        float sealed = ArtifactEvents.drawbackChance(p, info, Artifacts.underworldSealed(p.getMainHandItem()));
        // The open chance must be exactly 1 for this artifact, so halving must give 0.5, within
        // 1e-6.
        helper.assertTrue(open == 1F && Math.abs(sealed - open * 0.5F) < 1e-6,
                "its drawback strikes half as often (" + open + " -> " + sealed + ")");

        // Casting on an already sealed artifact succeeds and removes the seal, so the ability
        // toggles.
        helper.assertTrue(cast(p, "death:underworld_sealing", null, null), "recast");
        helper.assertFalse(Artifacts.underworldSealed(p.getMainHandItem()), "recasting breaks the seal");
        cleanup(p);
        helper.succeed();
    }

    /** The Seq 4 pall weakens and slows strange undead but never your own servants; Seq 5 has none. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_pall")
    public static void pallWeakensStrangeUndead(GameTestHelper helper) {
        // The Sequence 5 player sets up the zombie, which is kept and reused after this player is
        // cleaned up.
        ServerPlayer five = player(helper, 5);
        Zombie wild = spawn(helper, EntityType.ZOMBIE, five, 4);
        // The return value of pall() is read as a count: zero here, and at least one in
        // coldPresenceSeqTwoReachesTwenty.
        helper.assertTrue(DeathHooks.pall(five) == 0, "Seq 5 does not weaken the dead");
        // Only the Sequence 5 player is cleaned up. The zombie stays for the Sequence 4 player,
        // who is created on the same block, so it is still 4 blocks away.
        cleanup(five);

        ServerPlayer p = player(helper, 4);
        // Raises servants first, so the pall has the caster's own undead within reach to leave
        // alone.
        helper.assertTrue(cast(p, "death:resurrection", null, "risen_corpse"), "resurrection");
        List<Mob> mine = servants(helper, p);
        helper.assertTrue(!mine.isEmpty(), "servants rise");

        // The return value is ignored here; the effects on the mobs are what is checked.
        DeathHooks.pall(p);
        // The wild zombie must carry both the weakening effect and Slowness.
        helper.assertTrue(wild.hasEffect(MobEffects.WEAKNESS) && wild.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                "a strange undead is weakened and slowed");
        // No servant may carry either effect.
        helper.assertTrue(mine.stream()
                        .noneMatch(m -> m.hasEffect(MobEffects.WEAKNESS)
                                || m.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)),
                "your own servants are not");

        dropServants(helper, p);
        cleanup(p, wild);
        helper.succeed();
    }

    /** At Seq 4 the Eye of Death marks a cone: three of five ahead, the aimed one among them,
     *  nothing behind. */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_death_cone")
    public static void eyeConeMarksThree(GameTestHelper helper) {
        // Sequence 4 is where the cone opens, according to sequenceFourStagesResolve.
        ServerPlayer p = player(helper, 4);
        // In Minecraft yaw 0 faces +z, so every spot below with a positive z offset lies in front
        // of the player. The pitch of 10 tilts the view slightly down.
        p.setYRot(0);
        p.setYHeadRot(0);
        p.setXRot(10);

        List<Pig> ahead = new ArrayList<>();
        // Each pair is an x and z offset from the player. There are five pigs ahead at 3 to 7
        // blocks, spread up to 1 block to either side.
        double[][] spots = { { 0, 3 }, { 1, 4 }, { -1, 4 }, { 0.5, 6 }, { -0.5, 7 } };
        for (double[] xz : spots) {
            Pig pig = EntityType.PIG.create(helper.getLevel());
            pig.moveTo(p.getX() + xz[0], p.getY(), p.getZ() + xz[1], 0, 0);
            // AI is turned off so the pigs stay exactly where they were placed.
            pig.setNoAi(true);
            helper.getLevel().addFreshEntity(pig);
            ahead.add(pig);
        }
        // The sixth pig is spawned on the player and then moved 4 blocks in -z, straight behind.
        Pig behind = spawn(helper, EntityType.PIG, p, 0);
        behind.moveTo(p.getX(), p.getY(), p.getZ() - 4, 0, 0);

        // The nearest pig ahead is the aimed target.
        helper.assertTrue(cast(p, "death:eye_of_death", ahead.get(0), null), "eye of death");
        long marked = ahead.stream().filter(x -> Marks.has(x, Marks.Mark.DEATH_NODE)).count();
        // Exactly three of the five must be marked, matching cone_targets at Sequence 4.
        helper.assertTrue(marked == 3, "the cone marks exactly 3 of the 5 ahead (got " + marked + ")");
        helper.assertTrue(Marks.has(ahead.get(0), Marks.Mark.DEATH_NODE), "the aimed target is one of them");
        helper.assertFalse(Marks.has(behind, Marks.Mark.DEATH_NODE), "nothing behind you");

        // The pig behind goes through cleanup; the five ahead are discarded separately.
        cleanup(p, behind);
        ahead.forEach(Entity::discard);
        helper.succeed();
    }

    /** A death 15 minutes old is out of Seq 7's reach but answers a Seq 4, up to a day back. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_day_old")
    public static void questionTheDayOldDead(GameTestHelper helper) {
        DeathHooks.clearDead();
        // Both players share the same block, so they see the same remembered death from the same
        // distance.
        ServerPlayer seven = player(helper, 7);
        ServerPlayer four = player(helper, 4);
        Cow cow = spawn(helper, EntityType.COW, four, 3);
        // The cow is killed by the Sequence 4 player, and the assertion requires that its death is
        // remembered.
        cow.hurt(helper.getLevel().damageSources().playerAttack(four), 100);

        DeathHooks.Dead d = DeathHooks.nearestDead(helper.getLevel(), four.position(), 6, 200, false);
        helper.assertTrue(d != null, "the death is remembered");

        // Age the death by hand.
        d.time -= 18000;
        helper.assertFalse(cast(seven, "death:question_the_dead", null, null),
                "Seq 7 cannot reach a death 15 minutes old");
        // The same aged death still answers the Sequence 4 player, whose reach is a day.
        helper.assertTrue(cast(four, "death:question_the_dead", null, null), "Seq 4 still questions it");

        // Another DAY is subtracted, putting the death past a day old, so the Sequence 4 cast must
        // fail too.
        d.time -= DeathHooks.DAY;
        helper.assertFalse(cast(four, "death:question_the_dead", null, null), "but not past a day");

        cleanup(seven);
        cleanup(four, cow);
        helper.succeed();
    }

    /**
     * Seq 3 stages resolve: flight, the Left Hand of Death, Death Gaze, the Ferryman and the
     * Right Hand of Life.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_death_stages3")
    public static void sequenceThreeStagesResolve(GameTestHelper helper) {
        // The player starts at Sequence 4 to show that flight is absent before Sequence 3.
        ServerPlayer p = player(helper, 4);
        helper.assertFalse(FlightManager.canFly(p), "Death Sequence 4: no flight yet");
        // Advancing the same player to Sequence 3 is enough for canFly to turn true.
        BeyonderManager.becomeSequence(p, PathwayRegistry.get("death"), 3, false);
        helper.assertTrue(FlightManager.data("death").sequence() == 3 && FlightManager.canFly(p),
                "Death flies from Sequence 3");
        // The flight trail data must contain the listed value.
        helper.assertTrue(FlightManager.data("death").trail().contains(8191920), "with its soul-teal trail");

        // execute_hp is 0.2 at Sequence 3 and 0 at Sequence 4, and the Sequence 3 stage keeps a
        // positive pull.
        helper.assertTrue(at("death:spirit_grasp", 3).f("execute_hp", 0) == 0.2F
                        && at("death:spirit_grasp", 3).f("pull", 0) > 0
                        && at("death:spirit_grasp", 4).f("execute_hp", 0) == 0,
                "the Left Hand of Death at Seq 3 keeps the drag");
        helper.assertTrue(AbilityRegistry.get("death:spirit_grasp").at(3).name().equals("Left Hand of Death"),
                "stage name");

        // The gaze time is positive at Sequence 3 and 0 at Sequence 4. The cone stays at three
        // targets.
        helper.assertTrue(at("death:eye_of_death", 3).f("gaze_seconds", 0) > 0
                        && at("death:eye_of_death", 3).i("cone_targets", 1) == 3
                        && at("death:eye_of_death", 4).f("gaze_seconds", 0) == 0,
                "Death Gaze at Seq 3");

        // The ferryman flag is on at Sequence 3 and off at 4, and the imprint cap stays at 3.
        helper.assertTrue(at("death:undying_body", 3).b("ferryman", false)
                        && !at("death:undying_body", 4).b("ferryman", false)
                        && at("death:undying_body", 3).i("imprint_cap", 0) == 3,
                "Ferryman at Seq 3 keeps the imprint rules");

        // The lookup is checked for null before use, so a missing ability fails the assertion
        // rather than throwing.
        Ability hand = AbilityRegistry.get("death:right_hand_of_life");
        helper.assertTrue(hand != null && hand.sequence() == 3 && !hand.isPassive(),
                "Right Hand of Life is a Seq 3 active");

        // Four retired ids, each required to be absent from the registry.
        for (String gone : List.of("death_gaze", "withering_gaze", "ferryman_undying", "ferryman_body")) {
            helper.assertTrue(AbilityRegistry.get("death:" + gone) == null,
                    gone + " is folded into its line");
        }

        // Flight state is cleared for this player before the Beyonder reset in cleanup.
        FlightManager.forget(p);
        cleanup(p);
        helper.succeed();
    }

    /** A pig without AI at the given max and current health. */
    private static Pig pig(GameTestHelper helper, ServerPlayer p, double dx, double maxHealth) {
        // Builds a still pig of chosen toughness: no AI, with the chosen maximum and current
        // health. The base maximum is set before setHealth because vanilla setHealth clamps to the
        // current maximum. Setting health first would cap a 1000-health pig at 10.
        Pig pig = spawn(helper, EntityType.PIG, p, dx);
        pig.setNoAi(true);
        pig.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maxHealth);
        pig.setHealth((float) maxHealth);
        return pig;
    }

    /**
     * Seq 3 Left Hand of Death: below 20% a target dies at once, a healthy one withers and cannot
     * heal, and one of the great ones is never executed but takes bonus damage.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_left_hand")
    public static void leftHandOfDeath(GameTestHelper helper) {
        ServerPlayer p = player(helper, 3);
        // Two ordinary 20-health pigs and one 1000-health pig, which counts as great under the 150
        // threshold checked below.
        Pig weak = pig(helper, p, 3, 20);
        Pig whole = pig(helper, p, -3, 20);
        Pig great = pig(helper, p, 5, 1000);

        helper.runAfterDelay(SPAWN_GRACE, () -> {
            // 3.5 of 20 is 17.5%, just under the 20% line.
            weak.setHealth(3.5F);
            helper.assertTrue(cast(p, "death:spirit_grasp", weak, null), "left hand on the weak");
            helper.assertTrue(weak.isDeadOrDying(), "below 20% it dies at once");

            // The second pig is at full health, so it must survive with Wither.
            helper.assertTrue(cast(p, "death:spirit_grasp", whole, null), "left hand on the whole");
            helper.assertTrue(whole.isAlive() && whole.hasEffect(MobEffects.WITHER), "a healthy target withers");
            helper.assertTrue(Statuses.has(whole, "death_no_regen"), "and cannot heal");
            // Sets 10 health and offers 6 healing; the health must stay exactly 10 while
            // death_no_regen holds.
            whole.setHealth(10);
            whole.heal(6);
            helper.assertTrue(whole.getHealth() == 10, "healing is blocked (" + whole.getHealth() + ")");

            // 199 of 1000 is 19.9%, below the execution line that the great ones must still
            // escape.
            great.setHealth(199);
            helper.assertTrue(DeathHooks.great(great), "150+ max health counts as one of the great ones");
            helper.assertTrue(cast(p, "death:spirit_grasp", great, null), "left hand on the great");
            helper.assertTrue(great.isAlive(), "the great ones are not executed even below 20%");
            // At most 187 means at least 12 bonus damage from 199.
            helper.assertTrue(great.getHealth() <= 187,
                    "they take the bonus damage instead (" + great.getHealth() + ")");

            cleanup(p, weak, whole, great);
            helper.succeed();
        });
    }

    /**
     * Seq 3 Right Hand of Life heals and cleanses an ally, or yourself with no ally in sight, and
     * grants one Undying revive that leaves no imprint and no cooldown; an ordinary player can
     * receive it too.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_right_hand")
    public static void rightHandOfLife(GameTestHelper helper) {
        // p is the Sequence 3 caster. q starts at Sequence 9 and is reset at once, so q is an
        // ordinary player.
        ServerPlayer p = player(helper, 3);
        ServerPlayer q = player(helper, 9);
        BeyonderManager.reset(q);
        // q is moved 6 blocks along both x and z and is never bound as an ally. The targetless
        // cast below is therefore still expected to choose the caster.
        q.teleportTo(p.getX() - 6, p.getY(), p.getZ() - 6);
        Zombie servant = spawn(helper, EntityType.ZOMBIE, p, 3);
        // Binds the zombie to p, so it counts as the caster's ally.
        Allies.bind(servant, p, 0);

        helper.runAfterDelay(SPAWN_GRACE, () -> {
            // The servant is hurt, given a 200-tick weakening effect and blocked from healing, so
            // the cast has something to heal and cleanse.
            servant.setHealth(4);
            servant.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200));
            Statuses.set(servant, "death_no_regen", 200, 1);
            // With the ally as the target, the cast must restore its full health and remove both
            // the effect and the status.
            helper.assertTrue(cast(p, "death:right_hand_of_life", servant, null), "right hand on an ally");
            helper.assertTrue(servant.getHealth() == servant.getMaxHealth(), "the ally is fully healed");
            helper.assertTrue(!servant.hasEffect(MobEffects.WEAKNESS) && !Statuses.has(servant, "death_no_regen"),
                    "and cleansed");
            // The servant is discarded, so the next targetless cast has no ally in sight.
            servant.discard();

            // The caster is hurt and given the same effect, to be healed and cleansed by the
            // self-cast.
            p.setHealth(4);
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200));
            helper.assertTrue(cast(p, "death:right_hand_of_life", null, null), "with no ally in sight, on yourself");
            helper.assertTrue(p.getHealth() == p.getMaxHealth() && !p.hasEffect(MobEffects.WEAKNESS),
                    "you are healed and cleansed");
            // The self-cast also gives one revive charge.
            helper.assertTrue(DeathHooks.charges(p) == 1, "and carry one Undying revive");

            // The first lethal blow must use the charge. It leaves no imprint and a cd of 0, so it
            // is kept apart from Undying.
            lethal(helper, p);
            helper.assertTrue(p.isAlive() && !p.isDeadOrDying(), "the charge undoes a lethal blow");
            helper.assertTrue(DeathHooks.charges(p) == 0 && DeathHooks.imprints(p) == 0,
                    "it is spent and leaves no death imprint");
            helper.assertTrue(DeathHooks.imprint(p).getLong("cd") == 0, "nor puts Undying on cooldown");

            // Clears whatever effects the first revive left, so the second blow lands on a player
            // with no added protection.
            p.removeAllEffects();
            // With the charge spent, ordinary Undying must catch this blow and leave one imprint.
            lethal(helper, p);
            helper.assertTrue(p.isAlive() && DeathHooks.imprints(p) == 1,
                    "the next one is ordinary Undying with its imprint");

            // An ordinary player given the charge directly.
            DeathHooks.rightHand(ctx(p, "death:right_hand_of_life", q, null), q);
            helper.assertTrue(DeathHooks.charges(q) == 1, "an ordinary player receives the charge");
            // q has no Beyonder passives, so surviving this blow can only come from the charge.
            lethal(helper, q);
            helper.assertTrue(q.isAlive() && !q.isDeadOrDying() && DeathHooks.charges(q) == 0,
                    "and is revived by it");

            cleanup(q);
            cleanup(p);
            helper.succeed();
        });
    }

    /**
     * Seq 3 Ferryman: inside the Underworld a lethal blow leaves no imprint, and even at the cap
     * the Underworld does not claim its ferryman. Outside it, or at Seq 4, there is no Ferryman.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_death_ferryman")
    public static void ferrymanLeavesNoImprintInUnderworld(GameTestHelper helper) {
        // The Underworld is looked up once for the move and the level checks below.
        ServerLevel under = helper.getLevel().getServer().getLevel(LotmDimensions.UNDERWORLD);
        ServerPlayer p = player(helper, 3);
        helper.runAfterDelay(SPAWN_GRACE, () -> {
            // ferries is given the player's held Undying stage; outside the Underworld it must say
            // no.
            helper.assertFalse(DeathHooks.ferries(p, DeathHooks.held(p, "death:undying_body")),
                    "no Ferryman outside the Underworld");

            // Finds an arrival point in the Underworld for this player, using the arguments shown,
            // and moves the player there.
            Vec3 arrival = WorldDoors.arrival(under, p, 0.5, 0.5, 65);
            Teleports.move(under, p, arrival, false);
            helper.assertTrue(p.level() == under
                            && DeathHooks.ferries(p, DeathHooks.held(p, "death:undying_body")),
                    "Ferryman in the Underworld");

            // Inside the Underworld the lethal blow is survived with the imprint count still 0.
            lethal(helper, p);
            helper.assertTrue(p.isAlive() && !p.isDeadOrDying(), "a lethal blow does not kill");
            helper.assertTrue(DeathHooks.imprints(p) == 0, "and leaves no imprint in the Underworld");

            // Already at the cap, with Undying ready.
            DeathHooks.imprint(p).putInt("imprints", 3);
            DeathHooks.imprint(p).putLong("last", under.getGameTime());
            DeathHooks.imprint(p).putLong("cd", 0);
            // Unlike imprintCapWakesInUnderworld, the player must survive, keep exactly 3 imprints
            // and not be marked for an Underworld respawn.
            lethal(helper, p);
            helper.assertTrue(p.isAlive() && DeathHooks.imprints(p) == 3
                            && !DeathHooks.imprint(p).getBoolean("underworld"),
                    "even at the cap the Underworld does not take its ferryman");

            // Dropping to Sequence 4 while still in the Underworld must end the Ferryman.
            BeyonderManager.becomeSequence(p, PathwayRegistry.get("death"), 4, false);
            helper.assertFalse(DeathHooks.ferries(p, DeathHooks.held(p, "death:undying_body")),
                    "a Sequence 4 is no Ferryman");

            // The player is still in the Underworld, so it is reset and discarded directly rather
            // than through cleanup.
            BeyonderManager.reset(p);
            p.discard();
            helper.succeed();
        });
    }

    /**
     * The Styx withers and slows the living; a Seq 3 Death Beyonder crosses unharmed and swift,
     * lesser Death Beyonders and any Sequence 4 or lower are spared. Styx water runs through the
     * Underworld, away from the arrival plaza, and harms whatever wades in it.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 80, batch = "lotm_death_styx")
    public static void styxHarmsAllButTheSpared(GameTestHelper helper) {
        // Three players cover the cases: a Sequence 3 Death Beyonder, a Sequence 5 Death Beyonder,
        // and one moved to the Door pathway at Sequence 5.
        ServerPlayer three = player(helper, 3);
        ServerPlayer five = player(helper, 5);
        ServerPlayer other = player(helper, 9);
        BeyonderManager.becomeSequence(other, PathwayRegistry.get("door"), 5, false);
        // A still 10-health pig stands 2 blocks away as the ordinary living target.
        Pig loose = pig(helper, three, 2, 10);

        // styx() is called on one entity at a time. It returns true when it harms, and the harm is
        // Wither plus Slowness.
        helper.assertTrue(DeathHooks.styx(loose) && loose.hasEffect(MobEffects.WITHER)
                        && loose.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                "the Styx withers and slows the living");
        // For the Sequence 3 Death Beyonder it must return false while adding Speed and no Wither.
        helper.assertFalse(DeathHooks.styx(three), "a Sequence 3 Death Beyonder crosses unharmed");
        helper.assertTrue(three.hasEffect(MobEffects.MOVEMENT_SPEED) && !three.hasEffect(MobEffects.WITHER),
                "and swiftly");
        // The Sequence 5 Death Beyonder is spared but gets no Speed, so only Sequence 3 is
        // hastened.
        helper.assertFalse(DeathHooks.styx(five) || five.hasEffect(MobEffects.MOVEMENT_SPEED),
                "a lesser Death Beyonder is spared, not hastened");
        // The Door-pathway Sequence 5 player is not spared.
        helper.assertTrue(DeathHooks.styx(other), "a Sequence 5 of another pathway is harmed");

        // Moving the same player to Sequence 4 must make it spared.
        BeyonderManager.becomeSequence(other, PathwayRegistry.get("door"), 4, false);
        // Its effects from the previous styx() call are cleared, so the Wither check reflects only
        // the new call.
        other.removeAllEffects();
        helper.assertFalse(DeathHooks.styx(other) || other.hasEffect(MobEffects.WITHER),
                "Sequence 4 and lower are spared");

        // A real block of Styx water with a pig standing in it.
        BlockPos spot = helper.absolutePos(new BlockPos(3, 2, 3));
        helper.getLevel().setBlockAndUpdate(spot, ModBlocks.STYX_WATER.get().defaultBlockState());
        // A pig with AI is placed in the water and is checked 25 ticks later.
        Pig wading = EntityType.PIG.create(helper.getLevel());
        wading.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0, 0);
        helper.getLevel().addFreshEntity(wading);

        // Walk east along z = 0 until the river is found.
        int x;
        // Scans x from 40 up to 3999 along z = 0 with the terrain function alone, without loading
        // the world there, until a Styx column is found. The empty loop body is deliberate; the
        // condition does all the work.
        for (x = 40; x < 4000 && !LotmTerrain.styx(LotmTerrain.Style.UNDERWORLD, x, 0); x++) {
        }
        // Reaching 4000 means no river was found in that stretch.
        helper.assertTrue(x < 4000, "the Styx runs through the Underworld");
        // Takes the top solid height of that column and requires the block there to be Styx water.
        int top = LotmTerrain.topSolid(LotmTerrain.Style.UNDERWORLD, x, 0);
        helper.assertTrue(LotmTerrain.columnBlock(LotmTerrain.Style.UNDERWORLD, x, top, 0)
                        .is(ModBlocks.STYX_WATER.get()),
                "its surface is Styx water");
        // Every column from x = -28 to 28 on z = 0 must be free of the Styx, which keeps the river
        // away from the arrival plaza.
        for (int i = -28; i <= 28; i++) {
            helper.assertFalse(LotmTerrain.styx(LotmTerrain.Style.UNDERWORLD, i, 0),
                    "never by the arrival plaza");
        }

        // After 25 ticks, the pig in the real water block must have Wither.
        helper.runAfterDelay(25, () -> {
            helper.assertTrue(wading.hasEffect(MobEffects.WITHER), "a pig wading in Styx water withers");
            cleanup(five);
            cleanup(other);
            cleanup(three, loose, wading);
            // The water block is removed at the end, returning the arena to its starting state.
            helper.getLevel().setBlockAndUpdate(spot, Blocks.AIR.defaultBlockState());
            helper.succeed();
        });
    }

    /** Seq 2 to 0 stages resolve: the Pale Nation's cold, Enslavement, Legion, Pallor, the
     *  Substitute Body, the new actives and passive bodies, and the retired names are gone. */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_death_stages2")
    public static void sequenceTwoToZeroStagesResolve(GameTestHelper helper) {
        // Seq 2: Pale Nation -> the cold reaches 20
        helper.assertTrue(at("death:cold_presence", 2).f("weaken_radius", 0) == 20
                        && at("death:cold_presence", 2).i("weaken_amp", 0) == 1
                        && at("death:cold_presence", 3).f("weaken_radius", 0) == 12,
                "the Pale Nation's cold reaches 20 at Seq 2");

        // Seq 2: Enslavement — any mob below 40%, not only the dead
        helper.assertTrue(at("death:enslave_spirit", 2).b("any_mob", false)
                        && at("death:enslave_spirit", 2).f("hp_below", 0) == 0.4F
                        && !at("death:enslave_spirit", 3).b("any_mob", false),
                "Enslavement at Seq 2");
        // The Sequence 2 stage of Enslave Spirit must also be named Enslavement.
        helper.assertTrue(AbilityRegistry.get("death:enslave_spirit").at(2).name().equals("Enslavement"),
                "stage name");

        // Resurrection stays at its cap of 8
        helper.assertTrue(at("death:resurrection", 2).i("cap", 0) == 8, "Resurrection tops out at cap 8");

        // Legion — one line, store and release as its variants
        helper.assertTrue(AbilityRegistry.get("death:legion").variants()
                .containsAll(List.of("store", "release")), "Legion: Store and Release");

        // Seq 1: Pallor joins Eye of Death
        helper.assertTrue(at("death:eye_of_death", 1).f("silence_seconds", 0) == 5
                        && at("death:eye_of_death", 2).f("silence_seconds", 0) == 0,
                "Pallor at Seq 1");

        // Seq 1: Substitute Body, keeping the Ferryman
        helper.assertTrue(at("death:undying_body", 1).f("substitute_radius", 0) > 0
                        && at("death:undying_body", 1).b("ferryman", false)
                        && at("death:undying_body", 2).f("substitute_radius", 0) == 0,
                "Substitute Body at Seq 1 keeps the Ferryman");

        // The new actives and the sequences they belong to.
        for (String[] a : new String[][] {
                { "nation_of_the_dead", "2" },
                { "pale_death", "1" },
                { "rip_soul", "1" },
                { "endpoint", "0" },
                { "lord_of_the_underworld", "0" } }) {
            // Each pair is an ability id suffix and the Sequence it must start at, parsed from the
            // string.
            Ability ab = AbilityRegistry.get("death:" + a[0]);
            // The null check comes first, so a missing ability fails the assertion instead of
            // throwing.
            helper.assertTrue(ab != null && !ab.isPassive() && ab.sequence() == Integer.parseInt(a[1]),
                    a[0] + " is a Seq " + a[1] + " active");
        }
        // These three must stay passive.
        for (String body : List.of("death_consul_body", "sovereign_of_spirits", "death_authority")) {
            helper.assertTrue(AbilityRegistry.get("death:" + body).isPassive(),
                    body + " stays the sequence's passive body");
        }
        // Eight retired ids, each required to be absent from the registry.
        for (String gone : List.of("absolute_death", "king_of_the_dead", "enslavement", "death_decree",
                "pale_world", "soul_control", "life_will_die", "severance_of_connections")) {
            helper.assertTrue(AbilityRegistry.get("death:" + gone) == null,
                    gone + " is folded into its line");
        }

        helper.succeed();
    }

    /**
     * Seq 2 Enslavement: any mob below 40% submits, undead or not, while a healthy creature, a
     * great one and a player are refused; an armed zombie keeps its weapon.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_enslavement")
    public static void enslavementTakesAnyWeakMob(GameTestHelper helper) {
        // p is the Sequence 2 caster, and the Sequence 9 player serves only as a target that must
        // be refused.
        ServerPlayer p = player(helper, 2);
        ServerPlayer other = player(helper, 9);
        // The two 20-health pigs test the 40% line from either side. The 1000-health pig is a
        // great one.
        Pig healthy = pig(helper, p, 3, 20);
        Pig weak = pig(helper, p, -3, 20);
        Pig great = pig(helper, p, 5, 1000);
        Zombie armed = spawn(helper, EntityType.ZOMBIE, p, -5);
        // The zombie's iron sword is the gear that must survive enslavement.
        armed.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));

        helper.runAfterDelay(2, () -> {
            // 9 of 20 is 45%, above the 40% line, so the cast is refused.
            healthy.setHealth(9);
            helper.assertFalse(cast(p, "death:enslave_spirit", healthy, null), "above 40% a creature resists");

            // 7 of 20 is 35%, so this ordinary pig submits even though it is not undead.
            weak.setHealth(7); // 35% of 20
            helper.assertTrue(cast(p, "death:enslave_spirit", weak, null),
                    "below 40% any creature submits, undead or not");

            // 100 of 1000 is 10%, well below the line, yet the great pig is still refused.
            great.setHealth(100);
            helper.assertFalse(cast(p, "death:enslave_spirit", great, null), "the great living ones refuse");
            // The player is refused whatever its health and stays without an owner.
            helper.assertFalse(cast(p, "death:enslave_spirit", other, null), "players are never enslaved");
            helper.assertTrue(Allies.ownerOf(other) == null, "the player stays free");

            // 30% of a 20-health zombie is 6.
            armed.setHealth(armed.getMaxHealth() * 0.3F);
            helper.assertTrue(cast(p, "death:enslave_spirit", armed, null), "an armed zombie submits");
            // The sword must still be in its main hand after the cast.
            helper.assertTrue(armed.getMainHandItem().is(Items.IRON_SWORD), "and keeps its gear");

            cleanup(other);
            cleanup(p, healthy, weak, great, armed);
            helper.succeed();
        });
    }

    /**
     * Legion stores the enslaved out of the world and releases them with their gear, name,
     * health and master kept.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_death_legion")
    public static void legionStoresAndReleasesWithGear(GameTestHelper helper) {
        ServerPlayer p = player(helper, 2);
        Zombie a = spawn(helper, EntityType.ZOMBIE, p, 3);
        Zombie b = spawn(helper, EntityType.ZOMBIE, p, 4);

        helper.runAfterDelay(2, () -> {
            // Both variants are refused while nothing is enslaved or stored.
            helper.assertFalse(cast(p, "death:legion", null, "store"), "nothing enslaved, nothing to store");
            helper.assertFalse(cast(p, "death:legion", null, "release"), "nothing stored, nothing to release");

            // Zombie a gets a helmet, a sword, a custom name and 5 health, all of which must come
            // back after release.
            a.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            a.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            a.setCustomName(Component.literal("Old Guard"));
            a.setHealth(5);
            for (Zombie z : List.of(a, b)) {
                // Each zombie gets the lotm_enslaved persistent flag and is bound to p, so both
                // count as enslaved without casting Enslave Spirit. That means no health rule
                // applies to them.
                z.getPersistentData().putBoolean("lotm_enslaved", true);
                Allies.bind(z, p, 0);
            }

            // Storing must take both out of the world and leave two saved entries in
            // DeathHooks.legion.
            helper.assertTrue(cast(p, "death:legion", null, "store"), "store");
            helper.assertTrue(DeathHooks.enslaved(helper.getLevel(), p.getUUID()).isEmpty(), "the enslaved left the world");
            helper.assertTrue(DeathHooks.legion(p).size() == 2, "both saved in persistent data");

            // Releasing must put both back and empty the stored list.
            helper.assertTrue(cast(p, "death:legion", null, "release"), "release");
            List<Mob> back = DeathHooks.enslaved(helper.getLevel(), p.getUUID());
            helper.assertTrue(back.size() == 2 && DeathHooks.legion(p).isEmpty(), "both back, storage empty");

            // The zombie returned with the sword is picked out and checked for the helmet, the
            // name, 5 health and the same owner.
            Mob armed = back.stream()
                    .filter(m -> m.getMainHandItem().is(Items.IRON_SWORD)).findFirst().orElse(null);
            helper.assertTrue(armed != null
                            && armed.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET)
                            && "Old Guard".equals(armed.getCustomName().getString())
                            && armed.getHealth() == 5
                            && p.getUUID().equals(Allies.ownerOf(armed)),
                    "gear, name, health and master kept");

            // The released zombies are not in cleanup's list, so they are discarded here.
            back.forEach(Entity::discard);
            cleanup(p);
            helper.succeed();
        });
    }

    /** Legion stores risen servants along with the enslaved, and both come back as they were:
     *  servants still serving, the slave still enslaved. */
    @GameTest(template = "gametest_arena", timeoutTicks = 80, batch = "lotm_death_legion")
    public static void legionStoresServantsToo(GameTestHelper helper) {
        ServerPlayer p = player(helper, 2);
        Zombie slave = spawn(helper, EntityType.ZOMBIE, p, 3);

        helper.runAfterDelay(2, () -> {
            // The slave is marked enslaved through the flag and binding, as in the previous test.
            slave.getPersistentData().putBoolean("lotm_enslaved", true);
            Allies.bind(slave, p, 0);

            // The number of servants raised is not fixed by the test, so it is read back into
            // raised.
            helper.assertTrue(cast(p, "death:resurrection", null, "risen_corpse"),
                    "raise servants");
            int raised = servants(helper, p).size();
            helper.assertTrue(raised > 0, "servants walk");

            // One store cast must take both servants and the slave out of the world.
            helper.assertTrue(cast(p, "death:legion", null, "store"), "store");
            helper.assertTrue(servants(helper, p).isEmpty()
                    && DeathHooks.enslaved(helper.getLevel(), p.getUUID()).isEmpty(),
                    "both kinds left the world");
            // The stored list must hold every servant plus the one slave.
            helper.assertTrue(DeathHooks.legion(p).size() == raised + 1,
                    "servants and slave saved: " + DeathHooks.legion(p).size());

            // After release the servants must be exactly as many as before and still owned by p,
            // and the slave must be listed as enslaved again.
            helper.assertTrue(cast(p, "death:legion", null, "release"), "release");
            List<Mob> back = servants(helper, p);
            helper.assertTrue(back.size() == raised
                            && back.stream().allMatch(m -> p.getUUID().equals(Allies.ownerOf(m))),
                    "servants return, still serving");
            helper.assertTrue(DeathHooks.enslaved(helper.getLevel(), p.getUUID()).size() == 1,
                    "the slave returns enslaved");
            helper.assertTrue(DeathHooks.legion(p).isEmpty(), "storage cleared");

            // Both kinds of released mob are discarded before cleanup.
            back.forEach(Entity::discard);
            DeathHooks.enslaved(helper.getLevel(), p.getUUID()).forEach(Entity::discard);
            cleanup(p);
            helper.succeed();
        });
    }

    /** Enslave Spirit's cap grows with the sequence and is unlimited at Seq 0, while every stage
     *  keeps the rest of what it was. */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_death_enslave_cap")
    public static void enslaveCapPerSequence(GameTestHelper helper) {
        // Each pair is a Sequence and its Enslave Spirit cap, read from max. Sequence 0 is
        // expected to report -1, which the test treats as no limit.
        int[][] caps = { { 6, 2 }, { 5, 2 }, { 4, 3 }, { 3, 4 }, { 2, 6 }, { 1, 10 }, { 0, -1 } };
        for (int[] c : caps) {
            // The fallback of 99 matches none of the expected caps.
            helper.assertTrue(at("death:enslave_spirit", c[0]).i("max", 99) == c[1],
                    "Enslave Spirit cap at Seq " + c[0] + " is " + c[1]);
        }
        // Growing the cap must not take anything else with it.
        helper.assertTrue(at("death:enslave_spirit", 1).b("any_mob", false)
                        && at("death:enslave_spirit", 0).f("hp_below", 0) == 0.4F
                        && at("death:enslave_spirit", 0).b("any_mob", false)
                        && at("death:enslave_spirit", 3).b("any_undead", false)
                        && !at("death:enslave_spirit", 3).b("any_mob", false),
                "other stage effects carry forward");
        helper.succeed();
    }

    /** Six at Seq 2 and not seven, while Seq 0 takes one more even past twelve. */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_death_enslave_cap")
    public static void enslaveCapIsEnforced(GameTestHelper helper) {
        // Both players stand on the same block, with their bound zombies set out on opposite
        // sides.
        ServerPlayer two = player(helper, 2);
        ServerPlayer lord = player(helper, 0);

        List<Zombie> all = new ArrayList<>();
        // Six zombies bound to the Sequence 2 player fill its cap of six. They sit at 2 to 4.5
        // blocks along +x.
        for (int i = 0; i < 6; i++) {
            Zombie z = spawn(helper, EntityType.ZOMBIE, two, 2 + i * 0.5);
            z.getPersistentData().putBoolean("lotm_enslaved", true);
            Allies.bind(z, two, 0);
            all.add(z);
        }
        // Twelve zombies bound to the Sequence 0 player, at 2 to 7.5 blocks along -x. That is more
        // than any capped stage allows.
        for (int i = 0; i < 12; i++) {
            Zombie z = spawn(helper, EntityType.ZOMBIE, lord, -2 - i * 0.5);
            z.getPersistentData().putBoolean("lotm_enslaved", true);
            Allies.bind(z, lord, 0);
            all.add(z);
        }
        // One fresh zombie for each player is the target of the cap test.
        Zombie t1 = spawn(helper, EntityType.ZOMBIE, two, 4);
        Zombie t2 = spawn(helper, EntityType.ZOMBIE, lord, -8);
        all.add(t1);
        all.add(t2);

        helper.runAfterDelay(2, () -> {
            // Both targets drop to 3 of 20, or 15%, so health is not why either would be refused.
            t1.setHealth(3);
            t2.setHealth(3);
            // The Sequence 2 cast must fail because six are already bound.
            helper.assertFalse(cast(two, "death:enslave_spirit", t1, null),
                    "Seq 2 holds at most six");
            // The Sequence 0 cast must succeed with twelve already bound.
            helper.assertTrue(cast(lord, "death:enslave_spirit", t2, null),
                    "Seq 0 has no limit, even past twelve");

            cleanup(two);
            cleanup(lord);
            all.forEach(Entity::discard);
            helper.succeed();
        });
    }

    /** Releasing the Legion brings back everything stored, however many, and keeps nothing. */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_death_legion")
    public static void legionReleasesEverythingPastTheLimit(GameTestHelper helper) {
        ServerPlayer p = player(helper, 2);
        helper.runAfterDelay(2, () -> {
            // Seven enslaved zombies put straight into storage, one past the Seq 2 cap of six.
            for (int i = 0; i < 7; i++) {
                // Each zombie is saved to a tag, discarded and added to storage directly, so there
                // are seven stored without using the store cast.
                CompoundTag t = new CompoundTag();
                // Each zombie is spawned, flagged, bound, saved into its own tag and discarded at
                // once, so only the tags stay behind.
                Zombie z = spawn(helper, EntityType.ZOMBIE, p, 3);
                z.getPersistentData().putBoolean("lotm_enslaved", true);
                Allies.bind(z, p, 0);
                z.save(t);
                z.discard();
                // The tag is added straight to the list that DeathHooks.legion returns. Seven
                // entries are one more than a store cast at Sequence 2 could gather.
                DeathHooks.legion(p).add(t);
            }

            // Release must put all seven back in the world.
            helper.assertTrue(cast(p, "death:legion", null, "release"), "release");
            helper.assertTrue(DeathHooks.enslaved(helper.getLevel(), p.getUUID()).size() == 7,
                    "all seven, past Enslave Spirit's six");
            // The stored list must be empty afterwards, with no overflow kept back.
            helper.assertTrue(DeathHooks.legion(p).isEmpty(), "none kept in storage");
            DeathHooks.enslaved(helper.getLevel(), p.getUUID()).forEach(Entity::discard);
            cleanup(p);
            helper.succeed();
        });
    }

    /** The Seq 2 pall reaches an undead 16 blocks off and weakens it harder; at Seq 4 it is out
     *  of reach. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_pale_cold")
    public static void coldPresenceSeqTwoReachesTwenty(GameTestHelper helper) {
        ServerPlayer p = player(helper, 2);
        // The zombie stands 16 blocks away: inside the Sequence 2 radius of 20 and outside the
        // Sequence 4 radius of 12.
        Zombie far = spawn(helper, EntityType.ZOMBIE, p, 16);
        helper.runAfterDelay(2, () -> {
            // The Sequence 2 pall must count at least one affected mob.
            helper.assertTrue(DeathHooks.pall(p) >= 1,
                    "an undead 16 blocks off is within the Seq 2 pall");
            // An amplifier of 1 is the second level of the effect, matching weaken_amp at Sequence
            // 2.
            helper.assertTrue(far.hasEffect(MobEffects.WEAKNESS)
                    && far.getEffect(MobEffects.WEAKNESS).getAmplifier() == 1,
                    "and weakened harder");

            // The same player drops to Sequence 4, so only the reach changes.
            BeyonderManager.becomeSequence(p, PathwayRegistry.get("death"), 4, false);
            // The zombie's effects are cleared so the next check sees only what the Sequence 4
            // pall does.
            far.removeAllEffects();
            DeathHooks.pall(p);
            helper.assertFalse(far.hasEffect(MobEffects.WEAKNESS),
                    "at Seq 4 it is out of reach");
            cleanup(p, far);
            helper.succeed();
        });
    }

    /**
     * Seq 2 Nation of the Dead: while the zone stands the unspared wither, slow and cannot heal,
     * the caster is spared and servants are strengthened; once it ends it leaves nothing behind.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 520, batch = "lotm_death_nation")
    public static void nationZoneAppliesAndEnds(GameTestHelper helper) {
        ServerPlayer p = player(helper, 2);
        // The foe has 1000 health so that it survives a full zone lifetime of Wither.
        Pig foe = pig(helper, p, 5, 1000);

        helper.runAfterDelay(SPAWN_GRACE, () -> {
            // A servant is raised before the zone, so the strengthening check has someone to look
            // at.
            helper.assertTrue(cast(p, "death:resurrection", null,
                    "risen_corpse"), "a servant");
            helper.assertTrue(cast(p, "death:nation_of_the_dead", null, null), "nation cast");
            // The zone is found as an AbilityTracker entry of kind nation owned by this player.
            helper.assertTrue(AbilityTracker.byKind("nation").stream()
                    .anyMatch(e -> p.getUUID().equals(e.ownerId)), "the zone stands");
        });

        // Twenty-five ticks after the cast the zone has had time to act, and the foe, the caster
        // and the servants are checked.
        helper.runAfterDelay(SPAWN_GRACE + 25, () -> {
            helper.assertTrue(foe.hasEffect(MobEffects.WITHER)
                            && foe.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                    "the unspared wither and slow");
            helper.assertTrue(Statuses.has(foe, "death_no_regen"), "and cannot heal");
            helper.assertFalse(p.hasEffect(MobEffects.WITHER), "the caster is spared");
            // Every current servant must have Strength and no Wither.
            for (Mob m : servants(helper, p)) {
                helper.assertTrue(m.hasEffect(MobEffects.DAMAGE_BOOST) && !m.hasEffect(MobEffects.WITHER),
                        "servants are strengthened, not harmed");
            }
        });

        // By 440 ticks after the grace the zone's tracker entry must be gone.
        helper.runAfterDelay(SPAWN_GRACE + 440, () -> {
            helper.assertFalse(AbilityTracker.byKind("nation").stream()
                    .anyMatch(e -> p.getUUID().equals(e.ownerId)), "the zone ends");
            // The foe's effects are cleared as soon as the zone ends, so the check 40 ticks later
            // can only find effects the zone applied again.
            foe.removeAllEffects();
        });
        helper.runAfterDelay(SPAWN_GRACE + 480, () -> {
            helper.assertFalse(foe.hasEffect(MobEffects.WITHER)
                            || Statuses.has(foe, "death_no_regen"),
                    "and leaves nothing behind");
            dropServants(helper, p);
            cleanup(p, foe);
            helper.succeed();
        });
    }

    /**
     * Seq 1 Pallor: the Eye's mark also silences for 5 s, and Pallor on one of the Sun's own
     * silences for a shorter time.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 100, batch = "lotm_death_pallor")
    public static void pallorSilences(GameTestHelper helper) {
        ServerPlayer p = player(helper, 1);
        // The pig has 100 health so the marking hit leaves it alive.
        Pig pig = pig(helper, p, 4, 100);
        // The Sun player is a plain mock player, not made through player(), and is set to the Sun
        // pathway at Sequence 5.
        ServerPlayer sun = helper.makeMockServerPlayerInLevel();
        BeyonderManager.becomeSequence(sun, PathwayRegistry.get("sun"), 5, false);

        helper.runAfterDelay(SPAWN_GRACE, () -> {
            helper.assertTrue(cast(p, "death:eye_of_death", pig, null), "eye of death");
            helper.assertTrue(Statuses.has(pig, "silence"), "Pallor silences the marked");
            // ofSun recognises the Sun player and not the Death caster.
            helper.assertTrue(DeathHooks.ofSun(sun) && !DeathHooks.ofSun(p),
                    "the Sun's own are known");
            // Applies Pallor to the Sun player directly with the argument shown.
            DeathHooks.pallor(sun, 50);
            helper.assertTrue(Statuses.has(sun, "silence"), "a silenced player");
        });

        // The pig is still silenced; the Sun's silence has already ended.
        helper.runAfterDelay(SPAWN_GRACE + 70, () -> {
            helper.assertTrue(Statuses.has(pig, "silence"), "5 s of silence");
            helper.assertFalse(Statuses.has(sun, "silence"), "the Sun's silence is shorter");
            // The Sun player is reset and discarded here, since it was not created through
            // player().
            BeyonderManager.reset(sun);
            sun.discard();
            cleanup(p, pig);
            helper.succeed();
        });
    }

    /** Seq 1 Pale Death: the glyph follows its target after it moves, and withers it with no
     *  regen. */
    @GameTest(template = "gametest_arena", timeoutTicks = 100, batch = "lotm_death_pale_death")
    public static void paleDeathHomes(GameTestHelper helper) {
        ServerPlayer p = player(helper, 1);
        Pig pig = pig(helper, p, 6, 100);

        helper.runAfterDelay(SPAWN_GRACE, () -> {
            // The context is built by hand so its damage scale can be lowered before the cast.
            AbilityContext c = ctx(p, "death:pale_death", pig, null);
            c.damageScale = 0.02F; // small damage so the pig survives the hit
            // The null variant selects the ability's single effect.
            helper.assertTrue(c.ability.effectFor(null).cast(c), "pale death cast");
            // Right after the cast the pig is still at full health, so the glyph has not yet
            // struck.
            helper.assertTrue(pig.getHealth() == 100F, "the glyph has yet to arrive");
            // The pig is moved 4 blocks along +z after the cast, so a hit at its old spot would
            // miss.
            pig.teleportTo(pig.getX(), pig.getY(), pig.getZ() + 4);
        });

        // Fifty ticks later the pig must be hurt yet alive, and marked with death_no_regen and
        // Wither.
        helper.runAfterDelay(SPAWN_GRACE + 50, () -> {
            helper.assertTrue(pig.isAlive() && pig.getHealth() < 100F,
                    "the glyph hunts it down (" + pig.getHealth() + ")");
            helper.assertTrue(Statuses.has(pig, "death_no_regen") && pig.hasEffect(MobEffects.WITHER),
                    "withered, no regen");
            cleanup(p, pig);
            helper.succeed();
        });
    }

    /**
     * Seq 1 Rip Soul: below 40% it takes the soul outright, while a whole creature is hurt and
     * held, and a great one is never taken.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_death_rip_soul")
    public static void ripSoulKillsTheWeak(GameTestHelper helper) {
        final ServerPlayer p = player(helper, 1);
        // The 20-health pig tests the kill line. The 100-health pig is a whole target, and the
        // 1000-health pig is a great one.
        final Pig weak = pig(helper, p, 3, 20);
        final Pig whole = pig(helper, p, -3, 100);
        final Pig great = pig(helper, p, 2, 1000);
        helper.runAfterDelay(SPAWN_GRACE, () -> {
            // 7 of 20 is 35%, under the 40% line.
            weak.setHealth(7);
            // ripSoul is called directly and returns true when it takes the soul. The pig must
            // then be dead or dying.
            helper.assertTrue(DeathHooks.ripSoul(ctx(p, "death:rip_soul", weak, null), weak)
                            && weak.isDeadOrDying(),
                    "below 40% the soul is taken");
            // A fresh context with damage scale 0.02 keeps the full-health pig alive, so the
            // hurt-and-held result can be observed.
            AbilityContext soft = ctx(p, "death:rip_soul", whole, null);
            soft.damageScale = 0.02F;
            helper.assertFalse(DeathHooks.ripSoul(soft, whole), "a whole creature survives");
            helper.assertTrue(whole.getHealth() < 100F && Statuses.has(whole, "rooted"),
                    "but is hurt and held");
            // 100 of 1000 is 10%, under 40%. The great pig is still refused, even with the same
            // low damage scale.
            great.setHealth(100);
            AbilityContext softGreat = ctx(p, "death:rip_soul", great, null);
            softGreat.damageScale = 0.02F;
            helper.assertFalse(DeathHooks.ripSoul(softGreat, great),
                    "the great ones are never taken, even below 40%");
            cleanup(p, weak, whole, great);
            helper.succeed();
        });
    }

    /**
     * Seq 1 Substitute Body: when a lethal blow would land and a servant stands nearby, it dies
     * in your place, you step out of its body at good health with no imprint; while that is on
     * cooldown ordinary Undying takes the next blow.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_death_substitute")
    public static void undyingSubstituteBody(GameTestHelper helper) {
        // Substitute Body is the Sequence 1 stage of Undying.
        ServerPlayer p = player(helper, 1);
        helper.runAfterDelay(SPAWN_GRACE, () -> {
            helper.assertTrue(cast(p, "death:resurrection", null, "wraith"), "a servant");
            // The first servant is moved 5 blocks along +x, so stepping into its place is a
            // visible move.
            Mob servant = servants(helper, p).get(0);
            servant.teleportTo(p.getX() + 5, p.getY(), p.getZ());

            // The servant's position is recorded before the blow, because the servant dies and the
            // player must arrive there.
            Vec3 spot = servant.position();
            p.invulnerableTime = 0;
            // 10000 generic damage, with the invulnerability window cleared just before.
            p.hurt(helper.getLevel().damageSources().generic(), 10000);

            helper.assertTrue(p.isAlive() && !p.isDeadOrDying(), "a lethal blow does not kill");
            helper.assertTrue(servant.isDeadOrDying(), "the servant dies in your place");
            // The player must end within 1.5 blocks of the servant's recorded spot.
            helper.assertTrue(p.position().distanceTo(spot) < 1.5, "you step out of its body");
            // At least half of maximum health counts as "good health".
            helper.assertTrue(p.getHealth() >= p.getMaxHealth() * 0.5F, "at good health (" + p.getHealth() + ")");
            // Substitution leaves no imprint, unlike ordinary Undying.
            helper.assertTrue(DeathHooks.imprints(p) == 0, "no imprint");

            // On cooldown the next blow is taken by Undying itself.
            helper.assertTrue(cast(p, "death:resurrection", null, "wraith"), "another servant");
            // Health, effects and the invulnerability window are reset, so the second blow starts
            // from the same state as the first.
            p.setHealth(p.getMaxHealth());
            p.removeAllEffects();
            p.invulnerableTime = 0;
            p.hurt(helper.getLevel().damageSources().generic(), 10000);
            // Exactly one imprint shows that ordinary Undying handled this blow.
            helper.assertTrue(DeathHooks.imprints(p) == 1,
                    "on cooldown, ordinary Undying takes the blow");

            dropServants(helper, p);
            cleanup(p);
            helper.succeed();
        });
    }

    /**
     * Seq 0 Endpoint: the tagged creature falls after a delay, a great one takes a terrible wound
     * instead, and a player is left alive at death's door, unable to heal.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 120, batch = "lotm_death_endpoint")
    public static void endpointEndsAfterDelay(GameTestHelper helper) {
        final ServerPlayer p = player(helper, 0);
        final ServerPlayer other = player(helper, 9);
        // A 20-health pig to be ended and a 1000-health pig to be wounded stand 4 blocks on either
        // side.
        final Pig pig = pig(helper, p, 4, 20);
        final Pig great = pig(helper, p, -4, 1000);
        helper.runAfterDelay(SPAWN_GRACE, () -> {
            helper.assertTrue(cast(p, "death:endpoint", pig, null), "endpoint on a creature");
            helper.assertTrue(cast(p, "death:endpoint", great, null), "and on a great one");
            // Right after both casts the pig is untouched, so Endpoint is delayed.
            helper.assertTrue(pig.isAlive() && pig.getHealth() == 20F, "nothing happens before the delay");

            // A player is brought to death's door, alive but unable to heal.
            DeathHooks.endpoint(ctx(p, "death:endpoint", other, null), other);
            // At most 2 health and still alive.
            helper.assertTrue(other.isAlive() && other.getHealth() <= 2F, "a player is left at death's door, alive");
            helper.assertTrue(Statuses.has(other, "death_no_regen"), "unable to heal for a while");
        });

        // After the delay the creature falls and the great one is wounded.
        helper.runAfterDelay(SPAWN_GRACE + 70, () -> {
            helper.assertTrue(pig.isDeadOrDying(), "after the delay the creature dies");
            helper.assertTrue(great.isAlive() && great.getHealth() <= 940F,
                    "the great one takes a terrible wound (" + great.getHealth() + ")");
            cleanup(other);
            cleanup(p, pig, great);
            helper.succeed();
        });
    }

    // ---------- Seq 0 Lord of the Underworld ----------

    @Nullable
    private static LivingEntity find(ServerLevel level, UUID id) {
        // Moving an entity between dimensions can replace its object, so the Lord tests look
        // entities up by UUID in a given level. The result is null when the entity is not there or
        // is not living.
        return level.getEntity(id) instanceof LivingEntity e ? e : null;
    }

    /** Ends the Lord's hold on each given entity now, so the return can be watched. */
    private static void endLord(ServerLevel level, LivingEntity... who) {
        // Null entries are skipped, as are entities without a Lord mark. Setting the mark's end to
        // the current game time ends the hold now instead of waiting out its full length.
        for (LivingEntity e : who) {
            if (e != null && DeathHooks.lordMark(e) != null) {
                DeathHooks.lordMark(e).putLong("end", level.getGameTime());
            }
        }
    }

    /**
     * The dragging is exact: the Lord, the enemies and a servant in reach cross to the Underworld
     * together and come back to the same spot and facing, while one far away is left alone.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 400, batch = "lotm_death_lord_drag")
    public static void lordDragsAndReturnsExactly(GameTestHelper helper) {
        // The starting level is kept so each entity's return can be checked against it.
        ServerLevel here = helper.getLevel();
        ServerLevel under = here.getServer().getLevel(LotmDimensions.UNDERWORLD);

        ServerPlayer p = player(helper, 0);
        // A facing nobody spawns with, so a round trip that lost it would be caught.
        p.teleportTo(here, p.getX() + 0.25, p.getY(), p.getZ() - 0.75, 37.0F, 12.0F);
        Pig foe = pig(helper, p, 4, 20);
        // The foe gets its own yaw of 90, which must also survive the round trip.
        foe.setYRot(90.0F);
        Zombie zombie = spawn(helper, EntityType.ZOMBIE, p, -4);
        // The zombie has no AI, so its exact position can be compared after the return.
        zombie.setNoAi(true);
        Pig servant = pig(helper, p, -2, 20);
        // The bound pig is expected to be marked as an ally rather than an enemy.
        Allies.bind(servant, p, 0);
        Pig far = pig(helper, p, 0, 20);
        // The pig 30 blocks away must stay untouched.
        far.teleportTo(p.getX() + 30, p.getY(), p.getZ()); // far out of reach

        // Lambdas cannot reassign locals, so the starting positions are stored in an array they
        // can fill.
        final Vec3[] from = new Vec3[3];
        helper.startSequence()
                .thenExecuteAfter(2, () -> {
                    // Positions are recorded after the 2-tick wait, just before the cast, so they
                    // are the points the return must match.
                    from[0] = p.position();
                    from[1] = foe.position();
                    from[2] = zombie.position();
                    helper.assertTrue(cast(p, "death:lord_of_the_underworld", null, null), "lord cast");

                    // Who is held, and as what.
                    helper.assertTrue("enemy".equals(DeathHooks.lordMark(foe).getString("role"))
                                    && "enemy".equals(DeathHooks.lordMark(zombie).getString("role"))
                                    && "ally".equals(DeathHooks.lordMark(servant).getString("role"))
                                    && "lord".equals(DeathHooks.lordMark(p).getString("role"))
                                    && DeathHooks.lordMark(far) == null,
                            "who is held, as what");
                    // A second cast while the hold lasts must be refused.
                    helper.assertFalse(cast(p, "death:lord_of_the_underworld", null, null),
                            "no second hold while one lasts");
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        p.level() == under
                                && find(under, foe.getUUID()) != null
                                && find(under, zombie.getUUID()) != null
                                && find(under, servant.getUUID()) != null,
                        "the Lord, the enemies and the servant are below"))
                .thenExecute(() -> {
                    // The entities are looked up again in the Underworld, because the objects from
                    // before the move may no longer be the live ones.
                    LivingEntity f = find(under, foe.getUUID());
                    LivingEntity z = find(under, zombie.getUUID());
                    LivingEntity sv = find(under, servant.getUUID());
                    // No copy was left above, and the one beyond the radius stayed.
                    helper.assertTrue(find(here, foe.getUUID()) == null
                            && find(here, servant.getUUID()) == null, "nothing left behind as copies");
                    helper.assertTrue(far.level() == here && DeathHooks.lordMark(far) == null,
                            "nobody beyond the radius");
                    // The enemies must be within 16 blocks of the Lord and the servant within 8.
                    helper.assertTrue(f.distanceTo(p) < 16.0F && z.distanceTo(p) < 16.0F
                                    && sv.distanceTo(p) < 8.0F,
                            "set in a ring around the Lord");
                    helper.assertTrue(DeathHooks.lordMark(f) != null
                            && "enemy".equals(DeathHooks.lordMark(f).getString("role")),
                            "still held after crossing");
                    // Ends the hold on the Underworld copies and the Lord, so the wait below can
                    // watch the return.
                    endLord(under, p, f, z, sv);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        p.level() == here
                                && find(here, foe.getUUID()) != null
                                && find(here, zombie.getUUID()) != null
                                && find(here, servant.getUUID()) != null, "everyone returns"))
                .thenExecute(() -> {
                    LivingEntity f = find(here, foe.getUUID());
                    LivingEntity z = find(here, zombie.getUUID());
                    // Positions are compared exactly with equals, along with the Lord's facing,
                    // rather than within a tolerance.
                    helper.assertTrue(p.position().equals(from[0]) && p.getYRot() == 37.0F
                                    && p.getXRot() == 12.0F,
                            "the Lord is back exactly, facing as before: " + p.position() + " " + p.getYRot());
                    helper.assertTrue(f.position().equals(from[1]) && f.getYRot() == 90.0F,
                            "the mob is back exactly: " + f.position() + " " + f.getYRot());
                    helper.assertTrue(z.position().equals(from[2]),
                            "and the other one: " + z.position());
                    helper.assertTrue(find(under, foe.getUUID()) == null
                                    && find(under, servant.getUUID()) == null,
                            "nothing stays below");
                    helper.assertTrue(DeathHooks.lordMark(p) == null && DeathHooks.lordMark(f) == null,
                            "the hold is gone");
                    // The servant is passed as its object in the starting level, found by UUID.
                    cleanup(p, f, z, find(here, servant.getUUID()), far);
                })
                .thenSucceed();
    }

    /**
     * The Underworld's harm reaches the dragged, even a Sequence 4 who would otherwise be spared,
     * and never the Lord, who takes only half damage while the hold lasts.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 400, batch = "lotm_death_lord_hazard")
    public static void lordSparesNoneOfTheDragged(GameTestHelper helper) {
        ServerLevel here = helper.getLevel();
        ServerLevel under = here.getServer().getLevel(LotmDimensions.UNDERWORLD);

        ServerPlayer p = player(helper, 0);
        // A Sequence 4 Death Beyonder is placed 40 blocks away, out of the hold's reach.
        ServerPlayer dead4 = player(helper, 4);
        dead4.teleportTo(p.getX() + 40.0, p.getY(), p.getZ()); // out of the hold's reach

        // A Sequence 4 Beyonder is spared by the places of the dead — until the Lord drags them.
        RogueBeyonderEntity rogue = helper.spawnWithNoFreeWill(
                ModEntities.ROGUE_BEYONDER.get(), new BlockPos(11, 2, 8));
        rogue.setBeyonder("sun", 4);

        // The baseline damage is stored in a one-element array so a later lambda can read it.
        final float[] plain = new float[1];
        helper.startSequence()
                .thenExecuteAfter(2, () -> {
                    // Before the hold, both Sequence 4 Beyonders count as spared.
                    helper.assertTrue(DeathHooks.spared(rogue) && DeathHooks.spared(dead4),
                            "Sequence 4 are spared by the places of the dead");
                    // The damage of a plain blow before the hold, for comparison.
                    float hp = p.getHealth();
                    // A plain 6-point generic hit gives the baseline damage, and full health is
                    // restored straight after.
                    p.invulnerableTime = 0;
                    p.hurt(here.damageSources().generic(), 6.0F);
                    plain[0] = hp - p.getHealth();
                    p.setHealth(p.getMaxHealth());

                    helper.assertTrue(cast(p, "death:lord_of_the_underworld", null, null), "lord cast");
                    // The distant Death Beyonder has no Lord mark after the cast.
                    helper.assertTrue(DeathHooks.lordMark(dead4) == null,
                            "a player 40 blocks off is not taken");
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        p.level() == under && find(under, rogue.getUUID()) != null,
                        "the Sequence 4 Beyonder is dragged below"))
                .thenExecute(() -> {
                    // The rogue's Underworld object is found by UUID for the checks below.
                    LivingEntity r = find(under, rogue.getUUID());
                    // In the Underworld the Lord is spared but the dragged rogue is not, and
                    // styx() harms only the rogue.
                    helper.assertTrue(DeathHooks.underworldSpares(p), "the Lord walks free");
                    helper.assertFalse(DeathHooks.underworldSpares(r), "a dragged Sequence 4 is not spared");
                    helper.assertTrue(DeathHooks.styx(r) && !DeathHooks.styx(p),
                            "the Styx takes the dragged, never the Lord");
                    // The rogue's effects from the styx() call are cleared, so the Wither check 25
                    // ticks later shows the Underworld's own harm.
                    r.removeAllEffects();

                    // Below, a Death Beyonder is spared, unless the Lord's mark makes them an enemy.
                    Teleports.move(under, dead4, p.position().add(2.0, 0.0, 0.0), false);
                    helper.assertTrue(DeathHooks.underworldSpares(dead4), "below, a Death Beyonder is spared as ever");
                    // Copies the Lord's own hold tag, sets its role to enemy and attaches it to
                    // the Death Beyonder. The copy keeps the Lord's mark untouched, and the player
                    // now looks like a dragged enemy.
                    CompoundTag m = DeathHooks.lordMark(p).copy();
                    m.putString("role", "enemy");
                    dead4.setData(ModAttachments.LORD_HELD, m);
                    helper.assertFalse(DeathHooks.underworldSpares(dead4), "but not when the Lord dragged them");
                    // The planted hold is removed and the player is moved back to the starting
                    // level, 40 blocks out.
                    dead4.removeData(ModAttachments.LORD_HELD);
                    Teleports.move(here, dead4, p.position().add(40, 0, 0), false);

                    // While the hold lasts the Lord takes half damage.
                    float hp = p.getHealth();
                    // The same 6-point hit as the baseline is dealt, with the invulnerability
                    // window cleared again.
                    p.invulnerableTime = 0;
                    p.hurt(here.damageSources().generic(), 6.0F);
                    float taken = hp - p.getHealth();
                    // The damage taken must be at most half the baseline plus 0.01. For example,
                    // with a baseline of 6, at most 3.01.
                    helper.assertTrue(plain[0] > 0.0F && taken <= plain[0] * 0.5F + 0.01F,
                            "the Lord takes half: " + taken + " of " + plain[0]);
                })
                .thenExecuteAfter(25, () -> {
                    // Twenty-five ticks later the rogue must have Wither and the Lord must not.
                    LivingEntity r = find(under, rogue.getUUID());
                    helper.assertTrue(r.hasEffect(MobEffects.WITHER), "the Underworld withers the dragged");
                    helper.assertFalse(p.hasEffect(MobEffects.WITHER), "but not the Lord");
                    // Only the Lord and the rogue are released.
                    endLord(under, p, r);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        p.level() == here && find(here, rogue.getUUID()) != null, "all returned"))
                .thenExecute(() -> {
                    // Back in the starting level, the rogue counts as spared again, so the
                    // override ends with the hold.
                    LivingEntity r = find(here, rogue.getUUID());
                    helper.assertTrue(DeathHooks.spared(r), "and let go, a Sequence 4 is spared again");
                    cleanup(dead4);
                    cleanup(p, r);
                })
                .thenSucceed();
    }

    /**
     * When the Lord falls, everyone dragged is returned at once to where they stood and let go.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 400, batch = "lotm_death_lord_fall")
    public static void lordFallsAndAllReturn(GameTestHelper helper) {
        ServerLevel here = helper.getLevel();
        ServerLevel under = here.getServer().getLevel(LotmDimensions.UNDERWORLD);

        ServerPlayer p = player(helper, 0);
        Pig foe = pig(helper, p, 4, 20);
        Pig servant = pig(helper, p, -2, 20);
        Allies.bind(servant, p, 0);

        final Vec3[] from = new Vec3[2];
        helper.startSequence()
                .thenExecuteAfter(2, () -> {
                    // The positions of both are recorded just before the cast, for exact
                    // comparison after the fall.
                    from[0] = foe.position();
                    from[1] = servant.position();
                    helper.assertTrue(cast(p, "death:lord_of_the_underworld", null, null), "lord cast");
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        p.level() == under && find(under, foe.getUUID()) != null
                                && find(under, servant.getUUID()) != null, "dragged below"))
                .thenExecute(() -> {
                    // The Lord's Beyonder data is reset first, so the death below is an ordinary
                    // one.
                    BeyonderManager.reset(p);
                    // Health is zeroed and die() is called directly with a magic source, without
                    // going through hurt().
                    p.setHealth(0.0F);
                    p.die(here.damageSources().magic());
                    helper.assertTrue(p.isDeadOrDying(), "the Lord falls");
                    // The checks run in the same step as the death, with no wait. The return must
                    // therefore happen at once, to the exact starting positions.
                    LivingEntity f = find(here, foe.getUUID());
                    LivingEntity sv = find(here, servant.getUUID());
                    helper.assertTrue(f != null && f.position().equals(from[0])
                                    && sv != null && sv.position().equals(from[1]),
                            "the moment the Lord falls everyone is returned exactly");
                    helper.assertTrue(find(under, foe.getUUID()) == null
                            && DeathHooks.lordMark(f) == null, "and let go");
                    // The returned foe and servant objects from the starting level are discarded
                    // along with the fallen player.
                    cleanup(p, f, sv);
                })
                .thenSucceed();
    }
}
