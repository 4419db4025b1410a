/*
 * Moves living entities to nearby spots where their current hitbox fits. safeSpot probes a small
 * grid around a point using fits. move teleports the entity, resets its fall distance and plays
 * effects. banish picks random distant points, resolves each through safeSpot and passes the first
 * success to move.
 */
package dev.dalnoren.ability;

import dev.dalnoren.vfx.Vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Safe relocation within one dimension: a destination must fit the entity's actual hitbox.
 */
public final class Teleports {
    private Teleports() {
    }

    /**
     * Uses the box for the entity's current pose, so a crouching entity is tested with its smaller
     * box.
     */
    public static boolean fits(ServerLevel level, LivingEntity entity, Vec3 feet) {
        return level.noCollision(entity, entity.getDimensions(entity.getPose())
                .makeBoundingBox(feet));
    }

    @Nullable
    public static Vec3 safeSpot(ServerLevel level, LivingEntity entity, Vec3 center) {
        if (!level.isInWorldBounds(BlockPos.containing(center))) return null;
        // Rises up to four blocks above the requested height, trying all nine columns before each
        // step up, so at most 45 positions are tested.
        for (int yOff = 0; yOff <= 4; yOff++) {
            for (int[] d : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1},
                    {1, 1}, {-1, -1}, {1, -1}, {-1, 1}}) {
                // Snaps to column centres: a centre of (10.3, 64.7, -2.2) with offset {1, 0} at
                // yOff 0 gives feet at (11.5, 64, -2.5).
                Vec3 feet = new Vec3(Math.floor(center.x) + 0.5 + d[0],
                        Math.floor(center.y) + yOff, Math.floor(center.z) + 0.5 + d[1]);
                if (fits(level, entity, feet)) return feet;
            }
        }
        return null;
    }

    public static void move(ServerLevel level, LivingEntity entity, Vec3 destination) {
        move(level, entity, destination, true);
    }

    public static void move(ServerLevel level, LivingEntity entity, Vec3 destination, boolean vfx) {
        Vec3 origin = entity.position();
        if (entity instanceof ServerPlayer player) {
            player.teleportTo(level, destination.x, destination.y, destination.z,
                    player.getYRot(), player.getXRot());
        } else {
            entity.teleportTo(destination.x, destination.y, destination.z);
        }
        // A fall in progress before the jump does not carry over to the destination; hurtMarked
        // makes the server resend motion to clients.
        entity.resetFallDistance();
        entity.hurtMarked = true;
        if (vfx) Vfx.teleport(level, entity, origin, destination);
        Fx.play(level, destination, net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, 0.8f, 1.1f);
    }

    /** Move the target to a random safe spot roughly {@code range} blocks away; withers and ender dragons are immune. */
    public static void banish(ServerLevel level, LivingEntity target, float range) {
        if (target instanceof WitherBoss || target instanceof EnderDragon) {
            return;
        }
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            // Distance runs from 70% to 130% of range, so range 20 gives 14 to 26 blocks.
            double distance = range * (0.7 + level.random.nextDouble() * 0.6);
            int x = Mth.floor(target.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(target.getZ() + Math.sin(angle) * distance);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Under a ceiling the heightmap would give the roof, so the target's own height is
            // used instead.
            if (level.dimensionType().hasCeiling()) {
                y = Mth.floor(target.getY());
            }
            // If none of the eight attempts fits, the target stays where it was.
            Vec3 destination = safeSpot(level, target, new Vec3(x + 0.5, y, z + 0.5));
            if (destination != null) {
                move(level, target, destination);
                return;
            }
        }
    }
}
