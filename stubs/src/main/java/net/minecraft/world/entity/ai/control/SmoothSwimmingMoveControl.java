package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class SmoothSwimmingMoveControl extends MoveControl {
    private final int maxTurnX;
    private final int maxTurnY;
    private final float inWaterSpeedModifier;
    private final float outsideWaterSpeedModifier;
    private final boolean applyGravity;

    public SmoothSwimmingMoveControl(Mob mob, int maxTurnX, int maxTurnY, float inWaterSpeedModifier,
            float outsideWaterSpeedModifier, boolean applyGravity) {
        super(mob);
        this.maxTurnX = maxTurnX;
        this.maxTurnY = maxTurnY;
        this.inWaterSpeedModifier = inWaterSpeedModifier;
        this.outsideWaterSpeedModifier = outsideWaterSpeedModifier;
        this.applyGravity = applyGravity;
    }

    @Override
    public void tick() {
        double saved = speedModifier;
        // Unlike Minecraft's class, this only rescales speed around MoveControl's tick; maxTurnX,
        // maxTurnY and applyGravity go unread.
        speedModifier *= mob.isInWater() ? inWaterSpeedModifier * 10.0F : outsideWaterSpeedModifier * 10.0F;
        super.tick();
        speedModifier = saved;
    }
}
