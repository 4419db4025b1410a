/*
 * Runs a one-off structure check on a dedicated server when the file `lotm-structure-check` sits
 * in the server directory. On start it queues one step per structure definition, with
 * special-dimension ones first, then a seal exercise, then a final step that writes the report and
 * halts the server. The post-tick handler runs one queued step every fourth tick. The static
 * `steps`, `report` and `wait` fields carry this state between the start event and the ticks.
 */
package dev.dalnoren.gametest;

import com.mojang.authlib.GameProfile;

import dev.dalnoren.LotmMod;
import dev.dalnoren.block.SealBlock;
import dev.dalnoren.block.SealBlockEntity;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.world.LotmDimensions;
import dev.dalnoren.world.structure.StructureDefs;

import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Dedicated-server structure check, armed by the marker file {@code lotm-structure-check}:
 * checks every structure one step every few ticks (same checks as the game tests), then
 * exercises the seal wake/clear/re-seal logic with a fake player, writes the report, and halts.
 * Without the marker, dedicated runs are untouched.
 */
@EventBusSubscriber(modid = "lotm")
public final class StructureCheckRunner {

    /**
     * Null until `onStarted` arms a run; the tick handler does nothing while this is null or
     * empty, so a server without the marker never runs a step.
     */
    private static Deque<Runnable> steps;
    /**
     * Every `line()` call appends here in order, and the final step writes the list out whole as
     * the report file.
     */
    private static final List<String> report = new ArrayList<>();
    /**
     * Ticks counted since the last step ran; reset to zero each time a step runs.
     */
    private static int wait;

    private StructureCheckRunner() {
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        var server = event.getServer();
        // Both conditions must hold: an integrated server, or a dedicated one without the marker
        // file, returns before any step is queued.
        if (!server.isDedicatedServer() || !Files.exists(server.getServerDirectory().resolve("lotm-structure-check")))
            return;
        steps = new ArrayDeque<>();
        var defs = new ArrayList<>(StructureDefs.all());
        // Key 0 for special dimensions and 1 for the rest; `List.sort` is stable, so each group
        // keeps the order of `StructureDefs.all()`.
        defs.sort(Comparator.comparingInt(d -> LotmDimensions.isSpecial(d.dimension()) ? 0 : 1));
        for (var def : defs) {
            steps.add(() -> {
                long t0 = System.currentTimeMillis();
                var level = server.getLevel(def.dimension());
                String r;
                try {
                    // `check` returns null on success; a missing level or a thrown
                    // `RuntimeException` becomes failure text instead, so one bad structure does
                    // not stop the queue.
                    r = level == null ? "no level" : StructureGameTests.check(level, def);
                } catch (RuntimeException ex) {
                    LotmMod.LOGGER.error("STRUCTURE-CHECK exception in {}", def.id(), ex);
                    r = "threw " + ex;
                }
                // For example, a tier-3 def whose check passes in 12 ms gives its id padded to 20
                // characters, "T3" padded to 6, "   12 ms" and "OK".
                line(String.format("%-20s %-6s %5d ms  %s", def.id(), "T" + def.tier(),
                        System.currentTimeMillis() - t0, r == null ? "OK" : "FAIL " + r));
            });
        }
        steps.add(() -> sealLogic(server));
        steps.add(() -> {
            try {
                Files.write(server.getServerDirectory().resolve("lotm-structure-check.log"), report);
                // The marker is deleted only after the report is written; if the write throws, the
                // marker stays, yet the server still halts below.
                Files.deleteIfExists(server.getServerDirectory().resolve("lotm-structure-check"));
            } catch (Exception ex) {
                LotmMod.LOGGER.error("could not write report", ex);
            }
            server.halt(false);
        });
    }

    private static void line(String s) {
        report.add(s);
        LotmMod.LOGGER.info("STRUCTURE-CHECK {}", s);
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (steps == null || steps.isEmpty()) return;
        // `wait` goes 1, 2, 3 and returns each time; on the fourth tick it reaches 4, resets, and
        // one step runs.
        if (++wait < 4) return; // one step every fourth tick
        wait = 0;
        // `poll` removes the head step; the last queued step halts the server, so the queue never
        // runs past it.
        steps.poll().run();
    }

    /**
     * Builds a 13×13 glass floor one block under a seal at y 300 and configures the seal from a
     * tag. It forces the phase to AWAKE, kills tagged entities and logs the phase and chest, then
     * places candles and logs the phase after a fake-player interaction.
     */
    private static void sealLogic(MinecraftServer server) {
        var level = server.overworld();
        BlockPos seal = new BlockPos(0, 300, 0);
        // Loads the chunk holding the seal before any block in it is set.
        level.getChunk(seal);
        for (BlockPos p : BlockPos.betweenClosed(seal.offset(-6, -1, -6), seal.offset(6, -1, 6)))
            level.setBlock(p, Blocks.GLASS.defaultBlockState(), 3);
        level.setBlock(seal, ModBlocks.SEAL.get().defaultBlockState(), 3);
        var be = (SealBlockEntity) level.getBlockEntity(seal);
        var tag = new CompoundTag();
        tag.putString("Structure", "buried_hall");
        tag.putString("Entity", "minecraft:zombie");
        tag.putInt("Radius", 8);
        tag.putString("Reward", "lotm:chests/buried_hall_hoard");
        // The tag is loaded only after the seal block is placed, because the block entity exists
        // only from then on.
        be.loadWithComponents(tag, level.registryAccess());
        be.forcePhase(level, SealBlock.Phase.AWAKE);
        // Guardians are the entities carrying the persistent key `lotm_seal` within 4 blocks of
        // the seal.
        var guards = level.getEntities((Entity) null,
                new AABB(seal).inflate(4),
                e -> e.getPersistentData().contains("lotm_seal"));
        line("seal wake: phase " + be.phase() + ", guardians " + guards.size());
        guards.forEach(e -> e.hurt(level.damageSources().genericKill(), 1000f));
        line("seal clear: phase " + be.phase() + ", chest " + level.getBlockState(seal.above()).is(Blocks.CHEST));
        // The reward chest above the seal is removed before the candles are placed and the seal is
        // re-sealed.
        level.setBlock(seal.above(), Blocks.AIR.defaultBlockState(), 3);
        for (BlockPos p : new BlockPos[]{seal.offset(3, 0, 0), seal.offset(-3, 0, 0),
                seal.offset(0, 0, 3), seal.offset(0, 0, -3)})
            level.setBlock(p, ModBlocks.RITUAL_CANDLE.get().defaultBlockState(), 3);
        // A random UUID gives each run its own fake-player profile.
        var player = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "lotm_check"));
        be.interact(player, ItemStack.EMPTY);
        line("seal reseal: phase " + be.phase());
    }
}
