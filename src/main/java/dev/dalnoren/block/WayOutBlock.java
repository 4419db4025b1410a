/*
 * A door whose use sends a server player out through PocketSpaces.leave and does not open or
 * close, since useWithoutItem never calls the superclass. On the client its lower half gives off
 * coloured motes from both broad faces of the panel.
 */
package dev.dalnoren.block;

import dev.dalnoren.vfx.Motif;
import dev.dalnoren.vfx.VfxParticleOptions;
import dev.dalnoren.vfx.VfxParticles;
import dev.dalnoren.world.PocketSpaces;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A door that takes the player who uses it out of the pocket space.
 */
public class WayOutBlock extends DoorBlock {

    public WayOutBlock(BlockBehaviour.Properties properties) {
        // Uses the iron set type; opening by hand is already ruled out because the use handler
        // never toggles the door.
        super(BlockSetType.IRON, properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer sp) PocketSpaces.leave(sp);
        // Returns SUCCESS on the client so the arm swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /** Space-coloured motes drift out of the lower half of the frame. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource rnd) {
        // Only the lower half spawns motes, one tick in three, so each door yields a single
        // stream.
        if (state.getValue(HALF) != DoubleBlockHalf.LOWER || rnd.nextInt(3) != 0) return;
        // The bounds follow the current shape, which changes with facing and open state.
        AABB box = state.getShape(level, pos).bounds();
        // Motes leave from the broad faces of the thin door panel.
        double side = rnd.nextBoolean() ? 1.0 : -1.0;
        double across = 0.25 + rnd.nextDouble() * 0.5;
        // Heights run from 0.25 to 1.75 above the lower block and cover both halves of the door.
        double y = pos.getY() + 0.25 + rnd.nextDouble() * 1.5;
        int[] colors = {Motif.SPACE.primary, Motif.SPACE.secondary, Motif.SPACE.core};
        VfxParticleOptions mote = VfxParticles.MOTE.get().of(colors[rnd.nextInt(colors.length)], 0.45f, 40 + rnd.nextInt(30), 0);
        // A panel thinner along X faces east and west, so motes start 0.03 outside that face and
        // drift outward at 0.012 along X; otherwise the same is done along Z.
        if (box.getXsize() < box.getZsize()) {
            double x = pos.getX() + (side > 0 ? box.maxX + 0.03 : box.minX - 0.03);
            level.addParticle(mote, x, y, pos.getZ() + across, side * 0.012, 0.008, 0);
        } else {
            double z = pos.getZ() + (side > 0 ? box.maxZ + 0.03 : box.minZ - 0.03);
            level.addParticle(mote, pos.getX() + across, y, z, 0, 0.008, side * 0.012);
        }
    }
}
