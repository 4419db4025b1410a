package dev.dalnoren.entity.creature;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

/** Custom move controls for creatures that don't walk normally: phasing and amphibious movement. */
public final class CreatureMovement {

    private CreatureMovement() {}

    /** Steers straight toward the wanted position by adding acceleration each tick. */
    public static class PhaseMoveControl extends MoveControl {
        public PhaseMoveControl(Mob mob) { super(mob); }

        @Override
        public void tick() {
            if (operation != Operation.MOVE_TO) {
                // With no move order, velocity decays by 20% each tick; no gravity is added here.
                mob.setDeltaMovement(mob.getDeltaMovement().scale(0.8));
                return;
            }
            Vec3 d = new Vec3(wantedX - mob.getX(), wantedY - mob.getY(), wantedZ - mob.getZ());
            // Arrived: stop like a normal MoveControl.
            double len = d.length();
            // The arrival distance is at least 0.6, or half the bounding box size for large mobs.
            if (len < Math.max(0.6, mob.getBoundingBox().getSize() * 0.5)) {
                operation = Operation.WAIT;
                mob.setDeltaMovement(mob.getDeltaMovement().scale(0.5));
                return;
            }
            // Accelerate toward the goal, scaled by the movement speed.
            double accel = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.12;
            // accel / len turns the offset into a unit direction. For example, a speed modifier of
            // 1 and movement speed 0.25 add 0.03 per tick, with no cap here.
            mob.setDeltaMovement(mob.getDeltaMovement().add(d.scale(accel / len)));
            // Turn to face the direction of travel.
            Vec3 m = mob.getDeltaMovement();
            if (m.horizontalDistanceSqr() > 1.0E-4) {
                // Subtracting 90 converts the atan2 angle into yaw, where 0 faces +z.
                float yaw = (float) (Mth.atan2(m.z, m.x) * (180F / (float) Math.PI)) - 90F;
                // Turns at most 20 degrees per tick.
                mob.setYRot(rotlerp(mob.getYRot(), yaw, 20F));
                mob.yBodyRot = mob.getYRot();
            }
        }
    }

    /** Swims toward the wanted position in water; on land, falls a little faster and uses the stock movement. */
    public static class AmphibiousMoveControl extends MoveControl {
        public AmphibiousMoveControl(Mob mob) { super(mob); }

        @Override
        public void tick() {
            if (!mob.isInWater()) {
                // Ashore: extra downward pull while airborne, then normal movement.
                if (!mob.onGround()) { mob.setDeltaMovement(mob.getDeltaMovement().add(0, -0.008, 0)); }
                super.tick();
                return;
            }
            // Rise slightly when the target is above.
            if (mob.getTarget() != null && mob.getTarget().getY() > mob.getY()) {
                mob.setDeltaMovement(mob.getDeltaMovement().add(0, 0.002, 0));
            }
            // Swims only while a path is in progress; otherwise speed is zeroed.
            if (operation == Operation.MOVE_TO && !mob.getNavigation().isDone()) {
                double dx = wantedX - mob.getX();
                double dy = wantedY - mob.getY();
                double dz = wantedZ - mob.getZ();
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (dist < 1.0E-4) { return; }
                // Only dy is normalized. The horizontal push scales with the raw distance: s = 0.4
                // and dx = 10 add 0.02 per tick.
                dy /= dist;
                float yaw = (float) (Mth.atan2(dz, dx) * (180F / (float) Math.PI)) - 90F;
                // Turns up to 90 degrees per tick in water.
                mob.setYRot(rotlerp(mob.getYRot(), yaw, 90F));
                mob.yBodyRot = mob.getYRot();
                float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)) * 1.6F;
                // Speed eases one eighth of the way toward the target speed each tick.
                float s = Mth.lerp(0.125F, mob.getSpeed(), speed);
                mob.setSpeed(s);
                mob.setDeltaMovement(mob.getDeltaMovement().add(s * dx * 0.005, s * dy * 0.1, s * dz * 0.005));
            } else {
                mob.setSpeed(0F);
            }
        }
    }
}
