package net.minecraft.commands.arguments.coordinates;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Three coordinates, each a number or {@code ~[offset]} from the command source's position. */
public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    private static final SimpleCommandExceptionType ERROR_NOT_COMPLETE =
            new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource().getPosition());
    }

    /** The block holding the position, as BlockPosArgument gives it. */
    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return BlockPos.containing(getVec3(context, name));
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] value = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw ERROR_NOT_COMPLETE.createWithContext(reader);
                reader.skip();
            }
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) reader.skip();
            // Whole numbers are kept as typed. Minecraft's vec3() moves an absolute whole x or z
            // to the block centre, so 5 gives 5.5 there. Local '^' coordinates fail here at
            // readDouble, while Minecraft reads them.
            if (!relative[i] || reader.canRead() && reader.peek() != ' ') value[i] = reader.readDouble();
        }
        return new Coordinates(value, relative);
    }

    public record Coordinates(double[] value, boolean[] relative) {
        Vec3 resolve(Vec3 origin) {
            return new Vec3(value[0] + (relative[0] ? origin.x : 0), value[1] + (relative[1] ? origin.y : 0),
                    value[2] + (relative[2] ? origin.z : 0));
        }
    }
}
