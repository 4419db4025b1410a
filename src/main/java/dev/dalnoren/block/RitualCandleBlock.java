/*
 * Decorative block that adds a lore line to its item tooltip and, on the client, emits a flame
 * particle on every animateTick call plus a rising mote on about one call in three.
 */
package dev.dalnoren.block;

import dev.dalnoren.vfx.VfxParticles;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Ritual Candle - a decorative block with a lore tooltip and a flickering
 * flame effect.
 */
public class RitualCandleBlock extends Block {

    public RitualCandleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The text comes from a translation key, so each language supplies its own lore.
        tooltip.add(Component.translatable("block.lotm.ritual_candle.lore"));
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource rnd) {
        // The emission point is centred on the block horizontally and 0.82 of a block above its
        // base.
        double x = pos.getX() + 0.5, y = pos.getY() + 0.82, z = pos.getZ() + 0.5;
        // Core warm flame plus a lazy mote drifting up from it
        var flame = VfxParticles.FLAME.get().of(0xFFB45A, 0.55f, 14 + rnd.nextInt(8), 0);
        level.addParticle(flame, x, y, z, 0, 0.012, 0);
        if (rnd.nextInt(3) == 0) {
            var mote = VfxParticles.MOTE.get().of(0xFFD9A0, 0.6f, 24, 0);
            // The mote starts up to 0.05 off centre on x and z and 0.15 above the flame.
            level.addParticle(mote, x + (rnd.nextDouble() - 0.5) * 0.1, y + 0.15,
                    z + (rnd.nextDouble() - 0.5) * 0.1, 0, 0.02, 0);
        }
    }
}
