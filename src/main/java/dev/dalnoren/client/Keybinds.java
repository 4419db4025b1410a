package dev.dalnoren.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/** Client keybinds. */
public final class Keybinds {
    /**
     * Translation key for the group that lists all of these bindings in the controls screen.
     */
    public static final String CATEGORY = "key.categories.lotm";

    /** Stance. Default R. */
    public static final KeyMapping TOGGLE_CASTING = new KeyMapping(
        "key.lotm.stance", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_R, CATEGORY);

    /** Quick cast. Default V. */
    public static final KeyMapping QUICK_CAST = new KeyMapping(
        "key.lotm.quick_cast", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_V, CATEGORY);

    /** Cycle variant. Default Z. */
    public static final KeyMapping CYCLE_VARIANT = new KeyMapping(
        "key.lotm.cycle_variant", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_Z, CATEGORY);

    /** Next page. Default G. */
    public static final KeyMapping NEXT_PAGE = new KeyMapping(
        "key.lotm.next_page", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_G, CATEGORY);

    /** Open. Default K. */
    public static final KeyMapping OPEN = new KeyMapping(
        "key.lotm.open", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_K, CATEGORY);

    /** Worn artifact slots. Defaults B and N. */
    public static final KeyMapping WORN_ARTIFACT_1 = new KeyMapping(
        "key.lotm.worn_artifact_1", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_B, CATEGORY);
    public static final KeyMapping WORN_ARTIFACT_2 = new KeyMapping(
        "key.lotm.worn_artifact_2", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_N, CATEGORY);
    /** Folded pockets. Default J. */
    public static final KeyMapping FOLDED_POCKETS = new KeyMapping(
        "key.lotm.folded_pockets", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_J, CATEGORY);

    /** Toggle flight. Unbound by default. */
    public static final KeyMapping TOGGLE_FLIGHT = new KeyMapping(
        "key.lotm.toggle_flight", KeyConflictContext.IN_GAME, InputConstants.UNKNOWN,
        CATEGORY);

    /**
     * Only holds static bindings and is never instantiated.
     */
    private Keybinds() {}

    /** Short display name for a key (at most 4 chars). */
    public static String label(KeyMapping key) {
        String s = key.getTranslatedKeyMessage().getString();
        // Labels are cut to their first four characters, so "Left Shift" shows as "Left". Shorter
        // names, including an empty one, pass through unchanged.
        return s.length() > 4 ? s.substring(0, 4) : s;
    }

    /** Short display name for a hotbar slot's bound key. */
    public static String slotLabel(int slot) {
        // slot indexes the vanilla hotbar bindings, which hold nine keys, so only 0 to 8 is valid
        // and anything else throws.
        return label(Minecraft.getInstance().options.keyHotbarSlots[slot]);
    }
}
