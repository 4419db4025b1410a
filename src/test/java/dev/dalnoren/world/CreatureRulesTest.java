package dev.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.entity.creature.LotmCreature;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Catalog creatures (J111) and the trait branches they rest on. */
class CreatureRulesTest {

    @AfterEach
    void tidy() {
        Host.tidy();
    }

    /** Summons a catalog creature by command at Dev's feet and returns it. */
    static LotmCreature summon(String id) {
        Host.run("/lotm summon creature " + id);
        ServerPlayer dev = Host.dev();
        return (LotmCreature) dev.level().getEntities((Entity) null, new AABB(dev.blockPosition()).inflate(4),
                e -> e instanceof LotmCreature c && c.info() != null && id.equals(c.info().id())).get(0);
    }

    @Test
    void j111_catalogCreatureSpawnsHuntsAndDies() {
        ServerPlayer dev = Fixture.fresh();
        LotmCreature hound = summon("ember_hound");
        assertEquals(CreatureCatalog.get("ember_hound").name(), hound.getName().getString());
        hound.teleportTo(6.5, 64, 0.5);
        Host.run("tick 40");
        assertEquals(dev, hound.getTarget());
        hound.hurt(dev.damageSources().playerAttack(dev), 1000F);
        Host.run("tick");
        assertFalse(hound.isAlive());
    }

    /** Resist, incorporeal and shield traits scale damage by source; no trait leaves it whole. */
    @Test
    void damageTraitsScaleIncomingDamage() {
        ServerPlayer dev = Fixture.fresh();
        LotmCreature shade = summon("underworld_shade");
        float before = shade.getHealth();
        shade.hurt(dev.damageSources().generic(), 4F);
        assertEquals(before - 2F, shade.getHealth(), 0.01F);
        LotmCreature guardian = summon("order_sentinel");
        before = guardian.getHealth();
        guardian.hurt(dev.damageSources().magic(), 4F);
        assertEquals(before - 2F, guardian.getHealth(), 0.01F);
        LotmCreature rat = summon("plague_rat");
        before = rat.getHealth();
        rat.hurt(dev.damageSources().generic(), 2F);
        assertEquals(before - 2F, rat.getHealth(), 0.01F);
    }

    /** Reassemble holds a creature at 1 HP once, then lets the second death through; kill damage bypasses it. */
    @Test
    void reassembleCheatsDeathOnce() {
        ServerPlayer dev = Fixture.fresh();
        LotmCreature knight = summon("skeletal_knight");
        knight.hurt(dev.damageSources().generic(), 1000F);
        assertTrue(knight.isAlive());
        assertEquals(1F, knight.getHealth(), 0.01F);
        Host.run("tick 120");
        knight.invulnerableTime = 0;
        knight.hurt(dev.damageSources().generic(), 1000F);
        assertFalse(knight.isAlive());
        LotmCreature other = summon("bone_serpent");
        other.kill();
        assertFalse(other.isAlive());
    }

    /** The multi-gaze creature declares its "gaze" animation. */
    @Test
    void multiGazeDeclaresItsGazeAnimation() {
        Fixture.fresh();
        assertTrue(CreatureCatalog.get("hundred_eyes").triggeredAnimations().contains("gaze"));
    }

    /** A seal's guardian (marked in persistent data) is kept when far away; elites always are; others not. */
    @Test
    void sealGuardiansAndElitesAreNotDespawned() {
        Fixture.fresh();
        LotmCreature hound = summon("ember_hound");
        assertTrue(hound.removeWhenFarAway(10_000));
        hound.getPersistentData().putString("lotm_seal", "minecraft:overworld|0,64,0");
        assertFalse(hound.removeWhenFarAway(10_000));
        assertFalse(summon("frost_dragon").removeWhenFarAway(10_000));
    }

    /** Places a summoned creature right next to Dev and lets it swing at him once. */
    private static LotmCreature swingAt(ServerPlayer dev, String id) {
        LotmCreature c = summon(id);
        c.teleportTo(1.2, 64, 0.5);
        c.doHurtTarget(dev);
        Host.run("tick 20");
        return c;
    }

    /** On-hit traits: a strangler pins its target, a contract demon marks it. */
    @Test
    void meleeHitTraits() {
        ServerPlayer dev = Fixture.fresh();
        swingAt(dev, "vine_strangler");
        assertEquals(6, dev.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        dev = Fixture.fresh();
        dev.getPersistentData().remove("lotm_contract_by");
        swingAt(dev, "contract_demon");
        assertTrue(dev.getPersistentData().hasUUID("lotm_contract_by"));
    }

    /** A strangler's hold keeps its target on the ground until the hold ends, with no jump boost. */
    @Test
    void holdOnHitKeepsTheTargetFromJumping() {
        ServerPlayer dev = Fixture.fresh();
        LotmCreature strangler = swingAt(dev, "vine_strangler");
        dev.setDeltaMovement(Vec3.ZERO);
        dev.jumpFromGround();
        assertEquals(0, dev.getDeltaMovement().y, 1e-6, "held");
        strangler.discard();
        Host.run("tick 60");
        dev.jumpFromGround();
        assertEquals(0.42, dev.getDeltaMovement().y, 0.01, "free again");
    }

    /** A swimmer left on land runs out of air and takes dry-out damage. */
    @Test
    void swimmerOnLandDriesOut() {
        Fixture.fresh();
        LotmCreature siren = summon("siren");
        siren.setNoAi(true);
        siren.teleportTo(20.5, 64, 0.5);
        Host.run("tick 340");
        assertTrue(siren.getHealth() < siren.getMaxHealth());
    }

    /** Low-health traits: a bloodspawn splits once below 30%, a werewolf enrages below 40%, a phoenix is reborn once. */
    @Test
    void lowHealthTraits() {
        ServerPlayer dev = Fixture.fresh();
        LotmCreature blood = summon("bloodspawn");
        blood.hurt(dev.damageSources().generic(), blood.getMaxHealth() * 0.5F);
        Host.run("tick");
        assertEquals(1, dev.level().getEntities((Entity) null, new AABB(dev.blockPosition()).inflate(8),
                e -> e instanceof LotmCreature c && "bloodspawn".equals(c.info().id())).size());
        blood.invulnerableTime = 0;
        blood.hurt(dev.damageSources().generic(), blood.getHealth() - blood.getMaxHealth() * 0.2F);
        Host.run("tick");
        assertEquals(2, dev.level().getEntities((Entity) null, new AABB(dev.blockPosition()).inflate(8),
                e -> e instanceof LotmCreature c && "bloodspawn".equals(c.info().id())).size());
        LotmCreature wolf = summon("werewolf");
        double speed = wolf.getAttributeValue(Attributes.MOVEMENT_SPEED);
        wolf.hurt(dev.damageSources().generic(), wolf.getMaxHealth() * 0.7F);
        assertTrue(wolf.getAttributeValue(Attributes.MOVEMENT_SPEED) > speed);
        LotmCreature phoenix = summon("phoenix");
        phoenix.hurt(dev.damageSources().generic(), 10_000F);
        assertEquals(phoenix.getMaxHealth() * 0.5F, phoenix.getHealth(), 0.01F);
        phoenix.invulnerableTime = 0;
        phoenix.hurt(dev.damageSources().generic(), 10_000F);
        assertFalse(phoenix.isAlive());
    }

    /** Auras: frost slows whoever stands close; divine pressure weighs only on those weaker than its threshold. */
    @Test
    void auraTraits() {
        ServerPlayer dev = Fixture.fresh();
        LotmCreature angel = summon("fallen_angel");
        angel.setNoAi(true);
        Host.run("tick 40");
        assertTrue(dev.hasEffect(MobEffects.DIG_SLOWDOWN));
        angel.discard();
        dev = Fixture.fresh();
        Host.run("/lotm set Dev fool 3");
        angel = summon("fallen_angel");
        angel.setNoAi(true);
        Host.run("tick 40");
        assertFalse(dev.hasEffect(MobEffects.DIG_SLOWDOWN));
        angel.discard();
        LotmCreature dragon = summon("frost_dragon");
        dragon.setNoAi(true);
        Host.run("tick 20");
        assertTrue(dev.getTicksFrozen() > 0);
        dragon.discard();
    }

    /** A lurker hides while nothing is near and shows itself once hurt. */
    @Test
    void lurkTrait() {
        ServerPlayer dev = Fixture.fresh();
        LotmCreature lurker = summon("abyss_lurker");
        lurker.teleportTo(30.5, 64, 0.5);
        Host.run("tick");
        assertTrue(lurker.isInvisible());
        lurker.hurt(dev.damageSources().generic(), 1F);
        Host.run("tick");
        assertFalse(lurker.isInvisible());
    }
}
