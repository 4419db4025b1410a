package dev.dalnoren;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.ModLoading;

/**
 * Boots the mod once per test JVM through the stand-in's loader and runs console lines the way
 * an operator types them, returning what they printed, so each test drives a job from its start.
 */
public final class Host {

    private Host() {
    }

    public static MinecraftServer server() {
        ModLoading.boot();
        return ModLoading.server();
    }

    public static ServerPlayer dev() {
        ModLoading.boot();
        return ModLoading.player();
    }

    /** Runs each console line in turn and returns everything they printed. */
    public static synchronized String run(String... lines) {
        ModLoading.boot();
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(out, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        try {
            for (String line : lines) {
                Main.run(line);
            }
        } finally {
            capture.flush();
            System.setOut(old);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        old.print(printed);
        return printed;
    }
}
