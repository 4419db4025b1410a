/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.WorldOptions;

public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final String levelName;
    private final GameRules gameRules;
    private final WorldOptions worldOptions;
    private GameType gameType;
    private Difficulty difficulty;
    private boolean hardcore;
    private boolean difficultyLocked;
    private boolean debug;
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    private float spawnAngle;
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private int rainTime;
    private int thunderTime;
    private int clearWeatherTime;

    public PrimaryLevelData(String levelName, GameType gameType, Difficulty difficulty, boolean hardcore, GameRules gameRules,
                            WorldOptions worldOptions, boolean debug) {
        this.levelName = levelName;
        this.gameType = gameType;
        this.difficulty = difficulty;
        this.hardcore = hardcore;
        this.gameRules = gameRules;
        this.worldOptions = worldOptions;
        this.debug = debug;
    }

    @Override
    public BlockPos getSpawnPos() {
        return spawnPos;
    }

    @Override
    public float getSpawnAngle() {
        return spawnAngle;
    }

    @Override
    public void setSpawn(BlockPos pos, float angle) {
        this.spawnPos = pos.immutable();
        this.spawnAngle = angle;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public void setGameTime(long time) {
        this.gameTime = time;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    @Override
    public void setDayTime(long time) {
        this.dayTime = time;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    @Override
    public boolean isRaining() {
        return raining;
    }

    @Override
    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    @Override
    public int getRainTime() {
        return rainTime;
    }

    @Override
    public void setRainTime(int time) {
        this.rainTime = time;
    }

    @Override
    public int getThunderTime() {
        return thunderTime;
    }

    @Override
    public void setThunderTime(int time) {
        this.thunderTime = time;
    }

    @Override
    public int getClearWeatherTime() {
        return clearWeatherTime;
    }

    @Override
    public void setClearWeatherTime(int time) {
        this.clearWeatherTime = time;
    }

    @Override
    public boolean isHardcore() {
        return hardcore;
    }

    @Override
    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public boolean isDifficultyLocked() {
        // No setter exists here, so this stays false; the real class can change it through
        // setDifficultyLocked.
        return difficultyLocked;
    }

    @Override
    public String getLevelName() {
        return levelName;
    }

    @Override
    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    @Override
    public boolean isInitialized() {
        // Always true here; the real class returns false for a fresh world until the server picks
        // the spawn and calls setInitialized.
        return true;
    }

    @Override
    public ServerLevelData overworldData() {
        return this;
    }

    @Override
    public WorldOptions worldGenOptions() {
        return worldOptions;
    }

    @Override
    public boolean isDebugWorld() {
        return debug;
    }
}
