package dev.dalnoren.world;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * The Mysteries worlds. They sit beside the overworld, never in place
 * of it. Their terrain is generated procedurally per-position (see
 * {@link LotmTerrain}). Concealed Space keeps vanilla's flat generator
 * over the void biome.
 */
public final class LotmDimensions {

    private LotmDimensions() {}

    /**
     * Every Lotm key is in the "lotm" namespace.
     */
    public static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("lotm", path));
    }

    public static final ResourceKey<Level> SPIRIT = key("spirit_world");
    public static final ResourceKey<Level> FORSAKEN = key("forsaken_land");
    public static final ResourceKey<Level> ASTRAL = key("astral_world");
    public static final ResourceKey<Level> GRAY_FOG = key("gray_fog");
    public static final ResourceKey<Level> COSMOS = key("cosmos");
    public static final ResourceKey<Level> UNDERWORLD = key("underworld");
    public static final ResourceKey<Level> POCKET = key("concealed_space");

    /** Dimensions whose terrain Lotm generates procedurally. */
    public static final List<ResourceKey<Level>> ALL = List.of(
            SPIRIT, FORSAKEN, ASTRAL, GRAY_FOG, COSMOS, UNDERWORLD);

    /** True for the procedurally generated Lotm dimensions (not Concealed Space). */
    public static boolean isSpecial(ResourceKey<Level> dimension) {
        return ALL.contains(dimension);
    }

    /** The generator style for a special dimension (spirit if unknown). */
    public static LotmTerrain.Style style(ResourceKey<Level> dimension) {
        // Any other key, including the overworld and POCKET, falls back to SPIRIT. Message keys
        // built from the id then use spirit's key.
        if (dimension.equals(FORSAKEN)) {
            return LotmTerrain.Style.FORSAKEN;
        }
        if (dimension.equals(ASTRAL)) {
            return LotmTerrain.Style.ASTRAL;
        }
        if (dimension.equals(GRAY_FOG)) {
            return LotmTerrain.Style.FOG;
        }
        if (dimension.equals(COSMOS)) {
            return LotmTerrain.Style.COSMOS;
        }
        if (dimension.equals(UNDERWORLD)) {
            return LotmTerrain.Style.UNDERWORLD;
        }
        return LotmTerrain.Style.SPIRIT;
    }

    /** Resolves a command-friendly name; null if unknown. */
    public static ResourceKey<Level> byName(String name) {
        // Locale.ROOT keeps lowercasing the same under any default locale.
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "spirit", "spirit_world" -> SPIRIT;
            case "forsaken", "forsaken_land" -> FORSAKEN;
            case "astral", "astral_world" -> ASTRAL;
            case "fog", "gray", "gray_fog" -> GRAY_FOG;
            case "cosmos" -> COSMOS;
            case "underworld" -> UNDERWORLD;
            // POCKET has no name here, so it cannot be chosen by name.
            default -> null;
        };
    }
}
