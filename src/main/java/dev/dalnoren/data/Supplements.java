/*
 * Maps free-text ingredient names to vanilla items so a ritual can ask for physical supplements.
 * Names are matched in lower case against ordered keyword rules, and the first rule with a
 * matching keyword wins. Names with no match fall back to a catalyst chosen by rank. Water names
 * map to no item at all. Results are memoized per name and rank band in a concurrent map, and
 * required collects the distinct items for a sequence, keeping first-seen order and stopping at
 * MAX_SLOTS.
 */
package dev.dalnoren.data;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/** Supplementary ingredient lookup: a handful of keyword rules
 *  mapping any ingredient name to a vanilla item — no per-pathway hand-writing.
 *  Order matters: first substring match wins, so specific flowers and herbs
 *  are checked before the generic "rose" rule. */
public final class Supplements {

    /**
     * Upper bound on how many distinct supplement items required returns; further items are
     * dropped in first-seen order.
     */
    public static final int MAX_SLOTS = 4;

    /** Memoized per (name, tier band). */
    private static final java.util.Map<String, Item> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Holds only static lookups, so it is never instantiated.
     */
    private Supplements() {}

    /** {item id, keywords...} — substring matched, space-padded so short words stay whole-word-ish. */
    private static final String[][] RULES = {
            {"minecraft:sunflower", "sunflower"},
            {"minecraft:poppy", "spider lily", "poppy", "poppies", "blood rose", "red chestnut"},
            {"minecraft:rose_bush", "rose ", "roses"},
            {"minecraft:lily_of_the_valley", "lily", "jasmine", "elf flower", "white chestnut", "frangipani"},
            {"minecraft:lilac", "lavender", "verbena", "clematis", "begonia", "camellia"},
            {"minecraft:oxeye_daisy", "chamomile", "daisy", "starflower"},
            {"minecraft:dandelion", "buttercup", "marigold", "daffodil", "amaranth", "honeysuckle", "osmanthus"},
            {"minecraft:cornflower", "violet", "gentian", "iris", "monkey flower", "monkeyflower"},
            {"minecraft:blue_orchid", "orchid", "moonflower", "midnight beauty", "night vanilla", "deep-sleep"},
            {"minecraft:peony", "paeon", "crocus"},
            {"minecraft:wither_rose", "black flower", "shadow poison flower", "corpse"},
            {"minecraft:allium", "flower", "bloom", "petal"},
            {"minecraft:poisonous_potato", "hemlock", "jimsonweed", "tornapple", "datura", "belladonna",
                    "aconite", "henbane", "mandrake", "arsenic", "toxin", "poison", "nightmare grass", "venus flytrap"},
            {"minecraft:red_mushroom", "mushroom", "fungus", "fungal", "spore"},
            {"minecraft:fern", "fern", "dill", "fennel", "rosemary", "basil", "mint", "lemon", "sage",
                    "herb", "grass", "mistletoe"},
            {"minecraft:wheat_seeds", "seed", "mustard"},
            {"minecraft:cocoa_beans", "coffee", "tea leaves", "cinnamon", "walnut", "chestnut", "acorn"},
            {"minecraft:sweet_berries", "wine", "grape", "cherry", "plum"},
            {"minecraft:fermented_spider_eye", "liquor", "alcohol", "vinegar", "spirits"},
            {"minecraft:apple", "orange", "citron", "olive", "fruit", "eggplant"},
            {"minecraft:bread", "bread", "rice", "oatmeal", "grain", "food"},
            {"minecraft:milk_bucket", "milk"},
            {"minecraft:sugar", "salt", "sugar", "syrup"},
            {"minecraft:honey_bottle", "essential oil", "hydrosol", "hydrolat", "balm", " oil", "perfume",
                    "sap ", "juice", "extract", "incense", "ointment", "essence"},
            {"minecraft:stick", "bark", "branch", "wood", "chips", "twig", "populus", "poplar",
                    "sapling", "stalk", "stem"},
            {"minecraft:oak_planks", "plank", "coffin"},
            {"minecraft:amethyst_shard", "amethyst"},
            {"minecraft:lapis_lazuli", "lapis", "sapphire", "celestine", "tourmaline", "sea-blue"},
            {"minecraft:prismarine_crystals", "opal", "moonstone", "luminous gem", "coral", "tide"},
            {"minecraft:quartz", "crystal", "gem", "citrine", "carnelian", "onyx", "jewel"},
            {"minecraft:glowstone_dust", "amber", "star", "astral", "sunlight", "sun ", "solar", "radiance", "dawn"},
            {"minecraft:magma_block", "magma", "lava", "molten", "core"},
            {"minecraft:torch", "fire", "flame", "tinder", "spark", "bonfire", "candle", "combustible"},
            {"minecraft:lightning_rod", "lightning", "thunder"},
            {"minecraft:gold_nugget", "gold", "coin", "currency", "crown", "luck", "fortune"},
            {"minecraft:iron_nugget", "iron", "rust", "metal", "lead", "mercury", "silver", "gear", "mechanical"},
            {"minecraft:copper_ingot", "copper", "brass"},
            {"minecraft:obsidian", "obsidian"},
            {"minecraft:glass_pane", "mirror", "glass", "lens"},
            {"minecraft:clock", "clock", "time"},
            {"minecraft:compass", "compass"},
            {"minecraft:map", "map", "chart"},
            {"minecraft:ink_sac", "ink"},
            {"minecraft:book", "book", "tome", "scripture", "almanac", "textbook", "handbook",
                    "novel", "record", "history", "knowledge", "code of law", "legal code", "laws"},
            {"minecraft:paper", "paper", "letter", "notes", "diary", "page", "scroll", "certificate",
                    "poem", "ballad", "document", "cipher", "prophecy", "spell"},
            {"minecraft:chain", "shackle", "cage", "chain", "imprison"},
            {"minecraft:lead", "whip", "rope"},
            {"minecraft:arrow", "arrow"},
            {"minecraft:iron_sword", "weapon", "sword", "gavel"},
            {"minecraft:feather", "feather", "wing"},
            {"minecraft:string", "hair", "silk", "thread", "straw"},
            {"minecraft:leather", "skin", "pelt", "hide", "shroud", "clothing", "mask"},
            {"minecraft:prismarine_shard", "scale", "shell", "fin", "murloc", "naga", "siren", "jellyfish", "squid", "octopus"},
            {"minecraft:bone_meal", "teeth", "tooth", "fang", "nail", "claw", "horn"},
            {"minecraft:bone", "bone", "skull"},
            {"minecraft:spider_eye", "eye", "eyeball"},
            {"minecraft:rotten_flesh", "flesh", "zombie", "undead", "mummy", "organ", "decay", "rotten", "dead"},
            {"minecraft:phantom_membrane", "soul", "spirit", "wraith", "ghost", "specter", "shadow"},
            {"minecraft:ghast_tear", "tears"},
            {"minecraft:redstone", "blood", "ichor", "pus", "fluid", "mucus", "bile", "saliva", "gland"},
            {"minecraft:dirt", "soil", "land", "earth"},
            {"minecraft:mud", "mud", "swamp"},
            {"minecraft:stone", "stone", "rock"},
            {"minecraft:egg", "egg", "embryo"},
            {"minecraft:gunpowder", "ash", "dust", "powder", "residue"},
    };

    /** Whether the ingredient is some kind of water, which needs no supplement item. */
    public static boolean isWater(String name) {
        // Lower-cased with Locale.ROOT so matching does not depend on the server's default locale.
        String n = name.toLowerCase(Locale.ROOT);
        // Any listed phrase counts wherever it appears, e.g. "Holy Water Flask" becomes "holy
        // water flask", which contains "holy water" and returns true.
        for (String w : WATER) if (n.contains(w)) return true;
        // A bare "water" matches only exactly, so names like "boiling water" that contain no
        // listed phrase are not treated as water.
        return n.equals("water");
    }

    /**
     * Static arrays are initialized when the class loads, before isWater can run, so declaring
     * this after its use is harmless.
     */
    private static final String[] WATER = {"purified water", "pure water", "holy water",
            "spring water", "well water", "river water", "rainwater", "seawater", "lake water",
            "rock water", "dirty water", "murky", "water of life", "moon water", "star water"};

    /** The supplement item for an ingredient name, or null for water. Unmatched
     *  names fall back to a tier-appropriate catalyst so every ritual has slots. */
    @Nullable
    public static Item itemFor(String name, int rank) {
        // Water returns null before the cache is consulted, so no water entry ever lands in CACHE.
        if (isWater(name)) return null;
        // The key keeps only the rank band and not the exact rank, because lookup uses rank only
        // in its fallback: ranks 1 to 3 share "name#high" and every other rank shares "name#low".
        return CACHE.computeIfAbsent(name.toLowerCase(java.util.Locale.ROOT) + "#" + (rank <= 3 ? "high" : "low"),
                k -> lookup(name, rank));
    }

    private static Item lookup(String name, int rank) {
        // Padding with spaces lets keywords with a trailing or leading space match at word edges,
        // e.g. "Red Rose" becomes " red rose ", which contains "rose ", while " rosemary " does
        // not and falls through to the fern rule.
        String n = " " + name.toLowerCase(Locale.ROOT) + " ";
        // Rules are scanned top to bottom, so an earlier, more specific keyword such as "red
        // chestnut" (poppy) beats a later generic one such as "chestnut" (cocoa beans).
        for (String[] rule : RULES) {
            for (int i = 1; i < rule.length; i++) {
                // Element 0 of each rule is the item id and elements 1 onward are the keywords;
                // the id is resolved through the item registry when a rule matches.
                if (n.contains(rule[i])) return BuiltInRegistries.ITEM.get(ResourceLocation.parse(rule[0]));
            }
        }
        // Fallback by rank: an unmatched name at rank 2 yields an echo shard, while the same name
        // at rank 5 yields an amethyst shard.
        return rank <= 3 ? net.minecraft.world.item.Items.ECHO_SHARD : net.minecraft.world.item.Items.AMETHYST_SHARD;
    }

    /** Distinct supplement items the sequence's ritual needs, capped at MAX_SLOTS. */
    public static List<Item> required(Sequence s) {
        // LinkedHashSet removes duplicates while keeping the order in which ingredients first
        // produced each item.
        java.util.Set<Item> items = new java.util.LinkedHashSet<>();
        for (IngredientRef r : s.supplementaryIngredients()) {
            Item it = itemFor(r.name(), s.rank());
            // Null means a water ingredient, which occupies no slot.
            if (it != null) items.add(it);
        }
        List<Item> out = new java.util.ArrayList<>(items);
        // For example, ingredients mapping to poppy, poppy, bone, sugar, stick and redstone give
        // five distinct items, and only the first four are kept. Either way the result is an
        // unmodifiable copy.
        return out.size() > MAX_SLOTS ? List.copyOf(out.subList(0, MAX_SLOTS)) : List.copyOf(out);
    }
}
