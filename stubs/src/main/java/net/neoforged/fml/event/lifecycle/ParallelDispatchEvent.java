package net.neoforged.fml.event.lifecycle;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<CompletableFuture<Void>> enqueued = new ArrayList<>();

    /** Runs the work on the calling (main) thread; the loader reads its outcome from enqueuedWork(). */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = CompletableFuture.runAsync(work, Runnable::run);
        enqueued.add(future);
        return future;
    }

    public List<CompletableFuture<Void>> enqueuedWork() {
        return enqueued;
    }
}
