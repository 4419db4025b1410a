/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;

public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }

    @Override
    public BlockPos getSpawnPos() {
        return wrapped.getSpawnPos();
    }

    @Override
    public float getSpawnAngle() {
        return wrapped.getSpawnAngle();
    }

    @Override
    public void setSpawn(BlockPos pos, float angle) {
    }

    @Override
    public long getGameTime() {
        return wrapped.getGameTime();
    }

    @Override
    public long getDayTime() {
        return wrapped.getDayTime();
    }

    @Override
    public void setGameTime(long time) {
    }

    @Override
    public void setDayTime(long time) {
    }

    @Override
    public boolean isThundering() {
        return wrapped.isThundering();
    }

    @Override
    public void setThundering(boolean thundering) {
    }

    @Override
    public boolean isRaining() {
        return wrapped.isRaining();
    }

    @Override
    public void setRaining(boolean raining) {
    }

    @Override
    public int getRainTime() {
        return wrapped.getRainTime();
    }

    @Override
    public void setRainTime(int time) {
    }

    @Override
    public int getThunderTime() {
        return wrapped.getThunderTime();
    }

    @Override
    public void setThunderTime(int time) {
    }

    @Override
    public int getClearWeatherTime() {
        return wrapped.getClearWeatherTime();
    }

    @Override
    public void setClearWeatherTime(int time) {
    }

    @Override
    public boolean isHardcore() {
        return worldData.isHardcore();
    }

    @Override
    public GameRules getGameRules() {
        return worldData.getGameRules();
    }

    @Override
    public Difficulty getDifficulty() {
        return worldData.getDifficulty();
    }

    /**
     * This stub reads the difficulty lock from the wrapped level data, unlike Minecraft, which
     * takes it from worldData.
     */
    @Override
    public boolean isDifficultyLocked() {
        return wrapped.isDifficultyLocked();
    }

    @Override
    public String getLevelName() {
        return worldData.getLevelName();
    }

    /**
     * This stub reads the game type from the wrapped level data, unlike Minecraft, which takes it
     * from worldData.
     */
    @Override
    public GameType getGameType() {
        return wrapped.getGameType();
    }

    @Override
    public boolean isInitialized() {
        return wrapped.isInitialized();
    }
}
