/*
 * Checks what ingredients are and how they are won. It covers mapping supplement names to vanilla
 * items, choosing an icon from an ingredient's name, and drop rolls gated by the killer's
 * sequence. A pity counter per ingredient is kept under PITY_TAG in the player's persistent data.
 * One test checks how long a gear drink's shelter lasts. It borrows data() and itemsAround from
 * BeyonderLifeJobsTest. Tests that touch registries or the player reset the host first; the icon
 * test needs neither.
 */
package dev.dalnoren.beyonder;

import static dev.dalnoren.beyonder.BeyonderLifeJobsTest.data;
import static dev.dalnoren.beyonder.BeyonderLifeJobsTest.itemsAround;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.data.IngredientDrops;
import dev.dalnoren.data.IngredientInfo;
import dev.dalnoren.data.IngredientInfo.Icon;
import dev.dalnoren.data.IngredientSources;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Supplements;
import dev.dalnoren.entity.creature.LotmCreature;
import dev.dalnoren.gear.ModGear;
import dev.dalnoren.item.MysticalIngredientItem;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** What ingredients are, where they come from, and what supplements and tinctures stand for. */
class IngredientRulesTest {

    static String supplement(String name, int rank) {
        // Returns only the path of the item's registry key, such as "fern". A name that maps to no
        // item is tested through itemFor directly instead.
        return BuiltInRegistries.ITEM.getKey(Supplements.itemFor(name, rank)).getPath();
    }

    /** "rosemary", "sapling", "sapphire" and "soil" are matched whole, not taken by the earlier "rose", "sap" and "oil". */
    @Test
    void supplementsMatchWholeWordsBeforeTheirPrefixes() {
        // Boots the world: the supplements are items of its registry.
        Host.reset();
        assertEquals("fern", supplement("Rosemary", 7));
        assertEquals("stick", supplement("Willow Sapling", 7));
        assertEquals("lapis_lazuli", supplement("Star Sapphire", 7));
        assertEquals("dirt", supplement("Grave Soil", 7));
        // The short words themselves still match.
        assertEquals("rose_bush", supplement("Rose", 7));
        assertEquals("honey_bottle", supplement("Maple Sap", 7));
        assertEquals("honey_bottle", supplement("Castor Oil", 7));
        // Water takes no slot; an unknown name falls back by tier.
        assertNull(Supplements.itemFor("Purified Water", 7));
        // A name matching nothing falls back by tier: rank 7 gives an amethyst shard, rank 2 an
        // echo shard.
        assertEquals("amethyst_shard", supplement("Qwzx", 7));
        assertEquals("echo_shard", supplement("Qwzx", 2));
        // The fool's Sequence 9 formula asks for one supplement, fern, the item that rosemary maps
        // to.
        assertEquals(List.of("fern"), Supplements.required(PathwayRegistry.get("fool").sequence(9)).stream()
                .map(i -> BuiltInRegistries.ITEM.getKey(i).getPath()).toList());
    }

    /** "heartwood" is not taken by "heart". */
    @Test
    void ingredientIconsFollowTheirNames() {
        assertEquals(Icon.PLANT, IngredientInfo.iconFor("x", "Ancient Heartwood"));
        assertEquals(Icon.HEART, IngredientInfo.iconFor("x", "Dragon Heart"));
        assertEquals(Icon.BLOOD, IngredientInfo.iconFor("x", "Eye Blood"), "the first group named wins");
        // A "characteristic" kind takes its icon from the kind, not from the name, even though
        // "Heart" alone would give HEART.
        assertEquals(Icon.CHARACTERISTIC, IngredientInfo.iconFor("characteristic", "Heart"));
        assertEquals(Icon.GENERIC, IngredientInfo.iconFor("x", "Qwzx"));
    }

    @Test
    void dropsAreGatedByTheKillersSequenceAndMissesBuildPity() {
        Host.reset();
        ServerPlayer dev = Host.dev();
        // Cleared so earlier misses cannot bring a guaranteed drop forward.
        dev.getPersistentData().remove(IngredientDrops.PITY_TAG);
        IngredientInfo crystal = PathwayRegistry.ingredient("fool_crystal"); // rank 8
        // A fixed seed keeps the roll sequence the same on every run.
        RandomSource rnd = RandomSource.create(1L);
        // Even at chance 1 the roll fails while Dev is no Beyonder.
        assertFalse(IngredientDrops.roll(dev, crystal, 1F, rnd, true), "a non-Beyonder is two ranks short");
        Host.run("/lotm set Dev fool 9");
        // At fool 9 Dev is one rank short of the rank-8 crystal, and the roll at chance 1
        // succeeds.
        assertTrue(IngredientDrops.roll(dev, crystal, 1F, rnd, true));
        // A roll with no killer never drops.
        assertFalse(IngredientDrops.roll(null, crystal, 1F, rnd, true));

        int pity = IngredientSources.pity();
        // At chance 0 only pity can produce a drop. With a pity count of 10, for example, misses 1
        // to 9 fail and the 10th roll is forced to hit.
        for (int i = 1; i < pity; i++) assertFalse(IngredientDrops.roll(dev, crystal, 0F, rnd, true), "miss " + i);
        assertTrue(IngredientDrops.roll(dev, crystal, 0F, rnd, true), "the pity count guarantees a drop");
        assertFalse(IngredientDrops.roll(dev, crystal, 0F, rnd, true), "and starts again");
        // With the last argument false, misses are not counted, so even pity rolls at chance 0 all
        // fail.
        for (int i = 0; i < pity; i++) assertFalse(IngredientDrops.roll(dev, crystal, 0F, rnd, false), "vanilla rolls build no pity");
        // A hit clears the misses counted so far.
        assertTrue(IngredientDrops.roll(dev, crystal, 1F, rnd, true));
        assertFalse(dev.getPersistentData().getCompound(IngredientDrops.PITY_TAG).contains("fool_crystal"));
    }

    @Test
    void aCreatureKilledAtTheEndOfItsPityDropsEveryIngredient() {
        Host.reset();
        Host.run("/lotm set Dev fool 9", "/lotm summon creature plague_rat");
        ServerPlayer dev = Host.dev();
        LotmCreature rat = dev.level().getEntitiesOfClass(LotmCreature.class, new AABB(dev.blockPosition()).inflate(16))
                .get(0);
        List<String> drops = CreatureCatalog.get("plague_rat").drops().stream().map(CreatureCatalog.Drop::ingredient).toList();
        CompoundTag pity = new CompoundTag();
        // Each of the rat's ingredients is one miss short of its pity count, so the killing roll
        // forces every one to drop.
        for (String id : drops) pity.putInt(id, IngredientSources.pity() - 1);
        dev.getPersistentData().put(IngredientDrops.PITY_TAG, pity);
        rat.setHealth(1F);
        Host.run("attack " + rat.getId());
        assertFalse(rat.isAlive());
        List<String> dropped = itemsAround(rat).stream().map(e -> MysticalIngredientItem.info(e.getItem()))
                .filter(Objects::nonNull).map(IngredientInfo::id).sorted().toList();
        // The sorted lists must match exactly: every listed ingredient dropped once, and nothing
        // else.
        assertEquals(drops.stream().sorted().toList(), dropped);
        // Each forced drop cleared its own entry, leaving the compound empty.
        assertTrue(dev.getPersistentData().getCompound(IngredientDrops.PITY_TAG).isEmpty());
    }

    /** Astral dew shelters for 30 seconds (600 ticks) through an API that takes seconds. */
    @Test
    void astralDewSheltersForThirtySeconds() {
        Host.reset();
        Host.dev().getInventory().add(new ItemStack(ModGear.ASTRAL_DEW.get()));
        // The dew goes into the reset inventory, is held from slot 0 and used, and 32 ticks let
        // the drink finish.
        Host.run("hold 0", "use", "tick 32");
        long left = data().statusEnd("astral_shelter") - Host.dev().level().getGameTime();
        // The range allows for ticks that passed after the shelter began.
        assertTrue(left > 590 && left <= 600, "ticks of shelter left: " + left);
        assertTrue(Host.dev().getMainHandItem().is(Items.GLASS_BOTTLE));
    }
}
