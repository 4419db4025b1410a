package net.minecraft.gametest.framework;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class GameTestServer extends MinecraftServer {
    public GameTestServer(Path serverDirectory) {
        super(serverDirectory);
    }
}
