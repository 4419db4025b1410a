/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;

    public IntegratedServer(Minecraft minecraft, Path serverDirectory) {
        super(serverDirectory);
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() { return minecraft; }

    public boolean isSingleplayer() { return true; }
}
