/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import org.jetbrains.annotations.Nullable;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    @Nullable
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final List<Ticket<?>> tickets = new ArrayList<>();

    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T key) {
    }

    public ServerChunkCache(ServerLevel level, @Nullable ChunkGenerator generator, long seed) {
        this.level = level;
        this.generator = generator;
        this.randomState = new RandomState(seed);
        this.chunkMap = new ChunkMap(level);
    }

    @Nullable
    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    @Nullable
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) {
        return level.getChunk(x, z, status, require);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key) {
        // This stub only records the ticket, unlike the game, where a ticket keeps the nearby
        // chunks loaded.
        tickets.add(new Ticket<>(type, pos, distance, key));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.remove(new Ticket<>(type, pos, distance, key));
    }

    public List<Ticket<?>> tickets() {
        return tickets;
    }

    public boolean hasChunk(int x, int z) {
        // Every chunk counts as loaded in this stub, unlike the game, which answers true only for
        // a chunk it has loaded.
        return true;
    }
}
