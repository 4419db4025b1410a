package net.minecraft.world.level.block.state.properties;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public enum ChestType {
    SINGLE,
    LEFT,
    RIGHT;
}
