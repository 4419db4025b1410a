package net.minecraft.commands.arguments.selector;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/** A parsed selector: '@s', '@p', '@r', '@a', '@e' or a player name. */
public class EntitySelector {
    private final char kind;
    private final String playerName;

    public EntitySelector(char kind, String playerName) {
        this.kind = kind;
        this.playerName = playerName;
    }

    public boolean includesMultiple() {
        return playerName == null && (kind == 'a' || kind == 'e');
    }

    /**
     * No permission check is made. In Minecraft, a selector other than a plain player name needs
     * permission to use selectors and throws without it.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> out = new ArrayList<>();
        if (playerName != null) {
            for (ServerPlayer p : all) {
                if (p.getGameProfile().getName().equalsIgnoreCase(playerName)) out.add(p);
            }
            return out;
        }
        switch (kind) {
            case 's' -> {
                if (source.getEntity() instanceof ServerPlayer p) out.add(p);
            }
            case 'a', 'e' -> out.addAll(all);
            case 'p' -> all.stream()
                    .filter(p -> p.serverLevel() == source.getLevel())
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                    .ifPresent(out::add);
            case 'r' -> {
                if (!all.isEmpty()) out.add(all.get(ThreadLocalRandom.current().nextInt(all.size())));
            }
            default -> {
            }
        }
        return out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.get(0);
    }
}
