/*
 * Opens client screens: each method builds a new screen and passes it to Minecraft's setScreen,
 * replacing the current one; the far-door screen is built from the payload it is given.
 */
package dev.dalnoren.client;

import dev.dalnoren.client.screen.ArtifactCodexScreen;
import dev.dalnoren.client.screen.FarDoorScreen;
import dev.dalnoren.client.screen.PrimerScreen;
import dev.dalnoren.network.FarDoorOpenPayload;

import net.minecraft.client.Minecraft;

/** Client-only screen openers. */
public final class ClientAccess {
    /**
     * The constructor is private so the class is used only through its static openers.
     */
    private ClientAccess() {}

    public static void openPrimer() {
        Minecraft.getInstance().setScreen(new PrimerScreen());
    }

    public static void openFarDoor(FarDoorOpenPayload payload) {
        Minecraft.getInstance().setScreen(new FarDoorScreen(payload));
    }

    public static void openCodex() {
        Minecraft.getInstance().setScreen(new ArtifactCodexScreen());
    }
}
