package net.minecraft.server;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** The criteria a player has been awarded, by advancement. */
public class PlayerAdvancements {
    private final Map<ResourceLocation, Set<String>> progress = new HashMap<>();
    private ServerPlayer player;

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    /** When the last criterion is met, an advancement with a title is told to everyone, as the host's chat line. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        Set<String> done = progress.computeIfAbsent(advancement.id(), k -> new HashSet<>());
        if (!done.add(criterion)) return false;
        if (done.containsAll(advancement.criteria()) && advancement.title() != null) {
            player.server.getPlayerList().broadcastSystemMessage(Component.translatableWithFallback("chat.type.advancement.task",
                    "%s has made the advancement %s", player.getDisplayName(), ComponentUtils.wrapInSquareBrackets(advancement.title())), false);
        }
        return true;
    }
}
