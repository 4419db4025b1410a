package dev.dalnoren.data;

import java.util.Locale;

/**
 * A mystical ingredient item.
 *
 * @param id        ingredient id
 * @param name      human readable name, original casing
 * @param pathway   owning pathway id
 * @param rank      ingredient rank (sequence number that brews with it)
 * @param icon      symbolic icon for the ingredient
 */
public record IngredientInfo(String id, String name, String pathway, int rank, Icon icon) {

    /**
     * Symbolic ingredient look. The enum ordinal doubles as the float model index.
     */
    public enum Icon {
        /**
         * Order is part of the model contract. modelIndex() returns the ordinal, so inserting or
         * reordering constants shifts every later index (BLOOD is 0, GENERIC is 19).
         */
        BLOOD, EYE, HEART, BRAIN, CRYSTAL, HORN, BONE, FEATHER,
        PLANT, FLOWER, ORGAN, DUST, STONE, WORM, HIDE, SCALE,
        SPIRIT, CHARACTERISTIC, UNIQUENESS, GENERIC;

        public float modelIndex() {
            return ordinal();
        }
    }

    /** Classify an ingredient name into a symbolic icon (best-effort keywords). */
    public static Icon iconFor(String id, String name) {
        // The placeholder ids take priority over any keyword in the name.
        if ("characteristic".equals(id)) return Icon.CHARACTERISTIC;
        if ("uniqueness".equals(id)) return Icon.UNIQUENESS;
        // The name must be non-null. Keys match as plain substrings with no word boundaries, so
        // "pearl" lands in ORGAN through "ear".
        String n = name.toLowerCase(Locale.ROOT);
        // Groups are tried top to bottom and the first hit wins, so a name holding both "eye" and
        // "crystal" gets EYE.
        if (has(n, "blood", "venom", "fluid", "juice", "mucus", "pus", "essence")) return Icon.BLOOD;
        if (has(n, "eye", "cornea", "pupil")) return Icon.EYE;
        if (has(n, "heart") && !n.contains("heartwood")) return Icon.HEART;
        if (has(n, "brain", "cerebrum", "pituitary", "consciousness", "mind")) return Icon.BRAIN;
        if (has(n, "crystal", "gem", "jewel", "diamond", "agate")) return Icon.CRYSTAL;
        if (has(n, "horn", "antler", "claw", "fang", "tooth", "tusk", "spike", "beak", "nail", "talon")) return Icon.HORN;
        if (has(n, "bone", "skull", "spine", "rib", "vertebra", "metacarpal", "knuckle", "skeleton")) return Icon.BONE;
        if (has(n, "feather", "wing", "quill", "plume")) return Icon.FEATHER;
        if (has(n, "flower", "rose", "lily", "bloom", "petal", "sunflower", "orchid", "clover")) return Icon.FLOWER;
        if (has(n, "root", "tree", "fruit", "bark", "grass", "leaf", "mushroom", "fungus", "plant", "vine", "seed",
                "chestnut", "heartwood", "stalk", "cannabis", "wood", "treant")) return Icon.PLANT;
        if (has(n, "gland", "liver", "stomach", "tongue", "ear", "kidney", "intestine", "throat", "lung", "alveoli",
                "bladder", "gallbladder", "pouch", "organ", "sac", "cord", "vocal", "hand", "palm", "paw", "finger",
                "muscle", "head", "nose", "tail", "gall")) return Icon.ORGAN;
        if (has(n, "dust", "powder", "ash", "spark", "tinder", "void", "fog", "mist", "breath")) return Icon.DUST;
        if (has(n, "stone", "rock", "meteor", "core", "ore", "metal")) return Icon.STONE;
        if (has(n, "worm", "insect", "mosquito", "larva", "spider", "silk", "cicada", "bug")) return Icon.WORM;
        if (has(n, "skin", "pelt", "hide", "hair", "scalp", "fur", "mask", "curtain", "cloth", "molt", "scroll")) return Icon.HIDE;
        if (has(n, "scale", "shell", "egg")) return Icon.SCALE;
        if (has(n, "spirit", "soul", "shadow", "wraith", "specter", "ghost", "nest", "legacy", "remnant")) return Icon.SPIRIT;
        return Icon.GENERIC;
    }

    private static boolean has(String s, String... keys) {
        for (String k : keys) if (s.contains(k)) return true;
        return false;
    }

    /** Item tier as displayed to players (Seq 9 → 0 … Seq 0 → 9). */
    public int tier() {
        // Rank 9 gives tier 0 and rank 0 gives tier 9. Ranks outside 0-9 are not clamped.
        return 9 - rank;
    }
}
