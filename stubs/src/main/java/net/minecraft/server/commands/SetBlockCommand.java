/*
 * Registers /setblock, which places a block state at a position and reports it.
 */
package net.minecraft.server.commands;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

/** {@code /setblock <x> <y> <z> <block>[{data}]}. */
public final class SetBlockCommand {
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Could not set the block"));

    private SetBlockCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
                .then(Commands.argument("pos", Vec3Argument.vec3())
                        .then(Commands.argument("block", BlockStateArgument.block()).executes(SetBlockCommand::setBlock))));
    }

    private static int setBlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // This stub reads the coordinates as a point and takes no mode, unlike the game's
        // /setblock, which takes a block position plus an optional destroy, keep or replace mode.
        BlockPos pos = Vec3Argument.getBlockPos(context, "pos");
        if (!BlockStateArgument.getBlock(context, "block").place(context.getSource().getLevel(), pos, Block.UPDATE_ALL)) {
            throw ERROR_FAILED.create();
        }
        context.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.toShortString()), true);
        return 1;
    }
}
