/*
 * A translucent block that slows living entities inside it and, on the server, passes them to
 * DeathHooks.styx every tenth tick of the entity's own age. On the client it puts soul or mycelium
 * particles on the top surface.
 */
package dev.dalnoren.block;

import com.mojang.serialization.MapCodec;

import dev.dalnoren.ability.hook.DeathHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class StyxWaterBlock extends HalfTransparentBlock {

    public static final MapCodec<StyxWaterBlock> CODEC = simpleCodec(StyxWaterBlock::new);

    public StyxWaterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HalfTransparentBlock> codec() {
        return CODEC;
    }

    /** Slows living entities inside and applies the Styx hook every 10 ticks on the server. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity e) {
        if (!(e instanceof LivingEntity le)) return;
        // Movement is scaled to 0.7 horizontally and 0.75 vertically.
        e.makeStuckInBlock(state, new Vec3(0.7, 0.75, 0.7));
        // Runs once per ten of the entity's own ticks, and only on the server.
        if (!level.isClientSide && le.tickCount % 10 == 0) DeathHooks.styx(le);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource r) {
        // Only the topmost block of a column emits particles.
        if (level.getBlockState(pos.above()).is(this)) return;
        if (r.nextInt(14) == 0) {
            level.addParticle(ParticleTypes.SOUL, pos.getX() + r.nextDouble(), pos.getY() + 0.9,
                    pos.getZ() + r.nextDouble(), 0, 0.02, 0);
        } else if (r.nextInt(5) == 0) {
            level.addParticle(ParticleTypes.MYCELIUM, pos.getX() + r.nextDouble(), pos.getY() + 0.9,
                    pos.getZ() + r.nextDouble(), 0, 0, 0);
        }
    }
}
