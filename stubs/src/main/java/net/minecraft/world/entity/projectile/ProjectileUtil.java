/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        Level level = projectile.level();
        Vec3 from = projectile.position();
        Vec3 to = from.add(motion);
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult entityHit = getEntityHitResult(level, projectile, from, to,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter);
        return entityHit != null ? entityHit : hit;
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box,
            Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hitEntity = null;
        for (Entity e : level.getEntities(projectile, box, filter)) {
            AABB bb = e.getBoundingBox().inflate(0.3);
            var clip = bb.clip(from, to);
            if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best) {
                    best = d;
                    hitEntity = e;
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
            double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hitEntity = null;
        Vec3 hitPos = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            // Boxes are not grown by each entity's pick radius, and entities sharing the shooter's
            // root vehicle are not set aside, both of which the game does.
            AABB bb = e.getBoundingBox();
            var clip = bb.clip(from, to);
            if (bb.contains(from)) {
                if (best >= 0.0) {
                    hitEntity = e;
                    hitPos = clip.orElse(from);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best || best == 0.0) {
                    hitEntity = e;
                    hitPos = clip.get();
                    best = d;
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitPos);
    }

    public static void rotateTowardsMovement(Entity entity, float factor) {
        Vec3 m = entity.getDeltaMovement();
        if (m.lengthSqr() == 0.0) return;
        double h = m.horizontalDistance();
        float yaw = (float) (Mth.atan2(m.z, m.x) * (180F / (float) Math.PI)) + 90.0F;
        float pitch = (float) (Mth.atan2(h, m.y) * (180F / (float) Math.PI)) - 90.0F;
        // Lerps straight from the current angles, whereas the game first shifts the old angles by
        // 360 so a turn across ±180 takes the short way.
        entity.setXRot(Mth.lerp(factor, entity.getXRot(), pitch));
        entity.setYRot(Mth.lerp(factor, entity.getYRot(), yaw));
    }

    public static InteractionHand getWeaponHoldingHand(LivingEntity entity, Predicate<Item> isWeapon) {
        return isWeapon.test(entity.getMainHandItem().getItem()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack ammo, float power, @Nullable ItemStack weapon) {
        // Always a plain Arrow with the weapon ignored, whereas the game builds the arrow from the
        // ammo's own item.
        Arrow arrow = new Arrow(shooter.level(), shooter, ammo.isEmpty() ? new ItemStack(net.minecraft.world.item.Items.ARROW) : ammo);
        arrow.setBaseDamage(power * 2.0F + shooter.getRandom().nextGaussian() * 0.25 + 0.5);
        return arrow;
    }
}
