package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public enum CraftingBookCategory {
    BUILDING("building"),
    REDSTONE("redstone"),
    EQUIPMENT("equipment"),
    MISC("misc");

    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.xmap(CraftingBookCategory::byName,
            CraftingBookCategory::getSerializedName);

    private final String name;

    CraftingBookCategory(String name) {
        this.name = name;
    }

    public String getSerializedName() {
        return name;
    }

    private static CraftingBookCategory byName(String name) {
        for (CraftingBookCategory c : values()) {
            if (c.name.equals(name)) return c;
        }
        return MISC;
    }
}
