package net.minecraft.server.packs.resources;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public interface PreparableReloadListener {
    default String getName() { return getClass().getSimpleName(); }
}
