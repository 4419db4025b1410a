/*
 * Registers one item for each boss definition in DEFS and stores it under its id in ITEMS. Each
 * item is epic, fire-resistant and always glinting; it is either an armor piece with its own armor
 * material or a weapon of the given WeaponClass. init() must run before any lookup through ITEMS
 * can succeed, and a synchronized flag makes repeated calls do nothing. byBoss and byItem both
 * scan DEFS; byItem goes through ITEMS, so it finds nothing before init. The Armor and Weapon
 * subclasses put two regalia tooltip lines ahead of their parent's lines.
 */
package dev.dalnoren.gear;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Boss regalia: each boss drops a named artifact, either an armor piece or a weapon, whose
 * traits are applied by {@link RegaliaTraits}. Armor durability uses a multiplier of 42.
 */
public final class Regalia {
    public record Def(String boss, String id, ArmorItem.Type armor, WeaponClass weapon) {
    }

    /** armor/weapon: one of the two is non-null (armor is checked first). */
    public static final List<Def> DEFS = List.of(
            new Def("ahab", "drowned_tricorne", ArmorItem.Type.HELMET, null),
            new Def("witch_king", "calamity_flamberge", null, WeaponClass.HEAVY),
            new Def("the_fools_true_form", "gray_fog_mantle", ArmorItem.Type.CHESTPLATE, null),
            new Def("hollow_nightwatcher", "vigil_lantern", null, WeaponClass.FOCUS),
            new Def("archivist", "archivists_spectacles", ArmorItem.Type.HELMET, null),
            new Def("fatespinner", "quicksilver_treads", ArmorItem.Type.BOOTS, null),
            new Def("greenmother", "heartwood_greaves", ArmorItem.Type.LEGGINGS, null),
            new Def("filthy_monarch", "pactbreaker", null, WeaponClass.BLADE),
            new Def("lawgiver", "verdict_gavel", null, WeaponClass.HEAVY));

    /**
     * Filled only by init, keyed by Def id; entries are lazy holders until the registry resolves
     * them.
     */
    public static final Map<String, DeferredItem<? extends Item>> ITEMS = new LinkedHashMap<>();
    private static boolean done;

    private Regalia() {
    }

    /**
     * Returns the first Def with that boss name, or null when none matches.
     */
    public static Def byBoss(String boss) {
        for (Def d : DEFS) {
            if (d.boss().equals(boss)) {
                return d;
            }
        }
        return null;
    }

    public static Def byItem(Item item) {
        for (Def d : DEFS) {
            DeferredItem<? extends Item> it = ITEMS.get(d.id());
            // Compares the registered item by identity and skips ids that init has not put in
            // ITEMS.
            if (it != null && it.get() == item) {
                return d;
            }
        }
        return null;
    }

    /** True if the entity wears/holds this regalia and is awakened to the Fogsteel tier. */
    public static boolean has(LivingEntity e, String id) {
        DeferredItem<? extends Item> it = ITEMS.get(id);
        if (it == null) {
            return false;
        }
        // Checks every equipment slot, hands included, so a weapon counts from the off hand and an
        // armor piece counts even when held. The first matching slot decides.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (e.getItemBySlot(slot).is(it.get())) {
                // Regalia only counts in the hands of a bearer awakened to the Fogsteel tier.
                return Gear.awake(e, GearTier.FOGSTEEL);
            }
        }
        return false;
    }

    public static synchronized void init() {
        if (done) {
            return;
        }
        // The flag is set before the loop, so a call that throws midway is not run again.
        done = true;
        for (Def d : DEFS) {
            Item.Properties props = new Item.Properties().rarity(Rarity.EPIC).fireResistant();
            if (d.armor() != null) {
                // Defense for each piece; BODY reuses the chestplate's 9. The material also sets
                // enchantability 20, toughness 4.0 and knockback resistance 0.1, and uses a
                // texture layer named after the id.
                int[] def = {4, 7, 9, 4}; // boots, legs, chest, head
                DeferredHolder<ArmorMaterial, ArmorMaterial> material =
                        ModGear.ARMOR_MATERIALS.register("regalia_" + d.id(), () -> new ArmorMaterial(
                                Util.make(new EnumMap<>(ArmorItem.Type.class), m -> {
                                    m.put(ArmorItem.Type.BOOTS, def[0]);
                                    m.put(ArmorItem.Type.LEGGINGS, def[1]);
                                    m.put(ArmorItem.Type.CHESTPLATE, def[2]);
                                    m.put(ArmorItem.Type.HELMET, def[3]);
                                    m.put(ArmorItem.Type.BODY, def[2]);
                                }),
                                20,
                                SoundEvents.ARMOR_EQUIP_NETHERITE,
                                () -> GearTier.FOGSTEEL.getRepairIngredient(),
                                List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath(
                                        "lotm", "regalia_" + d.id()))),
                                4.0F, 0.1F));
                // Durability is the type's base times 42, e.g. a helmet gets 11 × 42 = 462 and a
                // chestplate 16 × 42 = 672.
                ITEMS.put(d.id(), ModGear.ITEMS.registerItem(d.id(),
                        p -> new Armor(material, d, p),
                        props.durability(d.armor().getDurability(42))));
            } else {
                ITEMS.put(d.id(), ModGear.ITEMS.registerItem(d.id(),
                        p -> new Weapon(d, p), props));
            }
            // Tab entries follow DEFS order because the loop runs in that order.
            ModGear.TAB.add(ITEMS.get(d.id()));
        }
    }

    /**
     * The second key depends on the id, e.g. "tooltip.lotm.regalia.pactbreaker".
     */
    static void tooltip(Def d, List<Component> tooltip) {
        tooltip.add(Component.translatable("tooltip.lotm.regalia")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable("tooltip.lotm.regalia." + d.id())
                .withStyle(ChatFormatting.AQUA));
    }

    public static final class Armor extends BeyonderArmorItem implements SoulboundItem {
        private final Def def;

        Armor(DeferredHolder<ArmorMaterial, ArmorMaterial> material, Def def, Item.Properties props) {
            super(GearTier.FOGSTEEL, material, def.armor(), props);
            this.def = def;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context,
                                    List<Component> tooltip, TooltipFlag flag) {
            // The regalia lines are added before the tier lines from the parent class.
            Regalia.tooltip(def, tooltip);
            super.appendHoverText(stack, context, tooltip, flag);
        }

        @Override
        public boolean isFoil(ItemStack stack) {
            // Glints whatever the stack's enchantments are.
            return true;
        }
    }

    public static final class Weapon extends BeyonderWeaponItem implements SoulboundItem {
        private final Def def;

        Weapon(Def def, Item.Properties props) {
            super(GearTier.FOGSTEEL, def.weapon(), props);
            this.def = def;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context,
                                    List<Component> tooltip, TooltipFlag flag) {
            // Same order as the armor: regalia lines first, then the parent's.
            Regalia.tooltip(def, tooltip);
            super.appendHoverText(stack, context, tooltip, flag);
        }

        @Override
        public boolean isFoil(ItemStack stack) {
            return true;
        }
    }
}
