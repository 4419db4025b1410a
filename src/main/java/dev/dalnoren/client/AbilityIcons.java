package dev.dalnoren.client;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Art for abilities. Each ability can ship its own picture at
 * {@code assets/lotm/textures/gui/ability/<pathway>/<name>.png}, drawn from a 32x32 texture.
 * Abilities without one get an effect glyph from {@code textures/gui/ability/effect/<effect>.png}
 * (falling back to {@code generic.png}), tinted with the pathway colour.
 *
 * <p>Texture lookups are cached, including the misses, until {@link #clearCache()} is called.
 */
public final class AbilityIcons {

    /**
     * Keyed by ability id and name; holds NONE when neither file exists, so a miss is cached and
     * not looked up again until clearCache.
     */
    private static final Map<String, ResourceLocation> CUSTOM = new HashMap<>();
    private static final Map<String, ResourceLocation> GLYPHS = new HashMap<>();
    /** Sentinel for "no custom art". */
    private static final ResourceLocation NONE = ResourceLocation.fromNamespaceAndPath("lotm", "none");

    private AbilityIcons() {}

    /** Drop cached lookups. */
    public static void clearCache() {
        CUSTOM.clear();
        GLYPHS.clear();
    }

    /** Custom art if the pack has it (tried under the name first, then the local id). */
    private static ResourceLocation custom(Ability ability) {
        // The key includes the name, so an ability whose name changes is looked up again under the
        // new name.
        return CUSTOM.computeIfAbsent(ability.id() + "|" + ability.name(), id -> {
            // Slug of the name: lower case, each run of other characters becomes one underscore,
            // and edge underscores are trimmed. "Fire Ravens!" gives "fire_ravens".
            String stage = ability.name().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
            for (String file : new String[]{stage, ability.localId()}) {
                ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("lotm",
                        "textures/gui/ability/" + ability.pathway() + "/" + file + ".png");
                if (Minecraft.getInstance().getResourceManager().getResource(rl).isPresent()) return rl;
            }
            // Callers test for this exact instance with !=, so it must be the shared sentinel,
            // never a new location.
            return NONE;
        });
    }

    private static ResourceLocation glyph(Ability ability) {
        String effect = ability.isPassive() ? "passive" : ability.effectName();
        // Cached per effect name, so abilities with the same effect share one glyph. Passive
        // abilities always use "passive", whatever their effect.
        return GLYPHS.computeIfAbsent(effect, key -> {
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("lotm", "textures/gui/ability/effect/" + key + ".png");
            return Minecraft.getInstance().getResourceManager().getResource(rl).isPresent()
                    ? rl
                    : ResourceLocation.fromNamespaceAndPath("lotm", "textures/gui/ability/effect/generic.png");
        });
    }

    /** Draw the ability icon into a 16x16 cell at (x, y). {@code dim} darkens it. */
    public static void draw(GuiGraphics graphics, Ability ability, int x, int y, boolean dim) {
        draw(graphics, ability, x, y, dim, 1F);
    }

    /** As above, with an overall alpha. */
    public static void draw(GuiGraphics graphics, Ability ability, int x, int y, boolean dim, float alpha) {
        ResourceLocation tex = custom(ability);
        float r = 1F, g = 1F, b = 1F;
        // A reference check against the sentinel is enough because custom() only ever returns NONE
        // itself for a miss.
        boolean pack = tex != NONE;
        if (!pack) {
            tex = glyph(ability);
            Pathway pathway = PathwayRegistry.get(ability.pathway());
            // lighten up toward a floor so every pathway's glyphs read on the dark HUD/grid
            int color = pathway == null ? 0xB090E0 : lighten(pathway.color());
            r = ((color >> 16) & 0xFF) / 255F;
            g = ((color >> 8) & 0xFF) / 255F;
            b = (color & 0xFF) / 255F;
        }
        if (dim) {
            // Blue is dimmed a little less than red and green, leaving a slight cool cast.
            r *= 0.45F;
            g *= 0.45F;
            b *= 0.5F;
        }
        graphics.setColor(r, g, b, alpha);
        if (pack) {
            // Pack art samples the whole 32x32 texture and scales it into the 16x16 cell.
            graphics.blit(tex, x, y, 16, 16, 0.0F, 0.0F, 32, 32, 32, 32);
        } else {
            graphics.blit(tex, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
        }
        // Reset the tint so later draws in this frame are not coloured.
        graphics.setColor(1F, 1F, 1F, 1F);
    }

    /** Raise a colour's brightness so dark pathways stay legible. */
    private static int lighten(int rgb) {
        int r = (rgb >> 16) & 0xFF, gr = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int max = Math.max(r, Math.max(gr, b));
        // Colours whose brightest channel is already 170 or more are returned unchanged.
        if (max >= 170) return rgb;
        // Scales so the brightest channel becomes 170, then clamps each channel to 70..255.
        // 0x402010 gives 0xAA5546. Math.max(1, ...) keeps black from dividing by zero, and black
        // comes out as 70,70,70.
        float f = 170F / Math.max(1, max);
        int min = 70;
        return (Math.min(255, Math.max(min, Math.round(r * f))) << 16)
                | (Math.min(255, Math.max(min, Math.round(gr * f))) << 8)
                | Math.min(255, Math.max(min, Math.round(b * f)));
    }
}
