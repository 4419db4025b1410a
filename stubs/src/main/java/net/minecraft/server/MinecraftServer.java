package net.minecraft.server;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec3;

/**
 * The server: its levels by dimension, its players, its command tree. Tasks handed to execute/submit run at once
 * on the calling thread, as this stand-in has a single server thread.
 */
public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private Commands commands;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final Path serverDirectory;
    protected RegistryAccess registryAccess;
    protected RecipeManager recipeManager;
    protected StructureTemplateManager structureManager;
    protected boolean dedicated;
    private int spawnProtectionRadius = 16;
    private boolean pvp = true;
    private boolean running = true;
    private int tickCount;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    /** One server tick: ServerTickEvent.Pre, every level's tick (entities and players in it), ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Pre(this));
        for (ServerLevel level : new java.util.ArrayList<>(levels.values())) level.tick(hasTimeLeft);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Post(this));
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    /** Adds a level under its dimension (done by whoever starts the server). */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The command tree is built on first use, so the mod's command listeners are registered by then. */
    public Commands getCommands() {
        if (commands == null) commands = new Commands(new CommandBuildContext() {
        });
        return commands;
    }

    /** The console's source: operator level 4, at the overworld spawn, with no entity. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        Vec3 pos = overworld == null ? Vec3.ZERO : Vec3.atLowerCornerOf(overworld.getSharedSpawnPos());
        return new CommandSourceStack(pos, overworld, 4, "Server", this, null);
    }

    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isPvpAllowed() {
        return pvp;
    }

    public void setPvpAllowed(boolean pvp) {
        this.pvp = pvp;
    }

    public int getSpawnProtectionRadius() {
        return spawnProtectionRadius;
    }

    /** Only a dedicated server guards its spawn: a square of the radius around the overworld spawn, operators exempt. */
    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        if (!dedicated || level.dimension() != Level.OVERWORLD || spawnProtectionRadius <= 0 || player.hasPermissions(2)) return false;
        BlockPos spawn = level.getSharedSpawnPos();
        return Math.max(Math.abs(pos.getX() - spawn.getX()), Math.abs(pos.getZ() - spawn.getZ())) <= spawnProtectionRadius;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean waitForShutdown) {
        running = false;
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, this);
    }
}
