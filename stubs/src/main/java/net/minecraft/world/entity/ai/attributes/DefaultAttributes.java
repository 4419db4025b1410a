/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

/**
 * Looks up a type's supplier first in a mutable map filled by put, then in a hard-coded table of
 * some vanilla types, and falls back to the plain living set.
 */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    /**
     * The game's default table is fixed, and mods add suppliers through NeoForge's attribute
     * creation event rather than through a put like this one.
     */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type) || vanilla(type) != null;
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s == null) s = vanilla(type);
        if (s == null) s = LivingEntity.createLivingAttributes().build();
        return s;
    }

    /**
     * Builds a fresh supplier on every call, so repeated lookups of one type give different
     * objects, unlike the game's single stored supplier per type.
     */
    private static AttributeSupplier vanilla(EntityType<?> type) {
        if (type == EntityType.PLAYER) return Player.createAttributes().build();
        if (type == EntityType.ZOMBIE || type == EntityType.HUSK || type == EntityType.DROWNED) return Zombie.createAttributes().build();
        if (type == EntityType.PIG) return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25).build();
        if (type == EntityType.WOLF) return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, 4.0).build();
        if (type == EntityType.VINDICATOR) return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.35).add(Attributes.FOLLOW_RANGE, 12.0).add(Attributes.ATTACK_DAMAGE, 5.0).build();
        if (type == EntityType.COW) return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2).build();
        if (type == EntityType.VILLAGER) return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).build();
        if (type == EntityType.BAT) return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 6.0).build();
        if (type == EntityType.IRON_GOLEM) return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_DAMAGE, 15.0).build();
        if (type == EntityType.WITHER) return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.MOVEMENT_SPEED, 0.6).add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.FOLLOW_RANGE, 40.0).add(Attributes.ARMOR, 4.0).build();
        if (type == EntityType.ENDER_DRAGON) return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0).build();
        if (type == EntityType.WARDEN) return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 500.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5).add(Attributes.ATTACK_DAMAGE, 30.0).build();
        if (type == EntityType.ELDER_GUARDIAN) return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 8.0).add(Attributes.MAX_HEALTH, 80.0).build();
        if (type == EntityType.SPIDER) return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 16.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3).build();
        if (type == EntityType.SILVERFISH) return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.ATTACK_DAMAGE, 1.0).build();
        if (type == EntityType.SKELETON || type == EntityType.STRAY || type == EntityType.CREEPER)
            return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).build();
        if (type == EntityType.VEX) return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 14.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0).build();
        if (type == EntityType.ARMOR_STAND) return LivingEntity.createLivingAttributes().build();
        return null;
    }
}
