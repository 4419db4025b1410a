/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity.ai.gossip;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds only gossip values and the weighted sum; the host's container also decays gossip over time
 * and passes it between villagers, which this stub does not do.
 */
public class GossipContainer {
    private final Map<UUID, EnumMap<GossipType, Integer>> gossips = new HashMap<>();

    public void add(UUID target, GossipType type, int amount) {
        EnumMap<GossipType, Integer> m = gossips.computeIfAbsent(target, k -> new EnumMap<>(GossipType.class));
        int v = Math.max(0, Math.min(type.max, m.getOrDefault(type, 0) + amount));
        if (v == 0) m.remove(type);
        else m.put(type, v);
    }

    public int getReputation(UUID target, java.util.function.Predicate<GossipType> filter) {
        EnumMap<GossipType, Integer> m = gossips.get(target);
        if (m == null) return 0;
        int total = 0;
        for (var e : m.entrySet()) if (filter.test(e.getKey())) total += e.getValue() * e.getKey().weight;
        return total;
    }
}
