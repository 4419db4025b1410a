/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer;
    public final ParticleEngine particleEngine = new ParticleEngine();
    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen screen;
    /** Id of the last world asked for through createWorldOpenFlows().createFreshLevel. */
    @Nullable
    public String lastCreatedLevelId;

    private final Window window = new Window(854, 480, 2.0);
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ResourceManager resourceManager = ResourceManager.CLASSPATH;
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();
    private final TextureManager textureManager = new TextureManager();
    @Nullable
    private IntegratedServer singleplayerServer;
    private boolean running = true;
    private boolean pause;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        gameDirectory.mkdirs();
        this.gameRenderer = new GameRenderer(this);
        this.entityRenderDispatcher = new EntityRenderDispatcher(font, blockRenderer, resourceManager);
        this.entityRenderDispatcher.prepare(gameRenderer.getMainCamera());
    }

    /** The running client; made on first use, with run/ under the working directory as its game directory. */
    public static Minecraft getInstance() {
        // The host's getInstance only returns the instance set by its constructor and never
        // creates one.
        if (instance == null) new Minecraft(new File("run"));
        return instance;
    }

    /** Closes the open screen and opens the new one, sized to the window, running its init(). */
    public void setScreen(@Nullable Screen next) {
        // A null screen stays null here and held keys stay down. The host opens the title or death
        // screen in place of null and releases every key mapping when a screen opens.
        if (screen != null && screen != next) screen.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        updatePause();
    }

    private void updatePause() {
        // This ignores whether the world is opened to LAN, which in the host keeps the game
        // running behind a pause screen.
        pause = singleplayerServer != null && screen != null && screen.isPauseScreen();
        timer.updatePauseState(pause);
    }

    /**
     * One client tick: ClientTickEvent.Pre, the sneak key's state, the open screen's tick, the hotbar and swap-hands
     * keys while no screen is open (a click selects that slot, or sends the swap), the particles while the game runs,
     * then ClientTickEvent.Post.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        updatePause();
        if (player != null) sendShiftKey();
        if (screen != null) screen.tick();
        else if (player != null) handleKeybinds();
        if (!pause) particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void handleKeybinds() {
        // A hotbar click selects the slot even for a spectator here; the host hands it to the
        // spectator menu instead.
        for (int i = 0; i < options.keyHotbarSlots.length; i++) {
            while (options.keyHotbarSlots[i].consumeClick()) player.getInventory().selected = i;
        }
        while (options.keySwapOffhand.consumeClick()) {
            if (!player.isSpectator()) player.connection.server.handleSwapHands();
        }
    }

    /** The player crouches while the sneak key is held; a change reaches the server as the player command packet. */
    private void sendShiftKey() {
        boolean down = options.keyShift.isDown();
        player.input.shiftKeyDown = down;
        if (down == player.isShiftKeyDown()) return;
        player.setShiftKeyDown(down);
        player.connection.server.handleShiftKey(down);
    }

    public boolean isPaused() { return pause; }

    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    public Window getWindow() { return window; }

    public DeltaTracker getTimer() { return timer; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public SoundManager getSoundManager() { return soundManager; }

    public SkinManager getSkinManager() { return skinManager; }

    public TextureManager getTextureManager() { return textureManager; }

    @Nullable
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public void setSingleplayerServer(@Nullable IntegratedServer server) {
        this.singleplayerServer = server;
        updatePause();
    }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    public boolean isLocalServer() { return singleplayerServer != null; }

    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }
}
