/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.server.level;

import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ClientInformation clientInformation;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    @Nullable private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    /** Set through reflection by the mod's tests (ObfuscationReflectionHelper). */
    private int spawnInvulnerableTime;
    @Nullable private Component tabListDisplayName;
    private final java.util.Set<net.minecraft.resources.ResourceLocation> knownRecipes = new java.util.HashSet<>();
    /** The boss bars this player is on, as his client keeps them to draw at the top of the screen (the console's hud). */
    public final java.util.Set<ServerBossEvent> bossBars = new java.util.LinkedHashSet<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.clientInformation = info;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void setServerLevel(ServerLevel level) {
        setLevel(level);
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public PlayerAdvancements getAdvancements() {
        return server.getPlayerList().getPlayerAdvancements(this);
    }

    // ---------------------------------------------------------------- game mode

    public boolean setGameMode(GameType mode) {
        var event = new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangeGameModeEvent(this, gameMode.getGameModeForPlayer(), mode);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        mode = event.getNewGameMode();
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        var abilities = getAbilities();
        abilities.instabuild = mode == GameType.CREATIVE;
        abilities.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.flying = mode == GameType.SPECTATOR || (abilities.flying && abilities.mayfly);
        abilities.mayBuild = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        onUpdateAbilities();
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean hasPermissions(int level) {
        return server != null && server.getProfilePermissions(getGameProfile()) >= level;
    }

    // ---------------------------------------------------------------- movement between levels

    /** Within the level a move; to another level a dimension change. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            changeDimension(new DimensionTransition(level, new net.minecraft.world.phys.Vec3(x, y, z),
                    net.minecraft.world.phys.Vec3.ZERO, yRot, xRot, DimensionTransition.DO_NOTHING));
            return;
        }
        moveTo(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        teleportTo(serverLevel(), x, y, z, getYRot(), getXRot());
    }

    @Override
    @Nullable
    /**
     * EntityTravelToDimensionEvent (cancelling stops the trip), then the player leaves its level's entities and
     * joins the new level's (EntityJoinLevelEvent) at the place, then PlayerChangedDimensionEvent.
     */
    public Entity changeDimension(DimensionTransition transition) {
        if (isRemoved()) return null;
        ServerLevel from = serverLevel();
        ServerLevel to = transition.newLevel();
        if (to != from && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, to.dimension())).isCanceled()) {
            return null;
        }
        if (to != from) {
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            setServerLevel(to);
            // The chunks around the arrival load (generated the first time), as the chunk map loads them for a player.
            int cx = net.minecraft.util.Mth.floor(transition.pos().x) >> 4;
            int cz = net.minecraft.util.Mth.floor(transition.pos().z) >> 4;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) to.getChunk(cx + dx, cz + dz);
        }
        moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        setYHeadRot(transition.yRot());
        setDeltaMovement(transition.speed());
        resetFallDistance();
        if (to != from) {
            to.addDuringTeleport(this);
            transition.postDimensionTransition().onTransition(this);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), to.dimension()));
        } else {
            transition.postDimensionTransition().onTransition(this);
        }
        return this;
    }

    // ---------------------------------------------------------------- respawn

    @Nullable
    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }

    public boolean isRespawnForced() {
        return respawnForced;
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced,
            boolean sendMessage) {
        if (pos == null) {
            this.respawnDimension = Level.OVERWORLD;
            this.respawnPosition = null;
            this.respawnAngle = 0.0F;
            this.respawnForced = false;
            return;
        }
        this.respawnDimension = dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }

    /** Copies what survives a respawn from the old player: everything when keepEverything, else abilities only. */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        getAbilities().loadSaveData(abilitiesTag(old));
        setGameMode(old.gameMode.getGameModeForPlayer());
        // The keepInventory game rule is not consulted, so without keepEverything the inventory,
        // health and food always start fresh, unlike the game, which keeps inventory and
        // experience under that rule.
        if (keepEverything) {
            for (int i = 0; i < old.getInventory().getContainerSize(); i++) {
                getInventory().setItem(i, old.getInventory().getItem(i));
            }
            setHealth(old.getHealth());
            CompoundTag food = new CompoundTag();
            old.getFoodData().addAdditionalSaveData(food);
            getFoodData().readAdditionalSaveData(food);
        }
        setLastDeathLocation(old.getLastDeathLocation());
        getPersistentData().merge(old.getPersistentData());
        copyAttachmentsFrom(old, !keepEverything);
        setRespawnPosition(old.getRespawnDimension(), old.getRespawnPosition(), old.getRespawnAngle(), old.isRespawnForced(),
                false);
    }

    private static CompoundTag abilitiesTag(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        player.getAbilities().addSaveData(tag);
        return tag;
    }

    public int awardRecipes(java.util.Collection<net.minecraft.world.item.crafting.RecipeHolder<?>> recipes) {
        int added = 0;
        for (var r : recipes) if (knownRecipes.add(r.id())) added++;
        return added;
    }

    // ---------------------------------------------------------------- menus / names

    /**
     * The integrated client opens the screen registered for the menu's type on the same menu, as the
     * open-screen packet would make it do.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public java.util.OptionalInt openMenu(@Nullable MenuProvider provider) {
        java.util.OptionalInt id = super.openMenu(provider);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (id.isPresent() && mc.player != null && mc.player.getUUID().equals(getUUID()) && containerMenu.getType() != null) {
            net.minecraft.client.gui.screens.MenuScreens.create((net.minecraft.world.inventory.MenuType) containerMenu.getType(), mc,
                    containerMenu, mc.player.getInventory(), provider.getDisplayName());
        }
        return id;
    }

    @Override
    public void closeContainer() {
        doCloseContainer();
    }

    /** The open menu hands back what it holds (the cursor's stack, a crafting grid) before the inventory menu takes over. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    /**
     * The position is dropped here, whereas NeoForge writes it into the menu's extra data for the
     * client.
     */
    public java.util.OptionalInt openMenu(MenuProvider provider, BlockPos pos) {
        return openMenu(provider);
    }

    public java.util.OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        // extraData is never called here, while NeoForge runs it to write the menu's extra data
        // for the client.
        return openMenu(provider);
    }

    /** The tab-list name is the TabListNameFormat event's answer (null: the plain name). */
    public void refreshTabListName() {
        var event = new net.neoforged.neoforge.event.entity.player.PlayerEvent.TabListNameFormat(this);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        // The new name is only stored, whereas the game also sends it to every player's tab list.
        tabListDisplayName = event.getDisplayName();
    }

    @Nullable
    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    /** Chat and action-bar text sent to this player shows on the console, where the player's screen would show it. */
    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }
}
