/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.tags.TagKey;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager;
    private final RandomSequences randomSequences;
    private final List<CustomSpawner> customSpawners;
    private final boolean tickTime;
    private final long seed;
    @Nullable
    private final EndDragonFight dragonFight;
    private final Set<Long> forcedChunks = new HashSet<>();
    /** The players each entity is seen by. */
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();

    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage,
                       ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem, ChunkProgressListener progress,
                       boolean debug, long seed, List<CustomSpawner> customSpawners, boolean tickTime,
                       @Nullable RandomSequences randomSequences) {
        super(levelData, dimension, server == null ? null : server.registryAccess(), stem == null ? null : stem.type(), false);
        this.server = server;
        this.serverLevelData = levelData;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, stem == null ? null : stem.generator(), seed);
        this.dataStorage = new DimensionDataStorage(registryAccess());
        this.structureManager = new StructureManager(this);
        this.randomSequences = randomSequences == null ? new RandomSequences(seed) : randomSequences;
        this.customSpawners = customSpawners == null ? List.of() : List.copyOf(customSpawners);
        this.tickTime = tickTime;
        this.dragonFight = dimension == Level.END ? new EndDragonFight() : null;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public RandomSequences getRandomSequences() {
        return randomSequences;
    }

    @Nullable
    public EndDragonFight getDragonFight() {
        return dragonFight;
    }

    public BlockPos getSharedSpawnPos() {
        return serverLevelData.getSpawnPos();
    }

    public float getSharedSpawnAngle() {
        return serverLevelData.getSpawnAngle();
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        serverLevelData.setSpawn(pos, angle);
    }

    /**
     * Reads the generator's noise biome at the block's quarter coordinates directly, whereas the
     * game's biome manager adds a seeded offset before picking a quarter cell.
     */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        ChunkGenerator gen = chunkSource.getGenerator();
        return gen == null ? super.getBiome(pos) : gen.getBiomeSource().getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    @Override
    public int getSeaLevel() {
        ChunkGenerator gen = chunkSource.getGenerator();
        return gen == null ? super.getSeaLevel() : gen.getSeaLevel();
    }

    // ---------------------------------------------------------------- chunks

    @Override
    @Nullable
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) {
        // The status and require arguments are ignored: any chunk asked for is created and
        // generated at once, whereas in the game a call with require false can return null for an
        // unloaded chunk.
        long key = ChunkPos.asLong(x, z);
        LevelChunk existing = chunks.get(key);
        if (existing != null) return existing;
        LevelChunk chunk = new LevelChunk(this, new ChunkPos(x, z));
        chunks.put(key, chunk);
        ChunkGenerator gen = chunkSource.getGenerator();
        if (gen != null) {
            gen.fillFromNoise(null, chunkSource.randomState(), structureManager, chunk).join();
            gen.applyBiomeDecoration(this, chunk, structureManager);
        }
        return chunk;
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.asLong(x, z);
        if (forced) {
            getChunk(x, z);
            return forcedChunks.add(key);
        }
        return forcedChunks.remove(key);
    }

    public Set<Long> getForcedChunks() {
        return forcedChunks;
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        // Always true here, while the game answers from its entity and chunk-ticking state.
        return true;
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return true;
    }

    // ---------------------------------------------------------------- time and weather

    public void setDayTime(long time) {
        serverLevelData.setDayTime(time);
    }

    /**
     * The rain and thunder levels jump straight to 0 or 1 here, while the game moves them toward
     * the target by 0.01 each tick.
     */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        serverLevelData.setClearWeatherTime(clearTime);
        serverLevelData.setRainTime(weatherTime);
        serverLevelData.setThunderTime(weatherTime);
        serverLevelData.setRaining(raining);
        serverLevelData.setThundering(thundering);
        rainLevel = raining ? 1.0F : 0.0F;
        thunderLevel = thundering ? 1.0F : 0.0F;
    }

    /**
     * One game tick: time, weather, scheduled block ticks, the chunks round players, random ticks, block entity tickers,
     * entities and who sees them.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        if (tickTime) {
            serverLevelData.setGameTime(serverLevelData.getGameTime() + 1L);
            if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) serverLevelData.setDayTime(serverLevelData.getDayTime() + 1L);
        }
        if (getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE)) advanceWeather();
        long now = getGameTime();
        // Every due tick runs in this tick, with no per-tick cap and no priority order as the
        // game's tick lists have; hasTimeLeft is never consulted.
        List<ScheduledTick> due = new ArrayList<>();
        scheduledTicks.removeIf(t -> {
            if (t.due() <= now) {
                due.add(t);
                return true;
            }
            return false;
        });
        for (ScheduledTick t : due) {
            BlockState s = getBlockState(t.pos());
            if (t.block() != null && s.is(t.block())) s.tick(this, t.pos(), random);
        }
        // The chunks within 3 of each player load (generated the first time), as the chunk map keeps them round a player.
        for (ServerPlayer p : players()) {
            ChunkPos c = p.chunkPosition();
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) getChunk(c.x + dx, c.z + dz);
        }
        tickRandomly();
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved()) continue;
            tickBlockEntity(be);
        }
        if (getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) net.minecraft.world.level.NaturalSpawner.spawnForPlayers(this);
        for (CustomSpawner spawner : customSpawners) spawner.tick(this, true, true);
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved() || e.level() != this) continue;
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(e)).isCanceled()) continue;
            if (e.isPassenger()) e.rideTick();
            else e.tick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(e));
        }
        track();
        entities.removeIf(Entity::isRemoved);
    }

    /**
     * Weather set for a time ends with it: the clear, rain and thunder timers count down, and rain or thunder whose
     * timer runs out stops. No new weather starts by itself here.
     */
    private void advanceWeather() {
        int clear = serverLevelData.getClearWeatherTime();
        if (clear > 0) serverLevelData.setClearWeatherTime(clear - 1);
        int rain = serverLevelData.getRainTime();
        if (rain > 0) serverLevelData.setRainTime(rain - 1);
        if (rain == 1) serverLevelData.setRaining(false);
        int thunder = serverLevelData.getThunderTime();
        if (thunder > 0) serverLevelData.setThunderTime(thunder - 1);
        if (thunder == 1) serverLevelData.setThundering(false);
        rainLevel = isRaining() ? 1.0F : 0.0F;
        thunderLevel = isThundering() ? 1.0F : 0.0F;
    }

    /** In each chunk within 8 chunks of a player, randomTickSpeed random positions per 16-block section get a random tick. */
    private void tickRandomly() {
        int speed = getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        Set<Long> near = new LinkedHashSet<>();
        for (ServerPlayer p : players()) {
            ChunkPos c = p.chunkPosition();
            for (int dx = -8; dx <= 8; dx++) {
                for (int dz = -8; dz <= 8; dz++) near.add(ChunkPos.asLong(c.x + dx, c.z + dz));
            }
        }
        for (long chunk : near) {
            for (int y = getMinBuildHeight(); y < getMaxBuildHeight(); y += 16) {
                for (int i = 0; i < speed; i++) {
                    int n = random.nextInt(4096);
                    BlockPos pos = new BlockPos((ChunkPos.getX(chunk) << 4) + (n & 15), y + (n >> 8), (ChunkPos.getZ(chunk) << 4) + ((n >> 4) & 15));
                    BlockState state = getBlockState(pos);
                    if (state.isRandomlyTicking()) state.randomTick(this, pos, random);
                }
            }
        }
    }

    /**
     * Each entity is seen by the other players of this level within its type's tracking range (clientTrackingRange chunks,
     * horizontally); it is told when one comes into range and when one leaves it, the level, or the entity goes.
     */
    private void track() {
        for (Entity e : entities) {
            Set<ServerPlayer> seen = seenBy.computeIfAbsent(e, k -> new LinkedHashSet<>());
            for (ServerPlayer p : players()) if (sees(p, e) && seen.add(p)) e.startSeenByPlayer(p);
        }
        for (var it = seenBy.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Entity, Set<ServerPlayer>> seen = it.next();
            for (ServerPlayer p : new ArrayList<>(seen.getValue())) {
                if (!sees(p, seen.getKey()) && seen.getValue().remove(p)) seen.getKey().stopSeenByPlayer(p);
            }
            if (seen.getKey().isRemoved() || seen.getKey().level() != this) it.remove();
        }
    }

    private boolean sees(ServerPlayer p, Entity e) {
        double range = e.getType().clientTrackingRange() * 16.0;
        return p != e && !e.isRemoved() && e.level() == this && !p.isRemoved() && p.level() == this
                && Math.pow(p.getX() - e.getX(), 2) + Math.pow(p.getZ() - e.getZ(), 2) <= range * range;
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock eb)) return;
        BlockEntityTicker<T> ticker = eb.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    // ---------------------------------------------------------------- entities

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (!e.isRemoved() && uuid.equals(e.getUUID())) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return liveEntities();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    @Nullable
    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> ps = players();
        return ps.isEmpty() ? null : ps.get(random.nextInt(ps.size()));
    }

    public boolean addWithUUID(Entity entity) {
        return addFreshEntity(entity);
    }

    public void addDuringTeleport(Entity entity) {
        addFreshEntity(entity);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        // The reason argument is ignored; the player is only dropped from this level's entity
        // list.
        entities.remove(player);
    }

    // ---------------------------------------------------------------- effects and queries

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Nothing is sent and 0 is returned, while the game sends the particles to players near
        // the spot and returns how many it reached.
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x,
                                                             double y, double z, int count, double dx, double dy, double dz,
                                                             double speed) {
        // Nothing is sent and the answer is always false, unlike the game, which sends the
        // particles to this one player when in range.
        return false;
    }

    @Nullable
    public BlockPos findNearestMapStructure(TagKey<Structure> structureTag, BlockPos pos, int searchRadius, boolean skipKnown) {
        ChunkGenerator gen = chunkSource.getGenerator();
        var set = registryAccess().registryOrThrow(Registries.STRUCTURE).getTag(structureTag);
        var hit = gen == null || set.isEmpty() ? null : gen.findNearestMapStructure(this, set.get(), pos, searchRadius, skipKnown);
        return hit == null ? null : hit.getFirst();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
