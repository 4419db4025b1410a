/*
 * Grows root entities around the boss's home and tracks them by UUID. Every 20 ticks it heals the
 * boss for each living root and shows a particle vein from each root to the boss. Incoming damage
 * is halved while the cached live count is above zero. The first tick grows the starting set and
 * each phase change tops it up; onEnd discards the roots that can be found. count must run before
 * any read of alive, because it prunes dead or missing roots and rebuilds the number.
 */
package dev.dalnoren.entity.boss;

import dev.dalnoren.entity.BossCreature;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.world.structure.GuardianSpawner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/** Heartroots: roots rise around the arena - four below phase 3, five from phase 3 on. While any
 *  root lives the boss slowly heals from them and takes half damage. */
public class Heartroots extends BossMechanic {

    private final List<UUID> roots = new ArrayList<>();
    private boolean started;
    /**
     * The game time of the last rooted hint. It is shared by all attackers, so at most one hint
     * goes out every 80 ticks.
     */
    private long lastHint;
    public int grown;
    /**
     * Only refreshed by count, so a root killed mid-second still halves damage until the next
     * 20-tick check.
     */
    public int alive;

    public Heartroots(BossCreature boss) {
        super(boss);
    }

    private int wanted(int phase) {
        return phase >= 3 ? 5 : 4;
    }

    public List<UUID> roots() {
        return roots;
    }

    /**
     * Tops up to target rather than adding target roots. Attempts are capped at target * 4 (20 for
     * five roots), so an arena with no standable ground ends the loop.
     */
    private void grow(ServerLevel level, int target) {
        count(level);
        // Ring radius is 60% of the arena radius with a floor of 6. For example, an arena of 20
        // gives 12, and an arena of 8 gives 4.8, which is raised to 6.
        int r = (int) Math.max(6, boss.arenaRadius() * 0.60);
        for (int i = 0; alive < target && i < target * 4; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            BlockPos guess = boss.home().offset((int) (Math.cos(a) * r), 0, (int) (Math.sin(a) * r));
            BlockPos at = GuardianSpawner.standable(level, guess, 2, level.random);
            // A failed spot still uses up one of the capped attempts.
            if (at == null) continue;
            HeartrootEntity root = ModEntities.HEARTROOT.get().create(level);
            if (root == null) return;
            root.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.random.nextFloat() * 360, 0);
            root.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.MOB_SUMMONED, null);
            // The owner is set before the root enters the world, so its first tick already finds
            // the boss.
            root.setOwner(boss.getUUID());
            level.addFreshEntity(root);
            roots.add(root.getUUID());
            alive++;
            grown++;
            level.sendParticles(ParticleTypes.COMPOSTER, at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5, 30, 0.6, 1.0, 0.6, 0.1);
            level.playSound(null, at, SoundEvents.ROOTED_DIRT_PLACE, SoundSource.HOSTILE, 2, 0.6f);
        }
    }

    private void count(ServerLevel level) {
        alive = 0;
        // Roots not found in this level count as gone, as do dead ones.
        roots.removeIf(id -> {
            Entity e = level.getEntity(id);
            return e == null || !e.isAlive();
        });
        alive = roots.size();
    }

    @Override
    public void onPhase(ServerLevel level, int phase) {
        grow(level, wanted(phase));
        chat(Component.translatable("message.lotm.boss.heartroots", boss.getDisplayName()).withStyle(ChatFormatting.GREEN));
    }

    @Override
    public void tick(ServerLevel level) {
        // The starting set is grown on the first tick instead of in the constructor, because it
        // needs the ServerLevel.
        if (!started) {
            started = true;
            grow(level, wanted(boss.getCurrentPhase()));
        }
        long now = level.getGameTime();
        if ((now % 20) != 0) return;
        count(level);
        // The boss heals 0.25% of max health per living root each second.
        if (alive > 0 && boss.getHealth() < boss.getMaxHealth()) {
            // For example, with 1000 max health and 3 living roots the boss heals 1000 * 0.0025 *
            // 3 = 7.5 per second.
            boss.heal(boss.getMaxHealth() * 0.0025f * alive);
            // A living vein back to each root - the clear tell that breaking them matters.
            for (UUID id : roots) {
                Entity e = level.getEntity(id);
                if (e == null) continue;
                Vec3 from = e.position().add(0, 1.5, 0);
                Vec3 to = boss.position().add(0, boss.getBbHeight() * 0.5, 0);
                // i runs from 1 to 9, placing nine particles between the root and the boss's
                // mid-height, leaving out both ends.
                for (int i = 1; i < 10; i++) {
                    Vec3 p = from.lerp(to, i / 10.0);
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0);
                }
            }
        }
    }

    @Override
    public float incoming(DamageSource source, float amount) {
        if (alive <= 0) return amount;
        long now = boss.level().getGameTime();
        // Only player-caused hits show the hint; it goes to the action bar of the player who hit.
        if (now - lastHint > 80 && source.getEntity() instanceof ServerPlayer p) {
            lastHint = now;
            p.displayClientMessage(Component.translatable("message.lotm.boss.rooted", boss.getDisplayName(), alive)
                    .withStyle(ChatFormatting.GREEN), true);
        }
        return amount * 0.5f;
    }

    @Override
    public void onEnd(ServerLevel level) {
        // Roots that cannot be found here are left to their own orphan check.
        for (UUID id : roots) {
            Entity e = level.getEntity(id);
            if (e != null) e.discard();
        }
        roots.clear();
    }

    @Override
    public String debug() {
        return "roots alive=" + alive + " grown=" + grown;
    }
}
