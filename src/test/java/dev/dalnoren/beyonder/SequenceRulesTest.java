/*
 * Tests the sequence ladder through BeyonderManager.drinkPotion and tryCast, the rite needs that
 * AdvancementRite reads from a formula's text, and the refusals a cast payload can meet. Most
 * drinks call drinkPotion directly to read the DrinkResult; a few use the potion item with "use"
 * and ticks to cover the item path too. It borrows data(), send(), capture() and text() from
 * BeyonderLifeJobsTest. ward() places or clears ritual candles two blocks from Dev on each side.
 */
package dev.dalnoren.beyonder;

import static dev.dalnoren.beyonder.BeyonderLifeJobsTest.capture;
import static dev.dalnoren.beyonder.BeyonderLifeJobsTest.data;
import static dev.dalnoren.beyonder.BeyonderLifeJobsTest.send;
import static dev.dalnoren.beyonder.BeyonderLifeJobsTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.beyonder.BeyonderManager.DrinkResult;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.gear.ModGear;
import dev.dalnoren.item.BeyonderPotionItem;
import dev.dalnoren.mysticism.AdvancementRite;
import dev.dalnoren.mysticism.AdvancementRite.Need;
import dev.dalnoren.network.ActionPayload;
import dev.dalnoren.registry.ModBlocks;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The sequence ladder and its potions, the rite that gates a step, and the checks a cast passes. */
class SequenceRulesTest {

    /**
     * Skips the item entirely and returns the outcome enum, so a test can assert exactly which
     * branch was taken.
     */
    static DrinkResult drink(String pathway, int rank) {
        return BeyonderManager.drinkPotion(Host.dev(), pathway, rank);
    }

    /** Four ritual candles around Dev, or (with false) the floor's air back. */
    static void ward(boolean on) {
        ServerLevel level = Host.dev().serverLevel();
        BlockPos feet = Host.dev().blockPosition();
        for (BlockPos p : List.of(feet.east(2), feet.west(2), feet.north(2), feet.south(2))) {
            // Flag 3 updates neighbours and sends the change to clients, so the candles take
            // effect at once.
            level.setBlock(p, on ? ModBlocks.RITUAL_CANDLE.get().defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void potionLadderAdvancesSwitchesAndRefuses() {
        Host.reset();
        // A non-Beyonder survives only Sequence 9; a Beyonder gains nothing from a weaker or equal potion.
        assertEquals(DrinkResult.BECAME_BEYONDER, drink("fool", 9));
        // A second fool 9 is equal to the sequence held and is rejected.
        assertEquals(DrinkResult.REJECTED, drink("fool", 9));
        // Digestion is filled so the next step up is allowed.
        Host.run("/lotm digest Dev 1");
        assertEquals(DrinkResult.ADVANCED, drink("fool", 8));
        assertEquals(8, data().sequence());
        // The advance resets digestion to zero for the new sequence.
        assertEquals(0F, data().digestion());
        assertTrue(data().lossOfControl() > 0F, "an advance strains the mind");

        // A neighbouring pathway at the switch sequence (5) takes over inside a warded circle.
        Host.run("/lotm set Dev fool 6", "/lotm digest Dev 1");
        // The try-finally clears the candles even if the switch fails, so later tests stand on an
        // empty floor.
        ward(true);
        try {
            assertEquals(DrinkResult.SWITCHED, drink("error", 5));
        } finally {
            ward(false);
        }
        assertEquals("error", data().pathwayId());
        assertEquals(5, data().sequence());

        // Another group's potion one step up is incompatible: control is lost.
        Host.reset();
        Host.run("/lotm set Dev fool 6", "/lotm digest Dev 1");
        // Sun belongs to another group, so drinking its Sequence 5 at fool 6 kills Dev.
        assertEquals(DrinkResult.LOST_CONTROL, drink("sun", 5));
        assertFalse(Host.dev().isAlive());
    }

    @Test
    void sequenceZeroNeedsUniquenessAndAbsorbingNeedsACatalyst() {
        Host.reset();
        Host.run("/lotm set Dev fool 1", "/lotm digest Dev 1");
        // The assertion runs inside capture so the refusal message is caught with it.
        String said = capture(() -> assertEquals(DrinkResult.REJECTED, drink("fool", 0)));
        assertTrue(said.contains(text("message.lotm.needs_uniqueness", PathwayRegistry.get("fool").displayName())), said);

        // Dev holds fool 0 and is granted error's uniqueness; the only thing still missing is the
        // catalyst.
        Host.run("/lotm set Dev fool 0", "/lotm uniqueness grant Dev error");
        assertEquals(DrinkResult.REJECTED, drink("error", 0), "no polished voidglass to absorb with");
        assertTrue(data().extraPathways().isEmpty());
        Host.dev().getInventory().add(new ItemStack(ModGear.POLISHED_VOIDGLASS.get()));
        assertEquals(DrinkResult.ADVANCED, drink("error", 0));
        assertEquals(List.of("error"), List.copyOf(data().extraPathways()));
        // A successful absorption uses up the voidglass.
        assertFalse(Host.dev().getInventory().contains(new ItemStack(ModGear.POLISHED_VOIDGLASS.get())));
        assertEquals(35F, data().lossOfControl(), 0.01F, "absorption strain");
        // A pathway of another group cannot be absorbed, and the catalyst is kept.
        Host.run("/lotm uniqueness grant Dev sun");
        Host.dev().getInventory().add(new ItemStack(ModGear.POLISHED_VOIDGLASS.get()));
        // Sun's uniqueness is granted, yet it is refused because it is of another group.
        assertEquals(DrinkResult.REJECTED, drink("sun", 0));
        assertFalse(data().hasPathway("sun"));
        // Only the one voidglass just added is present, showing the refusal spent none.
        assertEquals(1, Host.dev().getInventory().countItem(ModGear.POLISHED_VOIDGLASS.get()));
    }

    /** At Sequence 0 the potion of another pathway's Sequence 0 reaches drinkPotion and is absorbed. */
    @Test
    void drinkingAnotherPathwaysSequenceZeroAtSequenceZeroAbsorbsIt() {
        Host.reset();
        // The error 0 potion is given and the voidglass added, then the item is used and ticked
        // through the normal drink path.
        Host.run("/lotm set Dev fool 0", "/lotm uniqueness grant Dev error", "/lotm give potion error 0");
        Host.dev().getInventory().add(new ItemStack(ModGear.POLISHED_VOIDGLASS.get()));
        Host.run("hold 0", "use", "tick 48");
        assertEquals(List.of("error"), List.copyOf(data().extraPathways()));
    }

    /** becomeSequence keeps absorbed pathways at Sequence 0; resetActs does not drop them. */
    @Test
    void becomingSequenceZeroAgainKeepsAbsorbedPathways() {
        Host.reset();
        // No-risk mode is on only for this drink, and the finally turns it off so no later test
        // inherits it.
        Host.run("/lotm set Dev fool 0", "/lotm norisk Dev true");
        try {
            assertEquals(DrinkResult.ADVANCED, drink("error", 0));
        } finally {
            Host.run("/lotm norisk Dev false");
        }
        // Setting fool 0 again must not clear the absorbed pathway.
        Host.run("/lotm set Dev fool 0");
        assertEquals(List.of("error"), List.copyOf(data().extraPathways()));
        assertTrue(data().hasPathway("error"));
        // Going to any sequence other than 0 drops the extra pathways.
        Host.run("/lotm set Dev fool 1");
        assertTrue(data().extraPathways().isEmpty(), "only Sequence 0 holds other pathways");
    }

    /** A lethal drink spends the held potion instead of leaving it whole for the death loot. */
    @Test
    void aLethalDrinkLeavesNoPotionInTheDeathLoot() {
        Host.reset();
        // A non-Beyonder drinking a Sequence 7 potion dies of it.
        Host.run("/lotm give potion fool 7", "hold 0", "use", "tick 48");
        ServerPlayer dev = Host.dev();
        assertFalse(dev.isAlive());
        // Only potion items count as a failure; other loot around the body is ignored.
        List<ItemEntity> potions = dev.level().getEntitiesOfClass(ItemEntity.class, new AABB(dev.blockPosition()).inflate(8),
                e -> e.getItem().getItem() instanceof BeyonderPotionItem);
        assertTrue(potions.isEmpty(), "dropped: " + potions);
    }

    @Test
    void riteDetectsTheNeedsItsTextNames() {
        // At rank 5 the mermaid line names both the sea and witnesses.
        assertEquals(EnumSet.of(Need.SEA, Need.WITNESSES),
                AdvancementRite.detect(List.of("Drink the potion amidst the singing of mermaids."), 5));
        // A ceremony, or any demigod rank, adds the warded circle; only the two first needs by priority are kept.
        assertEquals(EnumSet.of(Need.STORM, Need.NIGHT, Need.CIRCLE),
                AdvancementRite.detect(List.of("At the altar, at night, in a storm,", "with blood."), 6));
        // Anchors are named, and at rank 2 the circle is added as well.
        assertEquals(EnumSet.of(Need.ANCHORS, Need.CIRCLE), AdvancementRite.detect(List.of("With anchors."), 2));
        assertEquals(EnumSet.of(Need.CIRCLE), AdvancementRite.detect(List.of("Drink it."), 7));
        // An empty list of lines yields no needs at all.
        assertEquals(EnumSet.noneOf(Need.class), AdvancementRite.detect(List.of(), 3));
    }

    @Test
    void riteBlocksAStepUntilItsNeedsAreMet() {
        Host.reset();
        // Dev is fool 6, fully digested, and holds the fool 5 potion without meeting any of its
        // rite needs.
        Host.run("/lotm set Dev fool 6", "/lotm digest Dev 1", "/lotm give potion fool 5", "hold 0", "use");
        String said = Host.run("tick 48");
        assertEquals(6, data().sequence());
        assertEquals(1, Host.dev().getMainHandItem().getCount(), "a refused potion is kept whole");
        assertTrue(said.contains(text("message.lotm.ritual_blocked")), said);
        assertTrue(said.contains(text("message.lotm.rite.sea")) && said.contains(text("message.lotm.rite.witnesses")), said);
        var fool5 = PathwayRegistry.get("fool").sequence(5);
        // The offering is missing too, though only the sea and witnesses are checked in the
        // printed message.
        assertEquals(EnumSet.of(Need.SEA, Need.WITNESSES, Need.OFFERING), AdvancementRite.missing(Host.dev(), fool5));

        // Two villagers watch, Dev stands in water and holds the tidepearl: the step goes through.
        ServerPlayer dev = Host.dev();
        BlockPos feet = dev.blockPosition();
        // Two villagers are placed three and four blocks east of Dev.
        for (int i = 0; i < 2; i++) {
            Villager v = EntityType.VILLAGER.create(dev.level());
            v.moveTo(feet.getX() + 3 + i, feet.getY(), feet.getZ(), 0, 0);
            dev.level().addFreshEntity(v);
        }
        dev.getInventory().add(new ItemStack(ModGear.TIDEPEARL.get()));
        // Water at Dev's own block counts as the sea; the finally puts air back even if the step
        // fails.
        dev.level().setBlock(feet, Blocks.WATER.defaultBlockState(), 3);
        try {
            assertEquals(EnumSet.noneOf(Need.class), AdvancementRite.missing(dev, fool5));
            // Uses the same potion that was refused and kept in hand.
            Host.run("use", "tick 48");
        } finally {
            dev.level().setBlock(feet, Blocks.AIR.defaultBlockState(), 3);
        }
        assertEquals(5, data().sequence());
        assertFalse(dev.getInventory().contains(new ItemStack(ModGear.TIDEPEARL.get())), "the offering is spent");
    }

    /** A rite naming anchors asks for as many as its target sequence needs: one is too few for Sequence 0. */
    @Test
    void riteAsksForTheAnchorsOfItsTargetSequence() {
        Host.reset();
        Host.run("/lotm set Dev fool 1");
        // Starting from no anchors, one is too few for Sequence 0.
        data().addAnchor(java.util.UUID.randomUUID());
        var fool0 = PathwayRegistry.get("fool").sequence(0);
        assertTrue(AdvancementRite.missing(Host.dev(), fool0).contains(Need.ANCHORS));
        data().addAnchor(java.util.UUID.randomUUID());
        // With three anchors the need is met; two are not tried.
        data().addAnchor(java.util.UUID.randomUUID());
        assertFalse(AdvancementRite.missing(Host.dev(), fool0).contains(Need.ANCHORS));
    }

    @Test
    void aCastPaysItsCostAndCooldownAndIsRefusedWithoutThem() {
        Host.reset();
        String said = send(new ActionPayload(ActionPayload.CAST_SLOT, "0"));
        // A non-Beyonder is refused before any slot is read.
        assertTrue(said.contains(text("message.lotm.not_beyonder")), said);
        Host.run("/lotm set Dev fool 9");
        said = send(new ActionPayload(ActionPayload.CAST_SLOT, "4"));
        // The slot is sent as zero-based "4" but reported as slot 5.
        assertTrue(said.contains(text("message.lotm.empty_slot", 5)), said);

        // Too little spirituality: nothing is spent and no cooldown starts.
        data().setSpirituality(5F);
        // Slot 1 holds divination, costing 8, more than the 5 held.
        said = send(new ActionPayload(ActionPayload.CAST_SLOT, "1"));
        assertTrue(said.contains(text("message.lotm.no_spirituality")), said);
        assertEquals(5F, data().spirituality());
        assertEquals(0L, data().cooldownEnd("fool:divination"));

        // Casting near empty pays and backlashes the mind; the cooldown then refuses a second cast.
        data().setSpirituality(15F);
        send(new ActionPayload(ActionPayload.CAST_SLOT, "1"));
        // 15 minus the cost of 8 leaves 7.
        assertEquals(7F, data().spirituality(), 0.01F);
        assertTrue(data().lossOfControl() > 0F, "exhaustion backlash");
        send(new ActionPayload(ActionPayload.CAST_SLOT, "1"));
        // The cooldown refuses the second cast, so spirituality stays at 7.
        assertEquals(7F, data().spirituality(), 0.01F);

        // Silence stops a cast but never keeps a toggle from switching off.
        Host.run("/lotm refill Dev");
        send(new ActionPayload(ActionPayload.CAST_SLOT, "0"));
        assertTrue(data().isToggled("fool:spirit_vision"));
        float left = data().spirituality();
        // Silence lasts 200 ticks from now, at strength 1.
        data().setStatus("silence", Host.dev().level().getGameTime() + 200, 1F);
        said = send(new ActionPayload(ActionPayload.CAST_SLOT, "1"));
        assertTrue(said.contains(text("message.lotm.silenced")), said);
        assertEquals(left, data().spirituality());
        // Slot 0 holds the Spirit Vision toggle that was switched on before the silence.
        send(new ActionPayload(ActionPayload.CAST_SLOT, "0"));
        assertFalse(data().isToggled("fool:spirit_vision"));
    }

    @Test
    void chargesAllowBackToBackCastsUpToTheirCount() {
        Host.reset();
        Host.run("/lotm set Dev door 5");
        ServerPlayer dev = Host.dev();
        float full = data().spirituality();
        // Each blink costs 6; two charges pay 12 and the third cast is refused until a charge
        // returns.
        for (int i = 0; i < 3; i++) BeyonderManager.tryCast(dev, "door:blink");
        assertEquals(full - 12F, data().spirituality(), 0.01F, "two charges cast, the third waits");
    }

    @Test
    void anAuthorityCostsOriginDust() {
        Host.reset();
        // Makes Dev a Great Old One, which gives access to the lord_of_mysteries authorities.
        Host.run("/lotm greatoldone Dev lord_of_mysteries");
        ServerPlayer dev = Host.dev();
        Ability authority = AbilityRegistry.authorities("lord_of_mysteries").stream()
                .filter(a -> a.id().endsWith("gray_fog_sovereign")).findFirst().orElseThrow();
        float full = data().spirituality();
        BeyonderManager.tryCast(dev, authority.id());
        assertEquals(full, data().spirituality(), "refused without origin dust");
        // Two dust are given; one cast spends one and leaves one.
        dev.getInventory().add(new ItemStack(ModGear.ORIGIN_DUST.get(), 2));
        BeyonderManager.tryCast(dev, authority.id());
        assertTrue(data().spirituality() < full);
        assertEquals(1, dev.getInventory().countItem(ModGear.ORIGIN_DUST.get()));
    }
}
