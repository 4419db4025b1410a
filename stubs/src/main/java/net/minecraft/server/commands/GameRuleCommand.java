package net.minecraft.server.commands;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

/** {@code /gamerule <rule> [value]}: one literal per rule, its value typed as the rule is. */
public final class GameRuleCommand {
    private GameRuleCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule").requires(s -> s.hasPermission(2));
        GameRules defaults = new GameRules();
        for (GameRules.Key<?> key : GameRules.keys()) {
            root.then(Commands.literal(key.getId()).executes(c -> answer(c, key, "is currently"))
                    .then(Commands.argument("value", defaults.getRule(key).argument()).executes(c -> {
                        c.getSource().getLevel().getGameRules().getRule(key).setFromArgument(c, "value");
                        return answer(c, key, "is now");
                    })));
        }
        dispatcher.register(root);
    }

    private static int answer(CommandContext<CommandSourceStack> context, GameRules.Key<?> key, String verb) {
        String value = context.getSource().getLevel().getGameRules().getRule(key).serialize();
        context.getSource().sendSuccess(() -> Component.literal("Gamerule " + key + " " + verb + " set to: " + value), true);
        return 1;
    }
}
