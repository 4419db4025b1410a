package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Params;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.Teleports;
import dev.dalnoren.vfx.Vfx;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Summons entities: temporary minions that are bound to the caster and despawn
 * when the summon expires.
 *
 * Options:
 *   entity      - entity id of the summon (default minecraft:wolf)
 *   count       - number of entities (power scales count up to double, at most 8)
 *   duration    - how long they last in seconds (default 30; power scales it)
 *   effects     - status effects applied to the summon itself
 *   weapon      - item equipped in the summon's main hand
 *   health_bonus, damage_bonus - flat bonuses added on top of the mob's defaults
 *   name        - custom name, colored with the ability's color
 *   hook        - named summon hook for bespoke per-spawn behavior
 *
 * Summons are bound to the caster and vanish on timeout.
 */
public class SummonEffect implements AbilityEffect {
    /** All summoned entities get this tag. */
    public static final String SUMMON_TAG = "lotm_summon";

    private final ResourceLocation entityId;
    private final int count;
    private final float duration;
    private final String name;
    private final float healthBonus;
    private final float damageBonus;
    private final java.util.List<Params.EffectSpec> effects;
    private final String weapon;
    private final String hookId;

    public SummonEffect(Params p) {
        entityId = ResourceLocation.parse(p.s("entity", "minecraft:wolf"));
        // A count of zero or less still summons one entity.
        count = Math.max(1, p.i("count", 1));
        duration = p.f("duration", 30f);
        name = p.s("name", "");
        healthBonus = p.f("health_bonus", 0f);
        damageBonus = p.f("damage_bonus", 0f);
        effects = p.effects("effects");
        weapon = p.s("weapon", "");
        hookId = p.s("hook", "");
    }

    // Persistent-data key for an on-hit status stored on each summon, with its duration under "_ticks".
    public static final String HIT_STATUS = "lotm_hit_status";

    @Override
    public boolean cast(AbilityContext ctx) {
        AbilityHooks.SummonHook hook = AbilityHooks.summon(hookId);
        // Count scales by min(2, 0.8 + 0.2 × power), is rounded, and is capped at 8. For example,
        // count 3 at power 2 gives 3 × 1.2 = 3.6, which rounds to 4. Lifetime in ticks is seconds
        // × 20 × min(2, power), so 30 s at power 1 gives 600 ticks.
        AbilityHooks.SummonParams sp = new AbilityHooks.SummonParams(entityId,
            Math.min(8, Math.round(count * Math.min(2f, 0.8f + 0.2f * ctx.power))),
            Math.round(duration * 20 * Math.min(2f, ctx.power)));
        // A hook may replace the entity type, count or lifetime before anything spawns.
        if (hook != null) sp = hook.adjust(ctx, sp);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(sp.entity());

        int spawned = 0;
        for (int i = 0; i < sp.count(); i++) {
            // Summons are spread evenly on a ring of radius 2 around the caster. Four summons land
            // 90° apart.
            double angle = 2 * Math.PI * i / sp.count();
            Vec3 at = ctx.caster.position().add(Math.cos(angle) * 2, 0, Math.sin(angle) * 2);
            LivingEntity e = spawnBound(ctx, type, at, sp.ticks(), name,
                ctx.scaled(healthBonus), ctx.scaled(damageBonus), weapon);
            if (e != null) {
                for (Params.EffectSpec fx : effects) {
                    // Status effects last exactly as long as the summon.
                    e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        fx.effect(), sp.ticks(), fx.amplifier()));
                }
                if (hook != null) hook.onSpawn(ctx, e);
                spawned++;
            }
        }
        if (spawned > 0) {
            Fx.play(ctx.level, ctx.caster.position(), net.minecraft.sounds.SoundEvents.EVOKER_PREPARE_SUMMON, 1f, 1f);
        }
        // The cast fails only when no entity could be spawned.
        return spawned > 0;
    }

    /**
     * Spawn one bound, self-despawning summon. Public so other code can reuse the same
     * placement / bond / lifetime logic.
     */
    public static @Nullable LivingEntity spawnBound(AbilityContext ctx,
            EntityType<?> type, Vec3 near, int ticks, String name,
            float healthBonus, float damageBonus, String weapon) {
        Entity raw = type.create(ctx.level);
        // Types that are not living entities cannot be bound, so the created instance is discarded
        // and null is returned.
        if (!(raw instanceof LivingEntity e)) {
            if (raw != null) raw.discard();
            return null;
        }
        // Prefer a safe spot near `near`; fall back to the caster's position.
        Vec3 at = Teleports.safeSpot(ctx.level, e, near);
        if (at == null) at = ctx.caster.position();
        e.moveTo(at.x, at.y, at.z, ctx.caster.getYRot(), 0);
        if (e instanceof Mob mob) {
            // Default spawn setup runs first, so the configured weapon below replaces any hand
            // item it chose.
            mob.finalizeSpawn(ctx.level, ctx.level.getCurrentDifficultyAt(mob.blockPosition()),
                MobSpawnType.MOB_SUMMONED, null);
            // This stops natural despawning, so only the scheduled discard removes the summon.
            mob.setPersistenceRequired();
            if (weapon != null && !weapon.isEmpty()) {
                mob.setItemSlot(EquipmentSlot.MAINHAND,
                    new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(weapon))));
            }
            // Summons never drop their gear.
            for (EquipmentSlot slot : EquipmentSlot.values()) mob.setDropChance(slot, 0f);
        }
        // Tamable summons are tamed to a player caster.
        if (e instanceof TamableAnimal tame && ctx.caster instanceof Player p) tame.tame(p);
        if (name != null && !name.isEmpty()) {
            e.setCustomName(Component.literal(name).withColor(ctx.color()));
        }
        // Bonuses go on before healing, so the summon starts at its boosted max health.
        boost(e, Attributes.MAX_HEALTH, healthBonus);
        boost(e, Attributes.ATTACK_DAMAGE, damageBonus);
        e.setHealth(e.getMaxHealth());
        // Bind the summon to the caster and tag it.
        Allies.bind(e, ctx.caster, ticks);
        e.getPersistentData().putBoolean(SUMMON_TAG, true);
        // Optional on-hit status, stored with its duration in ticks.
        String hitStatus = ctx.p().s("hit_status", "");
        if (!hitStatus.isEmpty()) {
            e.getPersistentData().putString(HIT_STATUS, hitStatus);
            e.getPersistentData().putInt(HIT_STATUS + "_ticks",
                Math.round(ctx.p().f("hit_seconds", 8f) * 20));
        }
        // This is an absolute game time, not a remaining duration.
        e.getPersistentData().putLong("lotm_summon_until", ctx.level.getGameTime() + ticks);
        // The entity joins the level only after all setup is done.
        ctx.level.addFreshEntity(e);
        Vfx.summon(ctx, at);
        final LivingEntity summoned = e;
        Scheduler.later(ticks, () -> {
            // Summons that already died are left alone.
            if (summoned.isAlive()) {
                Fx.burst(ctx.level, ParticleTypes.POOF, summoned.position().add(0, 0.5, 0), 15, 0.3, 0.02);
                summoned.discard();
            }
        });
        return e;
    }

    /** Adds a flat bonus to an attribute, replacing any earlier summon boost on it. */
    public static void boost(LivingEntity e, net.minecraft.core.Holder<Attribute> attr, float amount) {
        // A zero bonus adds no modifier. A negative bonus still applies.
        if (amount == 0f) return;
        AttributeInstance inst = e.getAttribute(attr);
        // Entities without this attribute are skipped.
        if (inst == null) return;
        // A fixed id means boosting the same attribute again replaces the earlier bonus instead of
        // stacking.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("lotm", "summon_boost");
        inst.removeModifier(id);
        inst.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    @Override public boolean usableByMobs() { return true; }
    @Override public double mobRange() { return 18; }
}
