/*
 * Drives a Beyonder's life on the server the way a player or the host would: through host
 * commands, client action payloads and posted events. After each step it checks the stored
 * BeyonderData, the client mirror, entities in the world, or what the server printed. The static
 * helpers at the top are also imported by the other rule tests. data() reads Dev's data, send()
 * and capture() collect printed chat, weakMob spawns a one-health target, itemsAround finds loot,
 * and config() reaches a config value. Every test starts with Host.reset(), then places Dev on a
 * pathway with "/lotm set"; any config it changes is restored in a finally block.
 */
package dev.dalnoren.beyonder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.data.IngredientInfo;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.item.MysticalIngredientItem;
import dev.dalnoren.item.SequenceRef;
import dev.dalnoren.mysticism.AdvancementRite;
import dev.dalnoren.network.ActionPayload;
import dev.dalnoren.network.ClientState;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModDamageTypes;
import dev.dalnoren.registry.ModItems;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** J23-J31: a Beyonder's life on the server, each job driven the way its player or the host drives it. */
class BeyonderLifeJobsTest {

    /**
     * Looked up again on every call instead of being kept in a variable, so each assertion reads
     * whatever BeyonderManager holds for Dev at that moment, including after forget, death or
     * respawn.
     */
    static BeyonderData data() {
        return BeyonderManager.get(Host.dev());
    }

    /** What the server printed (chat, action bar) while the client sent these payloads. */
    static String send(ActionPayload... payloads) {
        // Every payload goes out inside one capture, so the returned text holds the server's
        // replies to all of them in order.
        return capture(() -> {
            for (ActionPayload p : payloads) PacketDistributor.sendToServer(p);
        });
    }

    /**
     * Swaps System.out for an in-memory buffer while the runnable runs and returns everything
     * printed meanwhile. The finally block puts the old stream back even if the runnable throws,
     * so a failing assertion inside it cannot silence later output.
     */
    static String capture(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, and UTF-8 matches the decoding on the return line, so translated text
        // with non-ASCII characters compares byte for byte.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A message as the player reads it, in the language loaded. */
    static String text(String key, Object... args) {
        // Tests search output for this resolved string rather than a literal, so they keep passing
        // whatever language file is loaded.
        return Component.translatable(key, args).getString();
    }

    /** A mob of the type next to Dev with one health left, so one blow kills it; returns its id as a selector. */
    static <T extends LivingEntity> T weakMob(EntityType<T> type) {
        ServerPlayer dev = Host.dev();
        T mob = type.create(dev.level());
        // One block east of Dev, well inside the 8-block box that itemsAround searches around the
        // mob.
        mob.moveTo(dev.getX() + 1, dev.getY(), dev.getZ(), 0, 0);
        dev.level().addFreshEntity(mob);
        // Health is set after the spawn, so a single blow of any damage brings it to zero.
        mob.setHealth(1F);
        return mob;
    }

    static List<ItemEntity> itemsAround(Entity at) {
        // AABB of a block position is a 1×1×1 box; inflating it by 8 on every side gives a
        // 17×17×17 cube centred on that block.
        return at.level().getEntitiesOfClass(ItemEntity.class, new AABB(at.blockPosition()).inflate(8));
    }

    /**
     * The path is dotted, as in "death.dropCharacteristicOnDeath". The unchecked cast takes T from
     * the caller's declaration, so a wrong type only shows up when the value is read or set.
     */
    @SuppressWarnings("unchecked")
    static <T> ModConfigSpec.ConfigValue<T> config(String path) {
        return (ModConfigSpec.ConfigValue<T>) LotmConfig.SPEC.getValues().get(path);
    }

    @Test
    void j23_upkeepDrainsTogglesDecaysLossOfControlAndSyncsTheClient() {
        Host.reset();
        Host.run("/lotm set Dev fool 9");
        send(new ActionPayload(ActionPayload.CAST_SLOT, "0")); // slot 0: the Spirit Vision toggle
        assertTrue(data().isToggled("fool:spirit_vision"));
        // Set after the toggle is switched on, so the cast's own cost does not shift the starting
        // values the arithmetic below relies on.
        data().setSpirituality(50F);
        data().setLossOfControl(10F);
        // 20 ticks make one second, the period at which upkeep and decay are applied in this test.
        Host.run("tick 20");
        // One second: the toggle's upkeep (4) is drawn instead of regeneration, and loss of control
        // decays by the slow rate since spirituality is below 60%.
        assertEquals(46F, data().spirituality(), 0.01F);
        assertEquals(9.96F, data().lossOfControl(), 0.001F);
        // The ClientState checks prove the same second's values and toggle state were synced to
        // the client, not only changed on the server.
        assertEquals(46F, ClientState.data.spirituality(), 0.01F);
        assertEquals(9.96F, ClientState.data.lossOfControl(), 0.001F);
        assertTrue(ClientState.data.isToggled("fool:spirit_vision"));
    }

    /** Loss of control set to 100 takes over at the next second, before the decay takes it below. */
    @Test
    void j23_lossOfControlAtAHundredTakesOver() {
        Host.reset();
        Host.run("/lotm set Dev fool 9", "/lotm lossofcontrol Dev 100");
        // The printed text of the tick run is kept so the lost-control message can be searched for
        // in it.
        String said = Host.run("tick 20");
        assertTrue(said.contains(text("message.lotm.lost_control")), said);
    }

    @Test
    void j24_hotbarPayloadsAssignCastAndPickVariants() {
        Host.reset();
        Host.run("/lotm set Dev fool 8");
        // Taken before the cast; a cooldown end later than this proves the cast started a
        // cooldown.
        long now = Host.dev().level().getGameTime();
        // SET_SLOT carries "slot|abilityId", here binding divination to slot 7.
        send(new ActionPayload(ActionPayload.SET_SLOT, "7|fool:divination"));
        assertEquals("fool:divination", data().hotbarSlot(7));
        float before = data().spirituality();
        send(new ActionPayload(ActionPayload.CAST_SLOT, "7"));
        // Divination costs 8 spirituality, paid as soon as the slot is cast.
        assertEquals(before - 8F, data().spirituality(), 0.01F);
        assertTrue(data().cooldownEnd("fool:divination") > now);

        // SET_VARIANT carries "abilityId|index": index 1 picks "ore", and one CYCLE_VARIANT then
        // moves to the next variant, "danger".
        send(new ActionPayload(ActionPayload.SET_VARIANT, "fool:divination|1"));
        assertEquals("ore", data().variant("fool:divination"));
        send(new ActionPayload(ActionPayload.CYCLE_VARIANT, "fool:divination"));
        assertEquals("danger", data().variant("fool:divination"));
    }

    @Test
    void j25_drinkingASequenceNinePotionMakesABeyonderAndLeavesTheBottle() {
        Host.reset();
        // Gives the potion, holds hotbar slot 0, starts using it, and runs 48 ticks so the drink
        // finishes before the data is read.
        Host.run("/lotm give potion fool 9", "hold 0", "use", "tick 48");
        assertTrue(data().isBeyonder());
        assertEquals("fool", data().pathwayId());
        assertEquals(9, data().sequence());
        // The drink leaves a glass bottle in the main hand.
        assertTrue(Host.dev().getMainHandItem().is(Items.GLASS_BOTTLE));
    }

    @Test
    void j26_eachPathwaysDeedsDigestItsPotion() {
        Host.reset();
        String[][] deeds = {
                {"paragon", "post crafted minecraft:stick"},
                {"moon", "post brewed"},
                {"tyrant", "post fished minecraft:string"},
                {"moon", "post tamed"},
                {"error", "post traded"},
                {"door", "post pearl 3 64 3"},
                {"white_tower", "post enchanted minecraft:book"},
        };
        // Each pair is a pathway and the host command that posts a deed suited to it; moon appears
        // twice, with brewing and with taming.
        for (String[] deed : deeds) {
            Host.run("/lotm set Dev " + deed[0] + " 9");
            BeyonderManager.forget(Host.dev()); // a fresh acting window, as after a relog
            Host.run(deed[1]);
            assertTrue(data().digestion() > 0F, deed[0] + " digests from: " + deed[1]);
        }
        // The same deed done by a pathway it does not suit digests nothing.
        Host.run("/lotm set Dev fool 9", "post crafted minecraft:stick");
        assertEquals(0F, data().digestion());
    }

    @Test
    void j27_lossOfControlSpawnsARogueDropsASequenceAndKills() {
        Host.reset();
        Host.run("/lotm set Dev fool 8", "/lotm give potion error 7", "hold 0", "use");
        // Dev is fool 8, and the error 7 potion is one step up on another pathway.
        String said = Host.run("tick 48"); // an incompatible pathway one step up: control is lost
        ServerPlayer dev = Host.dev();
        assertTrue(said.contains(text("message.lotm.lost_control")), said);
        assertFalse(dev.isAlive());
        // The killing blow carries the mod's lost-control damage type, not a generic one.
        assertTrue(dev.getLastDamageSource().is(ModDamageTypes.LOST_CONTROL));
        // The configured penalty (drop_one) took the Seq 8 Clown back to Seq 9 before death.
        assertEquals(9, data().sequence());
        // Exactly one rogue must stand within 4 blocks of where Dev died.
        List<RogueBeyonderEntity> rogues = dev.level().getEntitiesOfClass(RogueBeyonderEntity.class,
                new AABB(dev.blockPosition()).inflate(4));
        assertEquals(1, rogues.size());
    }

    @Test
    void j28_deathDropsTheCharacteristicAndRespawnLoginAndTravelRestoreTheBody() {
        Host.reset();
        ModConfigSpec.ConfigValue<Boolean> drop = config("death.dropCharacteristicOnDeath");
        Boolean was = drop.get();
        // Drop-on-death is forced on for this run; the finally below restores the earlier value,
        // so other tests see the configured setting.
        drop.set(true);
        try {
            // Dev dies while visiting the Spirit World, which the respawn check below depends on.
            Host.run("/lotm set Dev fool 8", "/lotm visit spirit");
            // Chosen so that halving it at death gives an exact 15 to compare after respawn.
            data().setLossOfControl(30F);
            ServerPlayer dev = Host.dev();
            // Float.MAX_VALUE kills through any raised health or protection the passives give.
            dev.hurt(dev.damageSources().generic(), Float.MAX_VALUE);
            assertFalse(dev.isAlive());
            // The loot must include a characteristic item stamped with the sequence Dev died at,
            // fool 8.
            assertTrue(itemsAround(dev).stream().anyMatch(e -> e.getItem().is(ModItems.CHARACTERISTIC.get())
                    && new SequenceRef("fool", 8).equals(e.getItem().get(ModComponents.SEQUENCE.get()))));
            assertEquals(9, data().sequence());
        } finally {
            drop.set(was);
        }
        assertTrue(Host.run("respawn").contains("in minecraft:overworld"), "a death in the Spirit World respawns at home");
        ServerPlayer fresh = Host.dev();
        assertTrue(fresh.isAlive());
        // 30 halved at death gives 15.
        assertEquals(15F, data().lossOfControl(), 0.01F); // death halves loss of control
        // Spirituality comes back at half the maximum.
        assertEquals(data().maxSpirituality() * 0.5F, data().spirituality(), 0.01F);
        float max = fresh.getMaxHealth();
        assertTrue(max > 20F, "the passives of Seq 9 lift max health: " + max);
        // The respawned body starts at its full, raised maximum health.
        assertEquals(max, fresh.getHealth());

        // Logout keeps the health; login lifts it back to what was kept.
        fresh.setHealth(12F);
        // Health is changed between logout and login to show that login restores the kept 12, not
        // the current 5.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(fresh));
        fresh.setHealth(5F);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(fresh));
        assertEquals(12F, fresh.getHealth());

        // Travel re-applies the passives of the data as it stands.
        data().setPathwayAndSequence("fool", 5);
        Host.run("/lotm visit spirit");
        float after = Host.dev().getMaxHealth();
        Host.run("/lotm visit home");
        assertTrue(after > max, "Seq 5 passives after travel: " + after + " > " + max);
    }

    @Test
    void j29_killsDropTheMobsMysticalIngredients() {
        Host.reset();
        Host.run("/lotm set Dev fool 9");
        ModConfigSpec.ConfigValue<Double> chance = config("world.ingredientDropChance");
        Double was = chance.get();
        // Forces the configured chance to 1.0; the finally block below restores the old value.
        chance.set(1.0); // each listed ingredient at 50%
        try {
            boolean dropped = false;
            // Stops at the first kill that leaves either crystal. If each kill has at least a 50%
            // chance, thirty misses in a row come at odds of 1 in 2^30.
            for (int i = 0; i < 30 && !dropped; i++) {
                var zombie = weakMob(EntityType.ZOMBIE);
                Host.run("attack " + zombie.getId());
                assertFalse(zombie.isAlive());
                // Every zombie is spawned at the same spot beside Dev, so items from earlier kills
                // are also in the box; they only confirm a drop that already happened.
                dropped = itemsAround(zombie).stream().anyMatch(e -> {
                    IngredientInfo info = MysticalIngredientItem.info(e.getItem());
                    return info != null && (info.id().equals("fool_crystal") || info.id().equals("black_emperor_crystal"));
                });
            }
            assertTrue(dropped, "a zombie drops one of its crystals within 30 kills at 50% each");
        } finally {
            chance.set(was);
        }
    }

    @Test
    void j30_mysticAndWanderingTraderOfferFormulasAndIngredients() {
        Host.reset();
        // A journeyman mystic offers two of its three trades, all of Sequence 7; a formula costs a paper too.
        for (MerchantOffer o : trades("minecraft:villager ~1 ~ ~ {VillagerData:{profession:\"lotm:mystic\",level:3}}")) {
            SequenceRef formula = o.getResult().get(ModComponents.SEQUENCE.get());
            // An offer whose result carries a SequenceRef is a formula; any other must be an
            // ingredient, and either way it must be of rank 7.
            assertEquals(7, formula != null ? formula.sequence() : MysticalIngredientItem.info(o.getResult()).rank());
            // Emerald is always the first cost; paper as the second cost is only required of
            // formulas.
            assertTrue(o.getCostA().is(Items.EMERALD) && (formula == null || o.getCostB().is(Items.PAPER)));
        }
        // The wandering trader offers a Sequence 9 formula and, as its rare trade, an ingredient of rank 7-8.
        List<MerchantOffer> wanderer = trades("minecraft:wandering_trader ~1 ~ ~");
        // The wanderer's offers are read by position: the first must be a Sequence 9 formula of a
        // registered pathway, the second the rare ingredient.
        SequenceRef ref = wanderer.get(0).getResult().get(ModComponents.SEQUENCE.get());
        assertEquals(9, ref.sequence());
        assertNotNull(PathwayRegistry.get(ref.pathway()));
        IngredientInfo rare = MysticalIngredientItem.info(wanderer.get(1).getResult());
        assertTrue(rare.rank() == 7 || rare.rank() == 8, "the wanderer's rare ingredient is of rank 7-8: " + rare);
    }

    /** The offers of a trader summoned next to Dev, as a right-click on it shows them on the trades screen. */
    private static List<MerchantOffer> trades(String summon) {
        // The entity type is the summon text up to its first space, so the interact selector
        // targets exactly the summoned kind; "screen" reports which screen is now open.
        String said = Host.run("/summon " + summon, "interact @e[type=" + summon.split(" ")[0] + "]", "screen");
        assertTrue(said.contains("screen MerchantScreen"), said);
        // The cast is made only after the assertion proved a merchant screen is open.
        List<MerchantOffer> offers = ((MerchantMenu) Host.dev().containerMenu).getOffers();
        // The menu is closed so the next summon opens a fresh one.
        Host.dev().closeContainer();
        return offers;
    }

    @Test
    void j31_aKillIsStampedAndAnAnchorsDeathSeversIt() {
        Host.reset();
        Host.run("/lotm set Dev fool 9");
        var pig = weakMob(EntityType.PIG);
        // addAnchor returns true for an anchor not yet held.
        assertTrue(data().addAnchor(pig.getUUID()));
        String said = Host.run("attack " + pig.getId());
        ServerPlayer dev = Host.dev();
        // No tick passes between the attack and this read, so the stamp equals the current game
        // time exactly.
        assertEquals(dev.level().getGameTime(), dev.getPersistentData().getLong(AdvancementRite.LAST_BLOOD));
        assertEquals(0, data().anchorCount());
        assertTrue(said.contains(text("message.lotm.anchor_lost", pig.getName())), said);
        // Severing the anchor leaves loss of control at 12.
        assertEquals(12F, data().lossOfControl(), 0.01F);
    }
}
