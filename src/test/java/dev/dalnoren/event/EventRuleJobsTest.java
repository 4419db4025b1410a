/*
 * Tests the mod's rules for game events by causing real ones: blows through hurt(), passing ticks,
 * a posted explosion, a death, dimension visits and carried artifacts. Each test sets up one case.
 * It then reads the result from health, position, statuses, effects, tracked constructs or
 * persistent data. Where health is compared, invulnerableTime is zeroed between blows that are
 * both meant to land. Several tests finish with Host.reset() or a trip home so later tests start
 * in a plain state.
 */
package dev.dalnoren.event;

import static dev.dalnoren.event.HookJobsTest.as;
import static dev.dalnoren.event.HookJobsTest.cast;
import static dev.dalnoren.event.HookJobsTest.castVariant;
import static dev.dalnoren.event.HookJobsTest.mob;
import static dev.dalnoren.event.HookJobsTest.zombie;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.block.SealBlock;
import dev.dalnoren.block.SealBlockEntity;
import dev.dalnoren.gear.Artifacts;
import dev.dalnoren.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** G. Rules on game events (J77–J83), driven by real damage, ticks, breaks and posted explosions. */
class EventRuleJobsTest {

    @Test
    void j77_figurineSubstitutesForTheStruckBody() {
        ServerPlayer dev = as("fool", 7);
        cast("fool:paper_figurine_substitute");
        Mob z = mob(EntityType.ZOMBIE, 0.5, 1.5, 20);
        float hp = dev.getHealth();
        // hurt() returning false means the blow dealt nothing, and health stays as it was.
        assertFalse(dev.hurt(dev.damageSources().mobAttack(z), 6), "the blow is cancelled");
        assertEquals(hp, dev.getHealth());
        // More than 4 blocks from where the test starts means the figurine sent the body away.
        assertTrue(dev.position().distanceTo(new net.minecraft.world.phys.Vec3(0.5, 64, 0.5)) > 4, "the body is elsewhere");
        // A paper figurine burns instead when the body is on fire: the blow lands.
        as("fool", 7);
        cast("fool:paper_figurine_substitute");
        // Dev is fetched again after the second setup rather than reusing the earlier reference.
        dev = Host.dev();
        dev.igniteForSeconds(5);
        z = mob(EntityType.ZOMBIE, 0.5, 1.5, 20);
        hp = dev.getHealth();
        dev.hurt(dev.damageSources().mobAttack(z), 6);
        assertTrue(dev.getHealth() < hp);
        // The burning figurine is used up, so the substitute status is gone.
        assertFalse(Statuses.has(dev, "ward_substitute"));
        // The Lucky One's blessing halves the blow.
        dev = as("wheel_of_fortune", 7);
        hp = dev.getHealth();
        dev.hurt(dev.damageSources().mobAttack(z), 8);
        // The first blow, cast without the blessing, measures plain damage from the same zombie
        // and amount.
        float plain = hp - dev.getHealth();
        // Zeroing the invulnerability frames lets the second blow land in full.
        dev.invulnerableTime = 0;
        cast("wheel_of_fortune:lucky_one");
        hp = dev.getHealth();
        dev.hurt(dev.damageSources().mobAttack(z), 8);
        // The blessed blow must cost half the plain one. For example, a plain loss of 6 health
        // means a blessed loss of 3.
        assertEquals(plain / 2, hp - dev.getHealth(), 0.01f, "blessed");
    }

    /** A blow inside the frames a substitution grants is swallowed by them and spends no further charge. */
    @Test
    void j77_aBlowInsideTheFramesSpendsNoFurtherCharge() {
        // Cast from the hotbar by a Sequence 2 Fool holding a fogsteel focus, it has two charges.
        ServerPlayer dev = as("fool", 2);
        // The focus goes into hotbar slot 0 and is held when the cast is made.
        Host.run("/give Dev lotm:fogsteel_focus", "hold 0");
        castVariant("fool:paper_figurine_substitute", 0);
        assertEquals(2f, Statuses.value(dev, "ward_substitute"));
        Mob z = mob(EntityType.ZOMBIE, 0.5, 1.5, 20);
        // The first blow spends one charge and moves Dev, and the new position is recorded.
        dev.hurt(dev.damageSources().mobAttack(z), 6);
        Vec3 spot = dev.position();
        // The frames are not reset before this blow, so it falls inside them and hurt() returns
        // false.
        assertFalse(dev.hurt(dev.damageSources().mobAttack(z), 6));
        assertEquals(1f, Statuses.value(dev, "ward_substitute"), "one charge left");
        assertEquals(spot, dev.position(), "no second flight");
    }

    @Test
    void j78_oneShotGuardLeavesAHealthyBeyonderStanding() {
        ServerPlayer dev = as("sun", 6);
        Mob z = mob(EntityType.ZOMBIE, 0.5, 1.5, 20);
        dev.hurt(dev.damageSources().mobAttack(z), 10000);
        // A blow of 10000 against a healthy sequence 6 player leaves exactly 2 health.
        assertEquals(2f, dev.getHealth(), 0.01f);
        dev.invulnerableTime = 0;
        // Dev now starts below half health, so the same blow kills.
        dev.hurt(dev.damageSources().mobAttack(z), 10000);
        assertFalse(dev.isAlive(), "below half health the guard gives way");
        dev = as("sun", 7);
        z = mob(EntityType.ZOMBIE, 0.5, 1.5, 20);
        dev.hurt(dev.damageSources().mobAttack(z), 10000);
        assertFalse(dev.isAlive(), "no guard above sequence 6");
        // Dev is dead here, so the host is reset for the next test.
        Host.reset();
    }

    @Test
    void j79_exposedPetrifiedAndContractedDamage() {
        ServerPlayer dev = as("white_tower", 8);
        Mob z = zombie();
        cast("white_tower:ratiocination");
        z.hurt(dev.damageSources().playerAttack(dev), 4);
        // The zombie starts at 1000 health: an exposed blow of 4 takes 4 × 1.5 = 6, leaving 994.
        assertEquals(994f, z.getHealth(), 0.01f, "exposed takes half again");
        z.invulnerableTime = 0;
        z.hurt(dev.damageSources().playerAttack(dev), 4);
        // The next 4 costs exactly 4, leaving 990, so the exposure was spent.
        assertEquals(990f, z.getHealth(), 0.01f, "exposure is spent by one blow");
        dev = as("demoness", 4);
        z = zombie();
        cast("demoness:petrification");
        z.hurt(dev.damageSources().playerAttack(dev), 10);
        // Petrified stone takes double: 10 × 2 = 20, leaving 980.
        assertEquals(980f, z.getHealth(), 0.01f, "stone shatters for double");
        dev = as("justiciar", 6);
        z = zombie();
        cast("justiciar:contract");
        float hp = dev.getHealth();
        dev.hurt(dev.damageSources().mobAttack(z), 5);
        assertEquals(hp, dev.getHealth(), "a contracted mob cannot strike its contractor");
        // The blocked blow leaves Dev's health unchanged, and the zombie gains Weakness.
        assertTrue(z.hasEffect(MobEffects.WEAKNESS));
        // Dawn Armor makes a giant: the scale the giant rules (riders, trample, mount) read.
        dev = as("twilight_giant", 6);
        cast("twilight_giant:dawn_armor");
        assertTrue(dev.getScale() >= 1.9f, "a giant");
    }

    @Test
    void j80_ledgerBlocksSurviveExplosionsAndDeathsEndConstructs() {
        ServerPlayer dev = as("door", 2);
        cast("door:space_time_labyrinth");
        BlockPos anchor = null;
        // The labyrinth's anchor is found as the first end rod in this box around the start.
        for (BlockPos p : BlockPos.betweenClosed(-10, 62, -10, 10, 66, 10)) {
            if (Host.server().overworld().getBlockState(p).is(Blocks.END_ROD)) {
                anchor = p.immutable();
                break;
            }
        }
        assertTrue(Scheduler.ledgerAt(Host.server().overworld(), anchor) != null);
        // An explosion is posted at the centre of the anchor block, and the reply lists the blocks
        // it will still destroy.
        String out = Host.run("post explosion " + (anchor.getX() + 0.5) + " " + (anchor.getY() + 0.5) + " " + (anchor.getZ() + 0.5) + " 1");
        assertTrue(out.contains("blocks left to destroy 1,"), "the anchor leaves the explosion's list, the grass below stays: " + out);
        // The cast's constructs end when their owner dies.
        assertFalse(AbilityTracker.byOwner(dev.getUUID(), AbilityTracker.LABYRINTH).isEmpty());
        dev.kill();
        // After the owner's death, the lookup with no kind must come back empty.
        assertTrue(AbilityTracker.byOwner(dev.getUUID(), null).isEmpty());
        Host.reset();
    }

    @Test
    void j81_theAstralWorldWithersTheWeak() {
        as("sun", 7);
        // At sequence 7, 20 ticks in the astral world bring Wither and loss of control.
        Host.run("/lotm visit astral", "tick 20");
        ServerPlayer dev = Host.dev();
        assertTrue(dev.hasEffect(MobEffects.WITHER));
        assertTrue(BeyonderManager.get(dev).lossOfControl() > 0);
        as("sun", 4);
        Host.run("/lotm visit astral");
        dev = Host.dev();
        // Spirituality is set to 0 so the rise after 20 ticks shows that it recovers there.
        BeyonderManager.get(dev).setSpirituality(0);
        Host.run("tick 20");
        assertFalse(Host.dev().hasEffect(MobEffects.WITHER), "sequence 4 is at home there");
        assertTrue(BeyonderManager.get(Host.dev()).spirituality() > 0);
        // Dev goes home so later tests start in the overworld.
        Host.run("/lotm visit home");
    }

    @Test
    void j82_carriedArtifactsBiteAndHungerFeeds() {
        ServerPlayer dev = Host.reset();
        // The unsealed gavel goes into slot 0 and works while carried.
        dev.getInventory().setItem(0, Artifacts.unsealedStack("gavel_of_decree", 1));
        Host.run("tick 20");
        assertTrue(dev.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "law_binds slows its bearer");
        Host.reset();
        Host.run("/lotm give artifact creeping_hunger", "tick 20");
        dev = Host.dev();
        float hp = dev.getHealth();
        // 200 ticks is ten seconds at 20 ticks per second. Health holds because the hunger has fed
        // within that time.
        Host.run("tick 200");
        assertEquals(hp, dev.getHealth(), "fed within ten seconds");
        // 40 ticks later, with no feeding, the hunger takes health.
        Host.run("tick 40");
        assertTrue(dev.getHealth() < hp, "the hunger bites once unfed");
        Host.reset();
    }

    @Test
    void j83_guardianDeathClearsItsSeal() {
        ServerPlayer dev = Host.reset();
        ServerLevel level = Host.server().overworld();
        BlockPos at = new BlockPos(8, 64, 8);
        level.setBlock(at, ModBlocks.SEAL.get().defaultBlockState(), 3);
        SealBlockEntity seal = assertInstanceOf(SealBlockEntity.class, level.getBlockEntity(at));
        Mob guardian = mob(EntityType.ZOMBIE, 4.5, 4.5, 5);
        // The tag is the seal's dimension and coordinates joined by "|", and they match the block
        // placed at 8, 64, 8.
        guardian.getPersistentData().putString("lotm_seal", "minecraft:overworld|8|64|8");
        // 100 damage kills the 5-health guardian, and the blow comes from Dev.
        guardian.hurt(dev.damageSources().playerAttack(dev), 100);
        assertEquals(SealBlock.Phase.CLEARED, seal.phase());
        // The kill is stamped on Dev with the current game time.
        assertEquals(level.getGameTime(), dev.getPersistentData().getLong("lotm_last_kill"));
        // The seal block is set back to air so later tests do not meet it.
        level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
    }
}
