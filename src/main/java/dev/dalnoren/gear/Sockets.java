package dev.dalnoren.gear;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Shared helpers for the gear socket: which stacks are gear, which items are socket materials,
 * and reading the socket off equipped gear.
 */
public final class Sockets {

    /** Registry paths (in the {@code lotm} namespace) of the items that can be socketed. */
    public static final List<String> MATERIALS = List.of("tidepearl", "soulwax", "starmetal_ingot",
            "thunderglass", "fogsalt", "origin_dust", "sea_serpent_scale", "frost_dragon_scale",
            "giant_torc");

    /**
     * Static helpers only; never instantiated.
     */
    private Sockets() {}

    /** Whether the stack is Beyonder armour or a Beyonder weapon. */
    public static boolean isGear(ItemStack stack) {
        return stack.getItem() instanceof BeyonderArmorItem
                || stack.getItem() instanceof BeyonderWeaponItem;
    }

    /**
     * The socket material the stack represents.
     *
     * @return the item's registry path when it is a {@code lotm} item listed in {@link #MATERIALS},
     *         otherwise {@code null}
     */
    public static String materialOf(ItemStack stack) {
        // The namespace check stops another mod's item with the same path from counting as a
        // material. An empty stack is never a material.
        if (stack.isEmpty() || !"lotm".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace())) return null;
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // This path is the value stored in the SOCKET component, and item() maps it back to the
        // item.
        return MATERIALS.contains(path) ? path : null;
    }

    /** The material socketed in the stack, or {@code ""} when none. */
    public static String socket(ItemStack stack) {
        // An unsocketed stack gives "", which never equals a listed material.
        return stack.getOrDefault(ModGear.SOCKET.get(), "");
    }

    /**
     * How many of the wearer's armour pieces and main-hand item carry {@code material} in their
     * socket.
     *
     * @return the count, 0–5
     */
    public static int count(LivingEntity wearer, String material) {
        int n = 0;
        // The offhand is not counted, so the maximum is 5.
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.MAINHAND }) {
            if (material.equals(socket(wearer.getItemBySlot(slot)))) n++;
        }
        return n;
    }

    /** The {@code lotm} item registered under the material's path. */
    public static Item item(String material) {
        // This reverses materialOf() for lotm paths, e.g. "tidepearl" maps to lotm:tidepearl.
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("lotm", material));
    }
}
