/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    protected final WritableLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Holder<DimensionType> dimensionTypeHolder;
    private final DimensionType dimensionType;
    private final WorldBorder worldBorder = new WorldBorder();
    private DamageSources damageSources;

    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<Long, Set<BlockPos>> lightSources = new HashMap<>();
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    protected float rainLevel;
    protected float thunderLevel;

    protected record ScheduledTick(BlockPos pos, @Nullable Block block, @Nullable Fluid fluid, long due) {
    }

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
                    Holder<DimensionType> dimensionType, boolean isClientSide) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionTypeHolder = dimensionType;
        // A null holder falls back to the default overworld type here, whereas the game takes the
        // holder's value with no fallback.
        this.dimensionType = dimensionType == null ? DimensionType.DEFAULT_OVERWORLD : dimensionType.value();
        this.isClientSide = isClientSide;
    }

    // ---------------------------------------------------------------- identity

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionTypeHolder;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public LevelData getLevelData() {
        return levelData;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return getServer() == null ? null : getServer().getRecipeManager();
    }

    public GameRules getGameRules() {
        return levelData.getGameRules();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position reports plains here, whereas the game reads the biome stored in the
        // chunk.
        return Biome.PLAINS_HOLDER;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000
                && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    // ---------------------------------------------------------------- time and weather

    public long getGameTime() {
        return levelData.getGameTime();
    }

    @Override
    public long getDayTime() {
        return levelData.getDayTime();
    }

    public boolean isDay() {
        return !dimensionType.hasFixedTime() && getSkyDarken() < 4;
    }

    public boolean isNight() {
        return !dimensionType.hasFixedTime() && !isDay();
    }

    @Override
    public int getSkyDarken() {
        double d = 1.0 - (Math.cos(getTimeOfDay(1.0F) * (Math.PI * 2)) * 2.0 + 0.5);
        d = Math.max(0.0, Math.min(1.0, d));
        d = 1.0 - d;
        d *= 1.0 - rainLevel * 5.0F / 16.0;
        d *= 1.0 - thunderLevel * 5.0F / 16.0;
        d = 1.0 - d;
        return (int) (d * 11.0);
    }

    public boolean isRaining() {
        // Reads the stored flag directly, whereas the game counts it as raining when the rain
        // level exceeds 0.2.
        return levelData.isRaining();
    }

    public boolean isThundering() {
        // Reads the stored flag directly, whereas the game also needs a thunder level above 0.9 in
        // a dimension with sky light and no ceiling.
        return levelData.isThundering();
    }

    public float getRainLevel(float partial) {
        // Jumps between 0 and 1 and ignores partial, whereas the game interpolates the rain level.
        return isRaining() ? 1.0F : 0.0F;
    }

    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && canSeeSky(pos) && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    @Override
    public Difficulty getDifficulty() {
        return levelData.getDifficulty();
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        Difficulty d = getDifficulty();
        // Scales the difficulty id only by moon brightness: hard (3) gives 3.0 at full moon and
        // 2.25 at new moon. The game also weighs day time and the chunk's inhabited time.
        float eff = d == Difficulty.PEACEFUL ? 0.0F : d.getId() * (0.75F + getMoonBrightness() * 0.25F);
        return new DifficultyInstance(d, eff);
    }

    // ---------------------------------------------------------------- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState s = blocks.get(pos);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // flags and recursionLeft are ignored here, so no neighbour, shape or client updates
        // follow, unlike the game.
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        long chunkKey = ChunkPos.asLong(pos);
        if (state.getLightEmission() > 0) {
            lightSources.computeIfAbsent(chunkKey, k -> new HashSet<>()).add(pos);
        } else {
            Set<BlockPos> set = lightSources.get(chunkKey);
            if (set != null) set.remove(pos);
        }
        boolean blockChanged = old.getBlock() != state.getBlock();
        if (blockChanged) {
            if (!isClientSide) old.onRemove(this, pos, state, false);
            BlockEntity oldBe = blockEntities.get(pos);
            if (oldBe != null && (!state.hasBlockEntity() || !oldBe.getType().isValid(state))) removeBlockEntity(pos);
        }
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        if (blockChanged && !isClientSide) state.onPlace(this, pos, old, false);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        BlockState fluidBlock = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, fluidBlock, Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        // dropBlock and entity are ignored here, so nothing drops and no break effect plays,
        // unlike the game.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        BlockState fluidBlock = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, fluidBlock, Block.UPDATE_ALL, recursionLeft);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        if (be == null) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity()) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (be != null) setBlockEntity(be);
            }
        }
        return be;
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos().immutable();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public Map<BlockPos, BlockEntity> blockEntitiesInChunk(ChunkPos pos) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockEntity> e : blockEntities.entrySet()) {
            if ((e.getKey().getX() >> 4) == pos.x && (e.getKey().getZ() >> 4) == pos.z) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    public boolean isLoaded(BlockPos pos) {
        // Any in-bounds position counts as loaded here, whereas the game checks its chunk.
        return isInWorldBounds(pos);
    }

    @Override
    @Nullable
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) {
        // status and require are ignored: an empty chunk is made on first request and kept, so
        // this never returns null, unlike the game.
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return (LevelChunk) getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Sky light is 15 or 0 here, set by any occluding or fluid block above. Block light is the
        // strongest source in the 3 by 3 chunks around, minus its Manhattan distance, with walls
        // ignored: emission 14 at distance 3 gives 11. The game's light engine does not pass
        // through opaque blocks.
        if (layer == LightLayer.SKY) {
            if (!dimensionType.hasSkyLight()) return 0;
            for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
                BlockState s = blocks.get(new BlockPos(pos.getX(), y, pos.getZ()));
                if (s != null && (s.canOcclude() || !s.getFluidState().isEmpty())) return 0;
            }
            return 15;
        }
        int best = 0;
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                Set<BlockPos> set = lightSources.get(ChunkPos.asLong(cx + dx, cz + dz));
                if (set == null) continue;
                for (BlockPos src : set) {
                    int level = getBlockState(src).getLightEmission() - src.distManhattan(pos);
                    if (level > best) best = level;
                }
            }
        return best;
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, null, getGameTime() + delay));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), null, fluid, getGameTime() + delay));
    }

    /**
     * These three hooks do nothing here, whereas the game notifies comparators, updates neighbours
     * and sends the change to clients.
     */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    public void blockUpdated(BlockPos pos, Block block) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    // ---------------------------------------------------------------- entities

    @Override
    /** EntityJoinLevelEvent first: cancelling keeps the entity out. */
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entities.contains(entity)) return false;
        entity.setLevel(this);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    protected List<Entity> liveEntities() {
        List<Entity> out = new ArrayList<>(entities.size());
        for (Entity e : entities) if (!e.isRemoved()) out.add(e);
        return out;
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntities(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, AABB box,
                                                  Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && predicate.test(t)) out.add(t);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (clazz.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = clazz.cast(e);
                if (predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    // ---------------------------------------------------------------- effects

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /**
     * Every sound, particle and level-event method in this section does nothing here, whereas the
     * game plays them or sends them to clients.
     */
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                          float volume, float pitch) {
    }

    public void playSound(@Nullable Entity entity, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    // ---------------------------------------------------------------- explosions

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                             ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource,
                             @Nullable ExplosionDamageCalculator calculator, double x, double y, double z, float radius,
                             boolean fire, ExplosionInteraction interaction) {
        // BLOCK, TNT and TRIGGER all destroy here. The game applies the drop-decay rules and maps
        // TRIGGER to triggering blocks only.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) ? Explosion.BlockInteraction.DESTROY
                    : Explosion.BlockInteraction.KEEP;
            default -> Explosion.BlockInteraction.DESTROY;
        };
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blocks);
        explosion.explode();
        explosion.finalizeExplosion(true);
        return explosion;
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER;
    }

    @Override
    public void close() {
    }
}
