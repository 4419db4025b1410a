package dev.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.entity.BossCreature;
import dev.dalnoren.gear.Regalia;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Boss fight, phases and death (J94, J108, J110), and the phase-threshold rules. */
class BossRulesTest {

    @AfterEach
    void tidy() {
        Host.tidy();
    }

    /** Ahab hatched from his spawn egg on the floor next to Dev. */
    static BossCreature ahab(ServerPlayer dev) {
        Fixture.hold(dev, 0, new ItemStack(ModItems.AHAB_SPAWN_EGG.get()));
        Host.run("useon 1 63 0");
        return (BossCreature) dev.level().getEntities((Entity) null, new AABB(dev.blockPosition()).inflate(8),
                e -> e instanceof BossCreature).get(0);
    }

    /** Lowers the boss to the given share of its health with one hit from Dev. */
    private static void hitTo(BossCreature boss, ServerPlayer dev, float ratio) {
        boss.invulnerableTime = 0;
        float dealt = boss.getHealth() - boss.getMaxHealth() * ratio;
        boss.hurt(dev.damageSources().genericKill(), dealt);
    }

    @Test
    void j108_bossFightsWithMovesAndPhases() throws ReflectiveOperationException {
        ServerPlayer dev = Fixture.fresh();
        Host.run("/lotm set Dev tyrant 5");
        BossCreature boss = ahab(dev);
        assertEquals(1, boss.getCurrentPhase());
        Host.run("tick");
        var bar = BossCreature.class.getDeclaredField("bossEvent");
        bar.setAccessible(true);
        assertTrue(((ServerBossEvent) bar.get(boss)).getPlayers().contains(dev), "Dev in range has the boss bar");
        Host.run("tick 200");
        assertTrue(boss.movesFired > 0, "no move fired");
        hitTo(boss, dev, 0.6F);
        assertEquals(2, boss.getCurrentPhase());
        // Dragged far out of its arena, the boss is pulled back home.
        boss.teleportTo(boss.home().getX() + 60.5, 64, boss.home().getZ() + 0.5);
        Host.run("tick 60");
        assertTrue(boss.distanceToSqr(boss.home().getCenter()) < 40 * 40, boss.position().toString());
        boss.discard();
    }

    /** Ahab's thresholds are 0.75, 0.5, 0.25: a ratio at a threshold is past it, one big hit skips phases, healing never goes back. */
    @Test
    void phaseThresholds() {
        ServerPlayer dev = Fixture.fresh();
        BossCreature boss = ahab(dev);
        hitTo(boss, dev, 0.76F);
        assertEquals(1, boss.getCurrentPhase());
        hitTo(boss, dev, 0.75F);
        assertEquals(2, boss.getCurrentPhase());
        hitTo(boss, dev, 0.2F);
        assertEquals(4, boss.getCurrentPhase());
        boss.setHealth(boss.getMaxHealth());
        hitTo(boss, dev, 0.99F);
        assertEquals(4, boss.getCurrentPhase());
        boss.discard();
    }

    @Test
    void j110_j94_claimedBossDropsItsCharacteristicAndRewardsTheFighter() {
        ServerPlayer dev = Fixture.fresh();
        BossCreature boss = ahab(dev);
        boss.setClaim("tyrant", dev.getUUID());
        // One blow fells him: the killing hit counts as Dev's share before the death reads the shares.
        boss.hurt(dev.damageSources().playerAttack(dev), boss.getMaxHealth() * 10);

        Host.run("tick 5");
        assertFalse(boss.isAlive());
        List<ItemStack> drops = dev.level().getEntitiesOfClass(ItemEntity.class, new AABB(boss.blockPosition()).inflate(6))
                .stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().anyMatch(s -> s.is(ModItems.CHARACTERISTIC.get())
                && "tyrant".equals(s.get(ModComponents.SEQUENCE.get()).pathway())), drops.toString());
        assertTrue(drops.stream().anyMatch(s -> s.is(Items.EMERALD)), drops.toString());
        // Dev dealt all the damage, so he gets Ahab's regalia.
        boolean regalia = false;
        for (ItemStack s : dev.getInventory().items) regalia |= Regalia.byItem(s.getItem()) != null;
        assertTrue(regalia);
    }

    /** A boss that dies mid-swing never lands the blow it started. */
    @Test
    void j108_aDeadBossLandsNoSwing() {
        ServerPlayer dev = Fixture.fresh();
        BossCreature boss = ahab(dev);
        float health = dev.getHealth();
        assertTrue(boss.doHurtTarget(dev));
        boss.hurt(dev.damageSources().genericKill(), boss.getMaxHealth() * 10);
        Host.run("tick 30");
        assertEquals(health, dev.getHealth());
    }
}
