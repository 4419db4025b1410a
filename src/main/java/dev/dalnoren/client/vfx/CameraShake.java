/*
 * Keeps one shared trauma value between 0 and 1 that add raises, each unpaused client tick lowers
 * by a fixed step, and the camera-angle event turns into yaw, pitch and roll offsets. The angle
 * handler squares trauma, so small values barely move the view, and drives each axis with its own
 * sine frequency and phase.
 */
package dev.dalnoren.client.vfx;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Camera shake that falls off with the player's distance from its source. */
@EventBusSubscriber(modid = "lotm", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class CameraShake {

    private static float trauma;

    private CameraShake() {}

    public static void add(Vec3 at, float strength, double range) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        double dist = mc.player.position().distanceTo(at);
        if (dist > range) {
            return;
        }
        // k runs from 1 at the source to 0 at the range edge and is squared; strength 0.8 at
        // distance 5 of range 10 gives k 0.5 and adds 0.2 to trauma.
        float k = (float) (1 - dist / range);
        trauma = Mth.clamp(trauma + strength * k * k, 0, 1);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (!Minecraft.getInstance().isPaused()) {
            trauma = Math.max(0, trauma - 0.045F);
        }
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (trauma <= 0.001F) {
            return;
        }
        float s = trauma * trauma;
        float t = (float) ((Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime())
                + event.getPartialTick());
        event.setYaw(event.getYaw() + s * 2.2F * Mth.sin(t * 2.9F));
        event.setPitch(event.getPitch() + s * 1.8F * Mth.sin(t * 3.7F + 1.3F));
        event.setRoll(event.getRoll() + s * 2.6F * Mth.sin(t * 2.3F + 2.1F));
    }
}
