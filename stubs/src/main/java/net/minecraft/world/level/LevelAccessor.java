/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    boolean removeBlock(BlockPos pos, boolean isMoving);

    boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft);

    default boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    default boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity) {
        return destroyBlock(pos, dropBlock, entity, 512);
    }

    boolean addFreshEntity(Entity entity);

    LevelData getLevelData();

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    @Nullable
    MinecraftServer getServer();

    RandomSource getRandom();

    default Difficulty getDifficulty() {
        return getLevelData().getDifficulty();
    }

    void scheduleTick(BlockPos pos, Block block, int delay);

    void scheduleTick(BlockPos pos, Fluid fluid, int delay);

    void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    void levelEvent(@Nullable Player player, int type, BlockPos pos, int data);

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate);

    default List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> predicate);

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) {
        return getEntitiesOfClass(clazz, box, e -> true);
    }

    List<? extends Player> players();

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double maxDist, @Nullable Predicate<Entity> predicate) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : new ArrayList<>(players())) {
            if (predicate != null && !predicate.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDist < 0.0 || d < maxDist * maxDist) && d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double maxDist, boolean creativeCounts) {
        // With creativeCounts true no filter applies here, so spectators count. With true the game
        // skips creative and spectator players, and with false only spectators. Here false also
        // skips creative players.
        return getNearestPlayer(x, y, z, maxDist, creativeCounts ? null : e -> !e.isSpectator() && !(e instanceof Player p && p.isCreative()));
    }

    @Nullable
    default Player getNearestPlayer(Entity entity, double maxDist) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDist, false);
    }

    /** Returns a Player; typed by the caller so that "instanceof Player p" on the result compiles under Java 17. */
    @Nullable
    @SuppressWarnings("unchecked")
    default <T extends Entity> T getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (uuid.equals(p.getUUID())) return (T) p;
        return null;
    }

    long getDayTime();

    default float getTimeOfDay(float partialTick) {
        // Ignores any fixed time of the dimension, which the game uses in place of the day time;
        // getMoonPhase does the same.
        double d = ((getDayTime() % 24000L) / 24000.0) - 0.25;
        d = d - Math.floor(d);
        double d1 = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + d1) / 3.0F;
    }

    default int getMoonPhase() {
        return (int) Math.floorMod(getDayTime() / 24000L, 8L);
    }

    default float getMoonBrightness() {
        return new float[]{1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F}[getMoonPhase()];
    }
}
