package dev.dalnoren.gear;

/**
 * Marks an item that stays with its owner through death: GearEvents takes such stacks out of a
 * dying player's drops and gives them back on respawn. Boss regalia carry it, because each is
 * granted only once per player and could never be earned again if dropped.
 */
public interface SoulboundItem {
}
