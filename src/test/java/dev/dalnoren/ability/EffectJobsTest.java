/*
 * Integration tests that drive each ability effect through the commands and network payloads a
 * player or operator would use, then read the world, the entities and the client mirror state.
 * Each scene is built from static helpers: as() resets Dev, sets pathway and sequence and aims
 * him; mob() places a mob; cast() runs a cast command and returns its printed text; variant()
 * casts through the hotbar payloads. Time moves only through "tick N" commands, so assertions
 * right after a cast see what that cast did at once. Several tests tick on at their end so that
 * timed blocks, dashes or seams finish, because the shared server level carries state from one
 * test into the next.
 */
package dev.dalnoren.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.entity.AbilityProjectile;
import dev.dalnoren.entity.creature.CreatureBoulder;
import dev.dalnoren.network.ActionPayload;
import dev.dalnoren.network.ClientState;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.registry.ModDamageTypes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** One test per ability-effect job (J32-J55): cast as Dev the way a player or operator does, then check the world. */
class EffectJobsTest {

    static ServerLevel level() {
        return Host.server().overworld();
    }

    /** A mob of the given type standing on the floor at (x, 64, z). */
    static <T extends Mob> T mob(EntityType<T> type, double x, double z) {
        T m = type.create(level());
        // The mob is positioned before it is added, so it enters the level at (x, 64, z) with yaw
        // and pitch of zero.
        m.moveTo(x, 64, z, 0, 0);
        level().addFreshEntity(m);
        return m;
    }

    /** Dev as a Beyonder of the pathway and sequence, looking at the point. */
    static ServerPlayer as(String pathway, int seq, double x, double y, double z) {
        // Host.reset keeps motion and hurt time from earlier tests; a still Dev at the spawn point is wanted here.
        ServerPlayer dev = Host.reset();
        dev.setDeltaMovement(0, 0, 0);
        dev.teleportTo(0.5, 64, 0.5);
        dev.invulnerableTime = 0;
        // Both commands go through a single Host.run. The player is then fetched again from
        // Host.dev(), so callers hold the one that exists after the pathway was set.
        Host.run("/lotm set Dev " + pathway + " " + seq, "look " + x + " " + y + " " + z);
        return Host.dev();
    }

    static String cast(String id) {
        // Tests treat the returned string as the text the cast printed and search it with says().
        return Host.run("/lotm cast " + id);
    }

    static <T extends Entity> List<T> near(Class<T> c) {
        // The box is fixed around the spawn: 80 blocks wide on x and z and y 50 to 90. Anything
        // earlier tests left inside it is counted too.
        return level().getEntitiesOfClass(c, new AABB(-40, 50, -40, 40, 90, 40));
    }

    @Test
    void j32_projectileFliesAndHits() {
        // Dev is sequence 5 and looks straight along +z at a zombie six blocks ahead.
        as("abyss", 5, 0.5, 65, 6.5);
        Zombie z = mob(EntityType.ZOMBIE, 0.5, 6.5);
        cast("abyss:desire_fire");
        // Exactly one projectile is expected before any tick runs, so the bolt is spawned during
        // the cast itself.
        assertEquals(1, near(AbilityProjectile.class).size());
        Host.run("tick 6");
        assertTrue(z.getHealth() < z.getMaxHealth(), "the bolt's damage landed");
        assertTrue(z.isOnFire() || !z.isAlive(), "the fire rider landed");
        assertTrue(near(AbilityProjectile.class).isEmpty(), "the bolt ends on its hit");
        as("sun", 2, 0.5, 65, 20);
        // The golems sit at z 5.5 and z 14.5 on the look line, so damage on the far one shows the
        // lance went through the near one.
        List<LivingEntity> line = List.of(mob(EntityType.IRON_GOLEM, 0.5, 5.5), mob(EntityType.IRON_GOLEM, 0.5, 14.5));
        for (LivingEntity g : line) {
            // Sturdy enough to live: a kill would leave a scene for the deduction test.
            g.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
            g.setHealth(1000);
        }
        cast("sun:lightseeker_lance");
        Host.run("tick 10");
        assertTrue(line.get(1).getHealth() < 1000, "the lance pierces the first golem");
    }

    @Test
    void j33_beamStrikesAlongTheLook() {
        as("sun", 7, 0.5, 65, 8.5);
        LivingEntity g = mob(EntityType.IRON_GOLEM, 0.5, 8.5);
        cast("sun:holy_light");
        // No tick runs before this check, so the beam's damage and glow land during the cast.
        assertTrue(g.getHealth() < g.getMaxHealth());
        assertTrue(g.hasEffect(MobEffects.GLOWING), "the light element marks the target");
    }

    @Test
    void j34_aoeHitsAround() {
        as("abyss", 3, 0.5, 64, 9);
        // Dev looks along +z while the golem stands 3 blocks off along +x, so only an area effect
        // reaches it; the one at x 30.5 is outside the radius.
        LivingEntity g = mob(EntityType.IRON_GOLEM, 3.5, 0.5);
        LivingEntity far = mob(EntityType.IRON_GOLEM, 30.5, 0.5);
        cast("abyss:blather");
        assertTrue(g.getHealth() < g.getMaxHealth());
        assertTrue(Statuses.has(g, "silence"));
        assertEquals(far.getMaxHealth(), far.getHealth(), "outside the radius");
    }

    @Test
    void j35_targetActsOnTheOneInSight() {
        as("abyss", 6, 0.5, 65, 6.5);
        Zombie z = mob(EntityType.ZOMBIE, 0.5, 6.5);
        // This zombie stands off the look line, so its full health shows the effect picks only the
        // one in sight.
        Zombie aside = mob(EntityType.ZOMBIE, 6.5, 0.5);
        cast("abyss:devils_language");
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(z.hasEffect(MobEffects.CONFUSION), "sanity rider on a non-Beyonder");
        assertEquals(aside.getMaxHealth(), aside.getHealth());
        z.discard();
        // With the target gone, the same cast has to report the no_target message.
        assertTrue(says(cast("abyss:devils_language"), "no_target"));
    }

    @Test
    void j36_handStrikesWithinReach() {
        as("hermit", 7, 0.5, 65, 4.5);
        Zombie z = mob(EntityType.ZOMBIE, 0.5, 4.5);
        cast("hermit:warlock_hand");
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test
    void j36_handPullsADroppedItemThatFallsBack() {
        // The look point is just above the floor where the paper lies, so the Hand aims at the
        // item and not past it.
        as("hermit", 7, 0.5, 64.2, 4.5);
        ItemEntity paper = new ItemEntity(level(), 0.5, 64, 4.5, new ItemStack(Items.PAPER));
        level().addFreshEntity(paper);
        cast("hermit:warlock_hand");
        Host.run("tick 3");
        // The paper starts at z 4.5, so after three ticks it must be more than a block closer to
        // Dev.
        assertTrue(paper.getZ() < 3.5, "pulled toward Dev");
        Host.run("tick 40");
        // After 40 more ticks the item must rest exactly on the floor at y 64, within 1e-6.
        assertEquals(64, paper.getY(), 1e-6, "landed on the floor");
    }

    @Test
    void j37_selfBuffGrantsAndExpires() {
        ServerPlayer dev = as("abyss", 9, 0.5, 64, 9);
        double before = dev.getAttributeValue(Attributes.ATTACK_DAMAGE);
        cast("abyss:criminal_instinct");
        assertTrue(dev.hasEffect(MobEffects.MOVEMENT_SPEED));
        assertTrue(dev.getAttributeValue(Attributes.ATTACK_DAMAGE) > before);
        // 305 ticks carries the test past the end of the buff, and the attack damage must then
        // equal the value read before the cast.
        Host.run("tick 305");
        assertEquals(before, dev.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6, "the attribute buff ends with its duration");
    }

    @Test
    void j37_selfBuffCastAgainKeepsItsWholeDuration() {
        ServerPlayer dev = as("abyss", 9, 0.5, 64, 9);
        double before = dev.getAttributeValue(Attributes.ATTACK_DAMAGE);
        cast("abyss:criminal_instinct");
        Host.run("tick 200");
        // The recast comes 200 ticks after the first cast, while the first buff is still running.
        cast("abyss:criminal_instinct");
        // By this point 350 ticks have passed since the first cast and 150 since the second, so
        // the first cast's expiry has fired and the buff must still be there.
        Host.run("tick 150");
        assertTrue(dev.getAttributeValue(Attributes.ATTACK_DAMAGE) > before, "the first cast's end leaves the second cast's buff");
        // 155 more ticks makes 305 since the second cast, matching the single-cast test, and the
        // buff must be gone.
        Host.run("tick 155");
        assertEquals(before, dev.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6, "the second cast's buff ends with its duration");
    }

    @Test
    void j38_healMendsAndCleanses() {
        ServerPlayer dev = as("sun", 9, 0.5, 64, 9);
        dev.setHealth(6);
        // Low health and a 400-tick poison are set first so that the heal and the cleanse can each
        // be seen.
        dev.addEffect(new MobEffectInstance(MobEffects.POISON, 400, 0));
        cast("sun:song_of_cleansing");
        assertTrue(dev.getHealth() > 6);
        assertFalse(dev.hasEffect(MobEffects.POISON));
    }

    @Test
    void j39_teleportMovesDev() {
        ServerPlayer dev = as("door", 8, 0.5, 65.6, 20);
        cast("door:blink");
        // Dev starts at z 0.5, so ending past z 3 shows the blink carried him forward along the
        // look.
        assertTrue(dev.getZ() > 3, "blinked ahead: " + dev.position());
        Zombie z = mob(EntityType.ZOMBIE, 0.5, 14.5);
        // A yaw of 180 faces the zombie toward negative z, toward Dev, so coming out behind it
        // means ending at a larger z than its 14.5.
        z.setYRot(180);
        Host.run("look 0.5 65 14.5");
        // The pathway changes between casts while the same dev object stays in use, so the
        // assertions read the live player.
        Host.run("/lotm set Dev demoness 9");
        cast("demoness:assassin_step");
        assertTrue(dev.getZ() > z.getZ(), "came out behind the target: " + dev.position());
        Host.run("/lotm set Dev visionary 5", "look 0.5 65.6 40");
        double was = dev.getZ();
        cast("visionary:dream_walking");
        assertTrue(dev.getZ() > was + 8, "slipped ahead through the spirit world: " + dev.position());
        Host.run("/lotm set Dev door 5");
        // On Door 5, variant 1 of blink is cast twice: the first cast sets an anchor at the
        // current position, and the second, made after the teleport away, must bring Dev back to
        // it.
        variant("door:blink", 1);
        net.minecraft.world.phys.Vec3 mark = dev.position();
        dev.teleportTo(12.5, 64, 12.5);
        variant("door:blink", 1);
        assertEquals(mark, dev.position(), "the escape returns to the anchor");
        dev.teleportTo(12.5, 64, 12.5);
        // Variant 2 of travelers_door is expected to end within 3 blocks of the level's shared
        // spawn.
        variant("door:travelers_door", 2);
        assertTrue(dev.blockPosition().closerThan(level().getSharedSpawnPos(), 3), "home to the spawn: " + dev.position());
    }

    /** Door Opening phases through a wall looked at its foot, not only one looked at level. */
    @Test
    void j39_phaseThroughAWallLookedAtLow() {
        ServerPlayer dev = as("door", 9, 0.5, 64, 2);
        // Stone is placed at y 64, 65 and 66 in column z 2. Flag 3 sends a block update and tells
        // clients.
        for (int y = 64; y < 67; y++) level().setBlock(new BlockPos(0, y, 2), Blocks.STONE.defaultBlockState(), 3);
        cast("door:door_opening");
        // The wall is removed before the assertion so it does not outlast this test; Dev's
        // position was already settled by the cast.
        for (int y = 64; y < 67; y++) level().setBlock(new BlockPos(0, y, 2), Blocks.AIR.defaultBlockState(), 3);
        assertTrue(dev.getZ() > 3, "through the wall: " + dev.position());
    }

    @Test
    void j40_dashLaunchesAndHits() {
        ServerPlayer dev = as("abyss", 8, 0.5, 65.6, 20);
        // The zombie stands 1.4 blocks ahead, close enough for the dash to reach it within two
        // ticks.
        Zombie z = mob(EntityType.ZOMBIE, 0.5, 1.9);
        cast("abyss:unwinged_strike");
        // Right after the cast Dev's own velocity along z must exceed one block per tick.
        assertTrue(dev.getDeltaMovement().z > 1, "launched along the look");
        Host.run("tick 2");
        assertTrue(z.getHealth() < z.getMaxHealth());
        Host.run("tick 10"); // the dash window ends before the next test
    }

    @Test
    void j41_summonSpawnsBoundMinions() {
        ServerPlayer dev = as("darkness", 5, 0.5, 64, 9);
        cast("darkness:spirit_warlock_servant");
        // The living entities in the box are filtered by type, so exactly two vexes must exist
        // after the cast.
        List<LivingEntity> vexes = near(LivingEntity.class).stream().filter(e -> e.getType() == EntityType.VEX).toList();
        assertEquals(2, vexes.size());
        for (LivingEntity v : vexes) {
            // Each summon must be tagged in its persistent data, owned by Dev, and immune to Dev's
            // harm.
            assertTrue(v.getPersistentData().getBoolean("lotm_summon"));
            assertEquals(dev.getUUID(), Allies.ownerOf(v));
            assertFalse(Allies.canHarm(dev, v));
        }
    }

    @Test
    void j42_terrainWallIsLedgeredAndReverts() {
        as("red_priest", 7, 0.5, 64.5, 20);
        cast("red_priest:flame_wall");
        // The wall is checked at two cells: (0, 64, 3) and (2, 66, 3), so it spans at least three
        // blocks across and three up.
        BlockPos at = new BlockPos(0, 64, 3);
        assertEquals(Blocks.MAGMA_BLOCK, level().getBlockState(at).getBlock());
        assertEquals(Blocks.MAGMA_BLOCK, level().getBlockState(at.east(2).above(2)).getBlock());
        assertTrue(Scheduler.isLedgered(level(), at));
        // 205 ticks outlasts the wall's time, after which the cell is air again and its ledger
        // entry is gone.
        Host.run("tick 205");
        assertTrue(level().getBlockState(at).isAir(), "the wall reverted after its time");
        assertFalse(Scheduler.isLedgered(level(), at));
    }

    @Test
    void j42_terrainModesRaiseTheModsBarriers() {
        // The look point is just below the floor top, so the trap is set on the ground at z 4.5,
        // and the prey is spawned there after the cast.
        ServerPlayer dev = as("red_priest", 7, 0.5, 63.9, 4.5);
        cast("red_priest:hunting_trap");
        Zombie prey = mob(EntityType.ZOMBIE, 0.5, 4.5);
        // Six ticks give the trap time to spring on the zombie now standing on it.
        Host.run("tick 6");
        assertEquals(ModBlocks.WEB_TRAP.get(), level().getBlockState(prey.blockPosition()).getBlock(), "the sprung trap webs its prey");
        Zombie z = mob(EntityType.ZOMBIE, 8.5, 0.5);
        Host.run("look 8.5 65 0.5");
        // Variant 1 of hunting_trap acts on the looked-at zombie straight away, with no ticks
        // between.
        variant("red_priest:hunting_trap", 1);
        assertEquals(ModBlocks.WEB_TRAP.get(), level().getBlockState(z.blockPosition()).getBlock());
        variant("red_priest:flame_wall", 1);
        assertTrue(count(Blocks.FIRE) > 0, "a ring of fire");
        Host.run("/lotm set Dev mother 4", "look 0.5 64.5 -20");
        cast("mother:plant_barrier");
        assertEquals(ModBlocks.PLANT_BARRIER.get(), level().getBlockState(new BlockPos(0, 64, -3)).getBlock());
        z = mob(EntityType.ZOMBIE, -8.5, 0.5);
        Host.run("look -8.5 65 0.5");
        variant("mother:stone_skin", 1);
        // The stone cage is expected on the cell north of the zombie, one block toward negative z.
        assertEquals(ModBlocks.STONE_CAGE.get(), level().getBlockState(z.blockPosition().north()).getBlock());
        Host.run("/lotm set Dev demoness 7", "look -20 64.5 0.5");
        variant("demoness:frost", 2);
        assertEquals(ModBlocks.ICE_WALL.get(), level().getBlockState(new BlockPos(-3, 64, 0)).getBlock());
        variant("demoness:frost", 1);
        assertTrue(count(Blocks.SNOW) > 0, "frost settles around Dev");
        Host.run("/lotm set Dev tyrant 7", "look 8.5 64 8.5");
        variant("tyrant:whirlpool", 1);
        assertTrue(count(Blocks.WATER) > 0, "a flood at the look");
        Host.run("/lotm set Dev sun 3");
        dev.teleportTo(-8.5, 64, -8.5);
        // Dev was moved to (-8.5, 64, -8.5), so the glowstone is expected in the block cell he
        // stood in, and he must end at least three blocks higher.
        variant("sun:light_pillar", 1);
        assertEquals(Blocks.GLOWSTONE, level().getBlockState(new BlockPos(-9, 64, -9)).getBlock());
        assertTrue(dev.getY() >= 67, "lifted on the pillar");
        Host.run("tick 305"); // every block reverts before the next test (a reset would only forget them)
    }

    /** A hotbar cast of the ability's variant at that index, off cooldown. */
    static void variant(String id, int index) {
        // Slot 0 is bound to the ability id with "slot|id", and the variant is set with
        // "id|index". Both must be in place before CAST_SLOT fires.
        PacketDistributor.sendToServer(new ActionPayload(ActionPayload.SET_SLOT, "0|" + id));
        PacketDistributor.sendToServer(new ActionPayload(ActionPayload.SET_VARIANT, id + "|" + index));
        // These commands run after the selection and before the cast, so a recent cast of the same
        // ability does not hold this one back.
        Host.run("/lotm cooldowns Dev", "/lotm refill Dev");
        PacketDistributor.sendToServer(new ActionPayload(ActionPayload.CAST_SLOT, "0"));
    }

    /** How many of the block stand around the spawn. */
    static int count(net.minecraft.world.level.block.Block block) {
        int n = 0;
        // betweenClosed includes both corners: 33 by 9 by 33 gives 9801 cells checked.
        for (BlockPos p : BlockPos.betweenClosed(-16, 62, -16, 16, 70, 16)) if (level().getBlockState(p).is(block)) n++;
        return n;
    }

    @Test
    void j43_weatherChangesTheSky() {
        as("tyrant", 4, 0.5, 64, 9);
        cast("tyrant:storm_call");
        // Rain and thunder must both be on straight after the cast.
        assertTrue(level().isRaining() && level().isThundering());
        // 2400 ticks must cover the storm's whole time, so that both flags are off afterwards.
        Host.run("tick 2400");
        assertFalse(level().isRaining() || level().isThundering(), "the storm ends when its time runs out");
        // The arguments are clear time 0, weather time 6000, raining true and thundering false,
        // which puts plain rain in place for the miracle to clear.
        level().setWeatherParameters(0, 6000, true, false);
        Host.run("/lotm set Dev fool 2");
        cast("fool:miracle");
        assertFalse(level().isRaining());
        Host.run("/lotm set Dev sun 0");
        cast("sun:eternal_day");
        // The day time modulo the 24000-tick day must sit exactly at 6000.
        assertEquals(6000, level().getDayTime() % 24000);
    }

    @Test
    void j44_divinationAnswersEveryMode() {
        as("fool", 9, 0.5, 65, 6.5);
        Zombie z = mob(EntityType.ZOMBIE, 0.5, 6.5);
        // A zombie stands in the looked-at spot, so the divination reports danger. Once the zombie
        // is discarded, the same cast reports safe.
        assertTrue(says(cast("fool:divination"), "divination.danger"));
        String read = cast("error:decipher");
        assertTrue(says(read, "reveal.ordinary") && !read.contains("20ordinary"), read);
        z.discard();
        assertTrue(says(cast("fool:divination"), "divination.safe"));
        // Diamond ore is placed under the floor near Dev and turned back into dirt right after the
        // cast. The printed text is checked afterwards, so the floor is restored even if the
        // assertion fails.
        level().setBlockAndUpdate(new BlockPos(3, 62, 0), Blocks.DIAMOND_ORE.defaultBlockState());
        String ore = cast("hermit:mystery_prying");
        level().setBlockAndUpdate(new BlockPos(3, 62, 0), Blocks.DIRT.defaultBlockState());
        assertTrue(says(ore, "divination.ore") && ore.toLowerCase().contains("diamond"), ore);
        String site = cast("white_tower:reading");
        // The structure and weather readings depend on the world and the sky, so either answer is
        // accepted.
        assertTrue(says(site, "divination.no_structure") || says(site, "divination.structure_found"), site);
        String sky = cast("door:star_reading");
        assertTrue(says(sky, "divination.weather_clear") || says(sky, "divination.weather_rain"), sky);
        assertTrue(says(cast("red_priest:conspiracy"), "divination.no_player"));
        String luck = cast("wheel_of_fortune:winners_fortune");
        assertTrue(says(luck, "divination.fortune_good") || says(luck, "divination.fortune_neutral")
                || says(luck, "divination.fortune_bad"), luck);
        assertTrue(lastDeath(cast("white_tower:deduction")), "an empty scene falls back to the last death");
        // The ritual's variants, chosen and cast from the hotbar actions.
        Host.run("/lotm set Dev door 5");
        for (int i = 1; i <= 4; i++) {
            // Only the variant is set here and no slot is bound; the cast goes by ability id
            // through the CAST payload, and capture reads what it printed.
            PacketDistributor.sendToServer(new ActionPayload(ActionPayload.SET_VARIANT, "door:ritual_of_seeking|" + i));
            Host.run("/lotm cooldowns Dev", "/lotm refill Dev");
            String out = capture(() -> PacketDistributor.sendToServer(new ActionPayload(ActionPayload.CAST, "door:ritual_of_seeking")));
            // Variant 1 is a location reading, 2 a Beyonder search, 3 the death reading, and 4 the
            // death reading together with a fallen reading.
            boolean ok = switch (i) {
                case 1 -> says(out, "divination.thin_here") || says(out, "divination.thin_there") || says(out, "divination.no_structure");
                case 2 -> says(out, "divination.no_beyonders");
                case 3 -> lastDeath(out);
                default -> lastDeath(out) && (says(out, "divination.no_fallen") || says(out, "divination.fallen"));
            };
            assertTrue(ok, i + ": " + out);
        }
    }

    /** The death reading: where Dev last died, or that he never has (another test may have killed him). */
    static boolean lastDeath(String out) {
        // Either message is accepted, because whether Dev has died depends on earlier tests.
        return says(out, "divination.no_death") || says(out, "divination.death");
    }

    /** Whether the printed text holds every fixed part of the lang entry message.lotm.<key>. */
    static boolean says(String out, String key) {
        String text = net.minecraft.locale.Language.getInstance().getOrDefault("message.lotm." + key);
        // The lang text is split on %s and %N$s placeholders, and each literal piece between them
        // must appear. For example, "Found %s at %2$s" must show "Found " and " at ". A leading
        // placeholder yields an empty piece, which always matches.
        for (String part : text.split("%(\\d+\\$)?s")) if (!out.contains(part)) return false;
        return true;
    }

    /** What the body printed (chat sent to Dev is printed by the stand-in). */
    static String capture(Runnable body) {
        java.io.PrintStream old = System.out;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The stream flushes on each write and uses UTF-8, the same charset the captured bytes are
        // decoded with.
        System.setOut(new java.io.PrintStream(out, true, java.nio.charset.StandardCharsets.UTF_8));
        try {
            body.run();
        } finally {
            // System.out is restored in finally, so it comes back even when the body throws.
            System.setOut(old);
        }
        String s = out.toString(java.nio.charset.StandardCharsets.UTF_8);
        // The captured text is written to the original stream as well, so it still appears in the
        // test log.
        old.print(s);
        return s;
    }

    @Test
    void j45_spiritVisionHighlightsOnTheClient() {
        as("hermit", 3, 0.5, 64, 9);
        Zombie z = mob(EntityType.ZOMBIE, 5.5, 5.5);
        LivingEntity cow = mob(EntityType.COW, -5.5, 5.5);
        // The client highlight map is cleared first, so the entries read below come only from this
        // cast.
        ClientState.HIGHLIGHTS.clear();
        cast("hermit:clairvoyance");
        // The map is keyed by entity id. The zombie and the cow must each carry their own expected
        // value.
        assertEquals(0x55FF55, ClientState.HIGHLIGHTS.get(z.getId()));
        assertEquals(0xDDDDDD, ClientState.HIGHLIGHTS.get(cow.getId()));
        assertTrue(Host.dev().hasEffect(MobEffects.NIGHT_VISION));
    }

    @Test
    void j46_invisibilityHidesAndDropsAggro() {
        ServerPlayer dev = as("hanged_man", 7, 0.5, 64, 9);
        Zombie z = mob(EntityType.ZOMBIE, 0.5, 10.5);
        // The zombie is aimed at Dev beforehand, so its target becoming null shows the cloak
        // dropped the aggro.
        z.setTarget(dev);
        cast("hanged_man:shadow_cloak");
        assertTrue(dev.hasEffect(MobEffects.INVISIBILITY));
        assertEquals(1, dev.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier());
        assertEquals(null, z.getTarget());
    }

    @Test
    void j47_flightGrantedAndSynced() {
        ServerPlayer dev = as("tyrant", 6, 0.5, 64, 9);
        cast("tyrant:short_flight");
        assertTrue(FlightManager.isFlying(dev));
        // While Dev flies, his gravity attribute must read 0.
        assertEquals(0, dev.getAttributeValue(Attributes.GRAVITY), 1e-9);
        assertTrue(ClientState.canFly);
        assertTrue(ClientState.FLYERS.containsKey(dev.getUUID()));
        Host.run("tick 12");
        // After 12 ticks Dev is pushed downward, and two ticks later he must have landed. He is
        // then no longer flying but still allowed to fly.
        dev.setDeltaMovement(0, -0.3, 0);
        Host.run("tick 2");
        assertFalse(FlightManager.isFlying(dev), "coming down onto the floor lands");
        assertFalse(ClientState.FLYERS.containsKey(dev.getUUID()));
        assertTrue(FlightManager.canFly(dev));
        // 200 more ticks must run out the timed grant.
        Host.run("tick 200");
        assertFalse(FlightManager.canFly(dev), "the timed grant ran out");
    }

    @Test
    void j48_wardSoftensHits() {
        ServerPlayer dev = as("door", 6, 0.5, 64, 9);
        Zombie z = mob(EntityType.ZOMBIE, 0.5, 1.5);
        float hp = dev.getHealth();
        // An unwarded 10-point hit gives the baseline loss that the warded hit is compared with.
        dev.hurt(dev.damageSources().mobAttack(z), 10);
        float plain = hp - dev.getHealth();
        dev.setHealth(dev.getMaxHealth());
        // Health is refilled and the hurt cooldown is zeroed, so the second hit is not absorbed by
        // the invulnerability left from the first.
        dev.invulnerableTime = 0;
        cast("door:record");
        assertTrue(Statuses.has(dev, "ward_reduce") && Statuses.has(dev, "recording"));
        hp = dev.getHealth();
        dev.hurt(dev.damageSources().mobAttack(z), 10);
        assertTrue(hp - dev.getHealth() < plain, (hp - dev.getHealth()) + " < " + plain);
    }

    @Test
    void j49_disguiseTakesTheLookedAtName() {
        ServerPlayer dev = as("fool", 6, 0.5, 65, 6.5);
        Zombie z = mob(EntityType.ZOMBIE, 0.5, 6.5);
        z.setCustomName(Component.literal("Azik"));
        cast("fool:faceless_disguise");
        // The disguise copies the zombie's custom name into the Beyonder record, the client maps
        // and the display name. Casting again with the disguise active clears it.
        assertEquals("Azik", BeyonderManager.get(dev).disguise());
        assertEquals("Azik", ClientState.DISGUISES.get(dev.getUUID()));
        assertEquals("entity:minecraft:zombie", ClientState.DISGUISE_LOOKS.get(dev.getUUID()));
        assertEquals("Azik", dev.getDisplayName().getString());
        cast("fool:faceless_disguise");
        assertEquals("", BeyonderManager.get(dev).disguise());
        assertEquals("Dev", dev.getDisplayName().getString());
    }

    /** A timed disguise ends with its status, whose end is read before pruneExpired drops it. */
    @Test
    void j49_timedDisguiseEnds() {
        ServerPlayer dev = as("fool", 6, 0.5, 65, 6.5);
        // This waits up to the next multiple of 20. For example, at time 1234, 1234 % 20 = 14, so
        // it ticks 6 and lands on 1240. If the time is already a multiple of 20, it ticks a full
        // 20.
        Host.run("tick " + (20 - level().getGameTime() % 20)); // cast on a whole second, so it ends on one
        cast("fool:faceless_disguise");
        assertFalse(BeyonderManager.get(dev).disguise().isEmpty());
        // This ticks from now to the status end, plus 20 more ticks, so the end has passed by one
        // second when the disguise is read.
        Host.run("tick " + (BeyonderManager.get(dev).statusEnd("disguise") - level().getGameTime() + 20));
        assertEquals("", BeyonderManager.get(dev).disguise());
    }

    @Test
    void j50_createItemConjuresIntoTheInventory() {
        ServerPlayer dev = as("hermit", 6, 0.5, 64, 9);
        cast("hermit:scroll_magic");
        // The conjured scrolls are expected in inventory slot 0, as paper named "Spell Scroll", at
        // least three of them.
        ItemStack s = dev.getInventory().getItem(0);
        assertEquals(Items.PAPER, s.getItem());
        assertTrue(s.getCount() >= 3);
        assertEquals("Spell Scroll", s.getHoverName().getString());
    }

    @Test
    void j51_passivesApplyAttributesEffectsImmunities() {
        ServerPlayer dev = as("death", 2, 0.5, 64, 9);
        // The passive adds its max-health modifier under the id
        // lotm:passive/generic_max_health_add_value, with an amount of 10.
        var mod = dev.getAttribute(Attributes.MAX_HEALTH)
                .getModifier(ResourceLocation.fromNamespaceAndPath("lotm", "passive/generic_max_health_add_value"));
        assertNotNull(mod);
        assertEquals(10, mod.amount(), 1e-6);
        assertTrue(dev.hasEffect(MobEffects.NIGHT_VISION), "cold presence");
        Host.run("/lotm set Dev chained 6");
        float hp = dev.getHealth();
        // The pathway was switched to chained 6 just above. A mental hit of 8 with no source
        // entity must cost exactly 4 health.
        dev.hurt(ModDamageTypes.mental(level(), null), 8);
        assertEquals(4, hp - dev.getHealth(), 0.01, "zombie body halves mental damage");
    }

    @Test
    void j52_boulderIsThrownAndCrushes() {
        as("twilight_giant", 4, 0.5, 63, 8.5);
        LivingEntity g = mob(EntityType.IRON_GOLEM, 0.5, 8.5);
        cast("twilight_giant:hurl_boulder");
        // Exactly one boulder exists right after the cast, and it must be gone after 30 ticks,
        // with the golem damaged.
        assertEquals(1, near(CreatureBoulder.class).size());
        Host.run("tick 30");
        assertTrue(near(CreatureBoulder.class).isEmpty(), "the boulder landed");
        assertTrue(g.getHealth() < g.getMaxHealth());
    }

    /** A fast boulder's blast is centred on its impact: what stands just beyond the struck body is hit too. */
    @Test
    void j52_boulderBlastReachesPastTheStruckBody() {
        as("twilight_giant", 4, 0.5, 64, 9.5);
        LivingEntity front = mob(EntityType.IRON_GOLEM, 0.5, 8.5);
        // The second golem stands 3.5 blocks past the first on the throw line, so only a blast
        // centred on the impact can reach it.
        LivingEntity behind = mob(EntityType.IRON_GOLEM, 0.5, 12);
        cast("twilight_giant:hurl_boulder");
        Host.run("tick 30");
        assertTrue(front.getHealth() < front.getMaxHealth());
        assertTrue(behind.getHealth() < behind.getMaxHealth(), "within the blast radius of the impact");
    }

    @Test
    void j53_seamCutsAndSwallowsProjectiles() {
        as("hermit", 2, 0.5, 65, 12);
        LivingEntity g = mob(EntityType.IRON_GOLEM, 0.5, 5.5);
        // The snowball has no owner and no motion. It sits at z 8.5 on Dev's look line, beyond the
        // golem at z 5.5.
        Snowball ball = new Snowball(EntityType.SNOWBALL, level());
        ball.moveTo(0.5, 65.2, 8.5);
        level().addFreshEntity(ball);
        cast("hermit:space_seam");
        assertTrue(g.getHealth() < g.getMaxHealth());
        Host.run("tick 5");
        // Within five ticks the seam must have removed the snowball.
        assertTrue(ball.isRemoved(), "the seam removed the projectile");
        Host.run("tick 60"); // the seam closes before the next test
    }

    @Test
    void j54_replayCastsARecordedPage() {
        ServerPlayer dev = as("door", 6, 0.5, 65, 6.5);
        Zombie z = mob(EntityType.ZOMBIE, 0.5, 6.5);
        // Before any record exists, replay reports that it has no pages.
        assertTrue(says(cast("door:replay"), "no_pages"));
        cast("door:record");
        Ability seen = AbilityRegistry.get("abyss:devils_language");
        // The zombie casts devils_language with Dev passed as the last argument, called directly
        // on the effect, while Dev's record is open.
        var zctx = new AbilityContext(level(), z, seen, 6, 1f, dev);
        seen.effect().cast(zctx);
        assertFalse(Statuses.has(dev, "recording"), "one page closes the record");
        // Dev's health is refilled so the replay starts from full.
        dev.setHealth(dev.getMaxHealth());
        cast("door:replay");
        // The replayed page has to damage the zombie.
        assertTrue(z.getHealth() < z.getMaxHealth(), "the page's ability was cast back");
    }

    @Test
    void j55_ridersAndReactionsOnImpact() {
        ServerPlayer dev = as("tyrant", 5, 0.5, 65, 6.5);
        LivingEntity b = mob(EntityType.IRON_GOLEM, 0.5, 6.5);
        cast("tyrant:water_whip");
        Host.run("tick 4");
        // Dev is at a smaller z than the golem, so a negative z velocity means the golem is being
        // pulled toward him.
        assertTrue(Statuses.has(b, Reactions.WET), "water leaves the target wet");
        assertTrue(b.getDeltaMovement().z < 0, "pull rider draws it toward Dev");
        // The wet golem b is moved aside and stilled, and a fresh golem a takes its old spot on
        // the look line.
        b.moveTo(3, 64, 6.5);
        b.setDeltaMovement(0, 0, 0);
        LivingEntity a = mob(EntityType.IRON_GOLEM, 0.5, 6.5);
        LivingEntity friend = mob(EntityType.IRON_GOLEM, -2.5, 6.5);
        // The friend is bound to Dev with a duration of 0 and set wet, so only its ally status can
        // keep it out of the chain.
        Allies.bind(friend, dev, 0);
        Statuses.set(friend, Reactions.WET, 200, 1);
        // Cooldowns are reset and one tick runs before the second whip.
        Host.run("/lotm cooldowns Dev", "tick");
        cast("tyrant:water_whip");
        Host.run("tick 4");
        float bHp = b.getHealth();
        Host.run("look 0.5 65 6.5");
        // Lightning strikes a on the look line. b must also lose health from its wet state, while
        // the friend keeps full health.
        cast("tyrant:lightning_strike");
        assertTrue(a.getHealth() < a.getMaxHealth());
        assertTrue(b.getHealth() < bHp, "lightning chains through the wet neighbour");
        assertEquals(friend.getMaxHealth(), friend.getHealth(), "allies are spared");
        // A mob's misfortune rider lands one mishap on Dev, told on his action bar.
        Ability quill = AbilityRegistry.get("artifact:quill_of_alzuhod");
        // The quill is cast with golem a first and Dev as the last argument. Its printed text must
        // hold one of the seven misfortune messages.
        String told = capture(() -> quill.effect().cast(new AbilityContext(level(), a, quill, 5, 1f, dev)));
        assertTrue(List.of("trip", "lightning", "fumble", "fall", "fire", "bad_luck", "stumble").stream()
                .anyMatch(k -> says(told, "misfortune." + k)), told);
    }
}
