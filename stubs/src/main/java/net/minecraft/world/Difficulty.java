/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world;

import java.util.Locale;
import net.minecraft.network.chat.Component;

public enum Difficulty {
    PEACEFUL(0),
    EASY(1),
    NORMAL(2),
    HARD(3);

    private final int id;

    Difficulty(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getSerializedName() {
        return getKey();
    }

    public Component getDisplayName() {
        return Component.translatable("options.difficulty." + getKey());
    }

    public static Difficulty byId(int id) {
        return values()[Math.floorMod(id, values().length)];
    }

    public static Difficulty byName(String name) {
        for (Difficulty d : values()) if (d.getKey().equals(name)) return d;
        return null;
    }
}
