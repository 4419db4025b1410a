package dev.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.gear.Artifacts;
import dev.dalnoren.gear.ModGear;
import dev.dalnoren.item.SealedArtifactItem;
import dev.dalnoren.registry.ModComponents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Sealed and worn artifacts and the containment case (J90, J91, J96), and what their stacks keep. */
class ArtifactRulesTest {

    @AfterEach
    void tidy() {
        Host.tidy();
    }

    private static ItemStack unsealed(String id) {
        ItemStack s = SealedArtifactItem.create(id);
        s.set(ModGear.UNSEALED.get(), true);
        return s;
    }

    @Test
    void j90_sealedArtifactUnsealsInAWardAndActivates() {
        ServerPlayer dev = Fixture.fresh();
        Host.run("/lotm set Dev door 3", "/lotm give artifact master_key");
        ItemStack key = dev.getInventory().getItem(0);
        // Outside a ward the artifact stays sealed.
        Host.run("use");
        assertFalse(Artifacts.unsealed(key));
        Fixture.ward(dev);
        dev.getInventory().setItem(1, new ItemStack(ModGear.FOGSALT_CIRCLE.get()));
        Host.run("use");
        assertTrue(Artifacts.unsealed(dev.getMainHandItem()));
        assertEquals(16, dev.getMainHandItem().get(ModGear.CHARGES.get()));
        // Inside the ward a sneaking use maintains: a full artifact is resealed.
        Host.run("key sneak down", "use", "key sneak up");
        assertFalse(Artifacts.unsealed(dev.getMainHandItem()));
        // Unsealed again and used outside the ward, it fires its written ability, spends a charge and cools down.
        dev.getMainHandItem().set(ModGear.UNSEALED.get(), true);
        Fixture.unward(dev);
        String out = Host.run("use");
        assertTrue(out.contains("CONSUME"), out);
        assertEquals(15, dev.getMainHandItem().get(ModGear.CHARGES.get()));
        assertTrue(dev.getPersistentData().getLong("lotm_art_master_key") > dev.level().getGameTime());
        Host.run("use");
        assertEquals(15, dev.getMainHandItem().get(ModGear.CHARGES.get()));
        // With no written ability the lamp's third wish backfires, and the hunger feeds on the prey in sight.
        ItemStack lamp = unsealed("magic_wishing_lamp");
        lamp.set(ModComponents.ARTIFACT_USES.get(), 2);
        Fixture.hold(dev, 2, lamp);
        Host.run("use");
        assertTrue(dev.hasEffect(MobEffects.WITHER), "the third wish backfires");
        Zombie prey = EntityType.ZOMBIE.create(dev.level());
        prey.moveTo(dev.getX(), dev.getY(), dev.getZ() + 2, 0, 0);
        dev.level().addFreshEntity(prey);
        Host.run("look " + prey.getX() + " " + (prey.getY() + 1) + " " + prey.getZ());
        Fixture.hold(dev, 3, unsealed("creeping_hunger"));
        Host.run("use");
        assertTrue(prey.getHealth() < prey.getMaxHealth());
        assertEquals(dev.level().getGameTime(), dev.getPersistentData().getLong("lotm_hunger_fed"), "the hunger fed");
    }

    @Test
    void j91_wornArtifactIsWornActivatedByKeyAndTakenOff() {
        ServerPlayer dev = Fixture.fresh();
        dev.getInventory().setItem(0, unsealed("thorned_crown"));
        Host.run("use");
        BeyonderData d = BeyonderManager.get(dev);
        assertTrue(dev.getMainHandItem().isEmpty());
        assertTrue(d.worn(0).startsWith("thorned_crown:10"), d.worn(0));
        Host.run("key worn_artifact_1");
        assertEquals(9, Artifacts.wornCharges(d, 0));
        Host.run("key sneak down", "key escape", "key worn_artifact_1", "key sneak up");
        assertEquals("", d.worn(0));
        ItemStack back = dev.getInventory().getItem(0);
        assertEquals("thorned_crown", back.get(ModComponents.ARTIFACT.get()));
        assertEquals(9, back.get(ModGear.CHARGES.get()));
    }

    @Test
    void j96_containmentCaseStoresAndRetrievesAnArtifact() {
        ServerPlayer dev = Fixture.fresh();
        ItemStack art = unsealed("lucky_coin");
        art.set(ModGear.CHARGES.get(), 5);
        // The swap-hands key puts the artifact in the other hand.
        dev.getInventory().setItem(0, art);
        dev.getInventory().setItem(1, new ItemStack(ModGear.CONTAINMENT_CASE.get()));
        Host.run("key swapOffhand", "hold 1", "use");
        assertTrue(dev.getOffhandItem().isEmpty());
        Host.run("use");
        ItemStack out = dev.getOffhandItem();
        assertEquals("lucky_coin", out.get(ModComponents.ARTIFACT.get()));
        assertEquals(5, out.get(ModGear.CHARGES.get()));
        assertTrue(Artifacts.unsealed(out));
        // With the case empty and nothing artifact-like in the other hand, nothing is stored.
        dev.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        Host.run("use");
        assertFalse(dev.getMainHandItem().has(ModGear.CONTAINED.get()));
    }

    /** The case keeps the wish count and the underworld seal through a store and retrieve. */
    @Test
    void containmentCaseKeepsUsesAndUnderworldSeal() {
        ServerPlayer dev = Fixture.fresh();
        ItemStack art = unsealed("magic_wishing_lamp");
        art.set(ModComponents.ARTIFACT_USES.get(), 2);
        art.set(ModGear.UNDERWORLD_SEALED.get(), true);
        dev.getInventory().setItem(0, new ItemStack(ModGear.CONTAINMENT_CASE.get()));
        dev.setItemInHand(InteractionHand.OFF_HAND, art);
        Host.run("use", "use");
        assertEquals(2, dev.getOffhandItem().get(ModComponents.ARTIFACT_USES.get()));
        assertTrue(Artifacts.underworldSealed(dev.getOffhandItem()));
    }

    /**
     * A worn artifact keeps its wish count and underworld seal when it fires from its slot (the worn stack
     * goes to the power and is written back) and when it is taken off.
     */
    @Test
    void wornArtifactKeepsUsesAndUnderworldSealThroughActivateAndTakeOff() {
        ServerPlayer dev = Fixture.fresh();
        ItemStack crown = unsealed("thorned_crown");
        crown.set(ModComponents.ARTIFACT_USES.get(), 2);
        crown.set(ModGear.UNDERWORLD_SEALED.get(), true);
        dev.getInventory().setItem(0, crown);
        Host.run("use", "key worn_artifact_1");
        BeyonderData d = BeyonderManager.get(dev);
        assertEquals("thorned_crown:9:2:1", d.worn(0));
        Host.run("key sneak down", "key escape", "key worn_artifact_1", "key sneak up");
        ItemStack back = dev.getInventory().getItem(0);
        assertEquals(2, back.get(ModComponents.ARTIFACT_USES.get()));
        assertTrue(Artifacts.underworldSealed(back));
    }

    /** Worn artifacts refuse to fire inside a ward, when drained, and while cooling down. */
    @Test
    void wornActivationRefusals() {
        ServerPlayer dev = Fixture.fresh();
        BeyonderData d = BeyonderManager.get(dev);
        d.setWorn(0, "thorned_crown:0:0:0");
        Host.run("key worn_artifact_1");
        assertEquals(0, Artifacts.wornCharges(d, 0));
        d.setWorn(0, "thorned_crown:3:0:0");
        Fixture.ward(dev);
        Host.run("key worn_artifact_1");
        assertEquals(3, Artifacts.wornCharges(d, 0));
        Fixture.unward(dev);
        Host.run("key worn_artifact_1", "key worn_artifact_1");
        assertEquals(2, Artifacts.wornCharges(d, 0));
    }
}
