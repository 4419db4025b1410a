package net.minecraft.commands.arguments;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));
    private static final SimpleCommandExceptionType ERROR_OPTIONS_UNSUPPORTED =
            new SimpleCommandExceptionType(new LiteralMessage("Selector options are not supported here"));
    private static final SimpleCommandExceptionType ERROR_INVALID_NAME =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead() || "sparae".indexOf(reader.peek()) < 0) {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            }
            selector = new EntitySelector(reader.read(), null);
            // Bracketed selector options are refused here, whereas the game parses them, e.g.
            // @p[distance=..5].
            if (reader.canRead() && reader.peek() == '[') throw ERROR_OPTIONS_UNSUPPORTED.createWithContext(reader);
        } else {
            String name = reader.readUnquotedString();
            // A name over 16 characters fails, so a 36-character UUID is refused here, while the
            // game accepts a UUID in place of a name.
            if (name.isEmpty() || name.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME.createWithContext(reader);
            }
            selector = new EntitySelector('n', name);
        }
        if (single && selector.includesMultiple()) {
            reader.setCursor(start);
            throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader);
        }
        return selector;
    }
}
