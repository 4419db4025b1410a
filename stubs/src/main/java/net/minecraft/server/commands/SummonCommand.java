/*
 * Builds an entity from its type id and optional data, moves it to a position and adds it to the
 * source's level.
 */
package net.minecraft.server.commands;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/** {@code /summon <entity> [x y z] [{data}]}. */
public final class SummonCommand {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_ENTITY =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown entity type '" + id + "'"));
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity"));

    private SummonCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ResourceLocationArgument.id())
                        .executes(c -> spawn(c.getSource(), ResourceLocationArgument.getId(c, "entity"), c.getSource().getPosition(), null))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(c -> spawn(c.getSource(), ResourceLocationArgument.getId(c, "entity"), Vec3Argument.getVec3(c, "pos"), null))
                                .then(Commands.argument("nbt", CompoundTagArgument.compoundTag())
                                        .executes(c -> spawn(c.getSource(), ResourceLocationArgument.getId(c, "entity"),
                                                Vec3Argument.getVec3(c, "pos"), CompoundTagArgument.getCompoundTag(c, "nbt")))))));
    }

    /** The entity loads the data as a saved one would; a mob summoned without data finishes its spawn as a new one does. */
    private static int spawn(CommandSourceStack source, ResourceLocation id, Vec3 pos, CompoundTag nbt) throws CommandSyntaxException {
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id) || !BuiltInRegistries.ENTITY_TYPE.get(id).canSummon()) {
            throw ERROR_UNKNOWN_ENTITY.create(id);
        }
        CompoundTag tag = nbt == null ? new CompoundTag() : nbt.copy();
        tag.putString("id", id.toString());
        ServerLevel level = source.getLevel();
        // This stub builds only this one entity from the tag, unlike the game's /summon, which
        // loads it together with its passengers and first rejects positions outside the world's
        // spawnable bounds.
        Entity entity = EntityType.create(tag, level).orElseThrow(ERROR_FAILED::create);
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (nbt == null && entity instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), MobSpawnType.COMMAND, null);
        }
        if (!level.addFreshEntity(entity)) throw ERROR_FAILED.create();
        source.sendSuccess(() -> Component.literal("Summoned new ").append(entity.getDisplayName()), true);
        return 1;
    }
}
