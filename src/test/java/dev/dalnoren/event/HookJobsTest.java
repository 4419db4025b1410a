/*
 * Casts abilities through /lotm commands and hotbar payloads, then inspects entities, blocks,
 * statuses, persistent data and AbilityTracker entries to confirm what each hook did to the world.
 * The static helpers are shared, and FarDoorRulesTest imports as from here. as resets the host,
 * cancels Dev's tracked constructs and clears his wards and statuses before setting pathway and
 * sequence. mob places a still target and aims Dev at it, and cast runs one tick after the cast.
 * Longer tests call as again between sections to switch pathway and start from full spirituality.
 */
package dev.dalnoren.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.dalnoren.Host;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.DoorPowers;
import dev.dalnoren.ability.Marks;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.ability.hook.DeathHooks;
import dev.dalnoren.ability.hook.PathwayHooks;
import dev.dalnoren.ability.hook.RuleVolumes;
import dev.dalnoren.ability.hook.SummonHooks;
import dev.dalnoren.network.ClientState;
import dev.dalnoren.entity.AbilityDecoy;
import dev.dalnoren.entity.EchoEntity;
import dev.dalnoren.entity.HoloEntity;
import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.gear.ModGear;
import dev.dalnoren.network.ActionPayload;
import dev.dalnoren.registry.ModAttachments;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.vfx.VfxPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** E. Hooks (J56–J69): each hook id runs through a real cast and changes the world as its class does. */
class HookJobsTest {

    /** Dev as a Beyonder of the pathway and sequence, full, off cooldown, with none of his earlier constructs left. */
    static ServerPlayer as(String pathway, int seq) {
        ServerPlayer dev = Host.reset();
        // Cancelling every construct owned by Dev's UUID lets tests assert exact byOwner counts
        // such as 1.
        AbilityTracker.cancelOwner(dev.getUUID());
        dev.getPersistentData().remove("lotm_status");
        // Wards and a Right Hand charge left by an earlier test would change how Dev takes blows.
        dev.removeData(ModAttachments.DEATH_IMPRINT);
        for (String s : List.of("ward_substitute", "ward_paper", "ward_undying", DoorPowers.WARD_DOOR, DoorPowers.RECORDING)) {
            Statuses.remove(dev, s);
        }
        // Sets pathway and sequence first, then refills, so the new sequence starts with full
        // spirituality.
        Host.run("/lotm set Dev " + pathway + " " + seq, "/lotm refill Dev");
        // The player is read from Host.dev() again after the commands rather than reusing the
        // reference from reset.
        return Host.dev();
    }

    /** A still mob of the type at x, 64, z with the given health, looked at by Dev. */
    static <T extends Mob> T mob(EntityType<T> type, double x, double z, float hp) {
        ServerLevel level = Host.server().overworld();
        T m = type.create(level);
        m.moveTo(x, 64, z, 0, 0);
        // With AI off the mob stays where it was placed, so positions can be compared exactly
        // after a cast.
        m.setNoAi(true);
        // setHealth cannot go above maximum health, so the maximum is raised first; hp 1000 gets a
        // maximum of 1000, while hp 5 keeps a maximum of 20.
        m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(hp, 20));
        m.setHealth(hp);
        level.addFreshEntity(m);
        // Aims Dev 1.5 blocks above the mob's feet, at its body.
        Host.run("look " + x + " 65.5 " + z);
        return m;
    }

    static Mob zombie() {
        // Four blocks ahead of Dev along z, with 1000 health so damage can be measured without
        // killing it.
        return mob(EntityType.ZOMBIE, 0.5, 4.5, 1000);
    }

    static String cast(String id) {
        // Two commands: the cast, then one server tick so its effects apply before the test looks.
        return Host.run("/lotm cast " + id, "tick");
    }

    /** A hotbar cast of one variant: slot 0 gets the ability, the variant is set, slot 0 is cast. */
    static void castVariant(String id, int variant) {
        // The payload strings pack the slot and ability id, then the id and variant number, each
        // separated by a bar.
        PacketDistributor.sendToServer(new ActionPayload(ActionPayload.SET_SLOT, "0|" + id));
        PacketDistributor.sendToServer(new ActionPayload(ActionPayload.SET_VARIANT, id + "|" + variant));
        // Refilling between setting up the slot and casting keeps earlier casts in the same test
        // from draining the spirituality this one needs.
        Host.run("/lotm refill Dev");
        PacketDistributor.sendToServer(new ActionPayload(ActionPayload.CAST_SLOT, "0"));
        Host.run("tick");
    }

    static <T extends Entity> List<T> near(Class<T> type, LivingEntity at, double r) {
        // The search box is the entity's own bounding box grown by r on every side, and only
        // living entities are returned.
        return at.level().getEntitiesOfClass(type, at.getBoundingBox().inflate(r), e -> e.isAlive());
    }

    static int blocks(net.minecraft.world.level.block.Block block, BlockPos c, int r) {
        int n = 0;
        // The scanned box reaches r blocks sideways but only 3 blocks above and below c.
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -3, -r), c.offset(r, 3, r))) {
            if (Host.server().overworld().getBlockState(p).is(block)) n++;
        }
        return n;
    }

    @Test
    void j56_tetherSnaresAndHoldsTheNearestTargets() {
        ServerPlayer dev = as("chained", 2);
        Mob z = zombie();
        cast("chained:chains_of_deviance");
        assertTrue(Marks.has(z, Marks.Mark.SNARED));
        // The tether entry must hold this exact zombie as its target, compared by reference.
        assertTrue(AbilityTracker.byOwner(dev.getUUID(), AbilityTracker.TETHER).stream()
                .anyMatch(e -> ((dev.dalnoren.ability.hook.TetherHook.Tether) e).target() == z));
    }

    @Test
    void j57_labyrinthRaisesEndRodAnchors() {
        ServerPlayer dev = as("door", 2);
        zombie();
        cast("door:space_time_labyrinth");
        // Anchors and maze walls are counted within 10 blocks of Dev and 3 blocks of height.
        assertTrue(blocks(Blocks.END_ROD, dev.blockPosition(), 10) >= 2, "at least two anchors");
        assertTrue(blocks(ModBlocks.SPATIAL_WALL.get(), dev.blockPosition(), 10) > 0, "maze walls partition the field");
        assertEquals(1, AbilityTracker.byOwner(dev.getUUID(), AbilityTracker.LABYRINTH).size());
    }

    @Test
    void j58_ruleVolumesSlowFallAndForbidCasting() {
        ServerPlayer dev = as("black_emperor", 3);
        Mob z = zombie();
        cast("black_emperor:rule_distortion");
        // Twenty ticks give the volume time to apply its effect.
        Host.run("tick 20");
        // The first open variant, "fall", gives everything inside slow falling.
        assertTrue(z.hasEffect(MobEffects.SLOW_FALLING));
        as("justiciar", 4);
        Mob inside = zombie();
        // This zombie stands 26 blocks beyond the first, outside the decree's volume.
        Mob outside = mob(EntityType.ZOMBIE, 0.5, 30.5, 20);
        cast("justiciar:laws_and_decrees");
        // Any ability id serves as the probe, since the decree blocks casting in general.
        var any = AbilityRegistry.get("sun:song_of_light");
        assertTrue(RuleVolumes.blocksCast(inside, any), "an enemy inside the no_ability decree cannot cast");
        assertFalse(RuleVolumes.blocksCast(outside, any));
        assertFalse(RuleVolumes.blocksCast(Host.dev(), any), "the decree spares its owner");
    }

    @Test
    void j59_nightmareSendsHostileMobsToAFalsePoint() {
        as("darkness", 7);
        Mob z = zombie();
        cast("darkness:nightmare");
        assertTrue(Statuses.has(z, "nightmare_false_point"));
    }

    @Test
    void j60_dreamDecoysSpawnDisguisedDecoys() {
        ServerPlayer dev = as("visionary", 3);
        cast("visionary:dream_weaving");
        List<AbilityDecoy> decoys = near(AbilityDecoy.class, dev, 16);
        assertFalse(decoys.isEmpty());
        // Only one decoy construct is tracked for the cast, however many decoys it spawns.
        assertEquals(1, AbilityTracker.byOwner(dev.getUUID(), AbilityTracker.DECOY).size());
    }

    @Test
    void j61_nationRaisesTheDeadAsAllies() {
        ServerPlayer dev = as("death", 2);
        cast("death:nation_of_the_dead");
        // The skeleton appears after the Nation is active, and 100 damage against 5 health kills
        // it within the following tick.
        Mob victim = mob(EntityType.SKELETON, 3.5, 3.5, 5);
        victim.hurt(dev.damageSources().playerAttack(dev), 100);
        Host.run("tick");
        assertFalse(victim.isAlive());
        assertTrue(near(Mob.class, dev, 16).stream().anyMatch(m -> m.getType() == EntityType.SKELETON
                && dev.getUUID().equals(Allies.ownerOf(m))), "a bound skeleton rises where the skeleton died");
    }

    @Test
    void j62_cycleRewindsTargetsToTheirMarkedSpot() {
        ServerPlayer dev = as("wheel_of_fortune", 1);
        Mob z = zombie();
        cast("wheel_of_fortune:eternal_cycle");
        // Exactly one lodestone within 2 blocks of Dev marks the cycle.
        assertEquals(1, blocks(Blocks.LODESTONE, dev.blockPosition(), 2));
        var marked = z.position();
        // The target is moved away after being marked; 45 ticks later it must be back at exactly
        // the recorded position.
        z.moveTo(6.5, 64, 6.5, 0, 0);
        Host.run("tick 45");
        assertEquals(marked, z.position());
    }

    @Test
    void j63_theftTakesTheMobsHeldItem() {
        ServerPlayer dev = as("error", 3);
        Mob z = zombie();
        z.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        cast("error:inconceivable_theft");
        assertTrue(z.getMainHandItem().isEmpty());
        assertTrue(dev.getInventory().contains(new ItemStack(Items.IRON_SWORD)));
    }

    @Test
    void j64_chessRingHoldsTheTargetWithoutHarm() {
        ServerPlayer dev = as("justiciar", 3);
        Mob z = zombie();
        cast("justiciar:chaos_hunt");
        List<AbilityTracker.Entry> rings = AbilityTracker.byOwner(dev.getUUID(), AbilityTracker.RING);
        assertEquals(1, rings.size());
        // The ring is centred on the target's position at the moment of the cast.
        assertEquals(z.position(), rings.get(0).center);
        assertEquals(1000f, z.getHealth(), "the ring skips the strike's payload");
        assertTrue(z.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "the ring holds the target with its effects");
    }

    @Test
    void j65_doorHooks() {
        ServerPlayer dev = as("door", 0);
        Mob z = zombie();
        cast("door:door_exile");
        // At least five doors within 3 blocks of the target: the ring plus the one at the target.
        assertTrue(near(SpiritDoor.class, z, 3).size() >= 5, "exile_doors: a ring of doors and one at the target");

        as("death", 5);
        cast("death:door_to_the_underworld");
        assertFalse(near(SpiritDoor.class, Host.dev(), 8).isEmpty(), "underworld_door opens a door");

        dev = as("door", 0);
        cast("door:flash");
        assertTrue(Statuses.has(dev, DoorPowers.FLASHED));
        cast("door:door_fog");
        assertTrue(Statuses.has(dev, DoorPowers.IN_FOG));

        z = zombie();
        cast("door:fragment");
        // The zombie started at z 4.5, so any other z shows it was moved.
        assertNotEquals(4.5, z.getZ(), 0.01, "fragment scatters the target");

        as("door", 0);
        z = zombie();
        for (int i = 0; i < 6; i++) {
            double was = z.getZ();
            cast("door:space_shuffle");
            // Dev stands at z 0.5 and the zombie at was; after a swap the zombie holds Dev's old
            // z. First pass: was 4.5, zombie ends at 0.5 (4.5 − 4.5 = 0.5 − 0.5). Second pass: was
            // 0.5, zombie ends at 4.5, while Dev takes was each time.
            assertEquals(4.5 - was, z.getZ() - 0.5, 0.5, "shuffle always swaps Dev and the only target");
            assertEquals(was, Host.dev().getZ(), 0.5);
        }

        as("door", 0);
        z = zombie();
        cast("door:afterimage");
        // Thirty ticks give the echo time to strike and Dev time to return to z 0.5.
        Host.run("tick 30");
        assertTrue(z.getHealth() < 1000f, "afterimage's echo strikes");
        assertEquals(0.5, Host.dev().getZ(), 0.01, "afterimage returns Dev home");

        as("door", 0);
        z = zombie();
        cast("door:starlight_sealing");
        assertTrue(Statuses.has(z, DoorPowers.SEAL_STORE));

        dev = as("door", 0);
        cast("door:replica");
        assertTrue(near(EchoEntity.class, dev, 8).stream().anyMatch(e -> e.getPersistentData().getBoolean("lotm_replica")));

        as("door", 0);
        // Seeding the overworld random makes any rolls drawn from it repeat between runs.
        Host.server().overworld().random.setSeed(1);
        List<java.util.UUID> exiled = new java.util.ArrayList<>();
        // Six targets stand in a row from x −2.5 to 2.5 at z 4.5, so one cast can reach several.
        for (int i = 0; i < 6; i++) exiled.add(mob(EntityType.ZOMBIE, i - 2.5, 4.5, 1000).getUUID());
        // Each target rolls its own chance and world, so a few casts exile at least one.
        for (int i = 0; i < 5; i++) cast("door:far_exile");
        // A UUID found in any level other than the overworld means that target was exiled.
        assertTrue(exiled.stream().anyMatch(id -> java.util.stream.StreamSupport.stream(Host.server().getAllLevels().spliterator(), false)
                .anyMatch(l -> l != Host.server().overworld() && l.getEntity(id) != null)), "far_exile sends targets to another world");
    }

    @Test
    void j65_sealStorageCastAgainKeepsItsStoreAndItsTime() {
        ServerPlayer dev = as("door", 0);
        Mob z = zombie();
        cast("door:starlight_sealing");
        // The 8 damage lands while the first seal is active, so the seal stores it.
        z.hurt(dev.damageSources().playerAttack(dev), 8);
        Host.run("tick 100");
        cast("door:starlight_sealing");
        Host.run("tick 100");
        // After the second cast and 200 ticks in all, the store is still present and the stored
        // hit has not yet landed.
        assertTrue(Statuses.has(z, DoorPowers.SEAL_STORE), "the first seal's release does not end the second seal");
        assertEquals(1000f, z.getHealth());
        Host.run("tick 70");
        // The stored 8 comes back a quarter stronger: 8 × 1.25 = 10, so 1000 − 10 = 990.
        assertEquals(990f, z.getHealth(), 0.5f, "the hit stored under the first seal comes back a quarter stronger");
    }

    @Test
    void j66_deathHooks() {
        ServerPlayer dev = as("death", 0);
        // A 5-health zombie killed by Dev leaves the body that collect_corpse and
        // question_the_dead read.
        Mob corpse = mob(EntityType.ZOMBIE, 2.5, 0.5, 5);
        corpse.hurt(dev.damageSources().playerAttack(dev), 100);
        Host.run("tick");
        assertTrue(cast("death:collect_corpse").contains("Autopsy"));
        assertTrue(cast("death:question_the_dead").contains("was killed by Dev"));

        Mob z = zombie();
        cast("death:eye_of_death");
        assertTrue(z.getPersistentData().hasUUID("lotm_death_node_by"), "death_node");
        cast("death:spirit_grasp");
        assertTrue(Statuses.has(z, "rooted"), "spirit_grasp");
        cast("death:spirit_channeling");
        Host.run("tick 5");
        assertTrue(z.hasEffect(MobEffects.GLOWING), "illusory_eye");
        // Removes the root left by spirit_grasp so the next check sees only the earth variant's
        // root.
        Statuses.remove(z, "rooted");
        castVariant("death:spirit_channeling", 2);
        assertTrue(Statuses.has(z, "rooted"), "earth_spirit");
        castVariant("death:spirit_channeling", 1);
        assertTrue(near(Mob.class, dev, 8).stream().anyMatch(m -> m.getType() == EntityType.STRAY
                && m.hasEffect(MobEffects.FIRE_RESISTANCE)), "frost_shadow");
        List<dev.dalnoren.vfx.VfxPayload> sent = new java.util.ArrayList<>();
        var old = PacketDistributor.toClient;
        // Records every VfxPayload and still forwards each message to the previous sender, so
        // delivery is unchanged.
        PacketDistributor.toClient = (p, m) -> {
            if (m instanceof dev.dalnoren.vfx.VfxPayload v) sent.add(v);
            old.accept(p, m);
        };
        float hp = z.getHealth();
        try {
            castVariant("death:spirit_channeling", 3);
        } finally {
            // Restored in finally so later casts and tests are not recorded through this wrapper.
            PacketDistributor.toClient = old;
        }
        // z is reassigned later in the method, so it is not effectively final and the lambda
        // cannot capture it; its id is copied instead.
        int zid = z.getId();
        assertTrue(sent.stream().anyMatch(v -> v.shape() == VfxPayload.PALL && v.entity() == zid), "withering_wind withers each target it catches");
        assertTrue(z.getHealth() < hp, "withering_wind harms");
        // The withered zombie is discarded so the next one placed at the same spot is the only
        // target there.
        z.discard();
        z = zombie();
        cast("death:pale_death");
        Host.run("tick 20");
        assertTrue(Statuses.has(z, DeathHooks.NO_REGEN), "pale_death");
        cast("death:resurrection");
        assertTrue(near(Mob.class, dev, 8).stream().anyMatch(m -> m.getPersistentData().contains(DeathHooks.ARMY)), "resurrection");

        dev = as("death", 0);
        Mob weak = zombie();
        // 100 of 1000 health, a tenth of the maximum.
        weak.setHealth(100);
        cast("death:enslave_spirit");
        assertTrue(weak.getPersistentData().getBoolean(DeathHooks.ENSLAVED), "enslave_spirit");
        cast("death:legion");
        // Storing removes the enslaved mob from the world and adds one entry to Dev's legion.
        assertTrue(weak.isRemoved(), "legion_store");
        assertEquals(1, DeathHooks.legion(dev).size());
        castVariant("death:legion", 1);
        assertTrue(near(Mob.class, dev, 8).stream().anyMatch(m -> m.getPersistentData().getBoolean(DeathHooks.ENSLAVED)), "legion_release");

        as("death", 0);
        Mob low = mob(EntityType.ZOMBIE, 0.5, 4.5, 100);
        // 30 of 100 health is 30%, under the 40% rip_soul needs.
        low.setHealth(30);
        cast("death:rip_soul");
        assertFalse(low.isAlive(), "rip_soul takes a target below 40%");
        Mob doomed = mob(EntityType.ZOMBIE, 0.5, 4.5, 100);
        cast("death:endpoint");
        // Endpoint does not kill at once; the target is expected to die within the next 65 ticks.
        assertTrue(doomed.isAlive());
        Host.run("tick 65");
        assertFalse(doomed.isAlive(), "endpoint");

        dev = as("death", 0);
        dev.addEffect(new MobEffectInstance(MobEffects.WITHER, 200));
        dev.setHealth(10);
        cast("death:right_hand_of_life");
        assertFalse(dev.hasEffect(MobEffects.WITHER), "right_hand");
        assertEquals(dev.getMaxHealth(), dev.getHealth());
        // Clears the imprint the Right Hand left, so its charge does not carry into the sections
        // below.
        dev.removeData(ModAttachments.DEATH_IMPRINT);

        Host.run("/lotm give artifact creeping_hunger");
        cast("death:underworld_sealing");
        // The check reads the sealed flag from the item in Dev's main hand.
        assertEquals(Boolean.TRUE, dev.getMainHandItem().get(ModGear.UNDERWORLD_SEALED.get()), "underworld_seal");

        dev = as("death", 0);
        cast("death:lord_of_the_underworld");
        assertNotNull(DeathHooks.lordMark(dev));
        Host.run("tick 30");
        assertEquals("lotm:underworld", Host.dev().level().dimension().location().toString(), "lord_underworld");
        // Clears the hold this section placed on Dev.
        Host.dev().removeData(ModAttachments.LORD_HELD);
    }

    @Test
    void j69_deathRules() {
        ServerPlayer dev = as("death", 3);
        Mob z = mob(EntityType.ZOMBIE, 0.5, 4.5, 20);
        z.setTarget(dev);
        // Setting Dev as the undead's target is undone at once, because Dev has not struck it.
        assertNull(z.getTarget(), "the undead ignore a Death Beyonder who has not struck them");
        cast("death:nation_of_the_dead");
        z.setHealth(10);
        float hp = z.getHealth();
        z.heal(5);
        // After the Nation marks the zombie, healing 5 leaves its health at 10.
        assertEquals(hp, z.getHealth(), "no regeneration for the marked");
        cast("death:resurrection");
        Mob servant = near(Mob.class, dev, 8).stream().filter(m -> m.getPersistentData().contains(DeathHooks.ARMY)).findFirst().orElseThrow();
        // Holding sneak while interacting with the servant dismisses it.
        Host.run("key sneak down", "interact " + servant.getId(), "key sneak up");
        assertTrue(servant.isRemoved(), "sneak-use dismisses a servant");
        // Turns Dev toward negative z, away from the zombie at z 4.5, before the self-cast.
        Host.run("look 0.5 66 -5");
        cast("death:right_hand_of_life");
        // One cast of the Right Hand leaves one charge in the imprint.
        assertEquals(1, DeathHooks.imprint(dev).getInt("charges"));
        // 100000 magic damage would kill outright; the charge is spent to keep Dev alive, dropping
        // it to 0.
        dev.hurt(dev.damageSources().magic(), 100000);
        assertTrue(dev.isAlive(), "the Right Hand's charge revives");
        assertEquals(0, DeathHooks.imprint(dev).getInt("charges"));
        // Away from the fallen, whose echoes would stand in for it, the mod's own servant rises.
        dev.teleportTo(300.5, 64, 300.5);
        Host.run("/lotm cooldowns Dev");
        cast("death:resurrection");
        assertTrue(near(Mob.class, dev, 8).stream().anyMatch(m -> m.getType() == ModEntities.RISEN_CORPSE.get()), "risen_corpse");
    }

    /** A second earth hold on a target still sunk by the first brings it back to its own ground when both end. */
    @Test
    void j66_earthHoldTwiceLeavesTheTargetOnItsGround() {
        as("death", 7);
        Mob z = zombie();
        castVariant("death:spirit_channeling", 2);
        // The first hold sinks the target below its starting height of 64.
        assertTrue(z.getY() < 64, "sunk by the first hold");
        // Cooldowns are cleared, ten ticks pass, and Dev re-aims at the zombie's sunk spot before
        // the second hold.
        Host.run("/lotm cooldowns Dev", "tick 10", "look 0.5 64.5 4.5");
        castVariant("death:spirit_channeling", 2);
        Host.run("tick 100");
        // After 100 ticks both holds have ended and the zombie stands at exactly y 64 again.
        assertEquals(64, z.getY(), 1e-6);
    }

    @Test
    void j67_pathwayHooks() {
        ServerPlayer dev = as("sun", 5);
        cast("sun:halo");
        // Client looks are kept per entity id, and Dev's entry must contain the halo.
        assertTrue(ClientState.LOOKS.get(dev.getId()).containsKey("halo"), "look");

        as("tyrant", 7);
        // Two blocks ahead at x 0.5; after 10 ticks any sideways shift of more than 0.05 counts as
        // swirling.
        Mob z = mob(EntityType.ZOMBIE, 0.5, 2.5, 1000);
        cast("tyrant:whirlpool");
        Host.run("tick 10");
        assertNotEquals(0.5, z.getX(), 0.05, "whirlpool swirls the target");
        as("tyrant", 4);
        z = zombie();
        cast("tyrant:tsunami");
        Host.run("tick 20");
        // The zombie started at z 4.5, so z above 8 shows the wave carried it.
        assertTrue(z.getZ() > 8, "wave pushes the target along");
        as("tyrant", 5);
        Mob a = zombie();
        Mob b = mob(EntityType.ZOMBIE, 0.5, 10.5, 1000);
        // Water under both targets makes them wet; b at z 10.5 stands beyond the storm's area.
        Host.server().overworld().setBlockAndUpdate(a.blockPosition(), Blocks.WATER.defaultBlockState());
        Host.server().overworld().setBlockAndUpdate(b.blockPosition(), Blocks.WATER.defaultBlockState());
        Host.run("tick");
        cast("tyrant:conductive_storm");
        // The water is cleared right after the cast so later sections do not stand in it.
        Host.server().overworld().setBlockAndUpdate(a.blockPosition(), Blocks.AIR.defaultBlockState());
        Host.server().overworld().setBlockAndUpdate(b.blockPosition(), Blocks.AIR.defaultBlockState());
        assertTrue(b.getHealth() < 1000f, "conductive chains to the wet target beyond the area");

        dev = as("mother", 5);
        cast("mother:bloom");
        Host.run("tick 3");
        // Counts any of the seven flowers within 8 blocks of Dev.
        assertTrue(blocks(Blocks.POPPY, dev.blockPosition(), 8) + blocks(Blocks.DANDELION, dev.blockPosition(), 8)
                + blocks(Blocks.CORNFLOWER, dev.blockPosition(), 8) + blocks(Blocks.OXEYE_DAISY, dev.blockPosition(), 8)
                + blocks(Blocks.AZURE_BLUET, dev.blockPosition(), 8) + blocks(Blocks.LILY_OF_THE_VALLEY, dev.blockPosition(), 8)
                + blocks(Blocks.ALLIUM, dev.blockPosition(), 8) > 0, "bloom");
        // Replaces the whole y 64 layer from −10 to 10 with air, removing the flowers before later
        // sections.
        for (BlockPos p : BlockPos.betweenClosed(-10, 64, -10, 10, 64, 10)) Host.server().overworld().setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());

        as("demoness", 4);
        z = zombie();
        cast("demoness:petrification");
        assertTrue(z.getPersistentData().contains(PathwayHooks.PETRIFIED_UNTIL), "petrify (target)");
        // A second target beside Dev for the area gaze.
        z = mob(EntityType.ZOMBIE, 2.5, 0.5, 1000);
        cast("demoness:petrifying_gaze");
        assertTrue(z.getPersistentData().contains(PathwayHooks.PETRIFIED_UNTIL), "petrify (area)");

        as("justiciar", 5);
        z = zombie();
        cast("justiciar:verdict_prohibition");
        assertTrue(RuleVolumes.forbidsTeleport(z), "verdict (target) bans teleport");
        cast("justiciar:judgement");
        assertTrue(RuleVolumes.blocksCast(z, AbilityRegistry.get("sun:song_of_light")), "verdict (area) bans abilities");
        cast("justiciar:contract");
        assertTrue(z.getPersistentData().hasUUID(PathwayHooks.CONTRACT_WITH), "contract");

        as("red_priest", 3);
        Mob ally = mob(EntityType.SKELETON, -2.5, 0.5, 20);
        // The skeleton is bound to Dev first, so the banner treats it as his ally.
        Allies.bind(ally, Host.dev(), 0);
        z = zombie();
        cast("red_priest:war_banner");
        assertEquals(z, ally.getTarget(), "rally");

        as("visionary", 8);
        z = zombie();
        cast("visionary:telepathy");
        assertTrue(near(HoloEntity.class, z, 3).stream().anyMatch(h -> h.text().getString().startsWith("💭")), "thought");
        cast("visionary:spectate");
        // The analysis label shows the zombie's health as 1000/1000.
        assertTrue(near(HoloEntity.class, z, 3).stream().anyMatch(h -> h.text().getString().contains("1000/1000")), "analysis");

        dev = as("hanged_man", 5);
        // A 1-health skeleton that grazing can take.
        Mob prey = mob(EntityType.SKELETON, 0.5, 4.5, 1);
        cast("hanged_man:grazing");
        // Grazed souls are kept as a list of string tags (NBT type 8), one entry per graze.
        assertEquals(1, dev.getPersistentData().getList(PathwayHooks.GRAZED, 8).size(), "graze");
        cast("hanged_man:released_grazed_soul");
        // The released soul must be a new living skeleton, not the grazed prey.
        assertTrue(near(Mob.class, dev, 8).stream().anyMatch(m -> m != prey && m.isAlive() && m.getType() == EntityType.SKELETON),
                "grazed releases the soul's kind");

        dev = as("fool", 5);
        cast("fool:spirit_body_threads");
        assertTrue(near(Mob.class, dev, 8).stream().anyMatch(m -> m.getPersistentData().getBoolean(PathwayHooks.STRINGS)), "strings");

        dev = as("door", 5);
        cast("door:summoned_door");
        assertFalse(near(SpiritDoor.class, dev, 8).isEmpty(), "summon_door");
    }

    @Test
    void j68_summonHooks() {
        ServerPlayer dev = as("moon", 5);
        cast("moon:mutated_summoning");
        // Daylight on dry grass: the summon's hits poison.
        assertTrue(near(Mob.class, dev, 8).stream().anyMatch(m -> m instanceof TamableAnimal t && t.isTame()
                && m.getPersistentData().getBoolean(SummonHooks.POISON_HIT)), "mutated: a tamed wolf");

        dev = as("fool", 3);
        dev.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 400));
        // Strength and an iron sword on Dev are what the projection is expected to copy.
        dev.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        cast("fool:historical_projection");
        assertTrue(near(Mob.class, dev, 8).stream().anyMatch(m -> m.getType() == EntityType.VINDICATOR && m.hasEffect(MobEffects.DAMAGE_BOOST)
                && m.getMainHandItem().is(Items.IRON_SWORD)), "projection copies buffs and weapon");

        // Dev's own death leaves a fallen record.
        Host.reset().kill();
        dev = as("black_emperor", 4);
        // Counts the echoes already present so only the one raised by the cast is checked.
        int before = near(EchoEntity.class, dev, 16).size();
        cast("black_emperor:fallen_host");
        assertTrue(near(EchoEntity.class, dev, 16).size() > before, "fallen raises an echo of a fallen record");
    }
}
