package net.minecraft.world.inventory;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
