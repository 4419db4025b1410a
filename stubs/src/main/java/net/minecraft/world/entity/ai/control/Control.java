package net.minecraft.world.entity.ai.control;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public interface Control {
    default float rotateTowards(float from, float to, float maxDelta) {
        float d = net.minecraft.util.Mth.degreesDifference(from, to);
        float clamped = net.minecraft.util.Mth.clamp(d, -maxDelta, maxDelta);
        return from + clamped;
    }
}
