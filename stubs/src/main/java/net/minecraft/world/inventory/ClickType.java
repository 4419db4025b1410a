/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.inventory;

/** How a slot was clicked: a plain click picks up or places, a shift-click moves the stack across. */
public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
