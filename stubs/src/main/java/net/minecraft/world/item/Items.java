/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item CAMPFIRE = register("campfire", new BlockItem(Blocks.CAMPFIRE, new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties().fireResistant()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item ECHO_SHARD = register("echo_shard", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    /**
     * A plain Item, unlike Minecraft's SnowballItem, so using it throws nothing.
     */
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties().stacksTo(16)));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)
            .component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    /**
     * Unlike Minecraft's PickaxeItem, this plain Item with 250 durability has no tool component or
     * attack attributes.
     */
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));

    /**
     * Leather armor's repair ingredient is air here; in Minecraft it is leather.
     */
    private static final Holder<ArmorMaterial> LEATHER = material("leather", 1, 2, 3, 1, 15, 0.0F, Items.AIR);
    private static final Holder<ArmorMaterial> IRON = material("iron", 2, 5, 6, 2, 9, 0.0F, IRON_INGOT);
    private static final Holder<ArmorMaterial> DIAMOND_ARMOR = material("diamond", 3, 6, 8, 3, 10, 2.0F, DIAMOND);

    public static final Item LEATHER_HELMET = register("leather_helmet", new ArmorItem(LEATHER, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(5))));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(IRON, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15))));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(IRON, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15))));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new ArmorItem(DIAMOND_ARMOR,
            ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33))));

    private static Holder<ArmorMaterial> material(String name, int boots, int legs, int chest, int head, int enchant,
                                                  float toughness, Item repair) {
        EnumMap<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.BOOTS, boots);
        defense.put(ArmorItem.Type.LEGGINGS, legs);
        defense.put(ArmorItem.Type.CHESTPLATE, chest);
        defense.put(ArmorItem.Type.HELMET, head);
        // BODY reuses the chestplate value; Minecraft gives iron 5 and diamond 11 for body armor.
        defense.put(ArmorItem.Type.BODY, chest);
        // Minecraft gives each material its own equip sound; all share the generic one here.
        return Holder.direct(new ArmorMaterial(defense, enchant, SoundEvents.ARMOR_EQUIP_GENERIC,
                () -> Ingredient.of(repair), List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(name))),
                toughness, 0.0F));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }

    /** Plain items the mod names only by id (the ritual supplements), so a lookup by id finds them. */
    static {
        // Each is a plain default Item, so behaviour Minecraft gives some of these ids, such as
        // food on apple or drinking milk_bucket, is absent.
        for (String id : List.of("sunflower", "poppy", "rose_bush", "lily_of_the_valley", "lilac", "oxeye_daisy", "dandelion",
                "cornflower", "blue_orchid", "peony", "wither_rose", "allium", "poisonous_potato", "red_mushroom", "fern",
                "wheat_seeds", "cocoa_beans", "sweet_berries", "fermented_spider_eye", "apple", "bread", "milk_bucket", "sugar",
                "honey_bottle", "oak_planks", "lapis_lazuli", "prismarine_crystals", "quartz", "glowstone_dust", "magma_block",
                "torch", "lightning_rod", "gold_nugget", "iron_nugget", "copper_ingot", "obsidian", "glass_pane", "clock",
                "compass", "map", "ink_sac", "chain", "lead", "feather", "string", "leather", "prismarine_shard", "bone",
                "spider_eye", "rotten_flesh", "phantom_membrane", "ghast_tear", "redstone", "mud", "stone", "egg", "gunpowder")) {
            if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.withDefaultNamespace(id))) register(id, new Item(new Item.Properties()));
        }
    }
}
