/*
 * Each test resets the world with Fixture.fresh, drives the game through Host.run command strings
 * such as "tick", "useon" and "break", and then counts entities of one class near the player with
 * near; tidy hands cleanup to Host.tidy after every test. Bosses come from spawn eggs used on the
 * floor beside the player, through BossRulesTest.ahab or hatch, and forcePhase jumps a boss
 * straight to a phase so that phase's effect can be checked after a tick. Tests discard what they
 * spawned so that later lookups around the same spot start empty, and the natural-spawning test
 * puts the game rule and day time back in a finally block.
 */
package dev.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.entity.AbilityDecoy;
import dev.dalnoren.entity.BossCreature;
import dev.dalnoren.entity.PaleGirl;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.entity.boss.HeartrootEntity;
import dev.dalnoren.entity.creature.CreatureEvents;
import dev.dalnoren.entity.creature.LotmCreature;
import dev.dalnoren.gear.ModGear;
import dev.dalnoren.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Boss mechanics, rogue beyonders, summoned entities and the Gray Fog warden (J109, J112-J114). */
class EntityJobsTest {

    @AfterEach
    void tidy() {
        Host.tidy();
    }

    /**
     * The box is the player's block grown by 16 on every side, so it covers a 33-block cube;
     * callers that take get(0) get whichever match comes first in the level's list.
     */
    private static <T extends Entity> List<T> near(ServerPlayer dev, Class<T> type) {
        return dev.level().getEntitiesOfClass(type, new AABB(dev.blockPosition()).inflate(16));
    }

    @Test
    void j109_risingSeaSlowsThoseBelowTheTide() {
        ServerPlayer dev = Fixture.fresh();
        BossCreature boss = BossRulesTest.ahab(dev);
        // Ahab's blows could kill Dev (and clear his effects) before the tide is checked.
        dev.getAbilities().invulnerable = true;
        Host.run("tick");
        // Phase 3 is the one the test expects to raise the tide; twenty ticks later the player,
        // standing below it, must carry Slowness.
        boss.forcePhase(3);
        Host.run("tick 20");
        assertTrue(dev.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        boss.discard();
    }

    /** A boss hatched from its egg on the floor next to Dev. */
    private static BossCreature hatch(ServerPlayer dev, ItemStack egg) {
        Fixture.hold(dev, 0, egg);
        // After the egg is used, one tick is run and the first boss within 16 blocks is taken, so
        // a caller must discard any earlier boss before hatching the next one.
        Host.run("useon 1 63 0", "tick");
        return near(dev, BossCreature.class).get(0);
    }

    @Test
    void j109_heartrootsGrowAndIdentityLayersSplitOnTheirPhase() {
        ServerPlayer dev = Fixture.fresh();
        BossCreature mother = hatch(dev, new ItemStack(ModItems.GREENMOTHER_SPAWN_EGG.get()));
        // The test expects four heartroots on hatching, a fifth once phase 3 is reached, and none
        // left after the mother is discarded and a tick has passed.
        assertEquals(4, near(dev, HeartrootEntity.class).size());
        mother.forcePhase(3);
        Host.run("tick");
        assertEquals(5, near(dev, HeartrootEntity.class).size());
        mother.discard();
        Host.run("tick");
        assertTrue(near(dev, HeartrootEntity.class).isEmpty());
        BossCreature fool = hatch(dev, new ItemStack(ModItems.THE_FOOLS_TRUE_FORM_SPAWN_EGG.get()));
        // No decoy exists before phase 2, so the one found after forcing phase 2 must come from
        // that phase.
        assertTrue(near(dev, AbilityDecoy.class).isEmpty());
        fool.forcePhase(2);
        Host.run("tick");
        assertFalse(near(dev, AbilityDecoy.class).isEmpty());
        fool.discard();
    }

    @Test
    void j112_rogueBeyonderSpawnsByCommandEggAndLossOfControlAndDropsItsCharacteristic() {
        ServerPlayer dev = Fixture.fresh();
        Host.run("/lotm summon fool 7");
        RogueBeyonderEntity rogue = near(dev, RogueBeyonderEntity.class).get(0);
        assertEquals(7, rogue.getSequenceRank());
        // Ten thousand points of player-attack damage kill the rogue outright, and its
        // characteristic must lie within 16 blocks after one tick.
        rogue.hurt(dev.damageSources().playerAttack(dev), 10_000F);
        Host.run("tick");
        assertTrue(near(dev, ItemEntity.class).stream().anyMatch(i -> i.getItem().is(ModItems.CHARACTERISTIC.get())));
        Fixture.hold(dev, 0, new ItemStack(ModItems.ROGUE_BEYONDER_SPAWN_EGG.get()));
        Host.run("useon 1 63 0");
        // Only living rogues are counted, because the one just killed may still be in the level
        // for its death animation.
        assertEquals(1, near(dev, RogueBeyonderEntity.class).stream().filter(Entity::isAlive).count());
        Host.reset();
        dev = Fixture.fresh();
        // At the edge of control, the loss a voidglass ore adds tips him over and his monster walks out.
        Host.run("/lotm set Dev fool 8", "/lotm lossofcontrol Dev 99");
        // Flag 3 both updates neighbours and sends the change to clients, so the break below meets
        // an ore placed like any other.
        dev.level().setBlock(new BlockPos(2, 64, 0), ModGear.VOIDGLASS_ORE.get().defaultBlockState(), 3);
        Host.run("break 2 64 0", "tick");
        assertFalse(near(dev, RogueBeyonderEntity.class).isEmpty());
    }

    @Test
    void j113_mirrorDecoyAndPaleGirlAnswerTheirCasts() {
        ServerPlayer dev = Fixture.fresh();
        Host.run("/lotm set Dev demoness 7", "/lotm cast demoness:mirror_substitute");
        assertFalse(near(Host.dev(), AbilityDecoy.class).isEmpty());
        dev = Fixture.fresh();
        Host.run("/lotm set Dev death 5", "/lotm cast death:pale_girl");
        // The pale girl answers a blow that would have killed her ward.
        Host.dev().hurt(Host.dev().damageSources().generic(), 10_000F);
        assertFalse(near(Host.dev(), PaleGirl.class).isEmpty());
    }

    @Test
    void j114_breakingInTheGrayFogSummonsTheFacelessWarden() {
        ServerPlayer dev = Fixture.fresh();
        Host.run("/lotm visit fog");
        // The player is read again from the host after the dimension change, and every later
        // lookup uses that reference.
        dev = Host.dev();
        // The TRESPASS entry is cleared before the break, so it is judged without anything an
        // earlier visit stored under that key.
        dev.getPersistentData().remove(CreatureEvents.TRESPASS);
        ServerLevel fog = dev.serverLevel();
        BlockPos at = dev.blockPosition().offset(2, 0, 0);
        fog.setBlock(at, Blocks.DIRT.defaultBlockState(), 3);
        Host.run("break " + at.getX() + " " + at.getY() + " " + at.getZ());
        assertTrue(near(dev, LotmCreature.class).stream().anyMatch(c -> "faceless_warden".equals(c.info().id())));
        // Every creature nearby is discarded, the warden included, so later tests start without
        // them.
        near(dev, LotmCreature.class).forEach(Entity::discard);
    }

    /** With doMobSpawning on, the biome modifiers' creatures and rogue beyonders appear around Dev at night, as their spawn placements allow. */
    @Test
    void j115_naturalSpawningFollowsTheBiomeModifiersAndPlacements() {
        ServerPlayer dev = Fixture.fresh();
        ServerLevel level = dev.serverLevel();
        long time = level.getDayTime();
        // A time of 18000 is midnight in the 24000-tick day, when hostile spawning is allowed.
        level.setDayTime(18000);
        try {
            Host.run("/gamerule doMobSpawning true", "tick 200");
        } finally {
            // The finally block turns spawning off and restores the time even when the ticks
            // throw.
            Host.run("/gamerule doMobSpawning false");
            level.setDayTime(time);
        }
        // The search box is 64 blocks wide on each side rather than near's 16, because natural
        // spawns land farther from the player.
        List<Entity> spawned = level.getEntities((Entity) null, new AABB(dev.blockPosition()).inflate(64),
                e -> e instanceof LotmCreature || e instanceof RogueBeyonderEntity);
        assertFalse(spawned.isEmpty());
        // Structure-only creatures never come by themselves.
        assertTrue(spawned.stream().noneMatch(e -> e instanceof LotmCreature c && c.info().structureOnly()));
        spawned.forEach(Entity::discard);
    }
}
