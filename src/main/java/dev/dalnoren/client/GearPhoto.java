/*
 * Drives an unattended capture run on the client. On each client tick it checks for a trigger file
 * in the game directory and, once the title screen shows, creates a fresh creative world and
 * queues a fixed list of steps. Each step runs on the client thread and may hand work to the
 * integrated server through onServer; it also sets how many ticks to wait before the next step,
 * and onTick holds back while the last submitted server task is unfinished. The steps build a
 * showroom around an origin taken from the spawn position, pose the player and save screenshots,
 * and open the creative menu. They then visit dimensions and log block counts, and finally delete
 * the trigger file and stop the game.
 */
package dev.dalnoren.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client driver for the gear/block photo harness. Runs only while a {@code lotm-gear-photo} file
 * exists in the game directory; once the title screen appears it builds a creative singleplayer
 * world, constructs a showroom, walks the menus and every dimension, screenshots each, and exits.
 */
@EventBusSubscriber(modid = "lotm", value = Dist.CLIENT)
public final class GearPhoto {

    /**
     * One queued action: client runs on the client thread, then onTick skips delay ticks before
     * taking the next step.
     */
    private record Step(int delay, Consumer<Minecraft> client) {}

    /**
     * Filled once by plan and drained in order by onTick; reaching its end ends the run.
     */
    private static final Deque<Step> STEPS = new ArrayDeque<>();
    /**
     * Ticks left before the next step; it goes to -1 on the tick a step is taken.
     */
    private static int wait = 0;
    /**
     * Future of the latest onServer task; null until the first one is queued.
     */
    private static java.util.concurrent.CompletableFuture<?> pending;
    /**
     * Flips once the world has been requested; done then stops all further tick work, whether the
     * trigger was absent or the queue ran out.
     */
    private static boolean started = false;
    private static boolean done = false;

    private GearPhoto() {}

    /**
     * Advances the run once per client tick. Before the start, a missing trigger file ends it for
     * good, so the file must already be present while the game loads; otherwise it waits for the
     * title screen. After the start, nothing advances until the integrated server has a player and
     * the last server task is done; then the wait counter is spent and the next step is taken.
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (done) return;
        // Resolved anew each tick; it is read here and deleted when the queue runs out.
        Path trigger = mc.gameDirectory.toPath().resolve("lotm-gear-photo");
        if (!started) {
            if (!Files.exists(trigger)) { done = true; return; }
            // createWorld and plan run together, exactly once, on the first tick that shows the
            // title screen.
            if (mc.screen instanceof TitleScreen) {
                started = true;
                createWorld(mc);
                plan();
            }
            return;
        }
        // World creation spans many ticks; these checks keep steps from running before the player
        // exists on both sides, since onServer takes player index 0.
        if (mc.player == null || mc.level == null || server(mc) == null
                || server(mc).getPlayerList().getPlayers().isEmpty()) {
            return;
        }
        // Ticks spent waiting on a server task do not count down wait, so a step's delay starts
        // only once its task has finished.
        if (pending != null && !pending.isDone()) return;
        // Post-decrement: with delay 60 the next 60 ticks return as wait falls to 0, and the tick
        // after that, with wait going to -1, takes the next step.
        if (wait-- > 0) return;
        Step step = STEPS.poll();
        // An empty queue ends the run: the trigger file is removed so the next launch starts
        // normally, and a failure to delete it is ignored.
        if (step == null) {
            done = true;
            try { Files.deleteIfExists(trigger); } catch (Exception ignored) { }
            mc.stop();
            return;
        }
        step.client().accept(mc);
        // Set after the action, so the delay counts from when this step ran.
        wait = step.delay();
    }

    /**
     * Null until the integrated server is up; onTick checks this before any step uses it.
     */
    private static net.minecraft.server.MinecraftServer server(Minecraft mc) {
        return mc.getSingleplayerServer();
    }

    private static ServerPlayer sp(Minecraft mc) {
        return server(mc).getPlayerList().getPlayers().get(0);
    }

    /**
     * Queues action on the server thread and records its future in pending. The player is looked
     * up when the task runs, not when it is queued. Each call replaces pending, so when one step
     * submits two tasks, as the hotbar step does through pose, onTick waits only on the later one.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        var server = server(mc);
        pending = server.submit(() -> action.accept(server.getPlayerList().getPlayers().get(0)));
    }

    /** Showroom origin, derived from the player's spawn position and aligned to a chunk corner. */
    private static BlockPos O = new BlockPos(0, 180, 0);

    /**
     * Fills STEPS in run order; called once from onTick right after createWorld, before the world
     * has loaded. Lambdas that read O read it when they run, so they see the origin computed by
     * the first step rather than the initial value.
     */
    private static void plan() {
        // First step: light and GUI settings on the client, then one server task that sets the
        // origin, forces chunks, fixes noon and builds the showroom.
        STEPS.add(new Step(60, mc -> {
            mc.options.gamma().set(1.0);
            mc.options.hideGui = true;
            onServer(mc, sp -> {
            ServerLevel level = sp.serverLevel();
            // Clearing the low four bits rounds down to a chunk corner: x = 37 gives 32 and x = -5
            // gives -16. The height is fixed at 180.
            O = new BlockPos(sp.getBlockX() & ~15, 180, sp.getBlockZ() & ~15);
            // Forces chunk offsets -1 to +3 in x and -1 to +2 in z around the origin's chunk, 20
            // chunks in all, which covers the floor from -4 to +40 in x and -8 to +20 in z.
            for (int cx = (O.getX() >> 4) - 1; cx <= (O.getX() >> 4) + 3; cx++) {
                for (int cz = (O.getZ() >> 4) - 1; cz <= (O.getZ() >> 4) + 2; cz++) {
                    level.setChunkForced(cx, cz, true);
                }
            }
            // The two false flags make the effect non-ambient and hide its particles; 100000 ticks
            // is far more than the queued delays add up to.
            sp.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 100000, 0, false, false));
            // 6000 is noon; with the daylight cycle off below, every shot is taken at the same
            // time of day.
            level.setDayTime(6000L);
            level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, level.getServer());
            level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
            level.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, level.getServer());
            // Runs after O is set in the same task, so the showroom is built around the new
            // origin.
            buildShowroom(level);
            });
        }));
        // Showroom shots: {dx,dy,dz, yaw, pitch, name} relative to the showroom origin.
        shot(4.5, 0.2, 5.0, 0, 8, "gear_blocks");
        shot(7.5, 2.2, -4.5, 0, 20, "gear_blocks_wide");
        shot(4.5, 0.4, -1.4, 0, 28, "gear_nodes");
        shot(10.5, 0.2, 15.5, 180, 8, "gear_armor_front");
        shot(22.5, 0.2, 15.5, 180, 8, "gear_armor_front2");
        shot(32.5, 0.2, 15.5, 180, 8, "gear_regalia");
        shot(22.5, 0.4, -1.4, 0, 22, "gear_blocks2");
        // Hotbar HUD: stock the row with the new items and show the GUI again.
        STEPS.add(new Step(40, mc -> {
            onServer(mc, sp -> {
                sp.getInventory().clearContent();
                ItemStack revolver = new ItemStack(dev.dalnoren.gear.ModGear.REVOLVER.get());
                revolver.set(dev.dalnoren.gear.ModGear.CYLINDER.get(), "MMMHHW");
                var bar = java.util.List.of(
                        revolver,
                        dev.dalnoren.item.SealedArtifactItem.create("storm_conch"),
                        dev.dalnoren.gear.Artifacts.unsealedStack("pact_signet", 6),
                        dev.dalnoren.item.SealedArtifactItem.create("gavel_of_decree"),
                        new ItemStack(dev.dalnoren.gear.ModGear.STABILIZER.get()),
                        new ItemStack(dev.dalnoren.gear.ModGear.SIGILS.get("fog").get()),
                        new ItemStack(dev.dalnoren.gear.ModGear.RELIC_CORE.get()),
                        new ItemStack(dev.dalnoren.gear.ModGear.WEAPONS.get(dev.dalnoren.gear.GearTier.VOIDGLASS)
                                .get(dev.dalnoren.gear.WeaponClass.BLADE).get()),
                        new ItemStack(dev.dalnoren.gear.ModGear.CONTAINMENT_CASE.get()));
                for (int i = 0; i < bar.size(); i++) sp.getInventory().setItem(i, bar.get(i));
                sp.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND,
                        new ItemStack(dev.dalnoren.gear.Regalia.ITEMS.get("vigil_lantern").get()));
                // Slot 7 holds the eighth stack in bar, the voidglass blade.
                sp.getInventory().selected = 7;
            });
            // Runs on the client thread with O already set by the first step; pose submits its own
            // server task, which replaces the pending future of the inventory task.
            pose(mc, O.getX() + 7.5, O.getY() + 1, O.getZ() - 6.5, 0, 0);
            // The GUI is shown only for this capture and the creative menu; the step that closes
            // the menu hides it again.
            mc.options.hideGui = false;
        }));
        // Creative menu: open on the Equipment tab and scroll.
        STEPS.add(new Step(20, mc -> {
            // Captured before the menu opens, so this picture shows the hotbar and held items in
            // first person.
            grab(mc, "gear_first_person");
            mc.setScreen(new CreativeModeInventoryScreen(
                    mc.player, mc.player.connection.enabledFeatures(), true));
        }));
        // selectTab is called by reflection; if it cannot be found or invoked, a warning is logged
        // and the captures go on with whatever tab the screen opened on.
        STEPS.add(new Step(20, mc -> {
            // Skips the tab switch when any other screen is showing.
            if (mc.screen instanceof CreativeModeInventoryScreen cm) {
                try {
                    var method = CreativeModeInventoryScreen.class
                            .getDeclaredMethod("selectTab", net.minecraft.world.item.CreativeModeTab.class);
                    method.setAccessible(true);
                    method.invoke(cm, dev.dalnoren.registry.ModCreativeTabs.EQUIPMENT.get());
                } catch (ReflectiveOperationException e) {
                    dev.dalnoren.LotmMod.LOGGER.warn("gear photo: could not switch creative tab", e);
                }
            }
        }));
        STEPS.add(new Step(20, mc -> grab(mc, "gear_creative_tab")));
        // A negative vertical scroll of 10 moves the item grid down before the second tab capture.
        STEPS.add(new Step(10, mc -> { if (mc.screen instanceof CreativeModeInventoryScreen cm)
                cm.mouseScrolled(100, 100, 0, -10); }));
        STEPS.add(new Step(20, mc -> grab(mc, "gear_creative_tab2")));
        // Closes the menu, hides the GUI again and sets spectator mode for the dimension visits
        // that follow.
        STEPS.add(new Step(30, mc -> {
            mc.setScreen(null);
            mc.options.hideGui = true;
            onServer(mc, sp -> sp.setGameMode(net.minecraft.world.level.GameType.SPECTATOR));
        }));
        // Dimensions: land on each, screenshot, then count worldgen blocks around the spot.
        visit(Level.OVERWORLD, 0, 0, "overworld");
        visit(Level.NETHER, 0, 0, "nether");
        visit(dev.dalnoren.world.LotmDimensions.SPIRIT, 0, 0, "spirit");
        visit(dev.dalnoren.world.LotmDimensions.ASTRAL, 0, 0, "astral");
        visit(dev.dalnoren.world.LotmDimensions.COSMOS, 0, 0, "cosmos");
        visit(dev.dalnoren.world.LotmDimensions.FORSAKEN, 40, 40, "forsaken");
        // Vault in the Forsaken dimension: load its chunks and look at it from above.
        STEPS.add(new Step(120, mc -> onServer(mc, sp -> {
            ServerLevel f = sp.server.getLevel(dev.dalnoren.world.LotmDimensions.FORSAKEN);
            if (f != null) {
                // Loads the two chunks used next: (64, -65) holds the height sample at (1032,
                // -1032), since -1032 >> 4 is -65, and (65, -64) holds the teleport target
                // (1044.5, -1019.5).
                f.getChunk(64, -65); f.getChunk(65, -64);
                int y = f.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 1032, -1032);
                // The camera sits 7 blocks above the top motion-blocking block at the sample
                // column, pitched 22 degrees downward.
                sp.teleportTo(f, 1044.5, y + 7, -1019.5, 135, 22);
            }
        })));
        // Captured 100 ticks after the teleport task finishes.
        STEPS.add(new Step(100, mc -> grab(mc, "gear_vault")));
        // Diagnostic: is the altar actually present in the vault?
        STEPS.add(new Step(20, mc -> onServer(mc, sp -> {
            ServerLevel f = sp.server.getLevel(dev.dalnoren.world.LotmDimensions.FORSAKEN);
            boolean altar = false;
            if (f != null) {
                // Scans a 5 by 201 by 5 box, 5025 positions, centred on the sample column from y 0
                // to 200; the flag turns true on any match.
                for (BlockPos p : BlockPos.betweenClosed(1030, 0, -1034, 1034, 200, -1030)) {
                    altar |= f.getBlockState(p).is(dev.dalnoren.unique.ModUnique.SLATE_ALTAR.get());
                }
            }
            dev.dalnoren.LotmMod.LOGGER.info("GEARCHECK vault altar present: {}", altar);
        })));
    }

    /**
     * The pose step holds 100 ticks before the capture, and the capture step holds 5. O is read
     * when the pose step runs, not when shot is called during plan, so the origin from the first
     * step applies.
     */
    private static void shot(double dx, double dy, double dz, float yaw, float pitch, String name) {
        STEPS.add(new Step(100, mc -> pose(mc, O.getX() + dx, O.getY() + dy, O.getZ() + dz, yaw, pitch)));
        STEPS.add(new Step(5, mc -> grab(mc, name)));
    }

    /**
     * Teleports to one column of a dimension, captures it, then counts tracked blocks there. A
     * dimension that is not registered is logged as missing and the player stays put; the capture
     * still happens, and the dimension check skips the count.
     */
    private static void visit(net.minecraft.resources.ResourceKey<Level> dim, int x, int z, String name) {
        STEPS.add(new Step(160, mc -> onServer(mc, sp -> {
            ServerLevel level = sp.server.getLevel(dim);
            if (level == null) {
                dev.dalnoren.LotmMod.LOGGER.info("GEARCHECK {} missing", name);
                return;
            }
            // Loads the column's chunk so the heightmap read below reflects generated terrain.
            level.getChunk(x >> 4, z >> 4);
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
            // The height is raised to at least 70, 3 is added, and the player is centred on the
            // block: a top at 64 gives y 73, and a top at 100 gives 103. A pitch of 35 looks
            // downward.
            sp.teleportTo(level, x + 0.5, Math.max(y, 70) + 3, z + 0.5, 0, 35);
        })));
        STEPS.add(new Step(10, mc -> {
            grab(mc, "gear_dim_" + name);
            // The count runs on the server after the screenshot. It runs only if the player is in
            // that dimension at that point.
            onServer(mc, sp -> {
                if (sp.serverLevel().dimension().equals(dim)) count(sp.serverLevel(), x, z, name);
            });
        }));
    }

    /** Authoritative server-side block count around a spot, to verify worldgen on a fresh world. */
    private static final java.util.List<net.minecraft.world.level.block.Block> COUNTED = new java.util.ArrayList<>();

    /**
     * Counts tracked blocks in the 9 by 9 chunks within four chunks of (cx, cz), loading or
     * generating each as needed, and logs a map from block id path to count. Blocks with no hits
     * are absent, and the map keeps the order in which blocks were first found.
     */
    private static void count(ServerLevel level, int cx, int cz, String name) {
        // Filled on the first call instead of at class load, so the registry holders are read only
        // while a world is running; later calls reuse the same 15 blocks.
        if (COUNTED.isEmpty()) {
            COUNTED.addAll(java.util.List.of(
                    dev.dalnoren.gear.ModGear.MOONSILVER_ORE.get(), dev.dalnoren.gear.ModGear.DEEPSLATE_MOONSILVER_ORE.get(),
                    dev.dalnoren.gear.ModGear.HELLSTEEL_ORE.get(), dev.dalnoren.gear.ModGear.WRAITHGLASS_ORE.get(),
                    dev.dalnoren.gear.ModGear.RELIC_BRONZE_DEPOSIT.get(), dev.dalnoren.gear.ModGear.STARMETAL_ORE.get(),
                    dev.dalnoren.gear.ModGear.VOIDGLASS_ORE.get(), dev.dalnoren.gear.ModGear.NIGHTBLOOM.get(),
                    dev.dalnoren.gear.ModGear.SALT_DEPOSIT.get(), dev.dalnoren.gear.ModGear.TIDEPEARL_CLAM.get(),
                    dev.dalnoren.gear.ModGear.ASHBLOOM_NODE.get(), dev.dalnoren.gear.ModGear.SOULWAX_NODE.get(),
                    dev.dalnoren.gear.ModGear.DUST_OF_AGES_NODE.get(), dev.dalnoren.gear.ModGear.DEW_POOL.get(),
                    dev.dalnoren.gear.ModGear.ORIGIN_DRIFT.get()));
        }
        java.util.Map<String, Integer> found = new java.util.LinkedHashMap<>();
        int r = 4;
        for (int chx = (cx >> 4) - r; chx <= (cx >> 4) + r; chx++) {
            for (int chz = (cz >> 4) - r; chz <= (cz >> 4) + r; chz++) {
                var chunk = level.getChunk(chx, chz);
                var sections = chunk.getSections();
                for (int si = 0; si < sections.length; si++) {
                    var sec = sections[si];
                    // All-air sections are skipped; every other section costs 4096 lookups, each a
                    // linear contains over the list.
                    if (sec.hasOnlyAir()) continue;
                    for (int bx = 0; bx < 16; bx++)
                        for (int by = 0; by < 16; by++)
                            for (int bz = 0; bz < 16; bz++) {
                                var b = sec.getBlockState(bx, by, bz).getBlock();
                                if (COUNTED.contains(b)) {
                                    found.merge(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b).getPath(), 1, Integer::sum);
                                }
                            }
                }
            }
        }
        dev.dalnoren.LotmMod.LOGGER.info("GEARCHECK {} (9x9 chunks): {}", name, found);
    }

    /**
     * Starts a new creative, peaceful world with commands allowed and default game rules, passing
     * mc.screen, the title screen here, as the last argument. The folder name ends in the current
     * time in milliseconds, so each run gets its own save, while the fixed seed with structures
     * and bonus chest off gives repeatable terrain.
     */
    private static void createWorld(Minecraft mc) {
        net.minecraft.world.level.GameRules rules = new net.minecraft.world.level.GameRules();
        net.minecraft.world.level.LevelSettings settings = new net.minecraft.world.level.LevelSettings(
                "lotm-gear-photo", net.minecraft.world.level.GameType.CREATIVE, false,
                net.minecraft.world.Difficulty.PEACEFUL, true, rules,
                net.minecraft.world.level.WorldDataConfiguration.DEFAULT);
        mc.createWorldOpenFlows().createFreshLevel("lotm-gear-photo-" + System.currentTimeMillis(),
                settings, new net.minecraft.world.level.levelgen.WorldOptions(20261017L, false, false),
                access -> access.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                        .getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.NORMAL)
                        .value().createWorldDimensions(),
                mc.screen);
    }

    /**
     * Turns on flying and sends the ability change so the player holds the camera spot during the
     * wait, then teleports into the overworld whatever dimension the player is in.
     */
    private static void pose(Minecraft mc, double x, double y, double z, float yaw, float pitch) {
        onServer(mc, sp -> {
            sp.getAbilities().flying = true;
            sp.onUpdateAbilities();
            sp.teleportTo(sp.server.overworld(), x, y, z, yaw, pitch);
        });
    }

    /**
     * Saves the main render target as name.png with the vanilla screenshot helper under the game
     * directory, and logs the message the callback receives.
     */
    private static void grab(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                c -> dev.dalnoren.LotmMod.LOGGER.info("gear photo: {}", c.getString()));
    }

    /**
     * 18 is flag 2 plus flag 16; every showroom block is placed through here.
     */
    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, 18); // notify clients, no neighbour updates
    }

    /**
     * Builds on the server thread around O: a smooth stone floor one block below O, a row of block
     * states, paired harvest nodes on their soils, and armor stands. Soil placed later overwrites
     * floor blocks.
     */
    private static void buildShowroom(ServerLevel level) {
        BlockPos o = O;
        // Floor.
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-4, -1, -8), o.offset(40, -1, 20))) {
            set(level, p, Blocks.SMOOTH_STONE.defaultBlockState());
        }
        // Block row (x), marker base 0.
        List<BlockState> row = List.of(
                dev.dalnoren.gear.ModGear.MOONSILVER_ORE.get().defaultBlockState(),
                dev.dalnoren.gear.ModGear.DEEPSLATE_MOONSILVER_ORE.get().defaultBlockState(),
                dev.dalnoren.gear.ModGear.HELLSTEEL_ORE.get().defaultBlockState(),
                dev.dalnoren.gear.ModGear.WRAITHGLASS_ORE.get().defaultBlockState(),
                dev.dalnoren.gear.ModGear.THUNDERGLASS_BLOCK.get().defaultBlockState(),
                dev.dalnoren.gear.ModGear.RITUAL_WORKBENCH.get().defaultBlockState(),
                dev.dalnoren.gear.ModGear.BELIEVER_SHRINE.get().defaultBlockState(),
                dev.dalnoren.unique.ModUnique.SLATE_ALTAR.get().defaultBlockState()
                        .setValue(dev.dalnoren.unique.SlateAltarBlock.FILLED, true),
                dev.dalnoren.unique.ModUnique.SLATE_ALTAR.get().defaultBlockState()
                        .setValue(dev.dalnoren.unique.SlateAltarBlock.FILLED, false),
                dev.dalnoren.gear.ModGear.RELIC_BRONZE_DEPOSIT.get().defaultBlockState(),
                dev.dalnoren.gear.ModGear.STARMETAL_ORE.get().defaultBlockState(),
                dev.dalnoren.gear.ModGear.VOIDGLASS_ORE.get().defaultBlockState(),
                dev.dalnoren.gear.ModGear.FOG_CONDENSER.get().defaultBlockState(),
                dev.dalnoren.gear.ModGear.BELIEVER_SHRINE.get().defaultBlockState()
                        .setValue(dev.dalnoren.gear.BelieverShrineBlock.TIER, 2),
                dev.dalnoren.gear.ModGear.BELIEVER_SHRINE.get().defaultBlockState()
                        .setValue(dev.dalnoren.gear.BelieverShrineBlock.TIER, 3));
        // Fifteen states two blocks apart at x -1, 1, ... 27 on the z = 0 line; the altar appears
        // filled and empty, and the shrine appears at its default tier, at tier 2 and at tier 3.
        for (int i = 0; i < row.size(); i++) set(level, o.offset(i * 2 - 1, 0, 0), row.get(i));
        // Nodes, marker base 2: soil set into the floor, node on top, two ripeness levels per type.
        Object[][] nodes = {
            {dev.dalnoren.gear.ModGear.NIGHTBLOOM.get(), Blocks.GRASS_BLOCK},
            {dev.dalnoren.gear.ModGear.ASHBLOOM_NODE.get(), Blocks.SOUL_SOIL},
            {dev.dalnoren.gear.ModGear.SOULWAX_NODE.get(), Blocks.CALCITE},
            {dev.dalnoren.gear.ModGear.SALT_DEPOSIT.get(), Blocks.SAND},
            {dev.dalnoren.gear.ModGear.TIDEPEARL_CLAM.get(), Blocks.SAND},
            {dev.dalnoren.gear.ModGear.DUST_OF_AGES_NODE.get(), Blocks.SOUL_SOIL},
            {dev.dalnoren.gear.ModGear.DEW_POOL.get(), Blocks.SMOOTH_QUARTZ},
            {dev.dalnoren.gear.ModGear.ORIGIN_DRIFT.get(), Blocks.OBSIDIAN}};
        // Eight node types, each on x = 2i and 2i + 1 at z = 2, covering x 0 to 15: the first of
        // each pair is at AGE 0 and the second at AGE 3, and each has its soil replacing the floor
        // block beneath it.
        for (int i = 0; i < nodes.length; i++) {
            net.minecraft.world.level.block.Block node = (net.minecraft.world.level.block.Block) nodes[i][0];
            for (int ripe = 0; ripe < 2; ripe++) {
                BlockPos p = o.offset(i * 2 + ripe, 0, 2);
                set(level, p.below(), ((net.minecraft.world.level.block.Block) nodes[i][1]).defaultBlockState());
                set(level, p, node.defaultBlockState().setValue(dev.dalnoren.gear.HarvestNodeBlock.AGE, ripe == 1 ? 3 : 0));
            }
        }
        // Armor stands: one per tier (z marker 10), then regalia, then revolver + scepter.
        int k = 0;
        // One stand per GearTier value, three blocks apart starting at x = 2; odd k holds the
        // tier's heavy weapon and even k its blade, with the focus in the off hand.
        for (dev.dalnoren.gear.GearTier tier : dev.dalnoren.gear.GearTier.values()) {
            stand(level, o.offset(2 + k * 3, 0, 10),
                    java.util.List.of(dev.dalnoren.gear.ModGear.ARMOR.get(tier).get(net.minecraft.world.item.ArmorItem.Type.HELMET).get(),
                            dev.dalnoren.gear.ModGear.ARMOR.get(tier).get(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE).get(),
                            dev.dalnoren.gear.ModGear.ARMOR.get(tier).get(net.minecraft.world.item.ArmorItem.Type.LEGGINGS).get(),
                            dev.dalnoren.gear.ModGear.ARMOR.get(tier).get(net.minecraft.world.item.ArmorItem.Type.BOOTS).get()),
                    dev.dalnoren.gear.ModGear.WEAPONS.get(tier).get(k % 2 == 1 ? dev.dalnoren.gear.WeaponClass.HEAVY : dev.dalnoren.gear.WeaponClass.BLADE).get(),
                    dev.dalnoren.gear.ModGear.WEAPONS.get(tier).get(dev.dalnoren.gear.WeaponClass.FOCUS).get());
            k++;
        }
        // Regalia set on one stand.
        stand(level, o.offset(29, 0, 10),
                java.util.List.of(dev.dalnoren.gear.Regalia.ITEMS.get("drowned_tricorne").get(),
                        dev.dalnoren.gear.Regalia.ITEMS.get("gray_fog_mantle").get(),
                        dev.dalnoren.gear.Regalia.ITEMS.get("heartwood_greaves").get(),
                        dev.dalnoren.gear.Regalia.ITEMS.get("quicksilver_treads").get()),
                dev.dalnoren.gear.Regalia.ITEMS.get("calamity_flamberge").get(),
                dev.dalnoren.gear.Regalia.ITEMS.get("vigil_lantern").get());
        // The last two stands hold one helmet-slot item or none; the empty list leaves every armor
        // slot bare.
        stand(level, o.offset(32, 0, 10),
                java.util.List.of(dev.dalnoren.gear.Regalia.ITEMS.get("archivists_spectacles").get()),
                dev.dalnoren.gear.Regalia.ITEMS.get("verdict_gavel").get(),
                dev.dalnoren.gear.Regalia.ITEMS.get("pactbreaker").get());
        stand(level, o.offset(35, 0, 10), java.util.List.of(),
                dev.dalnoren.gear.ModGear.REVOLVER.get(),
                dev.dalnoren.unique.ModUnique.SCEPTER_OF_ORDER.get());
    }

    /**
     * Spawns an armor stand centred on pos, facing yaw 0, with the given gear; a null from create
     * returns without spawning. Each armor entry goes to the slot its ArmorItem reports, so list
     * order does not matter, and entries that are not ArmorItem are left off.
     */
    private static void stand(ServerLevel level, BlockPos pos, java.util.List<Item> armor, Item main, Item off) {
        net.minecraft.world.entity.decoration.ArmorStand stand =
                net.minecraft.world.entity.EntityType.ARMOR_STAND.create(level);
        if (stand == null) return;
        stand.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        stand.setYBodyRot(0);
        stand.setYHeadRot(0);
        net.minecraft.world.entity.EquipmentSlot[] slots = {net.minecraft.world.entity.EquipmentSlot.HEAD,
                net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.LEGS,
                net.minecraft.world.entity.EquipmentSlot.FEET};
        for (Item a : armor) {
            if (a instanceof net.minecraft.world.item.ArmorItem ai) {
                stand.setItemSlot(ai.getEquipmentSlot(), new ItemStack(a));
            }
        }
        stand.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(main));
        stand.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, new ItemStack(off));
        // Show arms and hide the base plate via the saved-data round trip.
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        // The stand's current data is written first, so reading the tag back keeps the equipment
        // set above and changes only the two flags.
        stand.addAdditionalSaveData(tag);
        tag.putBoolean("ShowArms", true);
        tag.putBoolean("NoBasePlate", true);
        stand.readAdditionalSaveData(tag);
        // Added after the flags are set, so the stand spawns already showing arms and without its
        // base plate.
        level.addFreshEntity(stand);
        unused(slots);
    }

    private static void unused(Object o) {}
}
