package net.minecraft.commands.arguments;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class EntityAnchorArgument {
    public enum Anchor {
        FEET,
        EYES
    }
}
