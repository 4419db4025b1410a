package dev.dalnoren.entity.boss;

import dev.dalnoren.entity.BossCreature;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Per-fight script layered on top of a boss. Instances come from
 * {@link BossMechanics}; the hooks below are what the boss calls.
 */
public abstract class BossMechanic {

    /** Player actions the boss's mechanics observe (see {@link BossMechanicEvents}). */
    public enum Action { JUMP, MELEE, RANGED, CONSUME, ABILITY }

    /** A scheduled lightning strike: a warning ring until it is due, then the bolt. */
    private record Strike(Vec3 pos, long due, float damage, float radius) {}

    protected final BossCreature boss;
    private final List<Strike> strikes = new ArrayList<>();

    protected BossMechanic(BossCreature boss) {
        this.boss = boss;
    }

    // ---- lifecycle helpers used by BossCreature ---------------------------------

    /** Resolves scheduled strikes, then runs {@link #tick}. Subclasses override {@link #tick} for logic. */
    public final void baseTick(ServerLevel level) {
        // Resolve scheduled strikes.
        long now = level.getGameTime();
        // An explicit iterator lets due strikes be removed while walking the list.
        Iterator<Strike> it = strikes.iterator();
        while (it.hasNext()) {
            Strike s = it.next();
            // A due strike is removed first and then fires exactly once. Until then its warning
            // ring is drawn every other tick.
            if (now >= s.due) { it.remove(); bolt(level, s); }
            else if (now % 2 == 0) ring(level, s.pos, s.radius, WARN);
        }
        // Runs after strikes resolve, so a strike scheduled here is first checked on the next
        // call, even with delay 0.
        tick(level);
    }

    /** Per-tick logic of the mechanic. */
    public void tick(ServerLevel level) {}

    /** The boss entered the given phase. */
    public void onPhase(ServerLevel level, int phase) {}

    /** Scale incoming damage before it's applied (mitigation). */
    public float incoming(DamageSource source, float amount) { return amount; }

    /** Multiplier applied to this boss's outgoing damage to the given victim. */
    public float outgoing(LivingEntity victim) { return 1f; }

    /** This boss hit a victim for the given (already scaled) amount. */
    public void onHit(LivingEntity victim, float amount) {}

    /** A player in the arena did one of the observed actions (see {@link Action}). */
    public void onPlayerAction(ServerPlayer player, Action action) {}

    /** Multiplier applied to this boss's ability cooldowns. */
    public float cooldownScale() { return 1f; }

    /** Fight ended. */
    public void onEnd(ServerLevel level) {}

    /**
     * Empty unless a mechanic reports its own state.
     */
    public String debug() { return ""; }

    // ---- shared helpers ---------------------------------------------------------

    protected List<ServerPlayer> players() { return boss.arenaPlayers(); }

    /**
     * true shows the message above the hotbar; chat below passes false to show it in chat.
     */
    protected void actionbar(Component msg) {
        for (ServerPlayer p : players()) p.displayClientMessage(msg, true);
    }

    protected void chat(Component msg) {
        for (ServerPlayer p : players()) p.displayClientMessage(msg, false);
    }

    protected void title(Component title, Component subtitle) {
        for (ServerPlayer p : players()) {
            // Timing in ticks: fade in 5, stay 50, fade out 15. The subtitle goes before the title
            // because the title packet is what shows both.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 50, 15));
            p.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            p.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }

    /** The "something is about to happen here" warning colour. */
    protected static final DustParticleOptions WARN =
            new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.3f), 1.4f);

    protected static void ring(ServerLevel level, Vec3 c, double r, ParticleOptions p) {
        // At least 10 particles. Larger rings get 6 per block of radius, so r = 3 gives 18.
        int n = Math.max(10, (int) (r * 6));
        // The angle offset advances 0.05 rad per tick, so the ring appears to rotate.
        double off = level.getGameTime() * 0.05;
        for (int i = 0; i < n; i++) {
            double a = off + i * Math.PI * 2 / n;
            level.sendParticles(p, c.x + Math.cos(a) * r, c.y + 0.15, c.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Telegraph a bolt: the ring warns for {@code delay} ticks, then lightning
     * strikes and every arena player inside {@code radius} takes {@code damage}.
     */
    protected void scheduleStrike(ServerLevel level, Vec3 at, int delay, float damage, float radius) {
        // The due time is an absolute game time, compared against getGameTime() in baseTick.
        strikes.add(new Strike(at, level.getGameTime() + delay, damage, radius));
    }

    private void bolt(ServerLevel level, Strike s) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(s.pos.x, s.pos.y, s.pos.z);
            // The bolt is visual only, so it causes no lightning damage or fire. Damage below goes
            // only to arena players in range.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        level.playSound(null, s.pos.x, s.pos.y, s.pos.z,
                SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.HOSTILE, 2.0f, 1.0f);
        for (ServerPlayer p : players()) {
            // Full 3D squared distance, so radius 4 reaches players within 16 squared blocks,
            // height included.
            if (p.position().distanceToSqr(s.pos) <= s.radius * s.radius)
                p.hurt(level.damageSources().indirectMagic(boss, boss), s.damage);
        }
    }

    protected float maxHealth() { return boss.getMaxHealth(); }
}
