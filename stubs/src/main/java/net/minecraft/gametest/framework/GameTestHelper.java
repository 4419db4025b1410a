/*
 * The caller drives this helper: it builds it from a level and an origin and calls tick() itself.
 * In the game, a test runner owns both and the helper is built from its test info.
 */
package net.minecraft.gametest.framework;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * One running test: its level, the arena origin that relative positions start from, and what it has scheduled.
 * tick() advances it; an assertion that throws from a scheduled task fails the test.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private Throwable error;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /**
     * Adds the origin and nothing more. The game also rotates the position by the test structure's
     * rotation around the structure block.
     */
    public BlockPos absolutePos(BlockPos relative) {
        return new BlockPos(origin.getX() + relative.getX(), origin.getY() + relative.getY(), origin.getZ() + relative.getZ());
    }

    public Vec3 absoluteVec(Vec3 relative) {
        return new Vec3(origin.getX() + relative.x, origin.getY() + relative.y, origin.getZ() + relative.z);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
        succeeded = true;
    }

    public void runAfterDelay(long delay, Runnable task) {
        scheduled.add(new Scheduled(tick + delay, task));
    }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    /** Polls the criterion every tick until it stops throwing, then succeeds. */
    public void succeedWhen(Runnable criterion) {
        startSequence().thenWaitUntil(criterion).thenSucceed();
    }

    /** A creative-mode player on an in-memory connection, listed on the server and placed in this level. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "test-mock-player"), false);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, cookie.gameProfile(), ClientInformation.createDefault());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        level.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.CREATIVE);
        return player;
    }

    public void setBlock(BlockPos relative, Block block) {
        setBlock(relative, block.defaultBlockState());
    }

    public void setBlock(BlockPos relative, BlockState state) {
        level.setBlock(absolutePos(relative), state, 3);
    }

    public void assertBlockPresent(Block block, BlockPos relative) {
        BlockPos pos = absolutePos(relative);
        if (!level.getBlockState(pos).is(block)) {
            throw new GameTestAssertException("Expected " + block + " at " + pos + ", got " + level.getBlockState(pos));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos relative) {
        BlockEntity be = level.getBlockEntity(absolutePos(relative));
        if (be == null) throw new GameTestAssertException("Missing block entity at " + absolutePos(relative));
        return (T) be;
    }

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos relative) {
        Vec3 pos = absoluteVec(Vec3.atBottomCenterOf(relative));
        E entity = type.create(level);
        if (entity == null) throw new NullPointerException("Failed to create entity " + type);
        if (entity instanceof Mob mob) mob.setPersistenceRequired();
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(entity);
        return entity;
    }

    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos relative) {
        E mob = spawn(type, relative);
        mob.removeFreeWill();
        return mob;
    }

    /** Advances the test by one tick: due delayed tasks run, then the sequences. */
    public void tick() {
        // In the game, an exception from a test task fails the test at once and it stops ticking.
        // Here only the first error is kept and later ticks still run. A throw also skips the rest
        // of this tick's tasks and sequences.
        tick++;
        try {
            for (Iterator<Scheduled> it = new ArrayList<>(scheduled).iterator(); it.hasNext(); ) {
                Scheduled s = it.next();
                if (s.tick <= tick) {
                    scheduled.remove(s);
                    s.task.run();
                }
            }
            for (GameTestSequence sequence : new ArrayList<>(sequences)) sequence.tick(tick);
        } catch (RuntimeException e) {
            if (error == null) error = e;
        }
    }

    public boolean hasSucceeded() {
        return succeeded && error == null;
    }

    public Throwable getError() {
        return error;
    }

    private record Scheduled(long tick, Runnable task) {
    }
}
