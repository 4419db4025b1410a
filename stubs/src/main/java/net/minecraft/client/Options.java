/*
 * Holds client settings as plain fields with fixed defaults, and nothing is read from or written
 * to an options file, unlike the game's Options, which loads and saves options.txt.
 */
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    /**
     * Use and attack are bound to the E and Q keys here, whereas the game binds them to the right
     * and left mouse buttons.
     */
    public final KeyMapping keyUse = new KeyMapping("key.use", GLFW.GLFW_KEY_E, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", GLFW.GLFW_KEY_Q, "key.categories.gameplay");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F, "key.categories.inventory");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma", 0.5);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);

    public Options() {
        for (int i = 0; i < 9; i++) keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, "key.categories.inventory");
    }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType type) { this.cameraType = type; }

    public OptionInstance<ParticleStatus> particles() { return particles; }

    public OptionInstance<Double> gamma() { return gamma; }

    public OptionInstance<Double> fovEffectScale() { return fovEffectScale; }

    public OptionInstance<Integer> fov() { return fov; }

    public OptionInstance<Integer> guiScale() { return guiScale; }
}
