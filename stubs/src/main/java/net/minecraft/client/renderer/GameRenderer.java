/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private static ShaderInstance positionColorShader;
    private static ShaderInstance positionTexShader;
    private static ShaderInstance particleShader;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() { return mainCamera; }

    public Minecraft getMinecraft() { return minecraft; }

    public static ShaderInstance getPositionColorShader() { return positionColorShader; }

    public static ShaderInstance getPositionTexShader() { return positionTexShader; }

    public static ShaderInstance getParticleShader() { return particleShader; }
}
