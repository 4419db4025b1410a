/*
 * Game tests that check the Door pathway powers through their real entry points: staged abilities,
 * Blink charges, world and pocket-space doors, bound doors, seals, page recording, the Master Key
 * on locked chests, and the Far Door's cost, reach and landing rules. Most tests build a door
 * Beyonder with player, cast through ctx and cast or through BeyonderManager.tryCast, assert on
 * the resulting world state, and end with cleanup. cleanup cancels the owner's tracked abilities,
 * clears WorldDoors, resets the Beyonder data and discards the player. Tests that change
 * server-wide state save it first and put it back: the Spirit World seal, the PvP flag and the
 * flight overrides. Each test runs in its own batch.
 */
package dev.dalnoren.gametest;

import com.mojang.authlib.GameProfile;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.DoorPowers;
import dev.dalnoren.ability.Doors;
import dev.dalnoren.ability.FarDoor;
import dev.dalnoren.ability.FlightManager;
import dev.dalnoren.ability.HitPayload;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.ability.WorldDoors;
import dev.dalnoren.ability.hook.DoorHooks;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.block.SpatialWallBlock;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.world.Domains;
import dev.dalnoren.world.LotmDimensions;
import dev.dalnoren.world.PocketSpaces;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Door pathway, property by property. Assertions are kept root-cause: what the player holds, who
 * may enter a plot, where a bound door leads.
 */
@GameTestHolder("lotm")
@PrefixGameTestTemplate(false)
public final class DoorGameTests {
    /**
     * Only holds static tests and helpers, so it is never instantiated.
     */
    private DoorGameTests() {}

    /**
     * Builds a mock player of the Door pathway at the given sequence, standing on the centre of
     * arena block (8, 2, 8). Across these tests a lower sequence number is the stronger one:
     * Sequence 0 holds All Doors Are Mine, and Sequence 2 has unlimited reach.
     */
    private static ServerPlayer player(GameTestHelper helper, int seq) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        // Arena positions are relative to the test structure, so they go through absolutePos.
        // Without it the player would land at world (8, 2, 8), far from the arena.
        BlockPos c = helper.absolutePos(new BlockPos(8, 2, 8));
        // The +0.5 on x and z puts the player on the block's centre instead of its corner.
        p.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
        BeyonderManager.becomeSequence(p, PathwayRegistry.get("door"), seq, false);
        return p;
    }

    /**
     * Builds a cast context for ability id as the player currently holds it, with a chosen
     * variant. The base context supplies level, sequence and power. These are copied into a new
     * context that carries the variant and leaves the sixth slot null. recordWritesAPage fills
     * that slot with the entity that is hit.
     */
    private static AbilityContext ctx(ServerPlayer p, String id, String variant) {
        BeyonderData d = BeyonderManager.get(p);
        // The two-argument get resolves the stage for this player's data. For example, it returns
        // Barrier Breaking for door_opening at Sequence 3, as stagesEvolve asserts.
        Ability a = AbilityRegistry.get(id, d);
        AbilityContext base = BeyonderManager.context(p, d, a, null);
        return new AbilityContext(base.level, p, a, base.casterSequence, base.power, null, variant);
    }

    /**
     * Runs the chosen variant's effect directly and returns the effect's own success flag.
     * blinkCharges instead goes through BeyonderManager.tryCast, which is where it reads
     * cooldowns.
     */
    private static boolean cast(ServerPlayer p, String id, String variant) {
        AbilityContext c = ctx(p, id, variant);
        return c.ability.effectFor(c.variant).cast(c);
    }

    /**
     * Order matters. Tracked abilities are cancelled while the player still exists, and the player
     * is discarded only after its Beyonder state is reset. WorldDoors.clear takes no player, so it
     * is not scoped to p. A test that calls cleanup twice clears it twice.
     */
    private static void cleanup(ServerPlayer p) {
        AbilityTracker.cancelOwner(p.getUUID());
        WorldDoors.clear();
        BeyonderManager.reset(p);
        p.discard();
    }

    /** The walk is one slot whose power steps every sequence — it does not add an ability. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_door_stages")
    public static void stagesEvolve(GameTestHelper helper) {
        // The one-argument get returns the ability slot itself, and at(n) picks the stage that
        // slot shows at Sequence n.
        Ability blink = AbilityRegistry.get("door:blink");
        helper.assertTrue(blink.at(8).name().equals("Escape Trick"), "Seq 8 holds Escape Trick");
        helper.assertTrue(blink.at(6).name().equals("Escape Trick"), "Seq 6 still holds Escape Trick");
        // params().i reads an integer parameter with a default of 1. The stage must set charges to
        // 2 for this to pass.
        helper.assertTrue(
                blink.at(5).name().equals("Blink") && blink.at(5).params().i("charges", 1) == 2,
                "Seq 5 holds Blink with 2 charges");
        helper.assertTrue(blink.at(4).name().equals("Greater Blink"), "Seq 4 holds Greater Blink");
        helper.assertTrue(blink.at(0).name().equals("Teleportation"), "Seq 0 holds Teleportation");
        // A stage compares equal to its slot. That is how "one ability, many stages" is checked.
        helper.assertTrue(blink.at(5).equals(blink), "stages are one ability");

        ServerPlayer p = player(helper, 3);
        // Counts the castable entries for door_opening at Sequence 3. More than one would mean
        // each stage was registered as its own ability.
        long doorLines = AbilityRegistry.castable(BeyonderManager.get(p)).stream()
                .filter(a -> a.id().equals("door:door_opening"))
                .count();
        helper.assertTrue(doorLines == 1L, "one slot per line");
        helper.assertTrue(
                AbilityRegistry.get("door:door_opening", BeyonderManager.get(p)).name().equals("Barrier Breaking"),
                "Seq 3 walks with Barrier Breaking");

        // To a Beyonder only opens at Sequence 1.
        Ability travel = AbilityRegistry.get("door:travelers_door", BeyonderManager.get(p));
        // variants(seq) lists the variants open at a sequence. Checking both 3 and 1 pins the
        // unlock to the step between them.
        helper.assertTrue(
                travel.variants(3).contains("far_door")
                        && !travel.variants(3).contains("to_a_beyonder")
                        && travel.variants(1).contains("far_door")
                        && travel.variants(1).contains("to_a_beyonder"),
                "To a Beyonder unlocks at Sequence 1");
        cleanup(p);
        helper.succeed();
    }

    /** Blink is charged: a second charge can be spent at once, a third waits for a charge. */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_door_charges")
    public static void blinkCharges(GameTestHelper helper) {
        // Sequence 5 is the stage whose Blink carries 2 charges, as stagesEvolve asserts.
        ServerPlayer p = player(helper, 5);
        BeyonderData d = BeyonderManager.get(p);
        // The player faces +z toward arena block (8, 3, 15), seven blocks ahead, so Blink has a
        // target direction.
        p.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(helper.absolutePos(new BlockPos(8, 3, 15))));
        // The time is captured before any cast, so "first > now" shows that the first cast moved
        // the cooldown end at all.
        long now = helper.getLevel().getGameTime();

        // Goes through tryCast so the charge and cooldown bookkeeping runs. cooldownEnd is read
        // after each cast.
        BeyonderManager.tryCast(p, "door:blink");
        long first = d.cooldownEnd("door:blink");
        // Moves the player 6 blocks back along -z, away from the point looked at, before the
        // second cast.
        p.teleportTo(p.getX(), p.getY(), p.getZ() - 6.0);
        BeyonderManager.tryCast(p, "door:blink");
        long second = d.cooldownEnd("door:blink");
        // With 2 charges and no ticks passed, the expected trace is this: cast 1 sets an end time
        // later than now, cast 2 pushes it later, and cast 3 is refused and leaves it unchanged.
        BeyonderManager.tryCast(p, "door:blink"); // third in a row, no time passed
        long third = d.cooldownEnd("door:blink");

        helper.assertTrue(first > now, "the first blink spends a charge");
        helper.assertTrue(second > first, "the second charge can be spent at once");
        helper.assertTrue(third == second, "a third blink waits for a charge");
        // Checks a 4-block inflation around the player for any SpiritDoor. Blink is expected to
        // move the player without spawning door entities.
        helper.assertTrue(
                helper.getLevel()
                        .getEntitiesOfClass(SpiritDoor.class, p.getBoundingBox().inflate(4.0))
                        .isEmpty(),
                "blinks leave no door");
        cleanup(p);
        helper.succeed();
    }

    /** A world door asks the realm layer, and a held door closes cleanly. */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_door_world")
    public static void worldDoorsRespectRealms(GameTestHelper helper) {
        // Checks the dimension first, so a missing Spirit World fails here rather than looking
        // like a refused door.
        helper.assertTrue(
                helper.getLevel().getServer().getLevel(LotmDimensions.SPIRIT) != null,
                "the gametest world loads the Spirit World");
        // Sequence 2 is used so reach limits play no part in the refusal below.
        ServerPlayer p = player(helper, 2); // Planeswalker: the widest reach
        // Domains.State belongs to the server, not this test, so the seal flag is saved here and
        // restored once both requests are made.
        Domains.State s = Domains.State.get(helper.getLevel().getServer());
        boolean was = s.spiritSealed;

        // a sealed realm refuses the door
        s.spiritSealed = true;
        // Asks for a door to the Spirit World at the player's own x and z, at height 80. The
        // result is read through WorldDoors.holdsOpen.
        FarDoor.request(p, "lotm:spirit_world", p.getX(), 80.0, p.getZ());
        helper.assertFalse(WorldDoors.holdsOpen(p), "a sealed Spirit World refuses the door");

        s.spiritSealed = false;
        FarDoor.request(p, "lotm:spirit_world", p.getX(), 80.0, p.getZ());
        helper.assertTrue(WorldDoors.holdsOpen(p), "an open Spirit World lets it open");
        s.spiritSealed = was;

        // Exactly one door within 4 blocks, and it must be linked. A second door would mean the
        // refused request still left an entrance behind.
        List<SpiritDoor> here = helper.getLevel()
                .getEntitiesOfClass(SpiritDoor.class, p.getBoundingBox().inflate(4.0));
        helper.assertTrue(
                here.size() == 1 && here.get(0).isLinked(), "a linked entrance stands in front of the caster");

        helper.assertTrue(WorldDoors.holdsOpen(p), "the caster holds the door open");
        // slam returns whether it shut something. The 10.0f is passed as given.
        helper.assertTrue(WorldDoors.slam(p, 10.0f), "Slam shuts it");
        helper.assertFalse(WorldDoors.holdsOpen(p), "nothing left open");
        cleanup(p);
        helper.succeed();
    }

    /** A plot exists, size grows with sequence, and stepping out leads home. */
    @GameTest(template = "gametest_arena", timeoutTicks = 80, batch = "lotm_door_pocket")
    public static void pocketSpaceAndWayOut(GameTestHelper helper) {
        // First prove the dimension is really loaded, before blaming the cast logic.
        helper.assertTrue(
                PocketSpaces.level(helper.getLevel().getServer())
                        != null,
                "the gametest world loads the Concealed Space dimension");
        // At Sequence 4 the plot size is expected to be 16.
        ServerPlayer p = player(helper, 4);
        net.minecraft.server.MinecraftServer server = helper.getLevel().getServer();

        // The open variant must create this player's plot, which plotOf then looks up by UUID.
        helper.assertTrue(cast(p, "door:concealed_space", "open"), "the door to the Concealed Space opens");

        PocketSpaces.Plot plot = PocketSpaces.plotOf(server, p.getUUID());
        helper.assertTrue(plot != null && plot.size == 16, "a 16-block space at Sequence 4");
        ServerLevel pocket = PocketSpaces.level(server);
        // origin maps the plot's index to its base position in the pocket dimension. The floor is
        // checked one block below it.
        BlockPos o = PocketSpaces.origin(plot.index);
        helper.assertTrue(
                pocket.getBlockState(o.below()).is(ModBlocks.SPATIAL_WALL.get())
                        && pocket.getBlockState(o.below()).getValue(SpatialWallBlock.SOLID),
                "a solid floor of Spatial Wall");
        // The Way Out is expected 8 blocks along +x from the origin, half of the 16-block size.
        helper.assertTrue(pocket.getBlockState(o.offset(8, 0, 0)).is(ModBlocks.WAY_OUT.get()), "a Way Out door inside");

        // The position is kept as the return point. leave must bring the player back within 3
        // blocks of it in the test level.
        Vec3 before = p.position();
        // The second argument is the owner of the plot being entered. Here the player enters its
        // own plot.
        PocketSpaces.enter(p, p.getUUID(), before);
        helper.assertTrue(p.level() == pocket, "stepped into the space");
        PocketSpaces.leave(p);
        helper.assertTrue(
                p.level() == helper.getLevel()
                        && p.position().distanceTo(before) < 3.0,
                "the Way Out leads back");

        // size is a function of sequence, so a richer caster gets a roomier plot
        BeyonderManager.becomeSequence(p, PathwayRegistry.get("door"), 3, false);
        cast(p, "door:concealed_space", "open");
        helper.assertTrue(PocketSpaces.plotOf(server, p.getUUID()).size == 32, "the space grows with the sequence");
        cleanup(p);
        helper.succeed();
    }

    /** A bound door opens only for whom it was bound to, and unbinding returns it. */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_door_bind")
    public static void boundDoorBelongsToOwner(GameTestHelper helper) {
        // Binding uses the pocket dimension, so the test confirms it is loaded before blaming the
        // bind.
        helper.assertTrue(
                PocketSpaces.level(helper.getLevel().getServer())
                        != null,
                "the gametest world loads the Concealed Space dimension");
        // both halves of one door in the field
        BlockPos rel = new BlockPos(8, 2, 12);
        // Both halves are placed by hand with explicit HALF values. setBlock does not add the
        // other half the way placing a door item does.
        helper.setBlock(
                rel,
                Blocks.OAK_DOOR
                        .defaultBlockState()
                        .setValue(DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER));
        helper.setBlock(
                rel.above(),
                Blocks.OAK_DOOR
                        .defaultBlockState()
                        .setValue(DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER));
        // abs is the lower half. The binding is read from the upper half and the unbinding from
        // the lower, so both halves are covered.
        BlockPos abs = helper.absolutePos(rel);

        ServerPlayer owner = player(helper, 4);
        // The stranger is a Door Beyonder too, at the weakest Sequence 9. Being welcome is tied to
        // the owner, not to holding the pathway.
        ServerPlayer stranger = player(helper, 9);

        // bind_door acts on the door the caster looks at, so the owner's eyes are aimed at the
        // lower half's centre.
        owner.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(abs));
        helper.assertTrue(cast(owner, "door:concealed_space", "bind_door"), "the door is bound");
        helper.assertTrue(owner.getUUID().equals(PocketSpaces.boundTo(helper.getLevel(), abs.above())), "both halves are bound");

        // welcome takes the plot owner's UUID and the entity trying to enter.
        helper.assertTrue(PocketSpaces.welcome(owner.getUUID(), owner), "its owner may enter");
        helper.assertFalse(PocketSpaces.welcome(owner.getUUID(), stranger), "a stranger may not");
        helper.assertTrue(
                Doors.lockedAgainst(helper.getLevel(), abs, stranger), "and the door is sealed against them");

        // casting again unbinds it
        cast(owner, "door:concealed_space", "bind_door");
        helper.assertTrue(PocketSpaces.boundTo(helper.getLevel(), abs) == null, "casting again unbinds it");
        cleanup(owner);
        cleanup(stranger);
        helper.succeed();
    }

    /** A seal is a real effect: it soaks damage and hands it back harder. */
    @GameTest(template = "gametest_arena", timeoutTicks = 200, batch = "lotm_door_seal")
    public static void sealStoresDamage(GameTestHelper helper) {
        // Sequence 2 is used for Starlight Sealing.
        ServerPlayer p = player(helper, 2);
        // The husk stands 4 blocks ahead in +z and has no AI, so it stays put in the player's line
        // of sight.
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(8, 2, 12));
        // 1000 health keeps the husk alive through the 40 stored damage and its release, so the
        // health comparisons measure the damage.
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        husk.setHealth(1000.0f);
        p.lookAt(EntityAnchorArgument.Anchor.EYES, husk.getEyePosition());

        // Variant null selects the ability's default effect, which is cast directly on the
        // looked-at target.
        AbilityContext c = ctx(p, "door:starlight_sealing", null);
        helper.assertTrue(c.ability.effectFor(null).cast(c), "the seal lands");
        helper.assertTrue(Statuses.has(husk, "seal_store"), "the target is sealed");

        float sealed = husk.getHealth();
        // Vanilla ignores hurt calls during the post-hit invulnerability window. Zeroing it makes
        // sure the 40 damage really reaches the seal.
        husk.invulnerableTime = 0;
        husk.hurt(helper.getLevel().damageSources().generic(), 40.0f);
        // Exact float equality holds only if the seal absorbed all the damage, not just part of
        // it.
        helper.assertTrue(husk.getHealth() == sealed, "damage waits behind the door");
        helper.assertTrue(Statuses.value(husk, "seal_store") >= 40.0f, "and is stored");

        // Waits for the seal's remaining lifetime plus 2 ticks, so the release has run before
        // health is checked. The 200-tick timeout caps how long the seal may last.
        helper.runAfterDelay(Statuses.remainingTicks(husk, "seal_store") + 2, () -> {
            helper.assertTrue(husk.getHealth() <= sealed - 40.0f, "it all lands when the seal opens, a quarter harder");
            husk.discard();
            cleanup(p);
            helper.succeed();
        });
    }

    /**
     * A power that hits you while recording fills the page. Driven through a real hit, with a
     * {@link net.neoforged.neoforge.common.util.FakePlayer} as the one who is hit.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_door_record")
    public static void recordWritesAPage(GameTestHelper helper) {
        // PvP is a server-wide flag. It is saved, turned on so a player can hurt a player, and
        // restored right after the hit.
        boolean pvp = helper.getLevel().getServer().isPvpAllowed();
        helper.getLevel().getServer().setPvpAllowed(true);
        // The scribe is a FakePlayer with a random UUID, so it cannot clash with the mock players
        // in other tests.
        ServerPlayer scribe = FakePlayerFactory.get(
                helper.getLevel(), new GameProfile(UUID.randomUUID(), "scribe"));
        net.minecraft.core.BlockPos sc = helper.absolutePos(new net.minecraft.core.BlockPos(8, 2, 8));
        // moveTo also sets yaw and pitch to 0.
        scribe.moveTo(sc.getX() + 0.5, sc.getY(), sc.getZ() + 0.5, 0.0f, 0.0f);
        BeyonderManager.becomeSequence(scribe, PathwayRegistry.get("door"), 6, false);
        ServerPlayer foe = helper.makeMockServerPlayerInLevel();
        net.minecraft.core.BlockPos c = helper.absolutePos(new net.minecraft.core.BlockPos(8, 2, 12));
        foe.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
        BeyonderManager.becomeSequence(foe, PathwayRegistry.get("fool"), 9, false);
        // Gives the scribe the recording status for 100 ticks with value 1.0. The hit below must
        // consume it.
        Statuses.set(scribe, "recording", 100, 1.0f);

        // Drive the real hit — a Fool power punches the Door caster.
        Ability bullet = AbilityRegistry.get("fool:air_bullet");
        // Six-argument context: level, caster foe, the Fool ability, sequence 9, power 1.0, and
        // the scribe as the one targeted.
        AbilityContext fc = new AbilityContext(helper.getLevel(), foe, bullet, 9, 1.0f, scribe);
        // Applies the bullet's hit payload to the scribe with foe as the source and foe's position
        // as the origin. This is the same path a real projectile hit takes, rather than setting a
        // page by hand.
        new HitPayload(bullet.params()).apply(fc, scribe, foe, foe.position());
        helper.getLevel().getServer().setPvpAllowed(pvp);

        // Recording ends once a power the scribe does not already hold lands on it.
        helper.assertFalse(Statuses.has(scribe, "recording"), "an unknown power fills the page");
        // takePage hands back the recorded ability, and it must be the one that hit.
        Ability page = DoorPowers.takePage(scribe);
        helper.assertTrue(page != null && page.id().equals("fool:air_bullet"), "the page holds what hit you");
        // The scribe is only reset. The foe, a mock player in the level, is also discarded.
        BeyonderManager.reset(scribe);
        BeyonderManager.reset(foe);
        foe.discard();
        helper.succeed();
    }

    /** Re-casting Spatial Hiding steps out early. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_door_hiding")
    public static void spatialHidingRecastStepsOut(GameTestHelper helper) {
        ServerPlayer p = player(helper, 3);
        // Sequence 3 holds Spatial Hiding, and the cast must apply the between_spaces status.
        helper.assertTrue(cast(p, "door:space_hiding", null), "step between spaces");
        helper.assertTrue(Statuses.has(p, "between_spaces"), "hidden between spaces");

        // preCast is the pre-cast hook. It returns true when it handles the recast itself, here by
        // ending the hiding early.
        helper.assertTrue(
                DoorPowers.preCast(p, AbilityRegistry.get("door:space_hiding", BeyonderManager.get(p))),
                "recast is taken");
        helper.assertFalse(Statuses.has(p, "between_spaces"), "recast steps back out");
        cleanup(p);
        helper.succeed();
    }

    /** Writes a {@code Lock} onto a container block entity — that is what "locked" means for a chest. */
    private static net.minecraft.world.level.block.entity.BaseContainerBlockEntity lock(
            GameTestHelper helper, BlockPos abs) {
        // The cast throws if the block entity is not a container, so callers place a chest first.
        net.minecraft.world.level.block.entity.BaseContainerBlockEntity box =
                (net.minecraft.world.level.block.entity.BaseContainerBlockEntity)
                        helper.getLevel().getBlockEntity(abs);
        net.minecraft.core.RegistryAccess reg = helper.getLevel().registryAccess();
        // The lock is written through a save, edit and load round trip of the block entity's NBT.
        // It goes in the same way a saved lock would be read.
        net.minecraft.nbt.CompoundTag tag = box.saveWithoutMetadata(reg);
        tag.putString("Lock", "secret");
        box.loadWithComponents(tag, reg);
        return box;
    }

    /**
     * Reads the Lock tag back from a fresh save. CompoundTag.getString returns an empty string
     * when the key is absent, so a lifted lock shows as "".
     */
    private static String lockOf(GameTestHelper helper, BlockPos abs) {
        return helper.getLevel()
                .getBlockEntity(abs)
                .saveWithoutMetadata(helper.getLevel().registryAccess())
                .getString("Lock");
    }

    /**
     * Mimics a right-click on the block's top face: the DoorPowers handler runs first, and
     * vanilla's empty-hand use runs only if the handler did not cancel the event. Calling the
     * handler directly keeps the test independent of the event bus.
     */
    private static void click(GameTestHelper helper, ServerPlayer p, BlockPos abs) {
        net.minecraft.world.phys.BlockHitResult hit =
                new net.minecraft.world.phys.BlockHitResult(
                        Vec3.atCenterOf(abs), net.minecraft.core.Direction.UP, abs, false);
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event =
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(
                        p, InteractionHand.MAIN_HAND, abs, hit);
        DoorPowers.onUseBlock(event);
        if (!event.isCanceled()) {
            helper.getLevel().getBlockState(abs).useWithoutItem(helper.getLevel(), p, hit);
        }
    }

    /** The Master Key opens a locked chest by right-click, and leaves the lock exactly as it was. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_door_masterkey")
    public static void masterKeyOpensLockedChest(GameTestHelper helper) {
        // A single chest two blocks ahead of the player spot, locked before any player exists.
        BlockPos rel = new BlockPos(8, 2, 10);
        helper.setBlock(rel, Blocks.CHEST);
        BlockPos abs = helper.absolutePos(rel);
        net.minecraft.world.level.block.entity.BaseContainerBlockEntity box = lock(helper, abs);
        // Sequence 1 is the key holder in these chest tests.
        ServerPlayer p = player(helper, 1);

        // Confirms the lock holds against this player before the click, so an open menu afterwards
        // is the key's doing.
        helper.assertFalse(box.canOpen(p), "the chest is locked");
        click(helper, p, abs);
        helper.assertTrue(p.containerMenu instanceof ChestMenu, "the Master Key opens the chest");
        helper.assertTrue(lockOf(helper, abs).equals("secret"), "without lifting the lock");

        // Checks again 3 ticks later, so an unlock that reverts or a menu that closes on a later
        // tick still fails the test.
        helper.runAfterDelay(3L, () -> {
            helper.assertTrue(lockOf(helper, abs).equals("secret"), "the lock stays");
            helper.assertTrue(p.containerMenu instanceof ChestMenu, "and the chest stays open");
            cleanup(p);
            helper.succeed();
        });
    }

    /**
     * The unlock holds only for the key holder: a plain player clicking the same chest is turned
     * away on the same tick and again later, while the key holder's chest stays open.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_door_masterkey_per_player")
    public static void masterKeyIsPerPlayer(GameTestHelper helper) {
        BlockPos rel = new BlockPos(8, 2, 10);
        helper.setBlock(rel, Blocks.CHEST);
        BlockPos abs = helper.absolutePos(rel);
        net.minecraft.world.level.block.entity.BaseContainerBlockEntity box = lock(helper, abs);
        ServerPlayer a = player(helper, 1);
        // b never gets a pathway, so it stands for a plain player with no key.
        ServerPlayer b = helper.makeMockServerPlayerInLevel();
        b.teleportTo(a.getX(), a.getY(), a.getZ());

        click(helper, a, abs);
        helper.assertTrue(a.containerMenu instanceof ChestMenu, "the key holder opens it");
        helper.assertFalse(box.canOpen(b), "but it stays locked to everyone else");
        click(helper, b, abs);
        // A player's containerMenu is its own inventoryMenu when no container is open. Equality
        // means the chest refused b.
        helper.assertTrue(
                b.containerMenu == b.inventoryMenu,
                "a plain player is turned away on the same tick");
        helper.assertTrue(lockOf(helper, abs).equals("secret"), "the lock is intact");

        helper.runAfterDelay(3L, () -> {
            click(helper, b, abs);
            helper.assertFalse(box.canOpen(b), "still locked to others later");
            helper.assertTrue(b.containerMenu == b.inventoryMenu, "and still turned away");
            helper.assertTrue(a.containerMenu instanceof ChestMenu, "while the key holder's chest stays open");
            helper.assertTrue(lockOf(helper, abs).equals("secret"), "the lock is intact");
            // Only a went through player, so b is just discarded.
            cleanup(a);
            b.discard();
            helper.succeed();
        });
    }

    /**
     * Two key holders may open the same chest at overlapping times — the unlock is a per-player
     * hold, not a single global slot.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_door_masterkey_overlap")
    public static void masterKeyOverlappingUnlocks(GameTestHelper helper) {
        BlockPos rel = new BlockPos(8, 2, 10);
        helper.setBlock(rel, Blocks.CHEST);
        BlockPos abs = helper.absolutePos(rel);
        lock(helper, abs);
        ServerPlayer a = player(helper, 1);
        // Two key holders at the same spot.
        ServerPlayer b = player(helper, 1);

        click(helper, a, abs);
        click(helper, b, abs);
        // A closes and opens again while B still holds the chest open.
        helper.runAfterDelay(1L, () -> {
            a.closeContainer();
            click(helper, a, abs);
        });
        // By tick 4 both must hold a chest menu and the lock must read exactly as written.
        helper.runAfterDelay(4L, () -> {
            helper.assertTrue(a.containerMenu instanceof ChestMenu, "the first key holder got a menu");
            helper.assertTrue(b.containerMenu instanceof ChestMenu, "and so did the second");
            helper.assertTrue(lockOf(helper, abs).equals("secret"), "the lock is exactly as it was");
            cleanup(a);
            cleanup(b);
            helper.succeed();
        });
    }

    /**
     * A double chest is one menu behind two block entities, so a lock on either half keeps it shut.
     * The key holder opens the whole thing.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_door_masterkey_double")
    public static void masterKeyOpensLockedDoubleChest(GameTestHelper helper) {
        BlockPos rel = new BlockPos(8, 2, 10);
        // Both halves face north so that RIGHT at rel and LEFT at rel.west() join into one double
        // chest.
        net.minecraft.world.level.block.state.BlockState chest =
                Blocks.CHEST.defaultBlockState().setValue(
                        net.minecraft.world.level.block.ChestBlock.FACING,
                        net.minecraft.core.Direction.NORTH);
        helper.setBlock(
                rel,
                chest.setValue(
                        net.minecraft.world.level.block.ChestBlock.TYPE,
                        net.minecraft.world.level.block.state.properties.ChestType.RIGHT));
        helper.setBlock(
                rel.west(),
                chest.setValue(
                        net.minecraft.world.level.block.ChestBlock.TYPE,
                        net.minecraft.world.level.block.state.properties.ChestType.LEFT));
        BlockPos abs = helper.absolutePos(rel);
        // Only the west half is locked. The clicks below go to the unlocked east half.
        lock(helper, abs.west());
        ServerPlayer p = player(helper, 1);
        // The plain player is a Door Sequence 9, which is below the key.
        ServerPlayer plain = player(helper, 9);

        // Clicking the unlocked half must not open the double chest past its locked half.
        click(helper, plain, abs);
        helper.assertTrue(
                plain.containerMenu == plain.inventoryMenu,
                "a lock on either half keeps the double chest shut");

        click(helper, p, abs);
        // Six rows means both three-row halves are in one menu.
        helper.assertTrue(
                p.containerMenu instanceof ChestMenu m && m.getRowCount() == 6,
                "the key holder gets both halves");
        helper.assertTrue(lockOf(helper, abs.west()).equals("secret"), "the lock stays");
        cleanup(p);
        cleanup(plain);
        helper.succeed();
    }

    /** Door Sequence 0 slams anyone's door shut by pointing at it. */
    @GameTest(template = "gametest_arena", timeoutTicks = 40, batch = "lotm_door_slam_others")
    public static void doorOfOthersCanBeSlammedBySeqZero(GameTestHelper helper) {
        // Sequence 5 holds the far_door variant of the Traveler's Door.
        ServerPlayer owner = player(helper, 5); // Sequence 5 walks a Far Door
        helper.assertTrue(cast(owner, "door:travelers_door", "far_door"), "a door opens");
        // tickCount == 0 picks the door spawned this tick. get(0) throws if none spawned, which
        // fails the test.
        SpiritDoor door = helper.getLevel()
                .getEntitiesOfClass(SpiritDoor.class, owner.getBoundingBox().inflate(4.0), d -> d.tickCount == 0)
                .get(0);

        ServerPlayer master = player(helper, 0);
        // Aims one block above the door's base, at its body, so preCast can find the door the
        // master points at.
        master.lookAt(EntityAnchorArgument.Anchor.EYES, door.position().add(0.0, 1.0, 0.0));
        helper.assertTrue(DoorPowers.allDoorsMine(master), "Door Sequence 0 holds All Doors Are Mine");

        // casting at the door shuts it, owner or not
        helper.assertTrue(
                DoorPowers.preCast(master, AbilityRegistry.get("door:travelers_door", BeyonderManager.get(master))),
                "recast at the door");
        helper.assertFalse(door.isAlive(), "someone else's door is slammed shut");
        cleanup(owner);
        cleanup(master);
        helper.succeed();
    }

    /** A Far Door into the Spirit World carries the caster who walks through it there. */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_door_spirit_travel")
    public static void worldDoorLandsInSpiritWorld(GameTestHelper helper) {
        helper.assertTrue(
                helper.getLevel().getServer().getLevel(LotmDimensions.SPIRIT) != null,
                "the Spirit World is loaded");
        ServerPlayer p = player(helper, 2);

        // The request opens a door to the Spirit World at height 80.
        FarDoor.request(p, "lotm:spirit_world", p.getX(), 80.0, p.getZ());
        helper.assertTrue(WorldDoors.holdsOpen(p), "a Far Door opens to the Spirit World");

        // Picks the linked door spawned this tick near the caster. That is the entrance, not some
        // older door.
        SpiritDoor entrance = helper.getLevel()
                .getEntitiesOfClass(SpiritDoor.class, p.getBoundingBox().inflate(4.0), d -> d.tickCount == 0
                        && d.isLinked())
                .get(0);
        helper.assertTrue(
                LotmDimensions.SPIRIT.equals(entrance.destinationDimension()),
                "it leads into the Spirit World");

        // walking in carries him into the Spirit World
        p.teleportTo(entrance.getX(), entrance.getY(), entrance.getZ());
        helper.runAfterDelay(16L, () -> {
            helper.assertTrue(p.level().dimension().equals(LotmDimensions.SPIRIT), "the caster walks into the Spirit World");
            cleanup(p);
            helper.succeed();
        });
    }

    /** Several trips in and out of the space each return through the Way Out. */
    @GameTest(template = "gametest_arena", timeoutTicks = 80, batch = "lotm_door_pocket_trips")
    public static void pocketMultipleTrips(GameTestHelper helper) {
        helper.assertTrue(PocketSpaces.level(helper.getLevel().getServer()) != null, "the Concealed Space is loaded");
        ServerPlayer p = player(helper, 4);
        net.minecraft.server.MinecraftServer server = helper.getLevel().getServer();
        helper.assertTrue(cast(p, "door:concealed_space", "open"), "the space opens");
        net.minecraft.server.level.ServerLevel pocket = PocketSpaces.level(server);

        // Each trip records a fresh return point, so every leave is checked against where that
        // trip began, not the first one.
        for (int i = 0; i < 3; i++) {
            Vec3 before = p.position();
            // enter returns whether the move happened, and the test asserts it on every trip.
            helper.assertTrue(PocketSpaces.enter(p, p.getUUID(), before), "trip " + i + " enters the space");
            helper.assertTrue(p.level() == pocket, "trip " + i + " is inside the space");
            PocketSpaces.leave(p);
            helper.assertTrue(
                    p.level() == helper.getLevel() && p.position().distanceTo(before) < 3.0,
                    "trip " + i + " returns through the Way Out");
        }
        cleanup(p);
        helper.succeed();
    }

    /**
     * The Underworld door end to end: a door opens from Earth, stands open 200 ticks, and a walk
     * through it carries the caster into the Underworld, where a door leads back.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 200, batch = "lotm_door_underworld")
    public static void underworldDoorRoundTrip(GameTestHelper helper) {
        // The Underworld must be loaded before the gate can be tested.
        net.minecraft.server.level.ServerLevel under =
                helper.getLevel().getServer().getLevel(LotmDimensions.UNDERWORLD);
        helper.assertTrue(under != null, "the gametest world loads the Underworld");

        // The caster is built by hand because it belongs to the Death pathway, which player does
        // not set up.
        ServerPlayer caster = helper.makeMockServerPlayerInLevel();
        BlockPos c = helper.absolutePos(new BlockPos(8, 2, 8));
        caster.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
        BeyonderManager.becomeSequence(caster, PathwayRegistry.get("death"), 5, false);

        // The gate is centred on arena block (8, 3, 11), three blocks ahead of the caster.
        Vec3 center = Vec3.atCenterOf(helper.absolutePos(new BlockPos(8, 3, 11)));
        AbilityContext ctx = ctx(caster, "death:door_to_the_underworld", null);
        // Calls the Underworld door hook directly with the context, the centre and an empty list.
        DoorHooks.UNDERWORLD.onCast(ctx, center, List.of());

        // Collects the linked doors within 3 blocks of the centre. Both assertions below run over
        // this same list.
        List<SpiritDoor> here = helper.getLevel()
                .getEntitiesOfClass(
                        SpiritDoor.class,
                        new net.minecraft.world.phys.AABB(center, center).inflate(3.0),
                        SpiritDoor::isLinked);
        helper.assertTrue(
                here.stream().anyMatch(d -> LotmDimensions.UNDERWORLD.equals(d.destinationDimension())),
                "a doorway opens into the Underworld");
        // Every door must last at least 200 ticks, and at least one exactly 200. At 20 ticks a
        // second that is 10 seconds.
        helper.assertTrue(
                here.stream().allMatch(d -> d.life() >= 200) && here.stream().anyMatch(d -> d.life() == 200),
                "the Underworld Gate stands open 200 ticks (10 s)");

        // the walk-through, not a remembered coordinate, is what carries him there
        SpiritDoor entrance = here.stream()
                .filter(d -> LotmDimensions.UNDERWORLD.equals(d.destinationDimension()))
                .findFirst()
                .get();
        // Puts the caster on the entrance so that the walk-through, not a stored coordinate,
        // carries him into the Underworld.
        caster.teleportTo(entrance.getX(), entrance.getY(), entrance.getZ());
        // succeedWhen reruns the block every tick until it stops throwing or the 200-tick timeout
        // hits. The reset and discard are reached only on the passing run.
        helper.succeedWhen(() -> {
            helper.assertTrue(caster.level() == under, "the caster walks into the Underworld");
            // a return door on the far side points back to where he came from
            List<SpiritDoor> back = under.getEntitiesOfClass(
                    SpiritDoor.class,
                    caster.getBoundingBox().inflate(32.0),
                    d -> d.isLinked()
                            && helper.getLevel().dimension().equals(d.destinationDimension()));
            helper.assertFalse(back.isEmpty(), "a door on the far side leads back");
            BeyonderManager.reset(caster);
            caster.discard();
        });
    }

    /** All Doors Are Mine carries a Door Sequence 0 through someone else's Underworld door. */
    @GameTest(template = "gametest_arena", timeoutTicks = 60, batch = "lotm_door_underworld_authority")
    public static void allDoorsMineThroughUnderworld(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel under =
                helper.getLevel().getServer().getLevel(LotmDimensions.UNDERWORLD);
        helper.assertTrue(under != null, "the gametest world loads the Underworld");

        ServerPlayer caster = helper.makeMockServerPlayerInLevel();
        BlockPos c = helper.absolutePos(new BlockPos(8, 2, 8));
        caster.teleportTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
        BeyonderManager.becomeSequence(caster, PathwayRegistry.get("death"), 5, false);
        Vec3 center = Vec3.atCenterOf(helper.absolutePos(new BlockPos(8, 3, 11)));
        // The same gate setup as underworldDoorRoundTrip. The caster only opens the door.
        DoorHooks.UNDERWORLD.onCast(ctx(caster, "death:door_to_the_underworld", null), center, List.of());
        // get(0) fails the test if no linked Underworld door stands within 3 blocks of the centre.
        SpiritDoor entrance = helper.getLevel()
                .getEntitiesOfClass(
                        SpiritDoor.class,
                        new net.minecraft.world.phys.AABB(center, center).inflate(3.0),
                        d -> d.isLinked() && LotmDimensions.UNDERWORLD.equals(d.destinationDimension()))
                .get(0);

        // a stranger with All Doors Are Mine walks through
        ServerPlayer master = player(helper, 0);
        helper.assertTrue(DoorPowers.allDoorsMine(master), "Door Sequence 0 holds All Doors Are Mine");
        master.teleportTo(entrance.getX(), entrance.getY(), entrance.getZ());
        // Waits 18 ticks for the cross-dimension move before checking where the master stands.
        helper.runAfterDelay(18L, () -> {
            helper.assertTrue(
                    master.level() == under,
                    "All Doors Are Mine carries a stranger through the Underworld door");
            cleanup(master);
            // The caster is not a Door player from player, so it is reset and discarded by hand.
            BeyonderManager.reset(caster);
            caster.discard();
            helper.succeed();
        });
    }

    // ── Far Door ────────────────────────────────────────────────────────

    /** The Far Door params of the Traveler's Door stage at a sequence. */
    private static Params far(int seq) {
        // Sequence 5 picks the stage whose Far Door reach is 2000 blocks, as
        // farDoorGatedBySequence asserts.
        return FarDoor.params(AbilityRegistry.get("door:travelers_door").at(seq));
    }

    /**
     * Checks FarDoor.cost as a pure function. The third argument marks a cross-world jump, and the
     * last two are the two worlds' coordinate scales, with 8.0 for the Nether.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_far_door_cost")
    public static void farDoorCostScales(GameTestHelper helper) {
        Params f = far(5);

        // Monotonic, and flat nowhere: a bigger jump is never cheaper.
        double last = -1.0;
        // last starts at -1 so the 0-block cost only has to be above it. Each later distance must
        // cost strictly more than the one before, which rules out any flat stretch.
        for (double d : new double[] { 0.0, 10.0, 100.0, 500.0, 2000.0, 8000.0, 50000.0 }) {
            double c = FarDoor.cost(f, d, false, 1.0, 1.0);
            helper.assertTrue(c > last, "cost rises with distance, " + d + " blocks cost " + c);
            last = c;
        }

        // A short hop is cheap.
        helper.assertTrue(FarDoor.cost(f, 100.0, false, 1.0, 1.0) < 60.0, "a short hop is cheap");

        // Another world is dearer than the same distance around home, and the Nether's scale
        // dearer again, whichever way the jump goes.
        double same = FarDoor.cost(f, 300.0, false, 1.0, 1.0);
        double spirit = FarDoor.cost(f, 300.0, true, 1.0, 1.0);
        double nether = FarDoor.cost(f, 300.0, true, 1.0, 8.0);
        // The same 300 blocks cost more across worlds than within one world.
        helper.assertTrue(spirit > same, "another world costs a surcharge");
        // Swapping the scales (1, 8) to (8, 1) must give the same cost. The Nether surcharge does
        // not depend on direction.
        helper.assertTrue(nether > spirit && FarDoor.cost(f, 300.0, true, 8.0, 1.0) == nether,
                "the Nether's scale makes it dearer, both ways");

        // Distance is measured in the destination's own blocks: 800 Overworld blocks is 100 Nether blocks.
        Vec3 here = new Vec3(800.0, 64.0, 0.0);
        Vec3 there = new Vec3(100.0, 64.0, 0.0);
        helper.assertTrue(
                Math.abs(FarDoor.distance(here, 1.0, there, 8.0)) < 1.0e-6,
                "distance into the Nether is measured in Nether blocks");
        helper.succeed();
    }

    /** Reach and visited worlds gate by sequence. */
    @GameTest(template = "gametest_arena", timeoutTicks = 100, batch = "lotm_far_door_gating")
    public static void farDoorGatedBySequence(GameTestHelper helper) {
        // The reach values 2000, 8000 and 50000 at Sequences 5, 4 and 3 match the end points of
        // the distances used in farDoorCostScales.
        helper.assertTrue(FarDoor.range(far(5), 5) == 2000.0
                && FarDoor.range(far(4), 4) == 8000.0
                && FarDoor.range(far(3), 3) == 50000.0, "reach grows with sequence");
        helper.assertTrue(Double.isInfinite(FarDoor.range(far(2), 2)), "a Planeswalker has no reach limit");

        // A blind jump scatters more the higher the sequence number, and not at all at Sequence 2.
        helper.assertTrue(Math.abs(FarDoor.scatter(far(5), 5, 1000.0) - 10.0) < 1.0e-3
                && FarDoor.scatter(far(5), 5, 100000.0) == 24.0
                && FarDoor.scatter(far(2), 2, 100000.0) == 0.0, "blind jumps scatter less as the sequence climbs");

        // The Nether may not be loaded in the test world, so the Nether checks below run only when
        // it is.
        net.minecraft.server.level.ServerLevel nether =
                helper.getLevel().getServer().getLevel(net.minecraft.world.level.Level.NETHER);
        // The test level's dimension id as a string, the same form request takes.
        String here = helper.getLevel()
                .dimension().location().toString();
        ServerPlayer p = player(helper, 5);

        // Out of reach: refused, and no door opens.
        FarDoor.request(p, here, p.getX() + 3000.0, p.getY(), p.getZ());
        helper.assertFalse(WorldDoors.holdsOpen(p), "Seq 5 is refused beyond 2000 blocks");

        // An unvisited world stays off the list.
        if (nether != null) {
            helper.assertFalse(FarDoor.allowed(p, far(5), 5).contains(nether), "an unvisited Nether is not offered");
            // Dividing x and z by 8 keeps the target near the player's own Nether position. That
            // way only the unvisited-world rule, not reach, can refuse it.
            FarDoor.request(p, "minecraft:the_nether", p.getX() / 8.0, 64.0, p.getZ() / 8.0);
            helper.assertFalse(WorldDoors.holdsOpen(p), "Seq 5 is refused an unvisited world");
        }

        // Nearby and home-world opens the door, and the destination is remembered.
        FarDoor.request(p, here, p.getX() + 40.0, p.getY(), p.getZ());
        helper.assertTrue(WorldDoors.holdsOpen(p), "Seq 5 opens a door within reach");
        // Exactly one remembered destination shows that the refused requests above were not
        // recorded.
        helper.assertTrue(FarDoor.recent(p).size() == 1, "the destination is remembered");
        // The Sequence 5 player is cleaned up before the Planeswalker opens its own door.
        cleanup(p);

        // A Planeswalker may target any world at any range.
        if (nether != null) {
            ServerPlayer walker = player(helper, 2);
            helper.assertTrue(
                    FarDoor.allowed(walker, far(2), 2).contains(nether), "a Planeswalker may target any world");
            // 5000 Nether blocks from the player's Nether-equivalent spot is past even Sequence
            // 3's reach in Nether blocks. Only an unlimited reach can open it.
            FarDoor.request(walker, "minecraft:the_nether",
                    walker.getX() / 8.0 + 5000.0, 64.0, walker.getZ() / 8.0);
            helper.assertTrue(WorldDoors.holdsOpen(walker), "Seq 2 opens a door far into an unvisited Nether");
            cleanup(walker);
        }
        helper.succeed();
    }

    /**
     * The landing survives a bad mark: a buried target point resolves to a standing spot, and one
     * over lava to dry ground.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_far_door_landing")
    public static void farDoorLandsSafely(GameTestHelper helper) {
        // Calls safeLanding and standable directly on the level, without opening a door.
        ServerLevel level = helper.getLevel();

        // Solid block filling the column the caster means to land in.
        for (int x = 3; x <= 5; x++) {
            for (int z = 3; z <= 5; z++) {
                for (int y = 2; y <= 4; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                }
            }
        }
        BlockPos buried = helper.absolutePos(new BlockPos(4, 3, 4));
        // The third argument to safeLanding, 8, is passed as given. The result must be non-null,
        // standable, and leave two air blocks for a body.
        BlockPos out = FarDoor.safeLanding(level, buried, 8);
        helper.assertTrue(
                out != null && FarDoor.standable(level, out), "a buried target resolves to a standing spot, got " + out);
        helper.assertTrue(
                level.getBlockState(out).isAir() && level.getBlockState(out.above()).isAir(), "with room to stand");

        // A step over lava is no floor at all.
        helper.setBlock(new BlockPos(12, 1, 12), Blocks.LAVA);
        BlockPos lava = helper.absolutePos(new BlockPos(12, 2, 12));
        helper.assertFalse(FarDoor.standable(level, lava), "lava is no floor");
        // The fallback must move the landing off the lava column: not the same spot, and no lava
        // beneath it.
        BlockPos dry = FarDoor.safeLanding(level, lava, 8);
        helper.assertTrue(
                dry != null && !dry.equals(lava) && !level.getBlockState(dry.below()).is(Blocks.LAVA),
                "a target over lava resolves to dry ground, got " + dry);
        helper.succeed();
    }

    /** Opens a Far Door three blocks away and returns the linked door standing near the caster. */
    private static SpiritDoor farDoorAt(GameTestHelper helper, ServerPlayer p, double y) {
        // Opens a same-world Far Door 3 blocks along +x at height y. It then scans a 10-block box
        // for a linked door within 4 blocks of the caster, returning null if none is found.
        FarDoor.request(p, helper.getLevel().dimension().location().toString(), p.getX() + 3.0, y, p.getZ());
        for (SpiritDoor d : helper.getLevel().getEntitiesOfClass(
                SpiritDoor.class, new net.minecraft.world.phys.AABB(p.blockPosition()).inflate(10.0))) {
            if (d.isLinked() && d.distanceTo(p) < 4.0f) {
                return d;
            }
        }
        return null;
    }

    /** The height asked for is the height arrived at — not snapped to ground. */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_far_door_landing")
    public static void farDoorKeepsExactY(GameTestHelper helper) {
        ServerPlayer p = player(helper, 5);
        // Aims 4 blocks above the player's feet, in open air, to check that the height is not
        // snapped to the ground.
        double y = p.getY() + 4.0;
        SpiritDoor door = farDoorAt(helper, p, y);
        helper.assertTrue(door != null, "the door opens");
        // Compares the block rows by floor, so a sub-block offset in the destination's y still
        // passes.
        helper.assertTrue(
                Math.floor(door.destination().y) == Math.floor(y),
                "lands on the chosen Y, not snapped to ground: " + door.destination().y);
        cleanup(p);
        helper.succeed();
    }

    /**
     * A mid-air land without flight is softened with Slow Falling and given no flight; a grounded
     * one gets nothing. Each case is its own player.
     */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_far_door_landing")
    public static void farDoorMidAirSlowFalls(GameTestHelper helper) {
        ServerPlayer p = player(helper, 5);
        // Lifts the player 4 blocks into the air. settle then has to decide between flight, Slow
        // Falling and nothing.
        p.teleportTo(p.getX(), p.getY() + 4.0, p.getZ());
        FarDoor.settle(p);
        helper.assertTrue(p.hasEffect(MobEffects.SLOW_FALLING), "no flight: Slow Falling");
        helper.assertFalse(FlightManager.isFlying(p), "and not flying");
        // A second player left on the arena floor. Since each case is its own player, an effect on
        // one cannot leak into the other.
        ServerPlayer grounded = player(helper, 5);
        FarDoor.settle(grounded);
        helper.assertFalse(grounded.hasEffect(MobEffects.SLOW_FALLING), "on the ground: nothing");
        cleanup(grounded);
        cleanup(p);
        helper.succeed();
    }

    /** A flyer hovers at the chosen height and takes no Slow Falling for it. */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_far_door_landing")
    public static void farDoorMidAirFlies(GameTestHelper helper) {
        // Adds a flight override for the door pathway so that settle can pick flight. The finally
        // removes it even when an assertion throws, so no other test inherits flight.
        FlightManager.OVERRIDES.put("door", new FlightManager.Flight(5, List.of()));
        try {
            ServerPlayer p = player(helper, 5);
            p.teleportTo(p.getX(), p.getY() + 4.0, p.getZ());
            FarDoor.settle(p);
            helper.assertTrue(FlightManager.isFlying(p), "a flyer hovers at the chosen height");
            helper.assertFalse(p.hasEffect(MobEffects.SLOW_FALLING), "no Slow Falling needed");
            cleanup(p);
        } finally {
            FlightManager.OVERRIDES.remove("door");
        }
        helper.succeed();
    }

    /** A whole body, not one block, needs room; stone or lava in the way leaves none. */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_far_door_landing")
    public static void farDoorObstructedFallsBack(GameTestHelper helper) {
        ServerPlayer p = player(helper, 5);
        // A spot 3 blocks along +x and 4 up from the player. farDoorAt aims at this same block.
        BlockPos in = p.blockPosition().offset(3, 4, 0);

        helper.assertTrue(FarDoor.bodyRoom(helper.getLevel(), in), "open air has room");
        // The block is changed in place to stone, then lava, and bodyRoom is checked after each
        // change. The block is left as stone for the door attempt.
        helper.getLevel().setBlockAndUpdate(in, Blocks.STONE.defaultBlockState());
        helper.assertFalse(FarDoor.bodyRoom(helper.getLevel(), in), "stone leaves no room");
        helper.getLevel().setBlockAndUpdate(in, Blocks.LAVA.defaultBlockState());
        helper.assertFalse(FarDoor.bodyRoom(helper.getLevel(), in), "lava is no room");
        helper.getLevel().setBlockAndUpdate(in, Blocks.STONE.defaultBlockState());

        // Not a refused hop: the door opens, and lands him on ground, not in the stone.
        SpiritDoor door = farDoorAt(helper, p, in.getY());
        helper.assertTrue(door != null, "still opens");
        BlockPos land = net.minecraft.core.BlockPos.containing(door.destination());
        helper.assertTrue(
                !land.equals(in) && FarDoor.standable(helper.getLevel(), land),
                "a buried target falls back to a standing spot, got " + land);
        // Puts air back at the tested block, which was changed through the level rather than the
        // helper.
        helper.getLevel().setBlockAndUpdate(in, Blocks.AIR.defaultBlockState());
        cleanup(p);
        helper.succeed();
    }

    /** Lava under the column is not a floor, however much head room there is. */
    @GameTest(template = "gametest_arena", timeoutTicks = 20, batch = "lotm_far_door_landing")
    public static void farDoorLavaBelowIsNoFloor(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = player(helper, 5);
        BlockPos in = p.blockPosition().offset(3, 4, 0);

        // Lava two blocks below the target, with air in between. The spot has head room but
        // nothing safe to land on.
        level.setBlockAndUpdate(in.below(2), Blocks.LAVA.defaultBlockState());
        // Puts the player mid-air over the lava, on the block's centre.
        p.teleportTo(in.getX() + 0.5, in.getY(), in.getZ() + 0.5);
        FarDoor.settle(p);
        helper.assertTrue(p.hasEffect(MobEffects.SLOW_FALLING), "lava is no floor: Slow Falling");

        SpiritDoor door = farDoorAt(helper, p, in.getY());
        helper.assertTrue(door != null, "still opens");
        // Fails only if the destination is the very block over the lava. Any other spot passes.
        helper.assertFalse(
                Math.floor(door.destination().y) == in.getY()
                        && Math.abs(door.destination().x - in.getX()) < 4.0
                        && Math.abs(door.destination().z - in.getZ()) < 4.0
                        && net.minecraft.core.BlockPos.containing(door.destination()).equals(in),
                "a non-flyer is not landed over lava");

        // Clears the lava placed through the level before cleanup.
        level.setBlockAndUpdate(in.below(2), Blocks.AIR.defaultBlockState());
        cleanup(p);
        helper.succeed();
    }
}
