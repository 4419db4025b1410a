package dev.dalnoren.client;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.beyonder.BeyonderStats;
import dev.dalnoren.block.SpatialWallBlock;
import dev.dalnoren.client.vfx.VfxParticle;
import dev.dalnoren.network.ClientState;

import net.minecraft.client.Minecraft;

/**
 * Client side of the Door pathway: passing spatial walls and marking where a blink would land.
 */
public final class DoorClient {

    private DoorClient() {}

    /** Colour of the blink target marker. */
    private static final int MARK = 0x9FE8FF;

    /**
     * The hook looks up the current player on every call, so it keeps working after a respawn
     * replaces the player entity. A lower sequence number passes.
     */
    public static void init() {
        // Spatial walls let the local player through at Door sequence 4 or better.
        SpatialWallBlock.clientPasses =
                e -> e == Minecraft.getInstance().player && ClientState.data.isBeyonder()
                        && ClientState.data.sequenceIn("door") <= 4;
    }

    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;

        // Every third tick while armed at Door sequence 5 or better, with blink selected.
        if (mc.player.tickCount % 3 != 0 || !ClientEvents.isArmed() || ClientState.data.sequenceIn("door") > 5) return;
        Ability selected = ClientEvents.slotAbility(ClientEvents.selectedSlot());
        if (selected == null || !selected.id().equals("door:blink")) return;

        // Predicts the blink range locally.
        float base = selected.params().f("distance", 16F);
        var casting = ClientState.data.sequenceIn("door");
        // The multiplier is capped at 2.5, which power 8.5 reaches. At power 3, ftl is 1.4, so the
        // default range is 16 × 1.4 = 22.4 blocks.
        float ftl = Math.min(2.5F, 0.8F + 0.2F * BeyonderStats.power(selected.sequence(), casting));
        double range = base * ftl;

        var eye = mc.player.getEyePosition();
        var look = mc.player.getViewVector(1);
        // Stops at the first solid block, pulled back a little from it.
        var hit = mc.level.clip(new net.minecraft.world.level.ClipContext(eye,
                eye.add(look.scale(range)), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, mc.player));
        // The pull-back also applies on a miss, so the marker then sits 0.8 short of full range.
        var dest = (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? hit.getLocation() : eye.add(look.scale(range))).subtract(look.scale(0.8));

        // Four points a quarter turn apart, 0.45 from the centre, turning 0.12 rad per tick, 1.2
        // below the destination.
        for (int i = 0; i < 4; i++) {
            double a = Math.PI * 2 * i / 4 + mc.player.tickCount * 0.12;
            var p = new net.minecraft.world.phys.Vec3(dest.x + Math.cos(a) * 0.45,
                    dest.y - 1.2, dest.z + Math.sin(a) * 0.45);
            VfxParticle.of(VfxParticle.Kind.TWINKLE, p).color(MARK).size(0.1F).life(8).spawn();
        }
    }
}
