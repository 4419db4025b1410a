/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final List<KeyMapping> BOUND = new ArrayList<>();

    private final String name;
    private final String category;
    private final KeyConflictContext conflictContext;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        // This passes a null conflict context, so getKeyConflictContext returns null for such
        // mappings, where NeoForge gives them the universal context.
        this(name, null, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, KeyConflictContext conflictContext, InputConstants.Type type, int keyCode, String category) {
        this(name, conflictContext, type.getOrCreate(keyCode), category);
    }

    public KeyMapping(String name, KeyConflictContext conflictContext, InputConstants.Key key, String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = conflictContext;
        this.defaultKey = key;
        this.key = key;
        ALL.put(name, this);
        BOUND.add(this);
    }

    /** A press of the key: every mapping bound to it counts one click and is held down. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : BOUND) if (m.key == key) m.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : BOUND) if (m.key == key) m.setDown(down);
    }

    /** Every key mapping made so far, vanilla and mod ones, for the console's key presses. */
    public static java.util.Collection<KeyMapping> all() {
        return ALL.values();
    }

    public static void releaseAll() {
        for (KeyMapping m : BOUND) m.release();
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }

    /**
     * Going from up to down counts a click here, so set(key, true) alone registers a press; the
     * host's setDown only stores the state and leaves click counting to click().
     */
    public void setDown(boolean down) {
        if (down && !isDown) clickCount++;
        isDown = down;
    }

    public void release() {
        isDown = false;
        clickCount = 0;
    }

    public boolean matches(int keysym, int scancode) {
        if (keysym == -1) return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode;
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public KeyConflictContext getKeyConflictContext() { return conflictContext; }

    public InputConstants.Key getKey() { return key; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public boolean isUnbound() { return key.getValue() < 0; }

    public Component getTranslatedKeyMessage() {
        return Component.literal(key.getDisplayText());
    }
}
