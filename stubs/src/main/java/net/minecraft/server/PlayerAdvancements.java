package net.minecraft.server;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

/** The criteria a player has been awarded, by advancement. */
public class PlayerAdvancements {
    private final Map<ResourceLocation, Set<String>> progress = new HashMap<>();

    public boolean award(AdvancementHolder advancement, String criterion) {
        return progress.computeIfAbsent(advancement.id(), k -> new HashSet<>()).add(criterion);
    }
}
