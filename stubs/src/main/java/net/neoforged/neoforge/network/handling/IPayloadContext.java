package net.neoforged.neoforge.network.handling;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** What a payload handler learns about the packet it is handling. */
public interface IPayloadContext {
    /** The sender on the server side, the local player on the client side. */
    Player player();

    /** Runs the task on the main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
