/*
 * Eases a flight pose in and out and shapes it from how the player is moving. Each tick, tick()
 * saves the previous values, measures this tick's displacement and yaw change, and moves each
 * smoothed value part of the way toward a target. setupAnim then interpolates those values at the
 * partial tick, and get3DTransform blends each named bone toward a hover pose or a fast pose.
 * get3DTransform reads only what setupAnim stored, so setupAnim must run first.
 */
package dev.dalnoren.client;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

// Speed-reactive flight posture driven by player-animator bones.
final class FlightPose implements IAnimation {
    private static final float DEG = (float) (Math.PI / 180.0);

    private final AbstractClientPlayer player;
    private Vec3 last;
    private float yawO;
    private int age;
    private float weight, weightO;
    private float fast, fastO;
    private float lean, leanO;
    private float tilt, tiltO;
    private float bank, bankO;
    private float arms, armsO;
    private float poseWeight, fastSmooth, leanAngle, bankAngle, armsAmount, time;

    FlightPose(AbstractClientPlayer player) { this.player = player; }

    @Override
    public void tick(AnimationData data) {
        weightO = weight;
        fastO = fast;
        leanO = lean;
        tiltO = tilt;
        bankO = bank;
        armsO = arms;

        age++;
        Vec3 pos = player.position();
        // With no stored position yet, the first tick sees zero velocity.
        Vec3 v = last == null ? Vec3.ZERO : pos.subtract(last);
        last = pos;
        float yaw = player.getYRot();
        // Wrapping keeps the yaw change within -180..180, so turning from 359 to 1 gives 2 rather
        // than -358.
        float yawRate = Mth.wrapDegrees(yaw - yawO);
        yawO = yaw;

        boolean flying = FlightClient.flying(player);
        // Closes 18% of the remaining gap each tick, so from 0 it reaches 0.18, then about 0.33.
        weight += ((flying ? 1 : 0) - weight) * 0.18f;
        // Snapping to zero lets isActive report false; the early return leaves the other values
        // frozen.
        if (!flying && weight < 0.002f) {
            weight = 0;
            return;
        }

        double hs = Math.sqrt(v.x * v.x + v.z * v.z);
        float r = yaw * DEG;
        double forward = -v.x * Mth.sin(r) + v.z * Mth.cos(r);
        double right = -v.x * Mth.cos(r) - v.z * Mth.sin(r);

        // Maps horizontal speed from 0.30 to 0.75 blocks per tick onto 0..1, so 0.525 targets 0.5.
        fast += ((float) Mth.clamp((hs - 0.30) / 0.45, 0, 1) - fast) * 0.10f;
        // The 0.05 floor keeps slight horizontal drift from pushing elevation to nearly ±90°.
        float elevation = (float) Mth.atan2(v.y, Math.max(hs, 0.05));
        // Radians: level flight targets 80°, a 45° climb about 55°, limited to 35°..100°.
        float targetLean = Mth.clamp(1.3962634f - elevation * 0.55f, 0.61086524f, 1.7453293f);
        lean += (targetLean - lean) * 0.12f;
        // Forward speed times 40 gives degrees, clamped to -10..16.
        float targetTilt = (float) Mth.clamp(forward * 40.0, -10, 16) * DEG;
        tilt += (targetTilt - tilt) * 0.12f;

        // Turning and sideways drift both bank; the factor grows from 0.35 at rest to 1 at full
        // speed.
        float bankTarget = -(yawRate * 1.6f + (float) right * 45) * (0.35f + 0.65f * fast) * DEG;
        bank += (Mth.clamp(bankTarget, -0.6632251f, 0.6632251f) - bank) * 0.14f;
        arms += ((player.swinging || player.isUsingItem() ? 0 : 1) - arms) * 0.35f;
    }

    @Override
    public void setupAnim(AnimationData data) {
        float pt = data.getPartialTick();
        // Smoothstep flattens the ends, so blending starts and stops gently.
        poseWeight = smooth(Mth.lerp(pt, weightO, weight));
        fastSmooth = smooth(Mth.lerp(pt, fastO, fast));
        leanAngle = Mth.lerp(pt, leanO, lean);
        bankAngle = Mth.lerp(pt, bankO, bank);
        armsAmount = Mth.lerp(pt, armsO, arms);
        time = age + pt;
        // When slow, prefer the signed pitch tilt; when fast, the elevation lean takes over.
        leanAngle = fastSmooth * leanAngle + (1 - fastSmooth) * Mth.lerp(pt, tiltO, tilt);
    }

    private static float smooth(float x) {
        return x * x * (3 - 2 * x);
    }

    @Override
    public boolean isActive() {
        return weight > 0.0f || FlightClient.flying(player);
    }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        // A breath cycle lasts about 90 ticks, and flutter appears only at speed.
        float breath = Mth.sin(time * 0.07f);
        float flutter = Mth.sin(time * 0.33f) * fastSmooth;
        switch (bone.getName()) {
            case "body" -> {
                bone.rotX += poseWeight * leanAngle;
                bone.rotZ += poseWeight * bankAngle;
            }
            // The head counter-rotates 85% of the body lean.
            case "head" -> bone.rotX -= poseWeight * leanAngle * 0.85f;
            case "torso" -> pose(bone, poseWeight, 0, 0, 0, 0);
            // armsAmount drops while swinging or using an item, handing the arms back to those
            // animations.
            case "right_arm" -> pose(bone, poseWeight * armsAmount,
                    mix(-0.22f + breath * 0.05f, -2.90f), 0,
                    mix(0.26f + breath * 0.04f, -0.06f), mix(0.30f, 0.05f));
            case "left_arm" -> pose(bone, poseWeight * armsAmount,
                    mix(-0.10f - breath * 0.05f, 0.32f), 0,
                    mix(-0.30f - breath * 0.04f, -0.14f), mix(0.22f, 0.10f));
            case "right_leg" -> pose(bone, poseWeight,
                    mix(0.12f + breath * 0.04f, 0.10f + flutter * 0.07f), 0,
                    mix(0.07f, 0.035f), mix(0.12f, 0.05f));
            case "left_leg" -> pose(bone, poseWeight,
                    mix(-0.42f - breath * 0.04f, 0.14f - flutter * 0.07f), 0,
                    mix(-0.07f, -0.035f), mix(0.70f, 0.08f));
        }
        return bone;
    }

    private float mix(float hover, float superman) {
        return Mth.lerp(fastSmooth, hover, superman);
    }

    /**
     * k of 0 leaves the bone unchanged; k of 1 sets the rotation and bend and zeroes the position
     * offsets.
     */
    private static void pose(PlayerAnimBone b, float k, float rx, float ry, float rz, float bend) {
        b.rotX = Mth.lerp(k, b.rotX, rx);
        b.rotY = Mth.lerp(k, b.rotY, ry);
        b.rotZ = Mth.lerp(k, b.rotZ, rz);
        b.bend = Mth.lerp(k, b.bend, bend);
        b.positionX *= 1 - k;
        b.positionY *= 1 - k;
        b.positionZ *= 1 - k;
    }
}
