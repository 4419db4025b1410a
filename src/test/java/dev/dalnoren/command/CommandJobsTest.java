/*
 * Drives each /lotm subcommand through Host.run as the player Dev, then checks the state that
 * command should change: Dev's BeyonderData, the inventory, block entities placed in the
 * overworld, the dimension Dev stands in, the shared Domains state, spawned entities or packets
 * sent to clients. Every test begins with Host.reset. Tests that place blocks, swap the packet
 * hook, grant uniqueness or change domain state undo that in a finally block. Much of the expected
 * chat text is built with tr from the same translation keys the commands use, so the checks follow
 * the lang file's wording.
 */
package dev.dalnoren.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.block.RitualCauldronBlockEntity;
import dev.dalnoren.block.SealBlock;
import dev.dalnoren.block.SealBlockEntity;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Sequence;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.item.BeyonderPotionItem;
import dev.dalnoren.item.CharacteristicItem;
import dev.dalnoren.item.InvocationItem;
import dev.dalnoren.item.MysticalIngredientItem;
import dev.dalnoren.item.PotionFormulaItem;
import dev.dalnoren.item.SealedArtifactItem;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModCreatures;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.registry.ModItems;
import dev.dalnoren.vfx.VfxPayload;
import dev.dalnoren.world.Domains;
import dev.dalnoren.world.LotmDimensions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** B. Commands: each /lotm subcommand run as the operator Dev types it. */
class CommandJobsTest {

    /**
     * Tests change this record directly and expect the next command to see the change. They also
     * read it back after a command, as j06 does through one reference held across several runs.
     */
    private static BeyonderData data() {
        return BeyonderManager.get(Host.dev());
    }

    /** A chat line as the mod's own lang file words it. */
    static String tr(String key, Object... args) {
        // getString resolves the key with its arguments filled in, giving the text the command
        // sent to chat. It is package-visible, so CommandRulesTest and GuildRulesTest build their
        // expected lines the same way.
        return Component.translatable(key, args).getString();
    }

    private static boolean holds(ItemStack wanted) {
        // Expected stacks come from factories such as BeyonderPotionItem.create, which carry the
        // pathway and sequence data. The match therefore depends on that data and not only on the
        // item type.
        return Host.dev().getInventory().contains(wanted);
    }

    @Test
    void j03_pathwaysListsGroupsAndPathways() {
        Host.reset();
        String out = Host.run("/lotm pathways");
        assertTrue(out.contains("Lord of Mysteries"));
        // Every registered pathway id must appear in parentheses, so a pathway in the registry but
        // missing from the listing fails here.
        for (String id : PathwayRegistry.ids()) {
            assertTrue(out.contains("(" + id + ")"), id);
        }
        // The Fool line gives the display name, the id, the span from Seer to Fool and an ability
        // count taken from AbilityRegistry. The expected count therefore follows the registry
        // rather than a fixed number.
        assertTrue(out.contains("Fool Pathway (fool) — Seer → Fool · " + AbilityRegistry.forPathway("fool").size() + " abilities"), out);
    }

    @Test
    void j04_infoShowsSequenceVitalsExtrasAndAbilities() {
        Host.reset();
        // Before any set, Dev is no Beyonder, and info answers with the not_beyonder line instead
        // of stats.
        assertTrue(Host.run("/lotm info Dev").contains(tr("command.lotm.not_beyonder", "Dev")));
        Host.run("/lotm set Dev fool 9");
        // The extra pathway is written straight into the data, so the "+ error" line can be
        // checked without running greatoldone.
        data().setExtraPathways(List.of("error"));
        String out = Host.run("/lotm info Dev");
        Sequence seer = PathwayRegistry.sequence("fool", 9);
        assertTrue(out.contains("Dev: " + seer.title() + " — " + PathwayRegistry.get("fool").displayName()), out);
        // These four arguments are what info_stats must be filled with for a freshly set sequence
        // 9 Fool.
        assertTrue(out.contains(tr("command.lotm.info_stats", 0, 100, 100, 0)), out);
        assertTrue(out.contains("+ error"), out);
        // The sequence 9 abilities appear comma separated in this order.
        assertTrue(out.contains("Spirit Vision, Divination"), out);
    }

    @Test
    void j05_setMakesABeyonderAndResetUndoesIt() {
        Host.reset();
        String out = Host.run("/lotm set Dev sun 7");
        // The set line takes 1 as its first argument, then the sequence title and the pathway
        // display name.
        assertTrue(out.contains(tr("command.lotm.set", 1, PathwayRegistry.sequence("sun", 7).title(),
                PathwayRegistry.get("sun").displayName())), out);
        assertFalse(out.contains("Pathway pathway"), "the display name already says Pathway: " + out);
        assertEquals("sun", data().pathwayId());
        assertEquals(7, data().sequence());
        // set also fills spirituality to the new maximum.
        assertEquals(data().maxSpirituality(), data().spirituality());
        Host.run("/lotm reset Dev");
        assertFalse(data().isBeyonder());
    }

    @Test
    void j06_refillAndCooldowns() {
        Host.reset();
        Host.run("/lotm set Dev fool 8");
        BeyonderData d = data();
        // Each value is pushed away from its rested state, and the cooldown ends at Long.MAX_VALUE
        // so it cannot lapse on its own during the test. Only refill can bring all three back.
        d.setSpirituality(1);
        d.setLossOfControl(50);
        d.setCooldown("fool:clown_agility", Long.MAX_VALUE);
        Host.run("/lotm refill Dev");
        assertEquals(d.maxSpirituality(), d.spirituality());
        assertEquals(0f, d.lossOfControl());
        assertTrue(d.cooldowns().isEmpty());
        // cooldowns clears cooldowns alone: spirituality stays at 1 afterwards, which is what
        // tells it apart from refill.
        d.setCooldown("fool:clown_agility", Long.MAX_VALUE);
        d.setSpirituality(1);
        Host.run("/lotm cooldowns Dev");
        assertTrue(d.cooldowns().isEmpty());
        assertEquals(1f, d.spirituality());
    }

    @Test
    void j07_advanceDemoteAndSwitch() {
        Host.reset();
        // Host.run takes several commands and runs them in order. advance with no count moves one
        // step toward 0, from 9 to 8.
        Host.run("/lotm set Dev fool 9", "/lotm advance Dev");
        assertEquals(8, data().sequence());
        // With a count, 8 less 3 gives 5.
        Host.run("/lotm advance Dev 3");
        assertEquals(5, data().sequence());
        // demote raises the number: 5 plus 2 gives 7.
        Host.run("/lotm demote Dev 2");
        assertEquals(7, data().sequence());
        // switch changes only the pathway, and the sequence stays 7.
        Host.run("/lotm switch Dev moon");
        assertEquals("moon", data().pathwayId());
        assertEquals(7, data().sequence());
        // 7 plus 3 gives 10, past sequence 9. The command drops Beyonder status rather than
        // refusing.
        Host.run("/lotm demote Dev 3");
        assertFalse(data().isBeyonder(), "past sequence 9 is back to non-Beyonder");
    }

    @Test
    void j08_noriskTogglesTheStatus() {
        Host.reset();
        Host.run("/lotm norisk Dev true");
        // The status is read through BeyonderManager.noRisk, not through BeyonderData.
        assertTrue(BeyonderManager.noRisk(Host.dev()));
        Host.run("/lotm norisk Dev false");
        assertFalse(BeyonderManager.noRisk(Host.dev()));
    }

    @Test
    void j09_primerGivesTheBook() {
        Host.reset();
        // The flag is cleared first, so the later check shows that primer set it.
        data().setReceivedPrimer(false);
        Host.run("/lotm primer Dev");
        assertTrue(holds(new ItemStack(ModItems.MYSTICISM_PRIMER.get())));
        assertTrue(data().receivedPrimer());
    }

    @Test
    void j10_greatOldOneTakesAGroupAndClears() {
        Host.reset();
        // Dev starts as door 6. Joining the lord_of_mysteries group gives sequence 0, keeps door
        // as the main pathway and adds fool and error as extras.
        Host.run("/lotm set Dev door 6", "/lotm greatoldone Dev lord_of_mysteries");
        BeyonderData d = data();
        assertEquals("door", d.pathwayId(), "a member keeps its own pathway");
        assertEquals(0, d.sequence());
        assertTrue(d.extraPathways().containsAll(List.of("fool", "error")));
        assertFalse(d.greatOldOne().isEmpty());
        // clear empties the extras but leaves the sequence at 0.
        Host.run("/lotm greatoldone Dev clear");
        assertTrue(d.extraPathways().isEmpty());
        assertEquals(0, d.sequence());
        Host.run("/lotm greatoldone Dev all");
        // With all, pathways() has one entry per registered id.
        assertEquals(PathwayRegistry.ids().size(), d.pathways().size());
    }

    @Test
    void j11_finishbrewCompletesTheCauldronLookedAt() {
        Host.reset();
        ServerLevel level = Host.server().overworld();
        BlockPos pos = new BlockPos(2, 64, 0);
        // Flag 3 both updates neighbours and sends the change to clients; the finally block puts
        // air back the same way.
        level.setBlock(pos, ModBlocks.RITUAL_CAULDRON.get().defaultBlockState(), 3);
        try {
            RitualCauldronBlockEntity be = (RitualCauldronBlockEntity) level.getBlockEntity(pos);
            Host.run("/lotm give brewingkit fool 9");
            Inventory inv = Host.dev().getInventory();
            int supp = RitualCauldronBlockEntity.SUPP_START;
            int main = RitualCauldronBlockEntity.MAIN_START;
            // The brewing kit is sorted into cauldron slots by kind. The formula goes to FORMULA
            // and a vanilla potion to BASE. Mystical ingredients and characteristics take
            // consecutive slots from MAIN_START, and anything else takes slots from SUPP_START.
            // Each post-increment uses the current slot, then moves on.
            for (int i = 0; i < inv.items.size(); i++) {
                ItemStack s = inv.items.get(i);
                if (s.isEmpty()) continue;
                int slot = s.is(ModItems.POTION_FORMULA.get()) ? RitualCauldronBlockEntity.FORMULA
                        : s.is(Items.POTION) ? RitualCauldronBlockEntity.BASE
                        : s.getItem() instanceof MysticalIngredientItem || s.getItem() instanceof CharacteristicItem ? main++ : supp++;
                be.container().setItem(slot, s.copy());
            }
            // Emptying the inventory leaves the cauldron copies as the only ingredients in play.
            inv.clearContent();
            // Dev is turned to the middle of the cauldron block, so finishbrew finds the cauldron
            // looked at.
            Host.run("look 2.5 64.5 0.5");
            String out = Host.run("/lotm finishbrew");
            assertTrue(out.contains(tr("command.lotm.finishbrew_done")), out);
            ItemStack potion = be.container().getItem(RitualCauldronBlockEntity.OUTPUT);
            assertTrue(potion.getItem() instanceof BeyonderPotionItem, potion.toString());
            assertEquals(9, potion.get(ModComponents.SEQUENCE.get()).sequence());
            // A second run finds nothing left to brew and must not repeat the done line.
            assertFalse(Host.run("/lotm finishbrew").contains(tr("command.lotm.finishbrew_done")), "nothing left to brew");
        } finally {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void j12_vfxSendsThePreviewToClients() {
        Host.reset();
        List<CustomPacketPayload> sent = new ArrayList<>();
        // The hook records each payload and still forwards it to the previous hook. The finally
        // block restores the previous hook even if the command throws.
        BiConsumer<ServerPlayer, CustomPacketPayload> old = PacketDistributor.toClient;
        PacketDistributor.toClient = (p, payload) -> {
            sent.add(payload);
            old.accept(p, payload);
        };
        try {
            Host.run("/lotm vfx advance_ritual");
        } finally {
            PacketDistributor.toClient = old;
        }
        // The preview must reach Dev as an ADVANCE shape with flags 1, tied to Dev's own entity
        // id.
        assertTrue(sent.stream().anyMatch(p -> p instanceof VfxPayload v && v.shape() == VfxPayload.ADVANCE && v.flags() == 1
                && v.entity() == Host.dev().getId()), sent.toString());
        assertTrue(Host.run("/lotm vfx nonsense").contains("Unknown vfx"));
    }

    @Test
    void j13_castRunsAnyAbilityForPlayerOrMob() {
        Host.reset();
        Host.run("/lotm cast sun:song_of_courage");
        // No set runs before this cast, and the effect still lands on Dev.
        assertTrue(Host.dev().hasEffect(MobEffects.DAMAGE_BOOST));
        ServerLevel level = Host.server().overworld();
        // A zombie is spawned at 4.5, 64, 0.5 to act as a caster that is not a player.
        Mob mob = EntityType.ZOMBIE.create(level);
        mob.moveTo(4.5, 64, 0.5, 0, 0);
        level.addFreshEntity(mob);
        // What "execute as <mob> run lotm cast ..." hands the command: the mob as the source entity.
        CommandSourceStack asMob = new CommandSourceStack(mob.position(), level, 2, "Zombie", Host.server(), mob);
        // The source has permission level 2. performPrefixedCommand takes the same slash-led form
        // that Host.run uses.
        Host.server().getCommands().performPrefixedCommand(asMob, "/lotm cast sun:song_of_courage");
        // The effect goes to the source entity, the mob, not to Dev.
        assertTrue(mob.hasEffect(MobEffects.DAMAGE_BOOST));
        assertTrue(Host.run("/lotm cast sun:nothing").contains("Unknown castable ability"));
    }

    @Test
    void j14_digestAndLossOfControl() {
        Host.reset();
        // digest with an amount sets that value, here 0.4. Without an amount it fills digestion to
        // 1.
        Host.run("/lotm set Dev fool 9", "/lotm digest Dev 0.4");
        assertEquals(0.4f, data().digestion(), 1e-6);
        Host.run("/lotm digest Dev");
        assertEquals(1f, data().digestion(), 1e-6);
        Host.run("/lotm lossofcontrol Dev 40");
        assertEquals(40f, data().lossOfControl(), 1e-6);
    }

    @Test
    void j15_uniquenessGrantListRevoke() {
        Host.reset();
        try {
            Host.run("/lotm uniqueness grant Dev fool");
            assertTrue(data().hasUniqueness("fool"));
            assertTrue(Host.run("/lotm uniqueness list Dev").contains(tr("command.lotm.uniqueness.list", "Dev", "fool")));
            Host.run("/lotm uniqueness revoke Dev fool");
            assertFalse(data().hasUniqueness("fool"));
        } finally {
            // Revoking here keeps fool uniqueness from carrying into later tests when an assertion
            // fails midway.
            data().revokeUniqueness("fool");
        }
    }

    @Test
    void j16_giveLandsEveryKindInTheInventory() {
        Host.reset();
        // The ingredient comes from fool 9's first main brewing ingredient and the artifact from
        // the first catalogued id, so the test follows the data rather than fixed names.
        String ingredient = PathwayRegistry.sequence("fool", 9).brewingMainIngredients().get(0).id();
        String artifact = dev.dalnoren.data.ArtifactCatalog.ids().get(0);
        Host.run("/lotm give potion fool 9", "/lotm give formula sun 8", "/lotm give characteristic door 7",
                "/lotm give invocation fool", "/lotm give ingredient " + ingredient + " 3", "/lotm give artifact " + artifact);
        assertTrue(holds(BeyonderPotionItem.create("fool", 9)));
        assertTrue(holds(PotionFormulaItem.create("sun", 8)));
        assertTrue(holds(CharacteristicItem.create("door", 7)));
        assertTrue(holds(InvocationItem.create("fool")));
        assertTrue(holds(MysticalIngredientItem.create(ingredient, 3)));
        assertTrue(holds(SealedArtifactItem.create(artifact)));
        // A reset between groups means each check sees only the items from the commands just run.
        Host.reset();
        Host.run("/lotm give formulas moon", "/lotm give starterkit");
        // formulas hands out moon formulas for every sequence from 0 to 9, ten in all.
        for (int r = 0; r <= 9; r++) assertTrue(holds(PotionFormulaItem.create("moon", r)), "moon " + r);
        assertTrue(holds(new ItemStack(ModItems.RITUAL_CAULDRON.get())));
        assertTrue(holds(new ItemStack(Items.CAMPFIRE)));
        Host.reset();
        Host.run("/lotm give brewingkit fool 9");
        assertTrue(holds(PotionFormulaItem.create("fool", 9)));
        // This stack is built without the count argument used in the "give ingredient ... 3"
        // check.
        assertTrue(holds(MysticalIngredientItem.create(ingredient)));
    }

    @Test
    void j17_visitTravelsToEachRealmAndHome() {
        Host.reset();
        // Each realm is entered from home and left again, so every visit starts from the
        // overworld.
        for (String name : List.of("spirit", "forsaken", "astral", "fog", "cosmos", "underworld")) {
            Host.run("/lotm visit " + name);
            assertEquals(LotmDimensions.byName(name), Host.dev().level().dimension(), name);
            Host.run("/lotm visit home");
            assertEquals(Level.OVERWORLD, Host.dev().level().dimension(), "home from " + name);
        }
    }

    @Test
    void j18_domainStatusSealLockGuestsBlessings() {
        Host.reset();
        // The test holds the live state object, so the fields checked below show exactly what the
        // commands wrote.
        Domains.State s = Domains.State.get(Host.server());
        try {
            Host.run("/lotm domain spirit seal", "/lotm domain fog lock", "/lotm domain fog allow Dev",
                    "/lotm domain astral bless Dev");
            assertTrue(s.spiritSealed);
            assertTrue(s.fogLocked);
            assertTrue(s.fogGuests.contains(Host.dev().getUUID()));
            assertTrue(s.astralBlessed.contains(Host.dev().getUUID()));
            // The status line is built from summary() joined with ", ", the same order the state
            // reports.
            assertTrue(Host.run("/lotm domain status").contains(tr("command.lotm.domain.status", String.join(", ", s.summary()))));
            Host.run("/lotm domain spirit unseal", "/lotm domain fog unlock", "/lotm domain fog deny Dev",
                    "/lotm domain astral unbless Dev");
            assertFalse(s.spiritSealed || s.fogLocked);
            assertFalse(s.fogGuests.contains(Host.dev().getUUID()) || s.astralBlessed.contains(Host.dev().getUUID()));
        } finally {
            // The fields are reset directly, so later tests start with no seal, no lock, no guests
            // and no blessings.
            s.spiritSealed = false;
            s.fogLocked = false;
            s.fogGuests.clear();
            s.astralBlessed.clear();
        }
    }

    @Test
    void j19_locateFindsTheNearestStructure() {
        Host.reset();
        // The overworld's camps come from the datapack's random spread structure sets.
        assertTrue(Host.run("/lotm locate camp").contains("(" + tr("structure.lotm.tier.1") + ") at ["));
        Host.run("/lotm visit fog");
        try {
            // fools_throne lies in the fog realm at a fixed position. locate reports its x and z,
            // with ~ standing in for the height.
            String out = Host.run("/lotm locate fools_throne");
            var def = dev.dalnoren.world.structure.StructureDefs.get("fools_throne");
            assertTrue(out.contains(def.displayName().getString()) && out.contains("[" + def.fixedPos().getX() + ", ~, " + def.fixedPos().getZ() + "]"), out);
        } finally {
            // Returning home in the finally block leaves Dev in the overworld even when the check
            // fails.
            Host.run("/lotm visit home");
        }
    }

    @Test
    void j20_sealForcesAndReportsThePhase() {
        Host.reset();
        ServerLevel level = Host.server().overworld();
        BlockPos pos = new BlockPos(3, 64, 3);
        level.setBlock(pos, ModBlocks.SEAL.get().defaultBlockState(), 3);
        try {
            SealBlockEntity be = (SealBlockEntity) level.getBlockEntity(pos);
            // No position is given, yet the command acts on the seal at 3, 64, 3 and names that
            // position in its reply.
            String out = Host.run("/lotm seal clear");
            assertEquals(SealBlock.Phase.CLEARED, be.phase());
            assertTrue(out.contains("3, 64, 3"), out);
            Host.run("/lotm seal reset");
            assertEquals(SealBlock.Phase.DORMANT, be.phase());
            // info reports the phase by its serialized name.
            assertTrue(Host.run("/lotm seal info").contains(SealBlock.Phase.DORMANT.getSerializedName()));
        } finally {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void j21_summonCreatureAndRogue() {
        Host.reset();
        ServerLevel level = Host.server().overworld();
        // The box reaches 4 blocks past Dev's block on every side. Only entities inside it are
        // counted, so the checks expect exactly one of each.
        AABB around = new AABB(Host.dev().blockPosition()).inflate(4);
        Host.run("/lotm summon creature plague_rat");
        assertEquals(1, level.getEntities(ModCreatures.type("plague_rat"), around, e -> true).size());
        // "summon <pathway> <sequence>" spawns a rogue Beyonder of that pathway and rank.
        Host.run("/lotm summon tyrant 6");
        List<RogueBeyonderEntity> rogues = level.getEntities(ModEntities.ROGUE_BEYONDER.get(), around, e -> true);
        assertEquals(1, rogues.size());
        assertNotNull(rogues.get(0).getPathway());
        assertEquals("tyrant", rogues.get(0).getPathway().id());
        assertEquals(6, rogues.get(0).getSequenceRank());
    }
}
