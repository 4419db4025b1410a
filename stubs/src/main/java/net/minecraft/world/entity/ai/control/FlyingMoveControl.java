/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Flies the mob toward the wanted point with gravity off, using flying speed in the air and
 * movement speed on the ground, and turns gravity back on when idle unless it hovers.
 */
public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
        this.maxTurn = maxTurn;
        this.hoversInPlace = hoversInPlace;
    }

    @Override
    public void tick() {
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            mob.setNoGravity(true);
            double dx = wantedX - mob.getX();
            double dy = wantedY - mob.getY();
            double dz = wantedZ - mob.getZ();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                mob.setYya(0.0F);
                mob.setZza(0.0F);
                return;
            }
            float yaw = (float) (Mth.atan2(dz, dx) * (180F / (float) Math.PI)) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
            float speed = (float) (speedModifier * mob.getAttributeValue(
                    mob.onGround() ? Attributes.MOVEMENT_SPEED : Attributes.FLYING_SPEED));
            mob.setSpeed(speed);
            double h = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dy) > 1.0E-5 || Math.abs(h) > 1.0E-5) {
                float pitch = (float) (-(Mth.atan2(dy, h) * (180F / (float) Math.PI)));
                mob.setXRot(rotlerp(mob.getXRot(), pitch, maxTurn));
                mob.setYya(dy > 0.0 ? speed : -speed);
            }
        } else {
            if (!hoversInPlace) mob.setNoGravity(false);
            mob.setYya(0.0F);
            mob.setZza(0.0F);
        }
    }
}
