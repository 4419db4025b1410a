/*
 * EXILE surrounds a target with doors before the hit and opens one where the target stands
 * afterwards. UNDERWORLD opens a gate facing the caster, linked to another level when an arrival
 * point is found and standalone otherwise. For the gate's life it then pulses every 10 ticks,
 * healing undead the caster cannot harm and withering and pulling in harmable targets.
 */
package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.Allies;
import dev.dalnoren.ability.ControlPolicy;
import dev.dalnoren.ability.Doors;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.WorldDoors;
import dev.dalnoren.ability.effect.AoeEffect;
import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.vfx.Vfx;
import dev.dalnoren.vfx.VfxPayload;
import dev.dalnoren.world.LotmDimensions;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DoorHooks {
    private DoorHooks() {}

    /** Rings the target with doors, then opens one where it stands. */
    public static final AbilityHooks.TargetHook EXILE = new AbilityHooks.TargetHook() {
        @Override
        public boolean beforeHit(AbilityContext c, LivingEntity t) {
            // The "doors" parameter defaults to 4. This hook always returns true, unlike the
            // policy-checked hooks.
            Doors.ring(c.level, t.position(), c.p().i("doors", 4), 1.6, 30, SpiritDoor.STYLE_DOOR, c.color());
            return true;
        }

        @Override
        public void afterHit(AbilityContext c, LivingEntity t) {
            Doors.spawn(c.level, t.position(), t.getYRot(), 30, SpiritDoor.STYLE_DOOR, c.color());
        }
    };

    /** Opens an underworld door; nearby undead allies heal, harmable targets wither and are pulled inward. */
    public static final AbilityHooks.AoeHook UNDERWORLD = new AbilityHooks.AoeHook() {
        @Override
        public boolean spares(AbilityContext c, LivingEntity e) {
            return DeathHooks.underworldSpares(e);
        }

        @Override
        public void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
            Vec3 d = c.caster.position().subtract(center);
            // Yaw from the center toward the caster. A caster due +z gives atan2(0, dz) = 0°.
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            int life = Math.round(c.p().f("door_seconds", 3f) * 20f);
            var under = c.level.getServer().getLevel(LotmDimensions.UNDERWORLD);
            // The gate normally leads to the underworld. From inside it, "anywhere" redirects to
            // the overworld; without it there equals this level and no arrival is sought.
            ServerLevel there = under == c.level && c.p().b("anywhere", false)
                    ? c.level.getServer().overworld() : under;
            // Entering the underworld divides coordinates by scale, and leaving multiplies. With
            // scale 8, x = 800 maps to 100.
            double k = there == under ? (double) (1f / c.p().f("scale", 1f)) : c.p().f("scale", 1f);
            Vec3 arrival = there != null && there != c.level
                    ? WorldDoors.arrival(there, c.caster, center.x * k, center.z * k, 64)
                    : null;
            if (arrival != null) {
                var pair = WorldDoors.openAt(c, center, yaw, there, arrival, life, SpiritDoor.STYLE_UNDERWORLD_GATE, false, false);
                pair[1].holdWhileNear(1800);
            } else {
                // Without an arrival point, the gate is unlinked and uses a fixed color instead of
                // the caster's.
                Doors.spawn(c.level, center, yaw, life, SpiritDoor.STYLE_UNDERWORLD_GATE, 0x7CFFB0);
            }
            // Horizontal direction toward the caster, falling back to +z when the caster stands on
            // the center.
            Vec3 facing = d.multiply(1, 0, 1).lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : d.multiply(1, 0, 1).normalize();
            Vfx.death(c.level, VfxPayload.DOOR_ARMS, -1, center, facing, life);
            double r = AoeEffect.radiusOf(c);
            float pull = c.p().f("arm_pull", 0.25f);
            // One pulse every 10 ticks, life / 10 times, at least once. The default 3 s (60 ticks)
            // gives 6 pulses.
            Scheduler.repeat(10, Math.max(1, life / 10), i -> {
                for (LivingEntity e : c.level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(r))) {
                    if (e.getType().is(EntityTypeTags.UNDEAD) && !Allies.canHarm(c.caster, e)) {
                        e.heal(2f);
                        continue;
                    }
                    if (!Allies.canHarm(c.caster, e) || DeathHooks.underworldSpares(e)) continue;
                    e.addEffect(new MobEffectInstance(MobEffects.WITHER, 30, 0), c.caster);
                    Vec3 in = center.subtract(e.position()).multiply(1, 0, 1);
                    // Only targets more than 1.2 blocks away horizontally and not bosses get
                    // arm_pull added to their velocity each pulse.
                    if (in.length() > 1.2 && !ControlPolicy.isBoss(e)) {
                        e.setDeltaMovement(e.getDeltaMovement().add(in.normalize().scale(pull)));
                        e.hurtMarked = true;
                    }
                }
                return true;
            });
        }
    };
}
