package dev.dalnoren.entity.boss;

import dev.dalnoren.entity.AbilityDecoy;
import dev.dalnoren.entity.BossCreature;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.world.structure.GuardianSpawner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Identity Layers: from phase 2 the boss splits into itself plus up to three decoys that mimic it,
 *  shuffled so the real one may move to a decoy spot. A decoy killed before the split expires
 *  bursts, hurting and confusing nearby players. While decoys stand the boss takes half damage.
 *  After the split ends, a new one comes 400 ticks later. */
public class IdentityLayers extends BossMechanic {

    private static final int LAST = 300; // fifteen seconds before the split expires
    /**
     * fakes and fakePos are parallel lists: entries are added and cleared together, so an index
     * names the same decoy in both.
     */
    private final List<UUID> fakes = new ArrayList<>();
    // Last-known decoy positions, so a decoy that is already gone can still burst where it fell.
    private final List<Vec3> fakePos = new ArrayList<>();
    private long expires;
    private long next;
    public int splits;
    public int bursts;

    public IdentityLayers(BossCreature boss) {
        super(boss);
    }

    @Override
    public void onPhase(ServerLevel level, int phase) {
        if (phase < 2) return;
        split(level);
    }

    /**
     * A split still standing is cleared first, so decoys never stack. The boss's own position is
     * one candidate; up to three more come from the arena, and failed lookups just mean fewer
     * decoys.
     */
    private void split(ServerLevel level) {
        clear(level);
        List<Vec3> spots = new ArrayList<>();
        spots.add(boss.position());
        for (int i = 0; i < 3; i++) {
            BlockPos at = GuardianSpawner.standable(level, boss.home(), (int) (boss.arenaRadius() * 0.6), level.random);
            if (at != null) spots.add(Vec3.atBottomCenterOf(at));
        }
        // The first spot after the shuffle becomes the boss's. The others, possibly including
        // where it stood, hold decoys.
        Collections.shuffle(spots, new Random(level.random.nextLong()));
        Vec3 real = spots.remove(0);
        level.sendParticles(ParticleTypes.CLOUD, boss.getX(), boss.getY() + 2, boss.getZ(), 40, 1.0, 1.5, 1.0, 0.02);
        boss.teleportTo(real.x, real.y, real.z);
        long now = level.getGameTime();
        // All decoys of this split share this expiry tick.
        expires = now + LAST;
        for (Vec3 s : spots) {
            AbilityDecoy d = ModEntities.ABILITY_DECOY.get().create(level);
            if (d == null) continue;
            d.moveTo(s.x, s.y, s.z, boss.getYRot(), 0);
            d.setMimic(boss);
            d.bind(UUID.randomUUID(), expires);
            level.addFreshEntity(d);
            fakes.add(d.getUUID());
            fakePos.add(s);
            level.sendParticles(ParticleTypes.CLOUD, s.x, s.y + 2, s.z, 40, 1.0, 1.5, 1.0, 0.02);
        }
        splits++;
        level.playSound(null, boss.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 2, 0.6f);
        chat(Component.translatable("message.lotm.boss.layers", boss.getDisplayName()).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    /**
     * Counts living decoys, records their positions, and bursts those that died since the last
     * call. Deaths in the last 2 ticks before expiry count as lapses and do not burst.
     */
    private int alive(ServerLevel level) {
        int n = 0;
        for (int i = 0; i < fakes.size(); i++) {
            Entity e = level.getEntity(fakes.get(i));
            if (e != null && e.isAlive()) {
                n++;
                fakePos.set(i, e.position()); // keep tracking while it breathes
            } else if (fakePos.get(i) != null) {
                // Burst where it fell; decoys that lapse with the split pass quietly.
                if (level.getGameTime() < expires - 2) burst(level, fakePos.get(i));
                // Clearing the stored position marks the death as handled, so each decoy bursts
                // only once.
                fakePos.set(i, null);
            }
        }
        return n;
    }

    private void burst(ServerLevel level, Vec3 at) {
        bursts++;
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 1.5, at.z, 60, 1.6, 1.2, 1.6, 0.03);
        level.playSound(null, BlockPos.containing(at), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1, 1.4f);
        for (ServerPlayer p : players()) {
            // Squared distance 25: players within 5 blocks take 14 damage and 100 ticks of nausea.
            if (p.position().distanceToSqr(at) <= 25) {
                p.hurt(level.damageSources().indirectMagic(boss, boss), 14);
                p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0), boss);
            }
        }
    }

    @Override
    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        // next == 0 means no split is scheduled yet. In that case the first phase-2 tick without
        // decoys starts the 400-tick wait.
        if (!fakes.isEmpty()) {
            // alive() runs first on every tick with decoys, so kills are detected and burst at
            // once. The split ends when every decoy has fallen or it expires, whichever comes
            // first.
            if (alive(level) == 0 || now >= expires) {
                clear(level);
                // The next split waits 400 ticks from the end of this one.
                next = now + 400;
            }
        } else if (boss.getCurrentPhase() >= 2 && next > 0 && now >= next) split(level);
        else if (boss.getCurrentPhase() >= 2 && next == 0) next = now + 400;
    }

    @Override
    public float incoming(DamageSource source, float amount) {
        // While decoys stand, the real one takes half damage.
        return fakes.isEmpty() ? amount : amount * 0.5f;
    }

    /**
     * Discards the decoys that getEntity can still find and empties both lists.
     */
    private void clear(ServerLevel level) {
        for (UUID id : fakes) {
            Entity e = level.getEntity(id);
            if (e != null) e.discard();
        }
        fakes.clear();
        fakePos.clear();
    }

    @Override
    public void onEnd(ServerLevel level) {
        clear(level);
    }

    @Override
    public String debug() {
        return "splits=" + splits + " fakes=" + fakes.size() + " bursts=" + bursts;
    }
}
