/*
 * Tests for the rules that ability effects share: land claims, ControlPolicy gates with
 * diminishing scale, ally binds and marks, Scheduler's temporary-block ledger, variant choice,
 * reach, and config switches. Scene helpers come from EffectJobsTest. context() builds a one-off
 * ability whose effect is constructed from JSON params, and withConfig() flips a LotmConfig value
 * for the length of a body. A listener registered when the class loads refuses block placements
 * while protect is set and Claims is probing, which lets claim refusal be tested.
 */
package dev.dalnoren.ability;

import static dev.dalnoren.ability.EffectJobsTest.as;
import static dev.dalnoren.ability.EffectJobsTest.cast;
import static dev.dalnoren.ability.EffectJobsTest.level;
import static dev.dalnoren.ability.EffectJobsTest.mob;
import static dev.dalnoren.ability.EffectJobsTest.says;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.dalnoren.Host;
import dev.dalnoren.ability.effect.AoeEffect;
import dev.dalnoren.ability.effect.HandEffect;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.network.ClientState;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** The rules the ability-effect jobs rest on: control gates, allies, the block ledger. */
class EffectRulesTest {

    /** An ability of the test's own, run by the effect the factory builds from its params. */
    static AbilityContext context(ServerPlayer dev, String json, Function<Params, AbilityEffect> effect) {
        // The JSON must parse as an object. The same Params go to the Ability and to the effect
        // factory, so the effect reads exactly these keys.
        Params p = new Params(JsonParser.parseString(json).getAsJsonObject());
        Ability a = new Ability("fool:test", "fool", "test", "Test", "", 9, AbilityType.ACTIVE, "test", 0, 0, "Test", "", "",
                p, effect.apply(p));
        // The context runs at sequence 9 with Dev first and null as the last argument.
        return new AbilityContext(level(), dev, a, 9, 1f, null);
    }

    /** Sets a server config switch for the body, then puts it back. */
    @SuppressWarnings("unchecked")
    static <T> void withConfig(String field, T value, Runnable body) {
        try {
            var f = LotmConfig.class.getDeclaredField(field);
            f.setAccessible(true);
            // The field is static, so it is read with get(null), then cast to the config value
            // type.
            ModConfigSpec.ConfigValue<T> v = (ModConfigSpec.ConfigValue<T>) f.get(null);
            T old = v.get();
            v.set(value);
            try {
                body.run();
            } finally {
                // The old value is restored in finally, so a failing body does not leak the
                // setting. Nested calls restore the innermost setting first.
                v.set(old);
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field surfaces as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** A protection mod of the test's own: while set, it refuses every block change the mod asks about. */
    static volatile boolean protect;

    static {
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, BlockEvent.EntityPlaceEvent.class, e -> {
            // Only place events raised while Claims is probing are cancelled, so all other
            // placements go through.
            if (protect && Claims.probing()) e.setCanceled(true);
        });
    }

    @Test
    void claimsRefuseProtectedLand() {
        ServerPlayer dev = as("red_priest", 7, 0.5, 64.5, 20);
        protect = true;
        // protect is reset in finally, so an assertion failure does not leave later tests refused.
        try {
            assertFalse(Claims.canModify(level(), dev, new BlockPos(0, 64, 3)));
            // A null caster must pass the claim check even while protection is on.
            assertTrue(Claims.canModify(level(), null, new BlockPos(0, 64, 3)), "no caster, no claim");
            cast("red_priest:flame_wall");
        } finally {
            protect = false;
        }
        assertTrue(level().getBlockState(new BlockPos(0, 64, 3)).isAir(), "the wall stays out of claimed land");
        // A refused wall leaves nothing in the ledger under Dev's id.
        assertEquals(0, Scheduler.countForOwner(dev.getUUID()));
    }

    @Test
    void controlPolicyGapsDiminishingAndBosses() {
        ServerPlayer dev = as("fool", 6, 0.5, 64, 9);
        Zombie z = mob(EntityType.ZOMBIE, 2.5, 2.5);
        // Dev at sequence 6 against sequence 9 is a gap of three, which denies TETHER. At 7 the
        // gap is two.
        assertTrue(ControlPolicy.check(z, 9, dev, ControlPolicy.Kind.TETHER, true).denied(), "a gap of three resists");
        Host.run("/lotm set Dev fool 7");
        assertEquals(0.5f, ControlPolicy.peek(new AbilityContext(level(), z, AbilityRegistry.get("fool:divination"), 9, 1f, dev),
                dev, ControlPolicy.Kind.TELEPORT).scale(), "a gap of two halves; peek records nothing");
        // peek recorded nothing, so the first real TELEPORT check still gets 0.5.
        assertEquals(0.5f, ControlPolicy.check(z, 9, dev, ControlPolicy.Kind.TELEPORT, true).scale());
        // Each further control in the same bucket halves the scale: TELEPORT 0.5, then REWIND
        // 0.25, then TELEPORT 0.125. DECREE sits in another bucket and stays at 0.5.
        assertEquals(0.25f, ControlPolicy.check(z, 9, dev, ControlPolicy.Kind.REWIND, true).scale(), "same bucket diminishes");
        assertEquals(0.5f, ControlPolicy.check(z, 9, dev, ControlPolicy.Kind.DECREE, true).scale(), "other buckets do not");
        assertEquals(0.125f, ControlPolicy.check(z, 9, dev, ControlPolicy.Kind.TELEPORT, true).scale());
        assertTrue(ControlPolicy.check(dev, 0, dev, ControlPolicy.Kind.CAGE, true).denied(), "never on oneself");
        LivingEntity wither = mob(EntityType.WITHER, -6.5, 2.5);
        assertTrue(ControlPolicy.check(dev, 0, wither, ControlPolicy.Kind.TETHER, true).denied());
        ControlPolicy.Result ring = ControlPolicy.check(dev, 0, wither, ControlPolicy.Kind.RING, true);
        assertTrue(!ring.denied() && ring.weakened(), "bosses take a ring, weakened");
        // A scale of 0.01 over 5 ticks would give 0.05 ticks, yet the result has to be 1.
        assertEquals(1, new ControlPolicy.Result(false, 0.01f, false).ticks(5), "a landed control lasts a tick at least");
    }

    @Test
    void alliesAreSparedMarkedEnemiesAreNotAndBindsExpire() {
        ServerPlayer dev = as("abyss", 3, 0.5, 64, 9);
        LivingEntity enemy = mob(EntityType.IRON_GOLEM, 3.5, 0.5);
        LivingEntity own = mob(EntityType.IRON_GOLEM, -3.5, 0.5);
        LivingEntity own2 = mob(EntityType.IRON_GOLEM, 0.5, -3.5);
        // own is bound for 40 ticks and own2 with 0; both belong to Dev.
        Allies.bind(own, dev, 40);
        Allies.bind(own2, dev, 0);
        assertTrue(Allies.isAlly(own, own2), "two summons of one owner");
        assertFalse(Allies.canHarm(own, dev));
        // The area is radius 6 with damage 4 and the snared mark. The enemy is 3 blocks from Dev
        // on one side and own 4 blocks on the other, both inside the radius.
        AbilityContext ctx = context(dev, "{\"radius\": 6, \"damage\": 4, \"apply_mark\": \"snared\"}", AoeEffect::new);
        ClientState.MARKS.clear();
        ctx.ability.effect().cast(ctx);
        assertTrue(enemy.getHealth() < enemy.getMaxHealth());
        assertTrue(Marks.has(enemy, Marks.Mark.SNARED));
        // Slot 0 of the client mark array for the enemy must hold the SNARED ordinal.
        assertEquals(Marks.Mark.SNARED.ordinal(), ClientState.MARKS.get(enemy.getId())[0]);
        assertEquals(own.getMaxHealth(), own.getHealth(), "the caster's summon is spared");
        assertFalse(Marks.has(own, Marks.Mark.SNARED));
        // 41 ticks is one past own's 40-tick bind.
        Host.run("tick 41");
        assertEquals(null, Allies.ownerOf(own), "the bind ran out");
        assertTrue(Allies.canHarm(dev, own));
        assertEquals(dev.getUUID(), Allies.ownerOf(own2), "a bind of zero lasts");
    }

    @Test
    void ledgerRevertsOnlyItsOwnBlocksAndKeepsItsRules() {
        ServerPlayer dev = as("red_priest", 7, 0.5, 64.5, 20);
        cast("red_priest:flame_wall");
        BlockPos kept = new BlockPos(0, 64, 3);
        BlockPos other = new BlockPos(1, 64, 3);
        // The ledger's wall cell is overwritten with stone before it expires. After expiry the
        // stone must stay, while the untouched neighbour reverts to air.
        level().setBlockAndUpdate(kept, Blocks.STONE.defaultBlockState());
        Host.run("tick 205");
        assertEquals(Blocks.STONE, level().getBlockState(kept).getBlock(), "what replaced a ledger block is not clobbered");
        assertTrue(level().getBlockState(other).isAir());
        level().setBlockAndUpdate(kept, Blocks.AIR.defaultBlockState());

        // Placement: a free cell only, a solid one with swap, never an unbreakable one.
        BlockPos grass = new BlockPos(10, 63, 10);
        // The cell at y 63 is the floor below the grass level, so it is solid. Placing needs swap,
        // and a second entry on the same cell is refused even with swap. The cell at y 60 is the
        // unbreakable case and is refused as well.
        assertFalse(Scheduler.temp(level(), grass, Blocks.ICE.defaultBlockState(), 40).place());
        assertTrue(Scheduler.temp(level(), grass, Blocks.ICE.defaultBlockState(), 40).swap(true).place());
        assertFalse(Scheduler.temp(level(), grass, Blocks.STONE.defaultBlockState(), 40).swap(true).place(), "one entry a cell");
        assertFalse(Scheduler.temp(level(), new BlockPos(10, 60, 10), Blocks.ICE.defaultBlockState(), 40).swap(true).place());
        // Break policies.
        BlockPos hard = new BlockPos(11, 64, 10);
        // With hits(3), two tryBreak calls fail and the third clears the cell. The NONE policy
        // cell is never broken by a hit.
        Scheduler.temp(level(), hard, Blocks.ICE.defaultBlockState(), 400).hits(3).place();
        var tb = Scheduler.ledgerAt(level(), hard);
        assertFalse(Scheduler.tryBreak(level(), tb));
        assertFalse(Scheduler.tryBreak(level(), tb));
        assertTrue(Scheduler.tryBreak(level(), tb), "the third hit breaks");
        assertTrue(level().getBlockState(hard).isAir());
        BlockPos firm = new BlockPos(12, 64, 10);
        Scheduler.temp(level(), firm, Blocks.ICE.defaultBlockState(), 400).policy(Scheduler.BreakPolicy.NONE).place();
        assertFalse(Scheduler.tryBreak(level(), Scheduler.ledgerAt(level(), firm)));
        // Breaking barriers reverts a foe's blocks near the breaker, not the breaker's own.
        Zombie z = mob(EntityType.ZOMBIE, 8.5, 8.5);
        BlockPos foe = new BlockPos(2, 64, 2);
        BlockPos mine = new BlockPos(-2, 64, 2);
        // Both cells lie about 2.5 blocks from Dev, within the radius of 5. revertNear counts 1,
        // because only the zombie's block is reverted.
        Scheduler.placeTemporary(level(), foe, Blocks.ICE.defaultBlockState(), 400, z);
        Scheduler.placeTemporary(level(), mine, Blocks.ICE.defaultBlockState(), 400, dev);
        assertEquals(1, Scheduler.revertNear(level(), dev.position(), 5, dev));
        assertTrue(level().getBlockState(foe).isAir());
        assertEquals(Blocks.ICE, level().getBlockState(mine).getBlock());
        // 405 ticks is past every 400-tick entry. The swapped grass returns, and Dev's cell and
        // the NONE cell expire with the rest.
        Host.run("tick 405");
        assertEquals(Blocks.GRASS_BLOCK, level().getBlockState(grass).getBlock(), "a swapped block comes back");
        assertTrue(level().getBlockState(mine).isAir() && level().getBlockState(firm).isAir(), "unbreakable ones still expire");
        // No caster grows a footprint past the cap.
        withConfig("MAX_LEDGER_BLOCKS", 16, () -> {
            // The cooldown command lets flame_wall be cast again. With the cap at 16, exactly 16
            // cells end up under Dev's id.
            Host.run("/lotm cooldowns Dev");
            cast("red_priest:flame_wall");
            assertEquals(16, Scheduler.countForOwner(dev.getUUID()));
        });
        // The capped wall expires here, before the next test.
        Host.run("tick 205");
    }

    /** Imitation casts the seen ability's selected variant, not its base effect. */
    @Test
    void imitateCastsTheSeenVariant() {
        ServerPlayer dev = as("white_tower", 6, 0.5, 64, 9);
        Zombie z = mob(EntityType.ZOMBIE, 4.5, 4.5);
        // The ore variant is chosen on Dev's own record. The zombie is then logged as having cast
        // fool:divination, and imitation has to print the ore reading, not danger.
        BeyonderManager.get(dev).setVariant("fool:divination", "ore");
        level().setBlockAndUpdate(new BlockPos(3, 62, 0), Blocks.DIAMOND_ORE.defaultBlockState());
        CastLog.record(z, AbilityRegistry.get("fool:divination"));
        String out = cast("white_tower:perfect_imitation");
        // The cast log and the floor are restored before the assertions, so a failure leaves
        // neither behind.
        CastLog.clear();
        level().setBlockAndUpdate(new BlockPos(3, 62, 0), Blocks.DIRT.defaultBlockState());
        assertTrue(says(out, "divination.ore"), out);
        assertFalse(says(out, "divination.danger"), out);
    }

    /** The area pulses at the variant's radius, as radiusOf and the hooks read it. */
    @Test
    void aoePulsesAtTheVariantRadius() {
        ServerPlayer dev = as("fool", 9, 0.5, 64, 9);
        LivingEntity g = mob(EntityType.IRON_GOLEM, 7.5, 0.5);
        AbilityContext ctx = context(dev, "{\"radius\": 2, \"damage\": 4, \"variants\": {\"wide\": {\"radius\": 9}}}", AoeEffect::new);
        // The context picks "wide" as its variant from the variants map.
        assertEquals("wide", ctx.variant);
        ctx.ability.effect().cast(ctx);
        assertEquals(9, AoeEffect.radiusOf(ctx), 1e-6);
        // The golem stands 7 blocks away, outside the base radius of 2 but inside the variant's 9.
        assertTrue(g.getHealth() < g.getMaxHealth(), "hit at 7 blocks by the 9-block variant");
    }

    /** The Hand strikes only what lies within its own reach (5), not the targeted default of 20. */
    @Test
    void handFindsItsTargetWithinItsReach() {
        ServerPlayer dev = as("hermit", 9, 0.5, 65, 10.5);
        Zombie far = mob(EntityType.ZOMBIE, 0.5, 10.5);
        AbilityContext ctx = context(dev, "{\"damage\": 4}", HandEffect::new);
        // The zombie is 10 blocks ahead, within the targeted default but past the Hand's reach, so
        // cast returns false and does no damage.
        assertFalse(ctx.ability.effect().cast(ctx));
        assertEquals(far.getMaxHealth(), far.getHealth(), "ten blocks is past the Hand's reach");
        far.discard();
        Zombie near = mob(EntityType.ZOMBIE, 0.5, 3.5);
        Host.run("look 0.5 65 3.5");
        // The same context is reused after re-aiming at a zombie 3 blocks away, and this time the
        // cast succeeds.
        assertTrue(ctx.ability.effect().cast(ctx));
        assertTrue(near.getHealth() < near.getMaxHealth());
    }

    /** Fragile blocks break only when ability griefing is on as well. */
    @Test
    void aoeBreaksFragileBlocksOnlyWithGriefing() {
        ServerPlayer dev = as("fool", 9, 0.5, 64, 9);
        // The glass sits 2 blocks from Dev, inside the radius of 4.
        BlockPos glass = new BlockPos(2, 64, 0);
        level().setBlockAndUpdate(glass, Blocks.GLASS.defaultBlockState());
        AbilityContext ctx = context(dev, "{\"radius\": 4, \"break_fragile\": true}", AoeEffect::new);
        withConfig("EARTHQUAKE_BREAKS_FRAGILE", true, () -> {
            // The same context is cast twice: the glass survives with griefing off, and breaks
            // only when both switches are on.
            withConfig("ABILITY_GRIEFING", false, () -> ctx.ability.effect().cast(ctx));
            assertEquals(Blocks.GLASS, level().getBlockState(glass).getBlock());
            withConfig("ABILITY_GRIEFING", true, () -> ctx.ability.effect().cast(ctx));
        });
        assertTrue(level().getBlockState(glass).isAir(), "with both switches the glass breaks");
    }
}
