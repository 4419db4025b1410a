/*
 * Runs a two-choice vote during a boss fight. On each phase change from 2 up, offer picks two
 * distinct pacts and two ground points on opposite sides of home. Tick then draws the rings and a
 * countdown until the window ends, and close counts the players in each ring to decide between
 * accept and refuse. Those two calls only adjust multipliers and flags held here. The incoming,
 * outgoing and cooldown hooks return those values for the rest of the fight, and tick turns the
 * flags into a health penalty and speed effects every 20 ticks.
 */
package dev.dalnoren.entity.boss;

import dev.dalnoren.entity.BossCreature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Pact. From phase 2 the boss offers two random pacts, each marked on the ground with a
 * ring of particles. When the window closes, the pact whose ring holds more players is accepted
 * and the other is refused; if nobody stands in either, both are refused. Accepting and refusing
 * each change the damage, resistance and cooldown modifiers of the fight.
 */
public class Pacts extends BossMechanic {
    /**
     * Offer needs at least two values here, or its loop picking a second distinct pact could not
     * end.
     */
    public enum Pact { BLOOD, SWIFTNESS, ABSOLUTION, WRATH }

    /**
     * Fixed id for the max-health modifier, letting tick check whether a player already has it and
     * onEnd remove it.
     */
    private static final net.minecraft.resources.ResourceLocation BLOOD_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lotm", "pact_blood");
    private static final int WINDOW = 240; // twelve seconds
    /**
     * Radius of each ring in blocks; inside compares squared horizontal distance against 2.6 × 2.6
     * = 6.76.
     */
    private static final float CIRCLE = 2.6f;
    private static final net.minecraft.core.particles.DustParticleOptions RED =
            new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.9f, 0.1f, 0.1f), 1.8f);
    private static final net.minecraft.core.particles.DustParticleOptions GOLD =
            new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(1.0f, 0.8f, 0.2f), 1.8f);

    /**
     * Ring centres, set by offer and read by tick and close.
     */
    private net.minecraft.world.phys.Vec3 posA, posB;
    private Pact pactA, pactB;
    /**
     * Game time at which the open offer ends; -1 means no offer is open, which tick tests with
     * closes > 0.
     */
    private long closes = -1;

    private float playerBonus = 1f;   // applied to damage the boss takes
    /**
     * Multiplier on damage the boss deals, starting at 1 and compounding with each pact outcome.
     */
    private float bossOutgoing = 1f;
    /**
     * Multiplier on damage the boss takes, applied together with playerBonus; refusing WRATH
     * lowers it.
     */
    private float bossResist = 1f;
    /**
     * Scale returned by cooldownScale; refusals shrink it, but never below 0.6.
     */
    private float bossCooldown = 1f;
    /**
     * Set on accepting BLOOD or SWIFTNESS and never cleared here, so their once-a-second effects
     * last the rest of the fight.
     */
    private boolean blood, swift;
    /**
     * UUIDs of players given the blood health modifier, looked up through the server's player list
     * when the fight ends.
     */
    private final java.util.Set<java.util.UUID> touched = new java.util.HashSet<>();
    /**
     * Outcome log for debug output, as take>leave or none(a,b).
     */
    public final List<String> history = new ArrayList<>();

    public Pacts(BossCreature boss) { super(boss); }

    @Override
    public void onPhase(ServerLevel level, int phase) {
        // Phase 1 never offers; each later phase change opens a fresh offer, replacing any that is
        // still open.
        if (phase >= 2) offer(level);
    }

    public void offer(ServerLevel level) {
        var all = Pact.values();
        pactA = all[level.random.nextInt(all.length)];
        // Rerolls until the second pact differs; with four pacts, each try succeeds with chance
        // 3/4.
        do { pactB = all[level.random.nextInt(all.length)]; } while (pactB == pactA);
        var c = net.minecraft.world.phys.Vec3.atBottomCenterOf(boss.home());
        // One random angle in [0, π) and its opposite place the rings symmetrically about home.
        // Their distance is 0.4 times the arena radius, capped at 8: a radius of 15 gives 6
        // blocks, and a radius of 30 gives 8.
        double a = level.random.nextDouble() * Math.PI;
        double d = Math.min(8, boss.arenaRadius() * 0.4);
        posA = ground(level, c.add(Math.cos(a) * d, 0, Math.sin(a) * d));
        posB = ground(level, c.add(-Math.cos(a) * d, 0, -Math.sin(a) * d));
        closes = level.getGameTime() + WINDOW;
        title(net.minecraft.network.chat.Component.translatable("message.lotm.boss.pact_title")
                        .withStyle(net.minecraft.ChatFormatting.DARK_RED),
                net.minecraft.network.chat.Component.translatable("message.lotm.boss.pact_sub",
                                name(pactA), name(pactB))
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
        chat(net.minecraft.network.chat.Component.translatable("message.lotm.boss.pact_offer",
                        boss.getDisplayName(), name(pactA), net.minecraft.network.chat.Component
                                .translatable(key(pactA) + ".desc"),
                        name(pactB), net.minecraft.network.chat.Component
                                .translatable(key(pactB) + ".desc"))
                .withStyle(net.minecraft.ChatFormatting.RED));
        level.playSound(null, boss.blockPosition(), net.minecraft.sounds.SoundEvents.SOUL_ESCAPE.value(),
                net.minecraft.sounds.SoundSource.HOSTILE, 3, 0.5f);
    }

    /**
     * Snaps the point to a block that GuardianSpawner.standable returns; if it returns null, the
     * raw point is kept.
     */
    private static net.minecraft.world.phys.Vec3 ground(ServerLevel level, net.minecraft.world.phys.Vec3 p) {
        var b = net.minecraft.core.BlockPos.containing(p);
        var at = dev.dalnoren.world.structure.GuardianSpawner.standable(level, b, 0, level.random);
        return at == null ? p : net.minecraft.world.phys.Vec3.atBottomCenterOf(at);
    }

    /**
     * Lowercases the enum name with Locale.ROOT, so BLOOD maps to message.lotm.boss.pact.blood
     * whatever the server locale; offer appends .desc for the descriptions.
     */
    private static String key(Pact p) {
        return "message.lotm.boss.pact." + p.name().toLowerCase(java.util.Locale.ROOT);
    }

    private static net.minecraft.network.chat.Component name(Pact p) {
        return net.minecraft.network.chat.Component.translatable(key(p));
    }

    /**
     * Counts players within CIRCLE horizontally and less than 3 blocks vertically from the centre.
     * A player 2 blocks east and 1 north gives 4 + 1 = 5 ≤ 6.76, so that player counts.
     */
    private int inside(net.minecraft.world.phys.Vec3 c) {
        int n = 0;
        for (var p : players()) {
            double dx = p.getX() - c.x, dz = p.getZ() - c.z;
            if (dx * dx + dz * dz <= CIRCLE * CIRCLE && Math.abs(p.getY() - c.y) < 3) n++;
        }
        return n;
    }

    @Override
    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        if (closes > 0) {
            if (now % 2 == 0) {
                ring(level, posA, CIRCLE, RED);
                ring(level, posB, CIRCLE, GOLD);
            }
            if (now % 10 == 0) {
                // Integer division plus one: 35 ticks left shows 2, 40 shows 3, and the final tick
                // shows 1.
                actionbar(net.minecraft.network.chat.Component.translatable(
                                "message.lotm.boss.pact_timer",
                                name(pactA), name(pactB), (closes - now) / 20 + 1)
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
            }
            // Close sets closes to -1, so the window resolves once and the rings stop drawing.
            if (now >= closes) close(level);
        }
        // Effects of accepted pacts are applied once a second to whoever is in players() at that
        // moment, so later arrivals get them too.
        if (now % 20 == 0) {
            for (var p : players()) {
                if (blood) {
                    var hp = p.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                    // The hasModifier check keeps the -10 max health from stacking; transient
                    // modifiers are not saved with the player.
                    if (hp != null && !hp.hasModifier(BLOOD_ID)) {
                        hp.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                BLOOD_ID, -10, net.minecraft.world.entity.ai.attributes.AttributeModifier
                                .Operation.ADD_VALUE));
                        touched.add(p.getUUID());
                    }
                }
                if (swift) {
                    // 40-tick effects refreshed every 20 ticks stay on without gaps; amplifier 1
                    // is level II.
                    p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.MOVEMENT_SPEED, 40, 1, false, false));
                    p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.DIG_SPEED, 40, 1, false, false));
                }
            }
        }
    }

    private void close(ServerLevel level) {
        // Counts are taken before closes is reset; when both are zero, both pacts are refused.
        int a = inside(posA), b = inside(posB);
        closes = -1;
        if (a == 0 && b == 0) {
            refuse(level, pactA);
            refuse(level, pactB);
            history.add("none(" + pactA + "," + pactB + ")");
            chat(net.minecraft.network.chat.Component.translatable("message.lotm.boss.pact_none",
                            boss.getDisplayName())
                    .withStyle(net.minecraft.ChatFormatting.DARK_RED));
            return;
        }
        // the ring with more players wins, ties go to the first pact; the other is refused
        Pact take = a >= b ? pactA : pactB, leave = take == pactA ? pactB : pactA;
        accept(level, take);
        refuse(level, leave);
        history.add(take + ">" + leave);
        chat(net.minecraft.network.chat.Component.translatable("message.lotm.boss.pact_sealed",
                        name(take), boss.getDisplayName(), name(leave))
                .withStyle(net.minecraft.ChatFormatting.GOLD));
    }

    /**
     * Accepted effects compound across offers: BLOOD accepted twice gives playerBonus 1.4 × 1.4 =
     * 1.96, while its flag and health modifier do not stack.
     */
    public void accept(ServerLevel level, Pact p) {
        switch (p) {
            case BLOOD -> { playerBonus *= 1.40f; blood = true; }
            case SWIFTNESS -> swift = true;
            case ABSOLUTION -> {
                for (var pl : players()) {
                    // ABSOLUTION acts only at accept time, fully healing and clearing effects for
                    // the current players; the boss also regains 8% of its max health.
                    pl.setHealth(pl.getMaxHealth());
                    pl.removeAllEffects();
                }
                boss.heal(boss.getMaxHealth() * 0.08f);
            }
            case WRATH -> { playerBonus *= 1.30f; bossOutgoing *= 1.30f; }
        }
    }

    /**
     * Refusals also compound, except that SWIFTNESS multiplies the cooldown by 0.75 down to a
     * floor of 0.6: 1 → 0.75 → 0.6.
     */
    public void refuse(ServerLevel level, Pact p) {
        switch (p) {
            case BLOOD -> bossOutgoing *= 1.25f;
            case SWIFTNESS -> bossCooldown = Math.max(0.6f, bossCooldown * 0.75f);
            case ABSOLUTION -> boss.heal(boss.getMaxHealth() * 0.15f);
            case WRATH -> bossResist *= 0.80f;
        }
    }

    @Override
    public float incoming(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // After accepting BLOOD (1.4) in one offer and refusing WRATH (0.8) in another, a 10-point
        // hit becomes 10 × 1.4 × 0.8 = 11.2.
        return amount * playerBonus * bossResist;
    }

    @Override
    public float outgoing(LivingEntity victim) { return bossOutgoing; }

    @Override
    public float cooldownScale() { return bossCooldown; }

    @Override
    public void onEnd(ServerLevel level) {
        // Players not found in the server's player list are skipped; touched is emptied afterwards
        // in either case.
        for (var id : touched) {
            var p = level.getServer().getPlayerList().getPlayer(id);
            if (p == null) continue;
            var hp = p.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
            if (hp != null) hp.removeModifier(BLOOD_ID);
            if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth());
        }
        touched.clear();
    }

    @Override
    public String debug() {
        return String.format("pacts=%s bonus=%.2f out=%.2f resist=%.2f cd=%.2f",
                history, playerBonus, bossOutgoing, bossResist, bossCooldown);
    }
}
