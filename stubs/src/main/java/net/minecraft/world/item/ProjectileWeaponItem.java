package net.minecraft.world.item;

import net.minecraft.world.entity.projectile.AbstractArrow;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    /** Lets a weapon adjust the arrow it fires; by default the arrow is unchanged. */
    public AbstractArrow customArrow(AbstractArrow arrow, ItemStack projectile, ItemStack weapon) {
        return arrow;
    }
}
