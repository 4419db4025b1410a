package dev.dalnoren.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared helpers for spawning guardians, finding ground for them to stand on and checking
 * whether any player counts as near them.
 */
public final class GuardianSpawner {
    private GuardianSpawner() {}

    /** Whether this guardian entity type is actually registered. Callers decide their own fallback. */
    public static boolean available(String entity, String creature) {
        // Resolve first so a generic or empty entity name is checked as the per-creature id that
        // spawn() will actually create.
        entity = resolve(entity, creature);
        ResourceLocation id = ResourceLocation.tryParse(entity);
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }

    /**
     * Maps a creature name to `lotm:<creature>` when the entity is unset or is the generic
     * `lotm:extraordinary_creature`. Any other entity name is returned untouched.
     */
    public static String resolve(String entity, String creature) {
        if (creature != null && !creature.isEmpty()
                && (entity == null || entity.isEmpty() || entity.equals("lotm:extraordinary_creature"))) {
            return "lotm:" + creature;
        }
        return entity;
    }

    /**
     * Spawns a guardian at the block, optionally marked persistent. Returns null if the entity
     * type is missing or is not a mob.
     */
    @Nullable
    public static Mob spawn(ServerLevel level, BlockPos at, String entity, String creature, boolean persistent) {
        // This check also keeps ResourceLocation.parse below from throwing on a malformed id,
        // since tryParse already accepted the same resolved string.
        if (!available(entity, creature)) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(resolve(entity, creature)));
        Entity e = type.create(level);
        if (e instanceof Mob mob) {
            // Adding 0.5 centres the mob on the block; the yaw is random so guardians don't all
            // face one way.
            mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                    level.random.nextFloat() * 360F, 0F);
            // finalizeSpawn runs before addFreshEntity, so the mob's spawn setup is done before it
            // enters the world.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
            if (persistent) {
                mob.setPersistenceRequired();
            }
            level.addFreshEntity(mob);
            return mob;
        }
        // A registered type that is not a Mob is never added; the created entity is discarded and
        // the caller gets null.
        if (e != null) {
            e.discard();
        }
        return null;
    }

    /**
     * A spot a guardian can actually stand on: solid below, clear body and head room, not lava.
     * Tries up to 16 random columns within `spread` of the center, scanning each from 3 above
     * down to 4 below, and returns null when none fits.
     */
    @Nullable
    public static BlockPos standable(ServerLevel level, BlockPos center, int spread, RandomSource rnd) {
        for (int attempt = 0; attempt < 16; attempt++) {
            // Offsets span -spread..spread, e.g. spread 4 gives nextInt(9) - 4, so -4..4. A spread
            // of zero or less pins the column to the center, and a negative spread never reaches
            // nextInt.
            int dx = spread <= 0 ? 0 : rnd.nextInt(spread * 2 + 1) - spread;
            int dz = spread <= 0 ? 0 : rnd.nextInt(spread * 2 + 1) - spread;
            // Scanning top-down returns the highest fitting spot in each column.
            for (int dy = 3; dy >= -4; dy--) {
                BlockPos p = center.offset(dx, dy, dz);
                if (level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)
                        && level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                        && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                        && !level.getFluidState(p).is(FluidTags.LAVA)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Whether a player counts as a witness to a wake or a raise. */
    public static boolean counts(ServerPlayer p) {
        if (p.isSpectator() || !p.isAlive()) return false;
        // Creative players count only when the config allows it; spectators and dead players never
        // count.
        return p.gameMode.getGameModeForPlayer() != GameType.CREATIVE || StructureConfig.creativeWakes();
    }

    /** Any countable player within `radius` of the point. */
    public static boolean anyPlayerNear(ServerLevel level, Vec3 center, double radius) {
        for (ServerPlayer p : level.players()) {
            // Squared distances are compared, so radius is squared rather than taking a root per
            // player.
            if (counts(p) && p.distanceToSqr(center) <= radius * radius) return true;
        }
        return false;
    }
}
