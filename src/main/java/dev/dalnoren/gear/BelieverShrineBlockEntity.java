package dev.dalnoren.gear;

import dev.dalnoren.beyonder.BeyonderManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The Believer shrine. Loaded shrine positions are tracked per dimension;
 * each lookup re-checks the block state, so a broken shrine stops counting
 * at once.
 */
public class BelieverShrineBlockEntity extends BlockEntity {
    public static final int RADIUS = 16;

    /** Dimension → live shrine positions, kept as shrines load and unload. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> LOADED = new ConcurrentHashMap<>();

    public BelieverShrineBlockEntity(BlockPos pos, BlockState state) {
        super(ModGear.BELIEVER_SHRINE_BE.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            // Only server levels are tracked. An immutable copy is stored so the set key can't
            // change after insertion.
            LOADED.computeIfAbsent(level.dimension(), k -> ConcurrentHashMap.newKeySet())
                    .add(worldPosition.immutable());
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide) {
            Set<BlockPos> set = LOADED.get(level.dimension());
            // The set may be absent if this dimension never loaded a shrine. BlockPos equality is
            // by coordinates, so the stored copy matches.
            if (set != null) set.remove(worldPosition);
        }
    }

    /** True when some shrine reaching the entity lowers its loss factor. */
    public static boolean sheltered(LivingEntity entity) {
        return lossFactor(entity) < 1f;
    }

    /**
     * The loss multiplier for an entity: the lowest factor among the shrines
     * that reach it, or 1.0 when none do. Anything less than 1.0 counts as
     * sheltered.
     */
    public static float lossFactor(LivingEntity entity) {
        // Stale positions whose block is no longer a shrine are skipped here but stay in the set
        // until setRemoved. Overlapping shrines don't stack; the lowest factor wins.
        Set<BlockPos> set = LOADED.get(entity.level().dimension());
        float best = 1f;
        if (set == null) return best;
        for (BlockPos pos : set) {
            BlockState state = entity.level().getBlockState(pos);
            if (!(state.getBlock() instanceof BelieverShrineBlock)) continue;
            int tier = state.getValue(BelieverShrineBlock.TIER);
            // This distance is measured from the block centre and is strict, so the reach is a
            // sphere.
            if (pos.closerToCenterThan(entity.position(), BelieverShrineBlock.radius(tier))) {
                best = Math.min(best, BelieverShrineBlock.lossFactor(tier));
            }
        }
        return best;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, BelieverShrineBlockEntity shrine) {
        // Pulses every 40 ticks (2 s). The 60-tick effects overlap the next pulse by 20 ticks, so
        // they never lapse while an anchor stays in range.
        if (level.getGameTime() % 40 != 0 || !(level instanceof ServerLevel server)) return;
        int tier = state.getValue(BelieverShrineBlock.TIER);
        // The search box is a cube, so its corners reach past the sphere used by lossFactor.
        AABB box = new AABB(pos).inflate(BelieverShrineBlock.radius(tier));
        for (LivingEntity living : server.getEntitiesOfClass(LivingEntity.class, box,
                LivingEntity::isAlive)) {
            // Only non-player entities that are some online player's anchor get the buffs.
            if (living instanceof ServerPlayer || !isAnchor(server, living)) continue;
            living.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, tier, true, true));
            living.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, true));
            server.sendParticles(ParticleTypes.END_ROD, living.getX(), living.getY() + living.getBbHeight() + 0.3,
                    living.getZ(), 2, 0.2, 0.1, 0.2, 0.01);
        }
        server.sendParticles(ParticleTypes.ENCHANT, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                4, 0.25, 0.2, 0.25, 0.4);
    }

    /**
     * Checks every online player for every entity in range. Anchors of offline players get
     * nothing.
     */
    private static boolean isAnchor(ServerLevel level, LivingEntity living) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (BeyonderManager.get(player).hasAnchor(living.getUUID())) return true;
        }
        return false;
    }
}
