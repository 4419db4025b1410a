/*
 * Ties arena light to the boss's defence during a fight. Each tick it measures block light over
 * the boss's height and sets a shrouded flag when that light is below 7. The incoming and outgoing
 * hooks read the flag to cut damage taken and raise damage dealt. Campfire-tagged blocks around
 * home are collected once, on the first tick. That list is shared by the periodic snuffing, the
 * phase hook and the end hook. Every 30 ticks, light blocks near the boss are also broken or put
 * out.
 */
package dev.dalnoren.entity.boss;

import dev.dalnoren.entity.BossCreature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lights Out. Braziers in the arena are snuffed on phase changes and periodically, faster in
 * later phases, and light sources near the boss are broken or put out. While the boss stands in
 * darkness it turns to smoke: invisible, only a tenth of any damage gets through, and it hits a
 * fifth harder. The braziers are relit when the fight ends.
 */
public class LightsOut extends BossMechanic {
    /**
     * Block light at which the boss counts as exposed: 6 or below shrouds it, 7 or above does not.
     */
    private static final int EXPOSED_LIGHT = 7;
    /**
     * Positions of campfire-tagged blocks found by scan, filled once and never pruned; every use
     * rechecks the block state, so a position whose campfire was later removed is just skipped.
     */
    private final List<BlockPos> braziers = new ArrayList<>();
    /**
     * Set on the first tick so the scan runs once, when a ServerLevel is first available to this
     * object.
     */
    private boolean scanned;
    private boolean shrouded;
    /**
     * Game time of the last shrouded hint; starting at zero, the first hint can go out once game
     * time exceeds 60.
     */
    private long lastHint;

    /**
     * Counters shown only in debug output: braziers actually extinguished, and hits reduced while
     * shrouded.
     */
    public int snuffed;
    public int blocked;

    public LightsOut(BossCreature boss) { super(boss); }

    private static boolean isBrazier(net.minecraft.world.level.block.state.BlockState s) {
        return s.is(net.minecraft.tags.BlockTags.CAMPFIRES);
    }

    /**
     * Walks a box around home from 4 below to 10 above, with a half-width r equal to the arena
     * radius truncated to int; a radius of 12.5 gives 25 × 15 × 25 = 9375 positions. betweenClosed
     * yields one reused mutable position, so each match is copied with immutable() before it is
     * stored.
     */
    private void scan(ServerLevel level) {
        scanned = true;
        int r = (int) boss.arenaRadius();
        var h = boss.home();
        for (var p : BlockPos.betweenClosed(h.offset(-r, -4, -r), h.offset(r, 10, r))) {
            if (isBrazier(level.getBlockState(p))) braziers.add(p.immutable());
        }
    }

    public boolean shrouded() { return shrouded; }

    /**
     * Takes the brightest block-light value (sky light ignored) from the feet up to the truncated
     * bounding-box height. A boss 3.2 tall samples its feet and 1, 2 and 3 blocks above, so a
     * torch lighting only its head still exposes it.
     */
    private int lightAt(ServerLevel level) {
        var feet = boss.blockPosition();
        int l = 0;
        for (int dy = 0; dy <= (int) boss.getBbHeight(); dy++) {
            l = Math.max(l, level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, feet.above(dy)));
        }
        return l;
    }

    @Override
    public void tick(ServerLevel level) {
        if (!scanned) scan(level);
        long now = level.getGameTime();
        // The previous state is kept so the flash and invisibility removal happen only on the tick
        // the boss leaves darkness.
        boolean was = shrouded;
        shrouded = lightAt(level) < EXPOSED_LIGHT;
        if (shrouded) {
            // A 15-tick invisibility is refreshed on every shrouded tick, and removed explicitly
            // on the tick the boss is lit again.
            boss.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.INVISIBILITY, 15, 0, false, false));
            if (now % 3 == 0) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                        boss.getX(), boss.getY() + boss.getBbHeight() * 0.6, boss.getZ(),
                        6, 0.5, boss.getBbHeight() * 0.3, 0.5, 0.01);
            }
        } else if (was) {
            boss.removeEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
                    boss.getX(), boss.getY() + 2, boss.getZ(), 1, 0, 0, 0, 0);
        }

        int phase = boss.getCurrentPhase();
        // Ticks between random brazier snuffs: 220 up to phase 1, 160 in phase 2, 120 in phase 3
        // and 80 from phase 4. The test uses absolute game time, so after a phase change the first
        // snuff can come sooner than a full interval.
        int interval = phase >= 4 ? 80 : phase == 3 ? 120 : phase == 2 ? 160 : 220;
        if (now % interval == 0) snuffOne(level);
        // Every 30 ticks, clears light within 5 blocks horizontally, from 2 below to 5 above the
        // boss's block position.
        if (now % 30 == 0) snuffNear(level, 5);
    }

    /**
     * Gathers the stored braziers that are still lit and puts out one chosen uniformly at random;
     * with none lit it does nothing.
     */
    private void snuffOne(ServerLevel level) {
        List<BlockPos> lit = new ArrayList<>();
        for (var p : braziers) {
            var s = level.getBlockState(p);
            if (isBrazier(s) && Boolean.TRUE.equals(s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT)))
                lit.add(p);
        }
        if (lit.isEmpty()) return;
        BlockPos p = lit.get(level.random.nextInt(lit.size()));
        snuff(level, p);
    }

    /**
     * Only a campfire that is currently lit is changed, so snuffed counts real extinguishes; flag
     * 3 notifies neighbours and sends the change to clients.
     */
    private void snuff(ServerLevel level, BlockPos p) {
        var s = level.getBlockState(p);
        if (isBrazier(s) && Boolean.TRUE.equals(s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT))) {
            level.setBlock(p, s.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT, false), 3);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    p.getX() + 0.5, p.getY() + 0.8, p.getZ() + 0.5, 20, 0.2, 0.4, 0.2, 0.02);
            level.playSound(null, p, net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH,
                    net.minecraft.sounds.SoundSource.HOSTILE, 1.2f, 0.6f);
            snuffed++;
        }
    }

    /**
     * Unlike snuff, candles here go out silently and uncounted, and the listed light blocks are
     * destroyed; the shared mutable position is copied only where it is passed on to snuff.
     */
    private void snuffNear(ServerLevel level, int r) {
        var c = boss.blockPosition();
        for (var p : BlockPos.betweenClosed(c.offset(-r, -2, -r), c.offset(r, 5, r))) {
            var s = level.getBlockState(p);
            // fixed light sources near the boss are broken; braziers and candles are put out
            if (s.is(net.minecraft.world.level.block.Blocks.TORCH)
                    || s.is(net.minecraft.world.level.block.Blocks.WALL_TORCH)
                    || s.is(net.minecraft.world.level.block.Blocks.SOUL_TORCH)
                    || s.is(net.minecraft.world.level.block.Blocks.SOUL_WALL_TORCH)
                    || s.is(net.minecraft.world.level.block.Blocks.LANTERN)
                    || s.is(net.minecraft.world.level.block.Blocks.SOUL_LANTERN)
                    || s.is(net.minecraft.world.level.block.Blocks.JACK_O_LANTERN)
                    || s.is(net.minecraft.world.level.block.Blocks.GLOWSTONE)
                    || s.is(net.minecraft.world.level.block.Blocks.SEA_LANTERN)
                    || s.is(net.minecraft.world.level.block.Blocks.SHROOMLIGHT)
                    || s.is(net.minecraft.world.level.block.Blocks.REDSTONE_TORCH)
                    || s.is(net.minecraft.world.level.block.Blocks.REDSTONE_WALL_TORCH)) {
                level.destroyBlock(p, true); // the block drops as an item
                continue;
            }
            if (isBrazier(s)) snuff(level, p.immutable());
            else if (s.is(net.minecraft.tags.BlockTags.CANDLES)
                    && Boolean.TRUE.equals(s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT))) {
                level.setBlock(p, s.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT, false), 3);
            }
        }
    }

    @Override
    public void onPhase(ServerLevel level, int phase) {
        int i = 0;
        // Puts out the braziers at even indices in scan order (0, 2, 4 …), so roughly half go out
        // per phase change; ones already unlit are left as they are by snuff.
        for (var p : braziers) if (i++ % 2 == 0) snuff(level, p); // every other brazier
        chat(net.minecraft.network.chat.Component
                .translatable("message.lotm.boss.lights_out", boss.getDisplayName())
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
    }

    @Override
    public float incoming(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Lit, damage passes unchanged; shrouded, a 20-point hit becomes 2.
        if (!shrouded) return amount;
        blocked++;
        long now = boss.level().getGameTime();
        // One hint per more than 60 ticks, shared across all attackers, and only when the source
        // entity is a server player; true sends it to the action bar.
        if (now - lastHint > 60 && source.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) {
            lastHint = now;
            p.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("message.lotm.boss.shrouded", boss.getDisplayName())
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
        }
        return amount * 0.1f;
    }

    @Override
    public float outgoing(LivingEntity victim) {
        // A multiplier rather than an amount: the fight scales the boss's damage by 1.2 while
        // shrouded.
        return shrouded ? 1.2f : 1.0f;
    }

    @Override
    public void onEnd(ServerLevel level) {
        for (var p : braziers) { // relight every brazier once the fight is over
            var s = level.getBlockState(p);
            // Only stored positions that still hold an unlit campfire are set lit; lit ones and
            // replaced blocks are left untouched.
            if (isBrazier(s) && !Boolean.TRUE.equals(
                    s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT)))
                level.setBlock(p, s.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT, true), 3);
        }
    }

    @Override
    public String debug() {
        return "braziers=" + braziers.size() + " snuffed=" + snuffed
                + " shrouded=" + shrouded + " blocked=" + blocked;
    }
}
