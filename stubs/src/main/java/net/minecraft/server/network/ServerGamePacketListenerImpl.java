package net.minecraft.server.network;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

/** A player's end of the connection; creating one attaches it to the player. */
public class ServerGamePacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /** The player command packet's press or release of the sneak key: the player crouches while it is held. */
    public void handleShiftKey(boolean down) {
        player.setShiftKeyDown(down);
    }

    /** The player action packet's swap with the offhand: the stacks in the two hands change places. */
    public void handleSwapHands() {
        if (player.isSpectator()) return;
        ItemStack offhand = player.getItemInHand(InteractionHand.OFF_HAND);
        player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
        player.setItemInHand(InteractionHand.MAIN_HAND, offhand);
        player.stopUsingItem();
    }

    /** The container click packet: the click runs through the open menu, if it is still the one the client clicked. */
    public void handleContainerClick(int containerId, int slot, int button, ClickType type) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId || !menu.stillValid(player)) return;
        menu.clicked(slot, button, type, player);
        menu.broadcastChanges();
    }

    /** The container close packet: the player's open menu closes. */
    public void handleContainerClose() {
        player.doCloseContainer();
    }

    /** Client and server share one set of payload registrations here, so a live connection carries every channel. */
    public boolean hasChannel(CustomPacketPayload payload) {
        return connection.isConnected();
    }
}
