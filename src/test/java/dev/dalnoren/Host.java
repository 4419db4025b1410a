package dev.dalnoren;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.ability.WorldDoors;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;

import java.util.List;

import net.minecraft.client.Minecraft;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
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

    /**
     * Puts Dev back as a fresh non-Beyonder on the overworld floor, alive, healed, with an empty inventory and no
     * effects, motion or running abilities, and clears every other entity in every world, so each test starts from the
     * same world whatever ran before.
     */
    public static ServerPlayer reset() {
        tidy();
        ServerPlayer dev = dev();
        if (!dev.isAlive()) {
            run("respawn");
            dev = dev();
        }
        run("/lotm reset Dev");
        dev = dev();
        dev.teleportTo(server().overworld(), 0.5, 64.0, 0.5, 0F, 0F);
        dev.getInventory().clearContent();
        dev.removeAllEffects();
        dev.setHealth(dev.getMaxHealth());
        dev.setDeltaMovement(Vec3.ZERO);
        dev.hurtTime = 0;
        dev.invulnerableTime = 0;
        dev.fallDistance = 0F;
        dev.clearFire();
        dev.getAbilities().invulnerable = false;
        dev.getInventory().selected = 0;
        AbilityTracker.cancelOwner(dev.getUUID());
        Scheduler.clearAll();
        // Doors held open for a slam: a far side still waiting (on the cleared scheduler) to be placed would
        // stay held forever, and the next Traveler's Door cast would slam instead of opening.
        WorldDoors.clear();
        // Every world, not just the overworld: tests leave mobs and doors in the other worlds too (a zombie
        // confined to the pocket, the far side of a door to the Spirit World).
        for (ServerLevel level : server().getAllLevels()) {
            for (Entity e : level.getEntities((Entity) null, new AABB(-30_000_000, -2048, -30_000_000, 30_000_000, 2048, 30_000_000), e -> !(e instanceof ServerPlayer))) {
                e.discard();
            }
        }
        run("tick");
        return dev();
    }

    /**
     * What a reset of the Beyonder keeps and tests change: an open screen, which would take key presses, held
     * uniquenesses, worn artifacts and the mod's marks in Dev's persistent data.
     */
    public static void tidy() {
        Minecraft.getInstance().setScreen(null);
        ServerPlayer dev = dev();
        BeyonderData d = BeyonderManager.get(dev);
        for (String p : List.copyOf(d.uniqueness())) d.revokeUniqueness(p);
        d.setWorn(0, "");
        d.setWorn(1, "");
        // The mod's own marks on Dev (artifact cooldowns, the hunger's feeding clock, recent doors, visited worlds,
        // pity counts, last kill...), which a reset of the Beyonder keeps and a fresh Dev does not have.
        dev.getPersistentData().getAllKeys().removeIf(k -> k.startsWith("lotm_"));
        dev.getPersistentData().getCompound("PlayerPersisted").getAllKeys().removeIf(k -> k.startsWith("lotm_"));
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
