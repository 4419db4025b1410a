package net.minecraft.world.scores;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public abstract class Team {
    public abstract String getName();

    public boolean isAlliedTo(Team other) {
        return this == other;
    }
}
