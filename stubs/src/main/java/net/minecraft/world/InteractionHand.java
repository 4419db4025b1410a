package net.minecraft.world;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
