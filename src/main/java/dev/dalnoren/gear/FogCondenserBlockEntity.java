/*
 * Runs a block entity that, once per second while in the Gray Fog dimension, advances a progress
 * counter and turns each 90 seconds of progress into one fog salt, sometimes with a Mistpearl.
 * Salt, pearls and progress persist through saveAdditional and loadAdditional. collect drops
 * everything held as items above the block and resets the counts, leaving progress as it is.
 */
package dev.dalnoren.gear;

import dev.dalnoren.world.LotmDimensions;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Condenses fog salt while in the Gray Fog dimension, one salt every
 * {@link #SECONDS_PER_SALT} seconds up to {@link #MAX_SALT}. Each salt has a
 * {@link #PEARL_CHANCE} of also yielding a Mistpearl.
 */
public class FogCondenserBlockEntity extends BlockEntity {
    /** Seconds of condensing per salt. */
    public static final int SECONDS_PER_SALT = 90;
    /** Most salt held before condensing stops. */
    public static final int MAX_SALT = 16;
    /** Mistpearls held at once. */
    public static final int MAX_PEARLS = 2;
    /** Chance that a condensed salt also yields a Mistpearl. */
    public static final float PEARL_CHANCE = 1f / 24f;

    /**
     * Seconds counted toward the next salt, 0 to SECONDS_PER_SALT - 1 between ticks.
     */
    private int progress;
    /**
     * Salt held, 0 to MAX_SALT.
     */
    private int salt;
    /**
     * Mistpearls held, 0 to MAX_PEARLS.
     */
    private int pearls;

    public FogCondenserBlockEntity(BlockPos pos, BlockState state) {
        super(ModGear.FOG_CONDENSER_BE.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, FogCondenserBlockEntity be) {
        // Game time modulo 20 gives one step per second at 20 ticks per second; once salt reaches
        // MAX_SALT the whole tick returns, so progress and particles stop until collected.
        if (level.getGameTime() % 20 != 0 || !level.dimension().equals(LotmDimensions.GRAY_FOG)
                || be.salt >= MAX_SALT) return;
        be.progress++;
        // Example: when progress reaches 90 it resets to 0 and salt goes from n to n + 1.
        if (be.progress >= SECONDS_PER_SALT) {
            be.progress = 0;
            be.salt++;
            // Each salt may also yield a pearl while there is room.
            if (be.pearls < MAX_PEARLS && level.random.nextFloat() < PEARL_CHANCE) be.pearls++;
            // Marks the block for saving when a salt is made; ticks that only add progress don't
            // call it.
            be.setChanged();
        }
        // Particles appear on about one qualifying second in four.
        if (level instanceof ServerLevel server && level.random.nextInt(4) == 0) {
            server.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 1.05,
                    pos.getZ() + 0.5, 2, 0.15, 0.05, 0.15, 0.005);
        }
    }

    /** Right-click: take whatever has collected. */
    public void collect(Player player) {
        if (level == null) return;
        // Outside the Gray Fog with no salt the idle message is shown and nothing drops, whatever
        // pearls are held.
        if (!level.dimension().equals(LotmDimensions.GRAY_FOG) && salt == 0) {
            player.displayClientMessage(Component.translatable("message.lotm.condenser_idle")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (salt == 0 && pearls == 0) {
            // Whole percent by integer division, e.g. 45 of 90 seconds shows 50.
            player.displayClientMessage(Component.translatable("message.lotm.condenser_progress",
                    (progress * 100) / SECONDS_PER_SALT).withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Salt and pearls drop as separate stacks just above the block.
        if (salt > 0) Block.popResource(level, worldPosition.above(),
                new ItemStack(ModGear.FOGSALT.get(), salt));
        if (pearls > 0) Block.popResource(level, worldPosition.above(),
                new ItemStack(ModGear.MISTPEARL.get(), pearls));
        // Only the counts reset; progress is kept so partial condensing carries over.
        salt = 0;
        pearls = 0;
        setChanged();
        level.playSound(null, worldPosition, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.8f, 1.3f);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Progress", progress);
        tag.putInt("Salt", salt);
        tag.putInt("Pearls", pearls);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // CompoundTag.getInt returns 0 for a missing key, so a tag without these entries loads as
        // an empty condenser.
        progress = tag.getInt("Progress");
        salt = tag.getInt("Salt");
        pearls = tag.getInt("Pearls");
    }

    public int salt() {
        return salt;
    }
}
