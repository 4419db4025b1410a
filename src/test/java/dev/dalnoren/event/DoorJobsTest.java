/*
 * Tests the Door pathway's powers through the same inputs a player uses: casts and variants, the
 * folded-pockets key, typing and clicking on the Far Door screen, and using a block. Most of the
 * tests share one oak door at DOOR. door() rebuilds it through a break, so any seal left from an
 * earlier test is gone. The tests that build the door set both halves back to air before they end.
 * Results are read from Doors.lockedAgainst, SpiritDoor entities near Dev, Dev's dimension,
 * spirituality, statuses and persistent data.
 */
package dev.dalnoren.event;

import static dev.dalnoren.event.HookJobsTest.as;
import static dev.dalnoren.event.HookJobsTest.cast;
import static dev.dalnoren.event.HookJobsTest.castVariant;
import static dev.dalnoren.event.HookJobsTest.mob;
import static dev.dalnoren.event.HookJobsTest.near;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.DoorPowers;
import dev.dalnoren.ability.Doors;
import dev.dalnoren.ability.FarDoor;
import dev.dalnoren.ability.Statuses;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.client.screen.FarDoorScreen;
import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.world.PocketSpaces;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** F. Door powers (J70–J76), each through the cast, key or screen its user works. */
class DoorJobsTest {

    /**
     * DOOR is the lower half of the door, and the upper half sits at DOOR.above().
     */
    static final BlockPos DOOR = new BlockPos(0, 64, 3);

    /** A fresh oak door at DOOR, looked at by Dev: any door left there is broken first, which ends its seal and binding. */
    static void door() {
        ServerLevel level = Host.server().overworld();
        // Pass 0 places a door and breaks it through the host, which fires the break handling.
        // Pass 1 places a fresh door and leaves it standing.
        for (int i = 0; i < 2; i++) {
            // Flag 3 both updates neighbours and sends the change to clients.
            level.setBlock(DOOR, Blocks.OAK_DOOR.defaultBlockState(), 3);
            // setBlock places a single state, so the upper half is set on its own with HALF set to
            // UPPER.
            level.setBlock(DOOR.above(), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
            if (i == 0) Host.run("break 0 64 3");
        }
        // The aim point sits at the centre of block x 0, z 3, near the top of the lower half, so
        // Dev's ray hits the door.
        Host.run("look 0.5 64.9 3.5");
    }

    static boolean open() {
        // Only the lower half's OPEN value is read.
        return Host.server().overworld().getBlockState(DOOR).getValue(DoorBlock.OPEN);
    }

    @Test
    void j70_doorsOpenFromAfarAndSealToTheirCaster() {
        ServerPlayer dev = as("door", 5);
        door();
        Mob other = mob(EntityType.ZOMBIE, 3.5, 0.5, 20);
        Host.run("look 0.5 64.9 3.5");
        String said = cast("door:secret_keeping");
        assertTrue(said.contains("Door locked"), said);
        ServerLevel level = Host.server().overworld();
        // The seal blocks the zombie but not Dev, who cast it.
        assertTrue(Doors.lockedAgainst(level, DOOR, other));
        assertFalse(Doors.lockedAgainst(level, DOOR, dev));
        // A jam refuses the door to everyone, its sealer too.
        Doors.jamNear(level, DOOR, 1, 40);
        assertTrue(cast("door:door_opening").contains("Someone else sealed this door"));
        assertFalse(open(), "a jammed door does not move");
        // 41 ticks run past the 40 given to jamNear, so the jam has lapsed before the next cast.
        Host.run("tick 41");
        cast("door:door_opening");
        assertTrue(open(), "the jam lapses; Door Opening swings the sealer's own door from afar");
        // Dev's z stays within 1.5 of 0.5, well short of the door at z 3, so the cast opened the
        // door instead of moving Dev through it.
        assertEquals(0.5, dev.getZ(), 1.5, "aiming at a door opens it instead of phasing through");
        // Breaking the door ends its seal.
        Host.run("break 0 64 3");
        door();
        // After the break and rebuild, the new door at the same spot is not sealed against the
        // zombie.
        assertFalse(Doors.lockedAgainst(level, DOOR, other));
        // Clearing both halves leaves no door for the next test to inherit.
        level.setBlock(DOOR, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(DOOR.above(), Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void j70_aDoorPlacedWhereASealedOneWasBlownAwayStartsUnsealed() {
        as("door", 5);
        door();
        Mob other = mob(EntityType.ZOMBIE, 3.5, 0.5, 20);
        Host.run("look 0.5 64.9 3.5");
        assertTrue(cast("door:secret_keeping").contains("Door locked"));
        ServerLevel level = Host.server().overworld();
        // An explosion takes the door with no break event.
        level.setBlock(DOOR, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(DOOR.above(), Blocks.AIR.defaultBlockState(), 3);
        // The snapshot is taken while the spot is air, so the place event records air as the state
        // before the new door.
        BlockSnapshot was = BlockSnapshot.create(level.dimension(), level, DOOR);
        level.setBlock(DOOR, Blocks.OAK_DOOR.defaultBlockState(), 3);
        level.setBlock(DOOR.above(), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        // The stand-in has no door item, so the host's event for Dev placing the new door is posted here.
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(was, level.getBlockState(DOOR.below()), Host.dev()));
        // A door placed where the sealed one stood must not inherit its seal.
        assertFalse(Doors.lockedAgainst(level, DOOR, other));
        level.setBlock(DOOR, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(DOOR.above(), Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void j71_worldDoorsOpenToThePocketAndConfineTargets() {
        ServerPlayer dev = as("door", 4);
        cast("door:concealed_space");
        assertFalse(near(SpiritDoor.class, dev, 6).isEmpty(), "a door at Dev");
        ServerLevel pocket = PocketSpaces.level(Host.server());
        Mob z = mob(EntityType.ZOMBIE, 0.5, 4.5, 20);
        // The id is kept so the zombie can be looked up in the pocket level after it leaves the
        // overworld.
        java.util.UUID id = z.getUUID();
        // Variant 2 of Concealed Space is the confine that sends the target into the pocket.
        castVariant("door:concealed_space", 2);
        assertTrue(pocket.getEntity(id) != null, "confine takes the target into the pocket");

    }

    /** A sneaking cast of the Traveler's Door's anchor variant marks the anchor a plain cast opens a door to. */
    @Test
    void j71_travelersDoorAnchorIsMarkedSneakingAndOpenedTo() {
        ServerPlayer dev = as("door", 3);
        dev.setShiftKeyDown(true);
        // Shift is held only for this cast, so the next cast of the same variant is a plain one.
        castVariant("door:travelers_door", 2);
        dev.setShiftKeyDown(false);
        // Marking the anchor opens no door, so no SpiritDoor is within 6 blocks.
        assertTrue(near(SpiritDoor.class, dev, 6).isEmpty(), "marking opens no door");
        castVariant("door:travelers_door", 2);
        assertFalse(near(SpiritDoor.class, dev, 6).isEmpty(), "a door to the anchor");
    }

    @Test
    void j72_farDoorScreenSendsTheChosenDestination() {
        ServerPlayer dev = as("door", 5);
        castVariant("door:travelers_door", 1);
        Minecraft mc = Minecraft.getInstance();
        FarDoorScreen screen = assertInstanceOf(FarDoorScreen.class, mc.screen);
        // X is focused and holds Dev's floored x, 0: typing 30 makes it 030.
        Host.run("type 30");
        // This works out the Open button's spot from a centred 280 by 244 panel whose top is at
        // least 4. For example, a 427 by 240 screen gives left (427-280)/2 = 73 and top max(4, -2)
        // = 4, so the click lands at 285, 232.
        int left = (screen.width - 280) / 2, top = Math.max(4, (screen.height - 244) / 2);
        float before = BeyonderManager.get(dev).spirituality();
        // The tick after the click lets the server act on the destination the screen sent.
        Host.run("click " + (left + 212) + " " + (top + 228), "tick");
        assertTrue(mc.screen == null, "Open closes the screen");
        // The box spans x 20 to 60, so it holds a door opened near x 30.
        assertTrue(dev.level().getEntitiesOfClass(SpiritDoor.class, new net.minecraft.world.phys.AABB(20, 60, -30, 60, 70, 30)).size() > 0,
                "a door opens near x 30");
        assertTrue(BeyonderManager.get(dev).spirituality() < before, "the transit is paid");
        // The newest destination comes first, and x 30 is kept as the block centre, 30.5.
        assertEquals(30.5, FarDoor.recent(dev).get(0).x(), 0.01, "the destination is remembered");
    }

    @Test
    void j73_doorWardOpensDoorsAroundTheAttacker() {
        ServerPlayer dev = as("door", 4);
        cast("door:door_ward");
        assertTrue(Statuses.has(dev, DoorPowers.WARD_DOOR));
        Mob z = mob(EntityType.ZOMBIE, 0.5, 2.5, 20);
        dev.hurt(dev.damageSources().mobAttack(z), 4);
        // The blow from the zombie 2.5 blocks away opens exactly two doors within 4 blocks of Dev.
        assertEquals(2, near(SpiritDoor.class, dev, 4).size(), "one door behind the attacker, one at Dev");
        cast("door:space_hiding");
        assertTrue(Statuses.has(dev, DoorPowers.BETWEEN), "Space Hiding steps between spaces");
    }

    @Test
    void j74_foldedPocketsKeyOpensTheEnderChest() {
        as("door", 9);
        // At sequence 9 the key is refused with a message. At sequence 3 it opens the ender chest.
        assertTrue(Host.run("key folded_pockets").contains("You cannot open folded pockets yet"));
        ServerPlayer dev = as("door", 3);
        assertTrue(Host.run("key folded_pockets").contains("screen: ContainerScreen"), "the ender chest's screen opens");
        // The open menu must be a ChestMenu over Dev's own ender chest inventory.
        assertEquals(dev.getEnderChestInventory(), ((ChestMenu) dev.containerMenu).getContainer());
    }

    @Test
    void j75_scribePagesRecordAHitAndReplayIt() {
        ServerPlayer dev = as("door", 6);
        cast("door:record");
        assertTrue(Statuses.has(dev, DoorPowers.RECORDING));
        // 1000 health keeps the foe alive through both the recorded strike and the replay.
        Mob foe = mob(EntityType.ZOMBIE, 0.5, 4.5, 1000);
        var strike = AbilityRegistry.get("boss:curse");
        ServerLevel level = Host.server().overworld();
        // The curse's base effect, from effectFor(null), is cast with the foe first and Dev last
        // in the context, so Dev is the one struck while recording.
        strike.effectFor(null).cast(new AbilityContext(level, foe, strike, 1, 1f, dev));
        // The tick lets the recording store the page.
        Host.run("tick");
        // Tag type 8 is the NBT string tag, so the pages are read as ability ids.
        assertEquals("boss:curse", dev.getPersistentData().getList("lotm_record_pages", 8).getString(0));
        assertFalse(Statuses.has(dev, DoorPowers.RECORDING), "one page closes the recording");
        // The aim point is the foe's position at head height, so the replay targets it.
        Host.run("look 0.5 65.5 4.5");
        assertTrue(cast("door:replay").contains("Read page: Curse"));
        assertTrue(foe.getHealth() < 1000f, "the page strikes again");
        // Replaying the page uses it up, so the list ends empty.
        assertTrue(dev.getPersistentData().getList("lotm_record_pages", 8).isEmpty());
    }

    @Test
    void j76_pocketSpaceEnterLeaveAndBind() {
        ServerPlayer dev = as("door", 4);
        door();
        // Variant 1 binds the door Dev is looking at to the pocket.
        castVariant("door:concealed_space", 1);
        Host.run("useon 0 64 3");
        // Dev is fetched again after the crossing rather than through the earlier reference.
        dev = Host.dev();
        assertEquals("lotm:concealed_space", dev.level().dimension().location().toString(), "a bound door leads into the pocket");
        BlockPos out = null;
        // The search covers a 25 by 7 by 25 box around Dev and stops at the first Way Out block
        // found.
        for (BlockPos p : BlockPos.betweenClosed(dev.blockPosition().offset(-12, -3, -12), dev.blockPosition().offset(12, 3, 12))) {
            if (dev.level().getBlockState(p).is(ModBlocks.WAY_OUT.get())) {
                out = p.immutable();
                break;
            }
        }
        assertTrue(out != null, "the pocket has a Way Out");
        Host.run("useon " + out.getX() + " " + out.getY() + " " + out.getZ());
        assertEquals("minecraft:overworld", Host.dev().level().dimension().location().toString(), "the Way Out leads back");
        ServerLevel level = Host.server().overworld();
        // Both halves are set to air so the next test starts without a door.
        level.setBlock(DOOR, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(DOOR.above(), Blocks.AIR.defaultBlockState(), 3);
    }
}
