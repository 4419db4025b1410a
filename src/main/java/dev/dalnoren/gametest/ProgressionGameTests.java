package dev.dalnoren.gametest;

import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.block.RitualCauldronBlockEntity;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Supplements;
import dev.dalnoren.item.CharacteristicItem;
import dev.dalnoren.item.PotionFormulaItem;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.world.Domains;
import dev.dalnoren.world.LotmDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for the progression work: the Uniqueness flag, Uniqueness theft, Great
 * Old One authorities, and realm domains.
 */
@GameTestHolder("lotm")
@PrefixGameTestTemplate(false)
public final class ProgressionGameTests {

    /**
     * Holds only static game tests, so it is never instantiated.
     */
    private ProgressionGameTests() {}

    /** The Sequence 0 potion takes a Sequence 1 characteristic, and Uniqueness is a flag rather than an item. */
    @GameTest(template = "gametest_arena")
    public static void uniquenessIsAFlag(GameTestHelper h) {
        // Test-relative position; the helper maps it into the arena wherever the structure was
        // placed.
        var pos = new BlockPos(1, 2, 1);
        h.setBlock(pos, ModBlocks.RITUAL_CAULDRON.get());
        // Fails early so a missing block entity is reported as itself, not as a wrong brewing
        // status.
        if (!(h.getBlockEntity(pos) instanceof RitualCauldronBlockEntity be)) {
            h.fail("no cauldron block entity");
            return;
        }
        var fool = PathwayRegistry.get("fool");
        var s0 = fool.sequence(0);
        var c = be.container();
        // Slot layout: 0 formula, 1 main characteristic, 3 upward supplements, 7 water.
        c.setItem(0, PotionFormulaItem.create("fool", 0));
        c.setItem(1, CharacteristicItem.create("fool", 1));
        int slot = 3;
        // Supplements fill from slot 3 and slot 7 is written after them, so this layout holds only
        // while the recipe needs at most four.
        for (var item : Supplements.required(s0)) c.setItem(slot++, new ItemStack(item));
        c.setItem(7, PotionContents.createItemStack(Items.POTION, Potions.WATER));
        h.assertTrue(be.evaluate() == RitualCauldronBlockEntity.Status.BREWING,
                "a Sequence 1 characteristic should brew the True God potion, got " + be.evaluate());
        // a Sequence 2 characteristic is not a main ingredient for this potion
        c.setItem(1, CharacteristicItem.create("fool", 2));
        // Only slot 1 changes from the passing setup, so MISSING_MAIN can only come from the
        // Sequence 2 characteristic.
        h.assertTrue(be.evaluate() == RitualCauldronBlockEntity.Status.MISSING_MAIN,
                "a Sequence 2 characteristic should not");
        // without the Fool's Uniqueness the True God potion refuses, even at Sequence 1
        var player = h.makeMockServerPlayerInLevel();
        var data = BeyonderManager.get(player);
        BeyonderManager.becomeSequence(player, PathwayRegistry.get("fool"), 1, false);
        // Digestion is set to 1.0 so the refusal below is checked against a fully digested
        // Sequence 1, not an undigested one.
        data.setDigestion(1.0f);
        // A refused drink must also leave the Sequence at 1.
        h.assertTrue(BeyonderManager.drinkPotion(player, "fool", 0) == BeyonderManager.DrinkResult.REJECTED
                        && data.sequence() == 1,
                "without the Fool Uniqueness the True God potion is refused");
        // a Uniqueness item still exists, but its only effect is to become the flag
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                CharacteristicItem.createUniqueness("fool"));
        // Uses the stack directly, so the flag and the emptied hand come from the item's own use
        // behaviour.
        player.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND)
                .use(h.getLevel(), player, net.minecraft.world.InteractionHand.MAIN_HAND);
        h.assertTrue(data.hasUniqueness("fool") && player.getMainHandItem().isEmpty(),
                "a legacy Uniqueness item becomes the flag");
        h.succeed();
    }

    /** A kill takes one Uniqueness at most, and a weak killer takes none. */
    @GameTest(template = "gametest_arena")
    public static void uniquenessTheft(GameTestHelper h) {
        var victim = h.makeMockServerPlayerInLevel();
        var killer = h.makeMockServerPlayerInLevel();
        var weak = h.makeMockServerPlayerInLevel();
        var v = BeyonderManager.get(victim);
        var k = BeyonderManager.get(killer);
        // The victim holds two Uniquenesses, its own pathway's and another's, so one theft can
        // show both the order and the limit of one.
        BeyonderManager.becomeSequence(victim, PathwayRegistry.get("fool"), 0, false);
        v.grantUniqueness("fool");
        v.grantUniqueness("door");
        BeyonderManager.becomeSequence(weak, PathwayRegistry.get("sun"), 5, false);
        BeyonderManager.becomeSequence(killer, PathwayRegistry.get("sun"), 2, false);
        // a Sequence 5 killer does not take a Sequence 0 Uniqueness
        BeyonderManager.stealUniqueness(victim, weak, false);
        h.assertTrue(v.hasUniqueness("fool") && !BeyonderManager.get(weak).hasUniqueness("fool"),
                "a Sequence 5 killer takes nothing");
        // only one, and the victim's own Uniqueness goes first
        BeyonderManager.stealUniqueness(victim, killer, false);
        h.assertTrue(!v.hasUniqueness("fool") && k.hasUniqueness("fool"),
                "the victim's own Uniqueness goes to the killer first");
        h.assertTrue(v.sequence() == 1,
                "a used Uniqueness drops the True God to Sequence 1, got " + v.sequence());
        h.assertTrue(v.hasUniqueness("door"), "only one Uniqueness is taken per kill");
        // the cooldown blocks an immediate second loss
        BeyonderManager.stealUniqueness(victim, killer, false);
        h.assertTrue(v.hasUniqueness("door"), "a second loss inside the cooldown is blocked");
        h.succeed();
    }

    /** A Sequence 0 becomes its group's Great Old One and gains that group's authorities only. */
    @GameTest(template = "gametest_arena")
    public static void greatOldOneAuthorities(GameTestHelper h) {
        var player = h.makeMockServerPlayerInLevel();
        var data = BeyonderManager.get(player);
        BeyonderManager.becomeSequence(player, PathwayRegistry.get("wheel_of_fortune"), 0, false);
        // An empty string means no Great Old One, as checked after the drop to Sequence 1.
        h.assertTrue(data.greatOldOne().equals("key_of_light"),
                "Wheel of Fortune Sequence 0 should be the Key of Light, got '" + data.greatOldOne() + "'");
        var authorities = AbilityRegistry.authorities("key_of_light");
        // The non-empty check stops containsAll passing on an empty list.
        h.assertTrue(!authorities.isEmpty() && AbilityRegistry.castable(data).containsAll(authorities),
                "Key of Light authorities should be castable");
        // another group's authorities stay locked
        h.assertTrue(AbilityRegistry.castable(data).stream()
                        .noneMatch(a -> AbilityRegistry.authorities("lord_of_mysteries").contains(a)),
                "other groups' authorities stay locked");
        // every group has at least two
        for (String group : PathwayRegistry.groupNames().keySet()) {
            // At least two per group, so a group with one or none fails the test.
            h.assertTrue(AbilityRegistry.authorities(group).size() >= 2,
                    group + " should have at least two authorities");
        }
        // dropping below Sequence 0 loses both the title and its authorities
        BeyonderManager.becomeSequence(player, PathwayRegistry.get("wheel_of_fortune"), 1, false);
        h.assertTrue(data.greatOldOne().isEmpty()
                        && AbilityRegistry.castable(data).stream().noneMatch(authorities::contains),
                "dropping below Sequence 0 loses the title and its authorities");
        h.succeed();
    }

    /** Realm rules decide who may enter a sealed or locked realm, and who is sheltered in the Astral Plane. */
    @GameTest(template = "gametest_arena")
    public static void realms(GameTestHelper h) {
        var lord = h.makeMockServerPlayerInLevel();
        var guest = h.makeMockServerPlayerInLevel();
        var server = h.getLevel().getServer();
        // The lord is the source entity so @s in the command picks the lord; output is muted to
        // keep test logs clean.
        var src = server.createCommandSourceStack().withEntity(lord).withSuppressedOutput();
        // the Lord of Mysteries rules the Spirit World and the Gray Fog, not the Astral Plane
        server.getCommands().performPrefixedCommand(src, "lotm greatoldone @s lord_of_mysteries");
        h.assertTrue(Domains.controls(lord, Domains.Realm.SPIRIT)
                        && Domains.controls(lord, Domains.Realm.FOG)
                        && !Domains.controls(lord, Domains.Realm.ASTRAL),
                "the Lord of Mysteries rules the Spirit World and the Gray Fog only");
        // This realm state is shared by the whole server, so the old flags are saved and put back
        // in the finally block whatever an assert does.
        var state = Domains.State.get(server);
        boolean spirit = state.spiritSealed, fog = state.fogLocked;
        try {
            state.spiritSealed = true;
            state.fogLocked = true;
            // bars apply to those with no authority
            h.assertFalse(Domains.mayEnter(guest, LotmDimensions.SPIRIT),
                    "a sealed Spirit World bars others");
            h.assertTrue(Domains.mayEnter(lord, LotmDimensions.SPIRIT),
                    "its Lord still enters");
            h.assertFalse(Domains.mayEnter(guest, LotmDimensions.GRAY_FOG),
                    "a locked fog bars the uninvited");
            // Guests are stored by UUID.
            state.fogGuests.add(guest.getUUID());
            h.assertTrue(Domains.mayEnter(guest, LotmDimensions.GRAY_FOG), "an invited guest enters");
            // Neither flag touches the Astral Plane.
            h.assertTrue(Domains.mayEnter(guest, LotmDimensions.ASTRAL),
                    "other realms are untouched");
            // an Astral blessing shelters a guest
            BeyonderManager.becomeSequence(guest, PathwayRegistry.get("sun"), 6, false);
            h.assertFalse(Domains.astralBlessed(guest), "no shelter by default");
            state.astralBlessed.add(guest.getUUID());
            h.assertTrue(Domains.astralBlessed(guest), "a blessed guest is sheltered");
        } finally {
            // Restores exactly what this test changed, including the guest entries, so later tests
            // see the realms as before.
            state.spiritSealed = spirit;
            state.fogLocked = fog;
            state.fogGuests.remove(guest.getUUID());
            state.astralBlessed.remove(guest.getUUID());
        }
        h.succeed();
    }
}
