package net.minecraft.util.datafix;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public enum DataFixTypes {
    LEVEL,
    SAVED_DATA_COMMAND_STORAGE,
    SAVED_DATA_RAIDS,
    SAVED_DATA_SCOREBOARD;
}
