/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final Map<Player, Vec3> hitPlayers = new HashMap<>();

    public Explosion(Level level, @Nullable Entity source, @Nullable DamageSource damageSource,
                     @Nullable ExplosionDamageCalculator calculator, double x, double y, double z, float radius,
                     boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        // With no damage source given, this stub uses the generic one, where the game builds an
        // explosion damage source.
        this.damageSource = damageSource == null ? level.damageSources().generic() : damageSource;
        this.damageCalculator = calculator == null ? new ExplosionDamageCalculator() : calculator;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    @Nullable
    private static LivingEntity getIndirectSourceEntity(@Nullable Entity source) {
        if (source == null) return null;
        if (source instanceof LivingEntity le) return le;
        if (source instanceof net.minecraft.world.entity.projectile.Projectile p && p.getOwner() instanceof LivingEntity le) return le;
        return null;
    }

    public void explode() {
        // Blocks are chosen by distance and resistance within a sphere, without the game's random
        // rays, so the same blast always takes the same blocks.
        if (blockInteraction != BlockInteraction.KEEP) {
            int r = (int) Math.ceil(radius);
            BlockPos c = BlockPos.containing(x, y, z);
            for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
                double d = Math.sqrt(p.distToCenterSqr(x, y, z));
                if (d > radius) continue;
                BlockState s = level.getBlockState(p);
                if (s.isAir()) continue;
                float power = radius * (1.0F - (float) d / radius) * 1.3F;
                float resist = damageCalculator.getBlockExplosionResistance(this, level, p, s, level.getFluidState(p)).orElse(0.0F);
                if (s.getDestroySpeed(level, p) < 0) continue;
                power -= (resist + 0.3F) * 0.3F;
                if (power > 0 && damageCalculator.shouldBlockExplode(this, level, p, s, power)) toBlow.add(p.immutable());
            }
        }
        double diameter = radius * 2.0;
        AABB box = new AABB(x - diameter - 1, y - diameter - 1, z - diameter - 1, x + diameter + 1, y + diameter + 1, z + diameter + 1);
        Vec3 center = center();
        // Damage and push here ignore how much of the entity the blast can see, a factor the game
        // multiplies in.
        for (Entity e : level.getEntities(source, box)) {
            double dist = Math.sqrt(e.distanceToSqr(center)) / diameter;
            if (dist > 1.0) continue;
            if (damageCalculator.shouldDamageEntity(this, e)) e.hurt(damageSource, damageCalculator.getEntityDamageAmount(this, e));
            double dx = e.getX() - x, dy = e.getEyeY() - y, dz = e.getZ() - z;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len == 0) continue;
            double push = (1.0 - dist) * damageCalculator.getKnockbackMultiplier(e);
            Vec3 knock = new Vec3(dx / len * push, dy / len * push, dz / len * push);
            e.setDeltaMovement(e.getDeltaMovement().add(knock));
            if (e instanceof Player p && !p.isSpectator()) hitPlayers.put(p, knock);
        }
    }

    public void finalizeExplosion(boolean spawnParticles) {
        for (BlockPos p : toBlow) {
            // Blocks are cleared with no drops, sound or particles, and spawnParticles is ignored,
            // unlike the game.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
        if (fire) {
            for (BlockPos p : toBlow) {
                if (level.random.nextInt(3) == 0 && level.getBlockState(p).isAir()
                        && level.getBlockState(p.below()).isSolidRender(level, p.below())) {
                    level.setBlockAndUpdate(p, Blocks.FIRE.defaultBlockState());
                }
            }
        }
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public boolean canTriggerBlocks() {
        return blockInteraction == BlockInteraction.TRIGGER_BLOCK;
    }

    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public Map<Player, Vec3> getHitPlayers() {
        return hitPlayers;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public void clearToBlow() {
        toBlow.clear();
    }

    @Nullable
    public Entity getDirectSourceEntity() {
        return source;
    }

    @Nullable
    public LivingEntity getIndirectSourceEntity() {
        return getIndirectSourceEntity(source);
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK;
    }
}
