/*
 * Each hit is classified into a Kind and reduced by the resistance its kind had already earned.
 * Only then is it added to that kind's weight, so a hit never mitigates itself. Resistance follows
 * the kind's share of all weights, but only once their sum reaches 2% of the boss's max health.
 * tick decays the weights once a second and re-arms a kind's one-time announcement when its
 * resistance falls back.
 */
package dev.dalnoren.entity.boss;

import dev.dalnoren.entity.BossCreature;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

/**
 * Sorts incoming damage into kinds and builds resistance against a kind the more
 * of the studied damage it makes up; resistance peaks at 80% and fades as the
 * study decays.
 */
public class AdaptiveStudy extends BossMechanic {
    public enum Kind { MELEE, PROJECTILE, FIRE, EXPLOSION, ARCANE }

    private final Map<Kind, Float> weight = new EnumMap<>(Kind.class);
    private final Map<Kind, Boolean> announced = new EnumMap<>(Kind.class);

    public AdaptiveStudy(BossCreature boss) {
        super(boss);
        for (Kind k : Kind.values()) { weight.put(k, 0f); announced.put(k, false); }
    }

    public static Kind classify(DamageSource s) {
        // Order matters: an explosion that also carries the fire tag counts as EXPLOSION, because
        // the first matching tag wins.
        if (s.is(DamageTypeTags.IS_EXPLOSION)) return Kind.EXPLOSION;
        if (s.is(DamageTypeTags.IS_FIRE)) return Kind.FIRE;
        if (s.is(DamageTypeTags.IS_PROJECTILE)) return Kind.PROJECTILE;
        ResourceKey<DamageType> key = s.typeHolder().unwrapKey().orElse(null);
        if (key != null && key.location().getNamespace().equals("lotm")) return Kind.ARCANE;
        // Melee means the direct entity is also the causing entity, as in a punch, and the damage
        // type is outside the witch-resistant tag.
        if (!s.is(DamageTypeTags.WITCH_RESISTANT_TO) && s.getDirectEntity() != null && s.getDirectEntity() == s.getEntity())
            return Kind.MELEE;
        // everything else counts as arcane
        return Kind.ARCANE;
    }

    public float resist(Kind k) {
        float total = 0;
        for (float w : weight.values()) total += w;
        if (total < maxHealth() * 0.02f) return 0; // not enough study yet
        float share = weight.get(k) / total;
        // Share maps linearly onto 0 to 80%: a share of 30% or less gives nothing, 90% or more
        // gives the cap. Example: weights melee 60 and fire 40 give melee a share of 0.6, so (0.6
        // - 0.3) / 0.6 = 0.5, times 0.8 = 0.40.
        return Math.max(0, Math.min(1, (share - 0.30f) / 0.60f)) * 0.80f;
    }

    @Override
    public float incoming(DamageSource source, float amount) {
        Kind k = classify(source);
        float r = resist(k);
        weight.merge(k, amount, Float::sum);
        // A resistance of 0.40 corresponds to a 60% share.
        if (r >= 0.40f && !announced.get(k)) {
            announced.put(k, true);
            chat(Component.translatable("message.lotm.boss.studied", boss.getDisplayName(),
                    Component.translatable("message.lotm.boss.kind." + k.name().toLowerCase(Locale.ROOT))).withStyle(ChatFormatting.YELLOW));
            if (boss.level() instanceof ServerLevel sl)
                sl.sendParticles(ParticleTypes.ENCHANT, boss.getX(), boss.getY() + 2, boss.getZ(), 60, 1.0, 1.5, 1.0, 0.5);
        }
        return amount * (1 - r);
    }

    @Override
    public void tick(ServerLevel level) {
        if (level.getGameTime() % 20 != 0) return;
        for (Kind k : Kind.values()) {
            // A factor of 0.92 per second leaves about half a weight after eight seconds; once the
            // total drops under the 2% threshold, every resistance reads zero.
            weight.put(k, weight.get(k) * 0.92f); // slow study decay
            // Re-arming happens below 0.20, which is under a 45% share.
            if (announced.get(k) && resist(k) < 0.20f) announced.put(k, false);
        }
    }

    @Override
    public String debug() {
        StringBuilder b = new StringBuilder("resist");
        for (Kind k : Kind.values()) b.append(String.format(" %s=%.2f", k.name().toLowerCase(Locale.ROOT), resist(k)));
        return b.toString();
    }
}
