/*
 * Drives flight from the client. The client tick watches jump presses for a double tap and sends a
 * toggle request to the server, eases a speed-based FOV value, and draws trails for other flyers.
 * The pre-move player tick overwrites the local player's velocity while the server lists them in
 * ClientState.FLYERS and vanilla flight is off. The FOV event reads the eased value, interpolated
 * by partial tick.
 */
package dev.dalnoren.client;

import com.zigythebird.playeranim.api.PlayerAnimationFactory;

import dev.dalnoren.client.vfx.FlightFx;
import dev.dalnoren.network.ActionPayload;
import dev.dalnoren.network.ClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Flight, as the client drives it: double-tap jump to toggle, locally steered motion, the pose,
 * other flyers' trails, and an FOV pull that follows speed.
 */
@EventBusSubscriber(modid = "lotm", value = Dist.CLIENT)
public final class FlightClient {

    private FlightClient() {}

    /**
     * Speeds in blocks per tick: horizontal cruise, horizontal sprint (forward input only), and
     * vertical climb or descent.
     */
    static final double CRUISE = 0.55;
    static final double SPRINT = 1.1;
    static final double VERTICAL = 0.42;
    /**
     * Fractions of the gap to the target velocity closed each tick.
     */
    private static final double ACCEL = 0.14;
    private static final double DECEL = 0.10;
    private static final double ACCEL_Y = 0.20;
    private static final double BOB = 0.011;
    /**
     * A second jump press within this many ticks of the first toggles flight.
     */
    private static final int DOUBLE_TAP_TICKS = 7;

    private static int tapWindow;
    private static boolean jumpWasDown;
    /**
     * Whether the player was steered last tick, so steer knows when this tick is a take-off.
     */
    private static boolean wasFlying;
    /**
     * Eased 0..1 speed factor; fovBoostO holds the previous tick's value for interpolation.
     */
    private static float fovBoost;
    private static float fovBoostO;

    public static void init() {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                ResourceLocation.fromNamespaceAndPath("lotm", "flight"), 1500, FlightPose::new);
    }

    public static boolean flying(Player p) {
        return ClientState.FLYERS.containsKey(p.getUUID());
    }

    /** Double-tap jump toggles flight. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        if (p == null || mc.level == null) return;

        boolean down = mc.options.keyJump.isDown() && mc.screen == null;
        // Acts only on the press edge. Players with mayfly are skipped, since vanilla flight has
        // its own double tap.
        if (down && !jumpWasDown && ClientState.canFly && !p.getAbilities().mayfly) {
            // The first press opens the window; a second press inside it sends the toggle and
            // closes it. Ticks with no fresh press count the window down.
            if (tapWindow > 0) {
                tapWindow = 0;
                PacketDistributor.sendToServer(new ActionPayload(ActionPayload.TOGGLE_FLIGHT, ""));
            } else tapWindow = FlightClient.DOUBLE_TAP_TICKS;
        } else if (tapWindow > 0) tapWindow--;
        jumpWasDown = down;

        // The FOV pull follows the distance actually moved last tick while flying.
        fovBoostO = fovBoost;
        double speed = flying(p)
                ? new net.minecraft.world.phys.Vec3(p.getX() - p.xo, p.getY() - p.yo, p.getZ() - p.zo).length() : 0;
        // For example, a speed of 0.65 maps to (0.65-0.2)/(1.1-0.2)=0.5, and fovBoost moves 12% of
        // its gap toward 0.5.
        fovBoost += (float) ((Mth.clamp((speed - 0.2) / (SPRINT - 0.2), 0, 1) - fovBoost) * 0.12);

        if (!mc.isPaused()) for (var other : mc.level.players()) {
            var trail = ClientState.FLYERS.get(other.getUUID());
            // Trails only for visible flyers within 64 blocks.
            if (trail != null && trail.length > 0 && other.distanceToSqr(p) < 64 * 64 && !other.isInvisible())
                FlightFx.trail(other, trail);
        }
    }

    /**
     * Steers the local player's flight before the move and keeps the fall distance reset.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LocalPlayer p)
                || p != Minecraft.getInstance().player) return;
        // Steers only when the server lists the player as a flyer and vanilla creative flight is
        // not active.
        boolean now = flying(p) && !p.getAbilities().flying;
        if (now) {
            // Take-off applies only on the first steered tick while standing on the ground.
            p.setDeltaMovement(steer(p, p.input, !wasFlying && p.onGround()));
            p.resetFallDistance();
        }
        wasFlying = now;
    }

    private static Vec3 steer(LocalPlayer p, Input in, boolean takeOff) {
        boolean sprinting = Minecraft.getInstance().options.keySprint.isDown() || p.isSprinting();
        // Normalise the horizontal input so diagonals are no faster than straight movement.
        double fwd = in.forwardImpulse, side = in.leftImpulse;
        double len = Math.sqrt(fwd * fwd + side * side);
        // For example, forward and side both 1 give length 1.414, so each becomes about 0.707.
        if (len > 1) { fwd /= len; side /= len; }

        double speed = sprinting && fwd > 0 ? SPRINT : CRUISE;
        float rot = p.getYRot() * Mth.DEG_TO_RAD;
        double sin = Mth.sin(rot), cos = Mth.cos(rot);
        // Rotates the input by the yaw into world X and Z.
        double targetX = (side * cos - fwd * sin) * speed;
        double targetZ = (fwd * cos + side * sin) * speed;

        double targetY = ((in.jumping ? 1 : 0) - (in.shiftKeyDown ? 1 : 0)) * VERTICAL;
        // A gentle bob while hovering with no input.
        boolean hovering = len < 0.001 && targetY == 0;
        // 0.10471976 is 2π/60, so the bob repeats every 60 ticks.
        if (hovering) targetY = Mth.sin(p.tickCount * 0.10471976F) * BOB;

        // Undoes vanilla's air drag (0.91 horizontal, 0.98 vertical) on the current motion.
        var v = p.getDeltaMovement().multiply(1.0989010989010988, 1.0204081632653061, 1.0989010989010988);
        // Gives at least 0.32 upward speed so take-off clears the ground.
        if (takeOff) v = new Vec3(v.x, Math.max(v.y, 0.32), v.z);

        // Speeding up uses ACCEL and slowing down uses the smaller DECEL, so stops ease out more
        // gently.
        double ka = (targetX * targetX + targetZ * targetZ) > (v.x * v.x + v.z * v.z) ? ACCEL : DECEL;
        return new Vec3(v.x + (targetX - v.x) * ka, v.y + (targetY - v.y) * ACCEL_Y,
                v.z + (targetZ - v.z) * ka);
    }

    /** Widens the FOV with flight speed, scaled by the FOV effects option. */
    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        if (event.getPlayer() == Minecraft.getInstance().player && (fovBoost > 0.001F || fovBoostO > 0.001F)) {
            float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
            // Up to 1.12 times the FOV at full fovBoost.
            float boost = 1F + 0.12F * Mth.lerp(pt, fovBoostO, fovBoost);
            double s = Minecraft.getInstance().options.fovEffectScale().get();
            // An FOV effects scale of 0 leaves the FOV unchanged; a scale of 1 applies the whole
            // boost.
            event.setNewFovModifier(event.getNewFovModifier() * (float) Mth.lerp(s, 1, boost));
        }
    }
}
