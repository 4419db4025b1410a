/*
 * Registers the /lotm command tree on a Brigadier dispatcher and holds one handler per branch.
 * register builds the tree once. Each executes callback reads its arguments from the
 * CommandContext and resolves ids through the pathway, ingredient, artifact, creature and ability
 * registries. It then calls into BeyonderManager, GuildManager, Domains, the structure finder or
 * the VFX code. Multi-target edits go through forEach, which runs a PlayerAction on each selected
 * player and reports how many it changed. Handlers return a count, or 1 on success and 0 after
 * sending a failure, while an unknown pathway, ingredient, artifact or creature id throws a
 * command syntax exception.
 */
package dev.dalnoren.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.beyonder.Guild;
import dev.dalnoren.beyonder.GuildManager;
import dev.dalnoren.block.RitualCauldronBlockEntity;
import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.data.IngredientInfo;
import dev.dalnoren.data.IngredientRef;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Sequence;
import dev.dalnoren.data.Supplements;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.item.BeyonderPotionItem;
import dev.dalnoren.item.CharacteristicItem;
import dev.dalnoren.item.InvocationItem;
import dev.dalnoren.item.MysticalIngredientItem;
import dev.dalnoren.item.PotionFormulaItem;
import dev.dalnoren.item.SealedArtifactItem;
import dev.dalnoren.registry.ModBlocks;
import dev.dalnoren.registry.ModCreatures;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.registry.ModItems;
import dev.dalnoren.world.DimensionTravel;
import dev.dalnoren.world.Domains;
import dev.dalnoren.world.LotmDimensions;
import dev.dalnoren.world.structure.StructureDefs;
import dev.dalnoren.world.structure.StructureFinder;
import dev.dalnoren.world.structure.StructureState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;

/**
 * The {@code /lotm} command tree. Most suggestions come straight from the loaded registries;
 * only a few fixed words are listed here.
 */
public final class LotmCommand {

    /**
     * Each of these four error types becomes a CommandSyntaxException through create(). Handlers
     * throw it when a typed id is absent from its registry or catalogue, so Brigadier shows the
     * translated error and the command stops there.
     */
    private static final SimpleCommandExceptionType UNKNOWN_PATHWAY =
            new SimpleCommandExceptionType(Component.translatable("command.lotm.unknown_pathway"));
    private static final SimpleCommandExceptionType UNKNOWN_INGREDIENT =
            new SimpleCommandExceptionType(Component.translatable("command.lotm.unknown_ingredient"));
    private static final SimpleCommandExceptionType UNKNOWN_ARTIFACT =
            new SimpleCommandExceptionType(Component.translatable("command.lotm.unknown_artifact"));
    private static final SimpleCommandExceptionType UNKNOWN_CREATURE =
            new SimpleCommandExceptionType(Component.translatable("command.lotm.unknown_creature"));

    /**
     * Suggestion providers read the catalogues each time completions are requested, so they list
     * whatever is loaded at that moment. They only suggest; the handlers check the typed id again
     * themselves.
     */
    private static final SuggestionProvider<CommandSourceStack> ARTIFACTS =
            (c, builder) -> SharedSuggestionProvider.suggest(ArtifactCatalog.ids(), builder);
    private static final SuggestionProvider<CommandSourceStack> CREATURES =
            (c, builder) -> SharedSuggestionProvider.suggest(CreatureCatalog.ids(), builder);

    /**
     * Pathway completions come from PathwayRegistry.ids(); every pathway argument is later
     * resolved through the pathway helper, which rejects ids the registry does not know.
     */
    private static final SuggestionProvider<CommandSourceStack> PATHWAYS =
            (c, builder) -> SharedSuggestionProvider.suggest(PathwayRegistry.ids(), builder);
    /**
     * Ingredient completions are the ids of every IngredientInfo the pathway registry lists;
     * giveIngredient looks the typed id up again through PathwayRegistry.ingredient.
     */
    private static final SuggestionProvider<CommandSourceStack> INGREDIENTS =
            (c, builder) -> SharedSuggestionProvider.suggest(
                    PathwayRegistry.ingredients().stream().map(IngredientInfo::id), builder);
    /**
     * Group completions are the group ids plus the two reserved words all and clear, which
     * greatOldOne handles before it looks any group up.
     */
    private static final SuggestionProvider<CommandSourceStack> GROUPS =
            (c, builder) -> SharedSuggestionProvider.suggest(
                    Stream.concat(PathwayRegistry.groupNames().keySet().stream(), Stream.of("all", "clear")), builder);

    /**
     * Holds only static members and is never instantiated.
     */
    private LotmCommand() {
    }

    /**
     * Builds the whole tree in one call. The pathways branch and info for oneself carry no
     * requires, so any source may use them, while info naming another player and every admin
     * branch need permission level 2. visit and domain also admit a source that passes realmRuler.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d, CommandBuildContext ctx) {
        // Each then adds one child under the lotm literal. A requires predicate on a child hides
        // it from suggestions for sources that fail it and refuses them if typed, and it covers
        // everything beneath that child.
        d.register(Commands.literal("lotm")
                .then(Commands.literal("pathways").executes(LotmCommand::listPathways))
            .then(Commands.literal("info")
                        .executes(c -> info(c, c.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .requires(s -> s.hasPermission(2))
                                .executes(c -> info(c, EntityArgument.getPlayer(c, "player")))))
            .then(Commands.literal("set").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("pathway", StringArgumentType.word()).suggests(PATHWAYS)
                            .then(Commands.argument("sequence", IntegerArgumentType.integer(0, 9))
                                    .executes(LotmCommand::set)))))
                    .then(Commands.literal("reset").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                    .executes(c -> forEach(c, (sp, x) -> {
                        // reset hands the player to BeyonderManager.reset and counts every target,
                        // whether or not they were a Beyonder.
                        BeyonderManager.reset(sp);
                        return true;
                    }, "command.lotm.reset"))))
                    .then(Commands.literal("refill").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                    .executes(c -> forEach(c, (sp, x) -> {
                        // refill sets spirituality to the current maximum, sets loss of control to
                        // zero and empties the cooldown collection in place. markDirty follows
                        // because clearing the collection directly does not go through a setter.
                        // Every target counts.
                        BeyonderData data = BeyonderManager.get(sp);
                        data.setSpirituality(data.maxSpirituality());
                        data.setLossOfControl(0);
                        data.cooldowns().clear();
                        data.markDirty();
                        return true;
                    }, "command.lotm.refill"))))
            .then(Commands.literal("advance").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                    .executes(c -> shift(c, -1))
                    .then(Commands.argument("steps", IntegerArgumentType.integer(1, 9))
                            .executes(c -> shift(c, -IntegerArgumentType.getInteger(c, "steps"))))))
            .then(Commands.literal("demote").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                    .executes(c -> shift(c, 1))
                    .then(Commands.argument("steps", IntegerArgumentType.integer(1, 10))
                            .executes(c -> shift(c, IntegerArgumentType.getInteger(c, "steps"))))))
                .then(Commands.literal("switch").requires(s -> s.hasPermission(2))
                    .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("pathway", StringArgumentType.word()).suggests(PATHWAYS)
                    .executes(c -> {
                        // The pathway is resolved once, before the loop, so an unknown id throws
                        // before any target changes. Each Beyonder keeps its sequence number and
                        // moves onto the new pathway. Non-Beyonders are skipped and left out of
                        // the count.
                        Pathway p = pathway(c);
                        return forEach(c, (sp, x) -> {
                            BeyonderData data = BeyonderManager.get(sp);
                            if (!data.isBeyonder()) return false;
                            BeyonderManager.becomeSequence(sp, p, data.sequence(), true);
                            return true;
                        }, "command.lotm.switched");
                    }))))
            .then(Commands.literal("norisk").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(c -> {
                                // The flag is read once and picks both the per-player value and
                                // the message key, norisk_on or norisk_off.
                                boolean on = BoolArgumentType.getBool(c, "enabled");
                                return forEach(c, (sp, x) -> {
                                    BeyonderManager.setNoRisk(sp, on);
                                    return true;
                                }, on ? "command.lotm.norisk_on" : "command.lotm.norisk_off");
                            }))))
            .then(Commands.literal("cooldowns").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                    .executes(c -> forEach(c, (sp, x) -> {
                        // Only the cooldown step of refill; spirituality and loss of control stay
                        // as they are.
                        BeyonderData data = BeyonderManager.get(sp);
                        data.cooldowns().clear();
                        data.markDirty();
                        return true;
                    }, "command.lotm.cooldowns"))))
            .then(Commands.literal("primer").requires(s -> s.hasPermission(2))
                    .then(Commands.argument("targets", EntityArgument.players())
                            .executes(c -> forEach(c, (sp, x) -> {
                                // The primer flag is set even when the item ends up on the ground:
                                // if Inventory.add cannot take the whole stack, the rest is
                                // dropped at the player.
                                BeyonderManager.get(sp).setReceivedPrimer(true);
                                ItemStack primer = new ItemStack(ModItems.MYSTICISM_PRIMER.get());
                                if (!sp.getInventory().add(primer)) sp.drop(primer, false);
                                return true;
                            }, "command.lotm.primer"))))
            .then(Commands.literal("greatoldone").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("group", StringArgumentType.word()).suggests(GROUPS)
                            .executes(LotmCommand::greatOldOne))))
                .then(Commands.literal("finishbrew").requires(s -> s.hasPermission(2))
                    .executes(LotmCommand::finishBrew))
                .then(Commands.literal("vfx").requires(s -> s.hasPermission(2))
                    .then(Commands.argument("kind", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                new String[]{"ritual_start", "ritual_complete", "advance",
                                        "advance_ritual", "lost_control", "substitute"}, b))
                        .executes(LotmCommand::vfxPreview)))
                .then(Commands.literal("cast").requires(s -> s.hasPermission(2))
                    .then(Commands.argument("ability", StringArgumentType.greedyString()).suggests(ABILITY_IDS)
                        .executes(LotmCommand::castAny)))
                .then(Commands.literal("digest").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(c -> forEach(c, (sp, x) -> {
                                    // Without an amount, digestion goes up through addDigestion by
                                    // 1.0. With an amount, setDigestion stores that value from 0
                                    // to 1 outright, so an amount of 0.5 on a player at 0.8 lowers
                                    // them to 0.5.
                                    BeyonderManager.addDigestion(sp, 1.0f);
                                    return true;
                                }, "command.lotm.digest"))
                                .then(Commands.argument("amount", FloatArgumentType.floatArg(0f, 1f))
                                        .executes(c -> {
                                            float a = FloatArgumentType.getFloat(c, "amount");
                                            return forEach(c, (sp, x) -> {
                                                BeyonderManager.get(sp).setDigestion(a);
                                                return true;
                                            }, "command.lotm.digest");
                                        }))))
                .then(Commands.literal("lossofcontrol").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("amount", FloatArgumentType.floatArg(0f, 100f))
                                        .executes(c -> {
                                            // Sets loss of control on each target to exactly the
                                            // typed amount, which Brigadier limits to 0 to 100.
                                            float a = FloatArgumentType.getFloat(c, "amount");
                                            return forEach(c, (sp, x) -> {
                                                BeyonderManager.get(sp).setLossOfControl(a);
                                                return true;
                                            }, "command.lotm.loss_of_control");
                                        }))))
                .then(Commands.literal("uniqueness").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("grant")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .then(Commands.argument("pathway", StringArgumentType.word())
                                                .suggests(PATHWAYS)
                                                .executes(c -> uniqueness(c, true)))))
                        .then(Commands.literal("revoke")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .then(Commands.argument("pathway", StringArgumentType.word())
                                                .suggests(PATHWAYS)
                                                .executes(c -> uniqueness(c, false)))))
                        .then(Commands.literal("list")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(c -> {
                                            // list takes one player rather than a selector. It
                                            // returns the number of uniqueness ids held, so a
                                            // player with none yields 0 and the message shows a
                                            // dash.
                                            ServerPlayer sp = EntityArgument.getPlayer(c, "player");
                                            java.util.Set<String> held = BeyonderManager.get(sp).uniqueness();
                                            c.getSource().sendSuccess(() -> Component.translatable(
                                                    "command.lotm.uniqueness.list", sp.getDisplayName(),
                                                    held.isEmpty() ? "-" : String.join(", ", held)), false);
                                            return held.size();
                                        }))))
            .then(Commands.literal("give").requires(s -> s.hasPermission(2))
                        .then(giveSeq("potion", BeyonderPotionItem::create))
                        .then(giveSeq("formula", PotionFormulaItem::create))
                        .then(giveSeq("characteristic", CharacteristicItem::create))
                    .then(Commands.literal("invocation")
                            .then(Commands.argument("pathway", StringArgumentType.word()).suggests(PATHWAYS)
                                    .executes(c -> give(c, InvocationItem.create(pathway(c).id())))))
                    .then(Commands.literal("ingredient")
                            .then(Commands.argument("id", StringArgumentType.word()).suggests(INGREDIENTS)
                                    .executes(c -> giveIngredient(c, 1))
                                    .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                            .executes(c -> giveIngredient(c, IntegerArgumentType.getInteger(c, "count"))))))
                    .then(Commands.literal("artifact")
                            .then(Commands.argument("id", StringArgumentType.word()).suggests(ARTIFACTS)
                                    .executes(LotmCommand::giveArtifact)))
                    .then(Commands.literal("formulas")
                            .then(Commands.argument("pathway", StringArgumentType.word()).suggests(PATHWAYS)
                                    .executes(c -> {
                                        Pathway p = pathway(c);
                                        // Gives ten formulas of the pathway, ranks 9 down to 0.
                                        // Each one goes through give and sends its own message,
                                        // and the result is always 10.
                                        for (int r = 9; r >= 0; r--) give(c, PotionFormulaItem.create(p.id(), r));
                                        return 10;
                                    })))
                    .then(Commands.literal("starterkit")
                            .executes(c -> {
                                // The starter kit is a primer, a ritual cauldron, a campfire and a
                                // water bottle, each handed to the source player by its own give
                                // call.
                                give(c, new ItemStack(ModItems.MYSTICISM_PRIMER.get()));
                                give(c, new ItemStack(ModItems.RITUAL_CAULDRON.get()));
                                give(c, new ItemStack(Items.CAMPFIRE));
                                give(c, PotionContents.createItemStack(Items.POTION, Potions.WATER));
                                return 1;
                            }))
                    .then(Commands.literal("brewingkit")
                            .then(Commands.argument("pathway", StringArgumentType.word()).suggests(PATHWAYS)
                                    .then(Commands.argument("sequence", IntegerArgumentType.integer(0, 9))
                                            .executes(LotmCommand::brewingKit)))))
                .then(Commands.literal("visit").requires(s -> s.hasPermission(2) || realmRuler(s))
                        .then(Commands.argument("dimension", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(new String[]{
                                        "spirit", "forsaken", "astral", "fog", "cosmos", "underworld", "home"}, b))
                                .executes(LotmCommand::visit)))
                .then(Commands.literal("domain").requires(s -> s.hasPermission(2) || realmRuler(s))
                        .then(Commands.literal("status").executes(LotmCommand::domainStatus))
                        .then(Commands.literal("spirit")
                                .then(Commands.literal("seal").executes(c -> spiritSeal(c, true)))
                                .then(Commands.literal("unseal").executes(c -> spiritSeal(c, false))))
                        .then(Commands.literal("fog")
                                .then(Commands.literal("lock").executes(c -> fogLock(c, true)))
                                .then(Commands.literal("unlock").executes(c -> fogLock(c, false)))
                                .then(Commands.literal("allow")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .executes(c -> fogGuest(c, true))))
                                .then(Commands.literal("deny")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .executes(c -> fogGuest(c, false)))))
                        .then(Commands.literal("astral")
                                .then(Commands.literal("bless")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .executes(c -> astralBless(c, true))))
                                .then(Commands.literal("unbless")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .executes(c -> astralBless(c, false))))))
                .then(Commands.literal("locate").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("structure", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(Stream.concat(
                                        Stream.of("any", "camp", "lair", "sanctum", "domain"),
                                        StructureDefs.all().stream().map(StructureDefs.Def::id)), b))
                                .executes(LotmCommand::locateStructure)))
                .then(Commands.literal("seal").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("action", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        new String[]{"wake", "clear", "reset", "info"}, b))
                                .executes(LotmCommand::sealCommand)))
                    .then(Commands.literal("summon").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("creature")
                            .then(Commands.argument("id", StringArgumentType.word()).suggests(CREATURES)
                            .executes(LotmCommand::summonCreature)))
                    .then(Commands.argument("pathway", StringArgumentType.word()).suggests(PATHWAYS)
                            .then(Commands.argument("sequence", IntegerArgumentType.integer(0, 9))
                                    .executes(LotmCommand::summonRogue))))

                // ===== GUILD COMMANDS =====
                .then(Commands.literal("guild").requires(s -> s.hasPermission(2))
                    .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .suggests((c, b) -> {
                                // Completion for a new guild name lists the guild names that
                                // already exist, in getAllGuilds order, with repeats dropped
                                // through List.contains. When GuildManager.createGuild returns
                                // false, createGuild reports an existing or invalid name.
                                List<String> names = new ArrayList<>();
                                for (Guild g : GuildManager.getAllGuilds()) {
                                    if (!names.contains(g.getName())) names.add(g.getName());
                                }
                                return SharedSuggestionProvider.suggest(names, b);
                            })
                            .executes(LotmCommand::createGuild)))
                    .then(Commands.literal("list")
                        .executes(LotmCommand::listGuilds))
                    .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((c, b) -> {
                            // The same existing-name completion serves the info branch. Here the
                            // name argument sits directly under guild, so guild <name> info shows
                            // that guild's summary.
                            List<String> names = new ArrayList<>();
                            for (Guild g : GuildManager.getAllGuilds()) {
                                if (!names.contains(g.getName())) names.add(g.getName());
                            }
                            return SharedSuggestionProvider.suggest(names, b);
                        })
                        .then(Commands.literal("info").executes(LotmCommand::getGuildInfo)))
                    .then(Commands.literal("invite")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .suggests((c, b) -> {
                                // Invite completion reuses the existing-name list; the target
                                // player comes from a separate single-player selector.
                                List<String> names = new ArrayList<>();
                                for (Guild g : GuildManager.getAllGuilds()) {
                                    if (!names.contains(g.getName())) names.add(g.getName());
                                }
                                return SharedSuggestionProvider.suggest(names, b);
                            })
                            .then(Commands.argument("target", EntityArgument.player())
                                .executes(LotmCommand::inviteMember))))
                    .then(Commands.literal("kick")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .suggests((c, b) -> {
                                List<String> names = new ArrayList<>();
                                for (Guild g : GuildManager.getAllGuilds()) {
                                    if (!names.contains(g.getName())) names.add(g.getName());
                                }
                                return SharedSuggestionProvider.suggest(names, b);
                            })
                            .then(Commands.argument("target", EntityArgument.player())
                                .executes(LotmCommand::kickMember))))
                    .then(Commands.literal("leave")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .suggests((c, b) -> {
                                List<String> names = new ArrayList<>();
                                for (Guild g : GuildManager.getAllGuilds()) {
                                    if (!names.contains(g.getName())) names.add(g.getName());
                                }
                                return SharedSuggestionProvider.suggest(names, b);
                            })
                            .executes(LotmCommand::leaveMember)))
                    .then(Commands.literal("promote")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .suggests((c, b) -> {
                                // promote and demote take a target level from 1 to 10.
                                // GuildManager decides whether the move is allowed, and the
                                // handler only relays its true or false.
                                List<String> names = new ArrayList<>();
                                for (Guild g : GuildManager.getAllGuilds()) {
                                    if (!names.contains(g.getName())) names.add(g.getName());
                                }
                                return SharedSuggestionProvider.suggest(names, b);
                            })
                            .then(Commands.argument("level", IntegerArgumentType.integer(1, 10))
                                .executes(LotmCommand::promoteGuild))))
                    .then(Commands.literal("demote")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .suggests((c, b) -> {
                                List<String> names = new ArrayList<>();
                                for (Guild g : GuildManager.getAllGuilds()) {
                                    if (!names.contains(g.getName())) names.add(g.getName());
                                }
                                return SharedSuggestionProvider.suggest(names, b);
                            })
                            .then(Commands.argument("level", IntegerArgumentType.integer(1, 10))
                                .executes(LotmCommand::demoteGuild))))
                    .then(Commands.literal("ability")
                        .then(Commands.literal("add")
                            .then(Commands.argument("name", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    List<String> names = new ArrayList<>();
                                    for (Guild g : GuildManager.getAllGuilds()) {
                                        if (!names.contains(g.getName())) names.add(g.getName());
                                    }
                                    return SharedSuggestionProvider.suggest(names, b);
                                })
                                // Quotable, as ability ids carry a colon that a single word cannot hold.
                                .then(Commands.argument("ability", StringArgumentType.string())
                                    .suggests((c, b) -> {
                                        // Completion for add lists every registered ability id,
                                        // castable or not, unlike the cast branch. addGuildAbility
                                        // only checks that the id exists in AbilityRegistry.
                                        List<String> abilities = new ArrayList<>();
                                        for (Ability a : AbilityRegistry.all()) {
                                            if (!abilities.contains(a.id())) abilities.add(a.id());
                                        }
                                        return SharedSuggestionProvider.suggest(abilities, b);
                                    })
                                    .then(Commands.argument("level", IntegerArgumentType.integer(1, 5))
                                        .executes(LotmCommand::addGuildAbility)))))
                        .then(Commands.literal("remove")
                            .then(Commands.argument("name", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    List<String> names = new ArrayList<>();
                                    for (Guild g : GuildManager.getAllGuilds()) {
                                        if (!names.contains(g.getName())) names.add(g.getName());
                                    }
                                    return SharedSuggestionProvider.suggest(names, b);
                                })
                                .then(Commands.argument("ability", StringArgumentType.string())
                                    .suggests((c, b) -> {
                                        List<String> abilities = new ArrayList<>();
                                        for (Ability a : AbilityRegistry.all()) {
                                            if (!abilities.contains(a.id())) abilities.add(a.id());
                                        }
                                        return SharedSuggestionProvider.suggest(abilities, b);
                                    })
                                    .executes(LotmCommand::removeGuildAbility)))))
                        .then(Commands.literal("ability")
                            .then(Commands.argument("name", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    List<String> names = new ArrayList<>();
                                    for (Guild g : GuildManager.getAllGuilds()) {
                                        if (!names.contains(g.getName())) names.add(g.getName());
                                    }
                                    return SharedSuggestionProvider.suggest(names, b);
                                })
                                .then(Commands.argument("ability", StringArgumentType.string())
                                    .suggests((c, b) -> {
                                        // This branch prints a guild's summary plus its stored
                                        // level for one ability, through getGuildAbility.
                                        List<String> abilities = new ArrayList<>();
                                        for (Ability a : AbilityRegistry.all()) {
                                            if (!abilities.contains(a.id())) abilities.add(a.id());
                                        }
                                        return SharedSuggestionProvider.suggest(abilities, b);
                                    })
                                    .executes(LotmCommand::getGuildAbility))))
        ));
    }

    /** {@code give <kind> <pathway> <sequence>} generating one item through its {@code create}. */
    private static LiteralArgumentBuilder<CommandSourceStack> giveSeq(String name,
                                                                      java.util.function.BiFunction<String, Integer, ItemStack> factory) {
        // Shared builder for the potion, formula and characteristic branches. The factory receives
        // the resolved pathway's id, not the raw typed word, and a sequence from 0 to 9. The
        // resulting stack goes to the source player through give.
        return Commands.literal(name)
                .then(Commands.argument("pathway", StringArgumentType.word()).suggests(PATHWAYS)
                        .then(Commands.argument("sequence", IntegerArgumentType.integer(0, 9))
                                .executes(c -> give(c, factory.apply(pathway(c).id(),
                                        IntegerArgumentType.getInteger(c, "sequence"))))));
    }

    /**
     * Resolves the pathway argument of the current context. A null from the registry becomes the
     * unknown-pathway error, and callers resolve the pathway before touching any player.
     */
    private static Pathway pathway(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Pathway p = PathwayRegistry.get(StringArgumentType.getString(c, "pathway"));
        if (p == null) throw UNKNOWN_PATHWAY.create();
        return p;
    }

    /** {@code uniqueness grant|revoke <targets> <pathway>} — both directions. */
    private static int uniqueness(CommandContext<CommandSourceStack> c, boolean grant)
            throws CommandSyntaxException {
        // grantUniqueness and revokeUniqueness return whether the held set changed. Only then is
        // the player synced and counted, so granting an id a player already holds leaves them out
        // of the total.
        String id = pathway(c).id();
        int n = 0;
        for (ServerPlayer sp : EntityArgument.getPlayers(c, "targets")) {
            BeyonderData d = BeyonderManager.get(sp);
            if (grant ? d.grantUniqueness(id) : d.revokeUniqueness(id)) {
                BeyonderManager.sync(sp);
                n++;
            }
        }
        // An effectively final copy of n, because the message lambda cannot capture the loop
        // counter.
        int changed = n;
        c.getSource().sendSuccess(() -> Component.translatable(
                grant ? "command.lotm.uniqueness.granted" : "command.lotm.uniqueness.revoked", id, changed), true);
        return n;
    }

    private static int give(CommandContext<CommandSourceStack> c, ItemStack stack)
            throws CommandSyntaxException {
        // Needs a player source; a console source throws here before anything is handed over.
        ServerPlayer sp = c.getSource().getPlayerOrException();
        // The name is read before adding because Inventory.add moves items out of the stack, which
        // can leave it empty by the time the message is built.
        Component name = stack.getHoverName();
        // Whatever add could not place is dropped at the player's position.
        if (!sp.getInventory().add(stack)) sp.drop(stack, false);
        c.getSource().sendSuccess(() -> Component.translatable("command.lotm.given", name), false);
        return 1;
    }

    private static int giveIngredient(CommandContext<CommandSourceStack> c, int count)
            throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "id");
        // The registry check comes first, so no item is created for an unknown id. count comes
        // from the argument, 1 to 64, or is 1 when omitted.
        if (PathwayRegistry.ingredient(id) == null) throw UNKNOWN_INGREDIENT.create();
        return give(c, MysticalIngredientItem.create(id, count));
    }

    /** Everything a brew needs in one drop — formula, main ingredients, characteristic, supplements, water. */
    private static int brewingKit(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Pathway p = pathway(c);
        // A pathway that has no sequence at that number yields null, which is also reported with
        // the unknown-pathway error.
        Sequence s = p.sequence(IntegerArgumentType.getInteger(c, "sequence"));
        if (s == null) throw UNKNOWN_PATHWAY.create();
        // The formula's rank is taken from the Sequence itself, and the same rank is used for a
        // characteristic ingredient below.
        give(c, PotionFormulaItem.create(p.id(), s.rank()));
        for (IngredientRef r : s.brewingMainIngredients()) {
            // Uniqueness entries produce no item. Characteristic entries become a characteristic
            // of this pathway and rank, and every other entry becomes one mystical ingredient of
            // the ref's id.
            if (r.isUniqueness()) continue;
            if (r.isCharacteristic()) give(c, CharacteristicItem.create(p.id(), s.rank()));
            else give(c, MysticalIngredientItem.create(r.id()));
        }
        // Then one item for each supplement Supplements.required lists for the sequence, and
        // finally a water bottle. Every item is a separate give with its own message.
        for (Item item : Supplements.required(s)) give(c, new ItemStack(item));
        give(c, PotionContents.createItemStack(Items.POTION, Potions.WATER));
        return 1;
    }

    private static int shift(CommandContext<CommandSourceStack> c, int delta)
            throws CommandSyntaxException {
        // Moves each Beyonder target by delta sequence numbers: a negative delta advances toward
        // 0, a positive one demotes toward 9. For example, sequence 3 advanced 5 steps gives -2,
        // which is clamped to 0, and sequence 8 demoted 2 gives 10, which resets the player. The
        // last argument to becomeSequence is true only when advancing.
        return forEach(c, (sp, x) -> {
            BeyonderData d = BeyonderManager.get(sp);
            if (!d.isBeyonder()) return false;
            int target = d.sequence() + delta;
            // Going past sequence 9 resets instead of clamping. demote accepts up to 10 steps, so
            // even a sequence 0 player can be demoted straight to a reset.
            if (target > 9) {
                BeyonderManager.reset(sp);
            } else {
                BeyonderManager.becomeSequence(sp, d.getPathway(), Math.max(0, target), delta < 0);
            }
            return true;
        }, delta < 0 ? "command.lotm.advanced" : "command.lotm.demoted");
    }

    /**
     * {@code greatoldone <targets> <group>} — makes the targets sequence 0 with every pathway of the group.
     * {@code <group>} is a named group, or {@code all} for every pathway, or {@code clear} to shed the
     * extra pathways and go back to a single one. If already a member the current pathway is kept.
     */
    private static int greatOldOne(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Builds the member list first. all takes every registered id and clear an empty list. Any
        // other word must name a non-empty group, or the command fails before any player changes.
        String group = StringArgumentType.getString(c, "group");
        List<String> members;
        if (group.equals("all")) members = PathwayRegistry.ids();
        else if (group.equals("clear")) members = List.of();
        else {
            members = PathwayRegistry.group(group);
            if (members == null || members.isEmpty()) throw UNKNOWN_PATHWAY.create();
        }
        return forEach(c, (sp, x) -> {
            BeyonderData d = BeyonderManager.get(sp);
            // An empty list means clear. Extra pathways are dropped, passives are re-applied and
            // the player is synced, but only Beyonders count toward the total.
            if (members.isEmpty()) {
                d.setExtraPathways(List.of());
                BeyonderManager.applyPassives(sp); // shed the extra pathways' passives, not just the pathways
                BeyonderManager.sync(sp);
                return d.isBeyonder();
            }
            // The main pathway is kept when the player is already a Beyonder on one of the
            // members; otherwise the first member is used. With members [a, b, c], a player on b
            // stays on b, while a non-Beyonder or a player on x becomes a.
            String main = d.isBeyonder() && members.contains(d.pathwayId())
                    ? d.pathwayId() : members.get(0);
            // becomeSequence runs before setExtraPathways, and passives are applied after both so
            // they see the full list. The full member list, main pathway included, is stored as
            // the extras.
            BeyonderManager.becomeSequence(sp, PathwayRegistry.get(main), 0, true);
            d.setExtraPathways(members);
            BeyonderManager.applyPassives(sp);
            BeyonderManager.sync(sp);
            // Announce the Great Old One title, if the pathways carry one.
            String title = d.greatOldOne();
            if (!title.isEmpty()) BeyonderManager.announceGreatOldOne(sp, title);
            return true;
        }, members.isEmpty() ? "command.lotm.great_old_one_cleared" : "command.lotm.great_old_one");
    }

    /** Suggestions: every castable ability id. */
    private static final SuggestionProvider<CommandSourceStack> ABILITY_IDS =
            (c, builder) -> SharedSuggestionProvider.suggest(
                    AbilityRegistry.all().stream().filter(Ability::isCastable).map(Ability::id).toList(),
                    builder);

    /**
     * {@code cast <ability>} — casts any castable ability from the registry at the ability's own
     * sequence, regardless of the caster's pathway.
     */
    private static int castAny(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The id is trimmed because a greedy argument keeps any trailing spaces. An unknown or
        // non-castable id gets a plain failure message and returns 0 rather than throwing.
        Ability a = AbilityRegistry.get(StringArgumentType.getString(c, "ability").trim());
        if (a == null || !a.isCastable()) {
            c.getSource().sendFailure(Component.literal("Unknown castable ability"));
            return 0;
        }
        // A non-player living source casts at the nearest mob within 32 blocks, facing it;
        // otherwise the source player casts.
        int seq = a.sequence();
        // Stays null when the source player casts, so player casts carry no chosen target.
        net.minecraft.world.entity.LivingEntity target = null;
        net.minecraft.world.entity.LivingEntity caster;
        // A non-player living source arises when the command runs as an entity, for example
        // through execute as. It casts at the nearest other live Mob inside its bounding box grown
        // 32 blocks on every side, compared by squared distance.
        if (c.getSource().getEntity() instanceof net.minecraft.world.entity.LivingEntity le
                && !(le instanceof ServerPlayer)) {
            caster = le;
            target = le.level().getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                            le.getBoundingBox().inflate(32.0),
                            m -> m != le && m.isAlive()).stream()
                    .min(java.util.Comparator.comparingDouble(m -> m.distanceToSqr(le)))
                    .orElse(null);
            if (target != null) le.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    target.getEyePosition());
        } else {
            // Any other source must be a player; a console or non-living entity source throws
            // here.
            caster = c.getSource().getPlayerOrException();
        }
        // Power comes from BeyonderStats.power with the ability's own sequence passed for both
        // arguments, so the caster's real sequence and pathway play no part in the cast.
        AbilityContext ctx = new AbilityContext(
                (net.minecraft.server.level.ServerLevel) caster.level(), caster,
                a, seq, dev.dalnoren.beyonder.BeyonderStats.power(seq, seq), target);
        // CURRENT holds the context only while the effect runs. The finally block clears it even
        // if cast or toggleOn throws, so a later cast cannot pick up this context.
        dev.dalnoren.vfx.Vfx.CURRENT.set(ctx);
        boolean ok;
        try {
            // Toggle abilities start through toggleOn and others through cast. Both return whether
            // the ability took effect, which decides the VFX, the toggle follow-up and the command
            // result.
            ok = a.isToggle()
                    ? a.effectFor(ctx.variant).toggleOn(ctx)
                    : a.effectFor(ctx.variant).cast(ctx);
        } finally {
            dev.dalnoren.vfx.Vfx.CURRENT.remove();
        }
        if (ok) {
            dev.dalnoren.vfx.Vfx.cast(ctx);
            // Toggles run their tick loop for a while and are then switched off.
            if (a.isToggle()) {
                // Scheduler.repeat is given 20 and 4 and a callback that ticks the toggle and
                // draws its aura. The toggle is switched off by a separate Scheduler.later call
                // with 100, which does not depend on the repeat.
                dev.dalnoren.ability.Scheduler.repeat(20, 4, i -> {
                    a.effectFor(ctx.variant).toggleTick(ctx);
                    dev.dalnoren.vfx.Vfx.aura(ctx);
                    return true;
                });
                dev.dalnoren.ability.Scheduler.later(100, () -> a.effectFor(ctx.variant).toggleOff(ctx));
            }
        }
        return ok ? 1 : 0;
    }

    /** {@code vfx <kind>} fires a ritual/transformation beat around the caster, for previewing. */
    private static int vfxPreview(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Always previews on the source player, tinted with their pathway's color or with a fixed
        // fallback color when they have no pathway.
        ServerPlayer sp = c.getSource().getPlayerOrException();
        dev.dalnoren.beyonder.BeyonderData d = dev.dalnoren.beyonder.BeyonderManager.get(sp);
        dev.dalnoren.data.Pathway pw = d.getPathway();
        int color = pw == null ? 0xB48CFF : pw.color();
        net.minecraft.core.BlockPos pos = sp.blockPosition();
        switch (StringArgumentType.getString(c, "kind")) {
            case "ritual_start" -> dev.dalnoren.vfx.Vfx.ritualStart(sp.serverLevel(), pos, color);
            case "ritual_complete" -> dev.dalnoren.vfx.Vfx.ritualComplete(sp.serverLevel(), pos, color);
            case "advance" -> dev.dalnoren.vfx.Vfx.advance(sp, color, false);
            case "advance_ritual" -> dev.dalnoren.vfx.Vfx.advance(sp, color, true);
            case "lost_control" -> dev.dalnoren.vfx.Vfx.lostControl(sp, color);
            // substitute plays from the player's position to a point 4 blocks further along +X.
            case "substitute" -> dev.dalnoren.vfx.Vfx.substitute(sp.serverLevel(), sp,
                    sp.position(), sp.position().add(4.0, 0.0, 0.0));
            // An unrecognized kind returns 0 before the success return, so only the six listed
            // kinds count.
            default -> {
                c.getSource().sendFailure(Component.literal("Unknown vfx"));
                return 0;
            }
        }
        return 1;
    }

    /** Completes the brew on the ritual cauldron the caster is looking at. */
    private static int finishBrew(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer sp = c.getSource().getPlayerOrException();
        // Picks along the player's view to one block beyond their interaction reach, with partial
        // tick 0 and fluids ignored, so a cauldron just past normal reach is still found.
        net.minecraft.world.phys.HitResult hit = sp.pick(sp.blockInteractionRange() + 1.0, 0.0f, false);
        // Fails when the pick hits no block, or when the block it hits has no
        // RitualCauldronBlockEntity.
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK
                || !(sp.serverLevel().getBlockEntity(
                ((net.minecraft.world.phys.BlockHitResult) hit).getBlockPos())
                instanceof dev.dalnoren.block.RitualCauldronBlockEntity be)) {
            c.getSource().sendFailure(Component.translatable("command.lotm.finishbrew_none"));
            return 0;
        }
        // finishNow returns the cauldron's status, and only BREWING counts as success. Any other
        // status is named through a key built from its lowercase enum name, the way BREWING would
        // map to screen.lotm.cauldron.brewing.
        RitualCauldronBlockEntity.Status status = be.finishNow(sp.serverLevel());
        if (status != RitualCauldronBlockEntity.Status.BREWING) {
            // Report the cauldron's actual state.
            c.getSource().sendFailure(Component.translatable("command.lotm.finishbrew_missing",
                    Component.translatable("screen.lotm.cauldron." + status.name().toLowerCase(
                            java.util.Locale.ROOT))));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.translatable("command.lotm.finishbrew_done"), false);
        return 1;
    }

    // ===================================================================== world & domains

    /**
     * {@code locate <kind>} — nearest structure of a tier (camp / lair / sanctum / domain) or id.
     * Reports distance and the Star Chart's read of its condition, and prints a clickable teleport
     * suggestion.
     */
    private static int locateStructure(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The words any, camp, lair, sanctum and domain choose all tiers or tier 1, 2, 3 or 4. Any
        // other word must equal a structure id exactly, so a mistyped id simply finds nothing.
        String what = StringArgumentType.getString(c, "structure");
        ServerLevel level = c.getSource().getLevel();
        BlockPos from = BlockPos.containing(c.getSource().getPosition());
        java.util.function.Predicate<StructureDefs.Def> filter;
        switch (what) {
            case "any" -> filter = d -> true;
            case "camp" -> filter = d -> d.tier() == 1;
            case "lair" -> filter = d -> d.tier() == 2;
            case "sanctum" -> filter = d -> d.tier() == 3;
            case "domain" -> filter = d -> d.tier() == 4;
            default -> filter = d -> d.id().equals(what);
        }
        // StructureFinder.nearest returns null when nothing matches. The failure then echoes the
        // word the user typed.
        StructureFinder.Found found = StructureFinder.nearest(level, from, filter);
        if (found == null) {
            c.getSource().sendFailure(Component.translatable("command.lotm.locate.none", what));
            return 0;
        }
        BlockPos p = found.pos();
        // The distance is horizontal because the structure's own Y is passed. From (0, 70, 0) to a
        // structure at (100, 64, 0), the squared distance to the block centre is 100.5² + 0.5² +
        // 0.5², and the truncated root is 100.
        int dist = (int) Math.sqrt(p.distToCenterSqr(from.getX(), p.getY(), from.getZ()));
        // A null status is shown through the unknown status key.
        StructureState.Status status = found.status(level);
        // The text shows ~ for Y, but clicking it only fills the chat with a /tp to the
        // structure's Y plus 2, without running it.
        net.minecraft.network.chat.Component coords = net.minecraft.network.chat.ComponentUtils
                .wrapInSquareBrackets(net.minecraft.network.chat.Component.literal(
                        p.getX() + ", ~, " + p.getZ()))
                .withStyle(s -> s.withColor(net.minecraft.ChatFormatting.GREEN)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.SUGGEST_COMMAND,
                                "/tp @s " + p.getX() + " " + (p.getY() + 2) + " " + p.getZ())));
        c.getSource().sendSuccess(() -> Component.translatable("command.lotm.locate.found",
                found.def().displayName(), found.def().tierName(), coords, dist,
                Component.translatable("message.lotm.star_chart.status."
                        + (status == null ? "unknown" : status.name().toLowerCase(java.util.Locale.ROOT)))), false);
        return 1;
    }

    /**
     * {@code seal <action>} — operate the nearest seal: {@code wake}, {@code clear} and {@code reset}
     * force its phase, {@code info} only reports it.
     */
    private static int sealCommand(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String action = StringArgumentType.getString(c, "action");
        ServerLevel level = c.getSource().getLevel();
        BlockPos from = BlockPos.containing(c.getSource().getPosition());
        dev.dalnoren.block.SealBlockEntity best = null;
        double bestD = Double.MAX_VALUE;
        // Scans every position within 48 blocks horizontally and 24 vertically of the source,
        // which is 97 × 49 × 97 = 461,041 blocks, checking the block type before the block entity.
        // Only a strictly smaller squared distance replaces the best, so a tie keeps the first
        // position the scan reached.
        for (BlockPos p : BlockPos.betweenClosed(from.offset(-48, -24, -48), from.offset(48, 24, 48))) {
            if (level.getBlockState(p).is(ModBlocks.SEAL.get())
                    && level.getBlockEntity(p) instanceof dev.dalnoren.block.SealBlockEntity be) {
                double d = p.distSqr(from);
                if (d < bestD) {
                    bestD = d;
                    best = be;
                }
            }
        }
        if (best == null) {
            c.getSource().sendFailure(Component.translatable("command.lotm.seal.none"));
            return 0;
        }
        // effectively-final copy so the lambdas below capture it (the search loop can't assign one)
        final dev.dalnoren.block.SealBlockEntity seal = best;
        // info, like any other word, forces nothing and only reports the seal's structure, current
        // phase and position.
        switch (action) {
            case "wake" -> seal.forcePhase(level, dev.dalnoren.block.SealBlock.Phase.AWAKE);
            case "clear" -> seal.forcePhase(level, dev.dalnoren.block.SealBlock.Phase.CLEARED);
            case "reset" -> seal.forcePhase(level, dev.dalnoren.block.SealBlock.Phase.DORMANT);
            default -> {
            }
        }
        c.getSource().sendSuccess(() -> Component.translatable("command.lotm.seal.info",
                Component.translatable("structure.lotm." + seal.structureId()),
                seal.phase().getSerializedName(),
                seal.getBlockPos().toShortString()), false);
        return 1;
    }

    /**
     * {@code visit <dimension>} — step into a pocket dimension, or {@code home} to come back. An
     * operator may go anywhere; anyone else only into a realm they rule.
     */
    private static int visit(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        String name = StringArgumentType.getString(c, "dimension");
        // home and overworld both return the player home before any realm check, so anyone who
        // passed the branch gate may always leave.
        if (name.equals("home") || name.equals("overworld")) {
            DimensionTravel.returnHome(player);
            return 1;
        }
        // Names that LotmDimensions does not map are reported as a failure rather than thrown.
        net.minecraft.resources.ResourceKey<Level> destination = LotmDimensions.byName(name);
        if (destination == null) {
            c.getSource().sendFailure(Component.translatable("command.lotm.unknown_dimension"));
            return 0;
        }
        // The branch gate admits a ruler of any realm, and this narrows it to a ruler of this
        // destination unless the source has permission level 2.
        if (!c.getSource().hasPermission(2) && !Domains.controls(player, destination)) {
            c.getSource().sendFailure(Component.translatable("command.lotm.domain.not_ruler"));
            return 0;
        }
        // Returns 1 or 0 from the boolean that DimensionTravel.travel gives back.
        return DimensionTravel.travel(player, destination) ? 1 : 0;
    }

    /** Whether the source acts with rule of some realm — gating the domain commands short of an operator. */
    private static boolean realmRuler(CommandSourceStack s) {
        // Used as a requires predicate for the visit and domain branches, beside permission level
        // 2. A non-player source never passes it.
        return s.getEntity() instanceof ServerPlayer sp && Domains.controlsAny(sp);
    }

    /** Rule-of-realm or operator: the gate every domain command shares. */
    private static boolean rules(CommandContext<CommandSourceStack> c, Domains.Realm realm) {
        // Unlike realmRuler, checks one specific realm and sends the failure itself, so callers
        // only need to return 0.
        if (c.getSource().hasPermission(2)) return true;
        if (c.getSource().getEntity() instanceof ServerPlayer sp && Domains.controls(sp, realm)) return true;
        c.getSource().sendFailure(Component.translatable("command.lotm.domain.not_ruler"));
        return false;
    }

    /** {@code domain status} — what the realms are set to. */
    private static int domainStatus(CommandContext<CommandSourceStack> c) {
        // Read-only: joins the state's summary strings with commas and changes nothing.
        Domains.State s = Domains.State.get(c.getSource().getServer());
        c.getSource().sendSuccess(() -> Component.translatable("command.lotm.domain.status",
                String.join(", ", s.summary())), false);
        return 1;
    }

    /** {@code domain spirit seal|unseal} — sealing Spirit also expels from it. */
    private static int spiritSeal(CommandContext<CommandSourceStack> c, boolean seal) {
        if (!rules(c, Domains.Realm.SPIRIT)) return 0;
        MinecraftServer server = c.getSource().getServer();
        Domains.State s = Domains.State.get(server);
        // The flag is set and marked dirty before anyone is expelled, and only sealing expels, so
        // unsealing reports 0. Every online player gets the announcement, while the confirmation
        // goes only to the source.
        s.spiritSealed = seal;
        s.setDirty();
        int expelled = seal ? Domains.expel(server, Domains.Realm.SPIRIT) : 0;
        server.getPlayerList().broadcastSystemMessage(Component.translatable(seal
                ? "message.lotm.domain.spirit_sealed" : "message.lotm.domain.spirit_unsealed")
                .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE), false);
        c.getSource().sendSuccess(
                () -> Component.translatable("command.lotm.domain.expelled", expelled), false);
        return 1;
    }

    /** {@code domain fog lock|unlock} — locking also expels from the Fog. */
    private static int fogLock(CommandContext<CommandSourceStack> c, boolean lock) {
        if (!rules(c, Domains.Realm.FOG)) return 0;
        MinecraftServer server = c.getSource().getServer();
        Domains.State s = Domains.State.get(server);
        // Follows the spirit pattern without a server-wide announcement. The expelled count goes
        // into the confirmation, which is also broadcast to operators.
        s.fogLocked = lock;
        s.setDirty();
        int expelled = lock ? Domains.expel(server, Domains.Realm.FOG) : 0;
        c.getSource().sendSuccess(() -> Component.translatable(
                lock ? "command.lotm.domain.fog_locked" : "command.lotm.domain.fog_unlocked", expelled), true);
        return 1;
    }

    /** {@code domain fog allow|deny <targets>} — the Fog's guest list. */
    private static int fogGuest(CommandContext<CommandSourceStack> c, boolean allow)
            throws CommandSyntaxException {
        if (!rules(c, Domains.Realm.FOG)) return 0;
        MinecraftServer server = c.getSource().getServer();
        Domains.State s = Domains.State.get(server);
        int n = 0;
        for (ServerPlayer sp : EntityArgument.getPlayers(c, "targets")) {
            // Set add and remove return whether membership changed, so repeats are neither counted
            // nor messaged. Allowing two players when one is already a guest gives 1.
            boolean changed = allow ? s.fogGuests.add(sp.getUUID()) : s.fogGuests.remove(sp.getUUID());
            if (changed) {
                n++;
                sp.sendSystemMessage(Component.translatable(allow
                        ? "message.lotm.domain.fog_invited" : "message.lotm.domain.fog_uninvited")
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
            }
        }
        // The state is marked dirty and any expel runs only after every removal, so players just
        // denied are already off the list when the Fog is cleared.
        s.setDirty();
        // While the Fog is locked, denying a guest also expels from it.
        if (!allow && s.fogLocked) Domains.expel(server, Domains.Realm.FOG);
        int changed = n;
        c.getSource().sendSuccess(() -> Component.translatable(
                allow ? "command.lotm.domain.fog_allowed" : "command.lotm.domain.fog_denied", changed), true);
        return n;
    }

    /** {@code domain astral bless|unbless <targets>} — the Astral realm's blessed list. */
    private static int astralBless(CommandContext<CommandSourceStack> c, boolean bless)
            throws CommandSyntaxException {
        if (!rules(c, Domains.Realm.ASTRAL)) return 0;
        Domains.State s = Domains.State.get(c.getSource().getServer());
        int n = 0;
        for (ServerPlayer sp : EntityArgument.getPlayers(c, "targets")) {
            // Counts and messages like fogGuest, but on the blessed set, and nobody is expelled.
            boolean changed = bless ? s.astralBlessed.add(sp.getUUID()) : s.astralBlessed.remove(sp.getUUID());
            if (changed) {
                n++;
                sp.sendSystemMessage(Component.translatable(bless
                        ? "message.lotm.domain.astral_blessed" : "message.lotm.domain.astral_unblessed")
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
            }
        }
        s.setDirty();
        int changed = n;
        c.getSource().sendSuccess(() -> Component.translatable(
                bless ? "command.lotm.domain.astral_bless" : "command.lotm.domain.astral_unbless", changed), true);
        return n;
    }

    /** Hands over a sealed artifact by its catalogue id. */
    private static int giveArtifact(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "id");
        // The catalogue is checked first, so an unknown id throws instead of creating an item.
        if (ArtifactCatalog.get(id) == null) throw UNKNOWN_ARTIFACT.create();
        return give(c, SealedArtifactItem.create(id));
    }

    /** Spawns a creature by catalogue id at the source's position. */
    private static int summonCreature(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "id");
        // The catalogue entry's id, not the raw argument, picks the entity type. A missing type or
        // a failed create returns 0 without any message.
        if (CreatureCatalog.get(id) == null) throw UNKNOWN_CREATURE.create();
        ServerLevel level = c.getSource().getLevel();
        net.minecraft.world.entity.EntityType<dev.dalnoren.entity.creature.LotmCreature> type =
                ModCreatures.type(CreatureCatalog.get(id).id());
        dev.dalnoren.entity.creature.LotmCreature entity = type == null ? null : type.create(level);
        if (entity == null) return 0;
        net.minecraft.world.phys.Vec3 pos = c.getSource().getPosition();
        // Placed at the source's exact position with yaw and pitch 0. finalizeSpawn then runs as a
        // command spawn with no spawn data, before the entity is added to the level.
        entity.moveTo(pos.x, pos.y, pos.z, 0, 0);
        entity.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()),
                net.minecraft.world.entity.MobSpawnType.COMMAND, null);
        level.addFreshEntity(entity);
        c.getSource().sendSuccess(() -> Component.translatable("command.lotm.summoned",
                entity.getDisplayName()), true);
        return 1;
    }

    /** Summons a rogue Beyonder of the named pathway at the given sequence, at the source's position. */
    private static int summonRogue(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The pathway is resolved first, so an unknown id throws before any entity exists. The
        // pathway and sequence are set on the entity before finalizeSpawn and before it joins the
        // level.
        Pathway p = pathway(c);
        ServerLevel level = c.getSource().getLevel();
        RogueBeyonderEntity e = ModEntities.ROGUE_BEYONDER.get().create(level);
        if (e == null) return 0;
        net.minecraft.world.phys.Vec3 pos = c.getSource().getPosition();
        e.moveTo(pos.x, pos.y, pos.z, 0, 0);
        e.setBeyonder(p.id(), IntegerArgumentType.getInteger(c, "sequence"));
        e.finalizeSpawn(level, level.getCurrentDifficultyAt(e.blockPosition()),
                net.minecraft.world.entity.MobSpawnType.COMMAND, null);
        level.addFreshEntity(e);
        c.getSource().sendSuccess(() -> Component.translatable("command.lotm.summoned", e.getDisplayName()), true);
        return 1;
    }

    /**
     * Unlike switch, set applies to every target whether or not they are a Beyonder. The result is
     * the number of targets, not the number of changes.
     */
    private static int set(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Pathway p = pathway(c);
        int seq = IntegerArgumentType.getInteger(c, "sequence");
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        for (ServerPlayer sp : targets) {
            BeyonderManager.becomeSequence(sp, p, seq, true);
        }
        // The title is looked up once for the message, and a pathway with no such sequence shows
        // ?.
        Sequence s = p.sequence(seq);
        c.getSource().sendSuccess(() -> Component.translatable("command.lotm.set",
                targets.size(), s == null ? "?" : s.title(), p.displayName()), true);
        return targets.size();
    }

    /** Applies the action to each target and reports how many actually took hold. */
    private static int forEach(CommandContext<CommandSourceStack> c, PlayerAction action,
                               String messageKey) throws CommandSyntaxException {
        // Shared loop for simple per-player actions. Each target is passed with a null extra and
        // counted when the action returns true. The count fills the message key, which is also
        // broadcast to operators, and becomes the command's result.
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        int n = 0;
        for (ServerPlayer sp : targets) {
            if (action.apply(sp, null)) n++;
        }
        int count = n;
        c.getSource().sendSuccess(() -> Component.translatable(messageKey, count), true);
        return n;
    }

    /**
     * Per-player step run by forEach; returning false leaves that player out of the count. forEach
     * is the only caller, and it always passes null as the extra argument.
     */
    @FunctionalInterface
    private interface PlayerAction {
        boolean apply(ServerPlayer sp, Object extra);
    }

    /**
     * Prints each group name in gold bold, then each of its pathways with its id, the names of
     * sequence 9 and sequence 0, and how many abilities AbilityRegistry.forPathway lists. Ids the
     * registry cannot resolve are skipped, and a missing sequence prints as empty text.
     */
    private static int listPathways(CommandContext<CommandSourceStack> c) {
        PathwayRegistry.groupNames().forEach((groupId, groupName) -> {
            c.getSource().sendSystemMessage(Component.literal(groupName).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            for (String id : PathwayRegistry.group(groupId)) {
                Pathway p = PathwayRegistry.get(id);
                if (p == null) continue;
                Sequence s9 = p.sequence(9), s0 = p.sequence(0);
                c.getSource().sendSystemMessage(
                        Component.literal("  " + p.displayName()).withColor(p.color())
                                .append(Component.literal(" (" + id + ") — "
                                        + (s9 == null ? "" : s9.name()) + " → "
                                        + (s0 == null ? "" : s0.name())
                                        + " · " + AbilityRegistry.forPathway(id).size() + " abilities")
                                        .withStyle(ChatFormatting.GRAY)));
            }
        });
        return 1;
    }

    /**
     * Replies only to the source, as system messages. A non-Beyonder gets a gray notice and the
     * command returns 0.
     */
    private static int info(CommandContext<CommandSourceStack> c, ServerPlayer sp) {
        BeyonderData d = BeyonderManager.get(sp);
        CommandSourceStack src = c.getSource();
        if (!d.isBeyonder()) {
            src.sendSystemMessage(Component.translatable("command.lotm.not_beyonder", sp.getDisplayName())
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }
        Pathway p = d.getPathway();
        Sequence s = d.getSequence();
        src.sendSystemMessage(sp.getDisplayName().copy()
                .append(": ")
                .append(Component.literal(s == null ? "?" : s.title()).withColor(p.color()))
                .append(Component.literal(" — " + p.displayName()).withStyle(ChatFormatting.GRAY)));
        // Digestion is shown as a percentage, so 0.456 becomes 46. Spirituality, its maximum and
        // loss of control are rounded to whole numbers.
        src.sendSystemMessage(Component.translatable("command.lotm.info_stats",
                Math.round(d.digestion() * 100), Math.round(d.spirituality()),
                Math.round(d.maxSpirituality()), Math.round(d.lossOfControl())).withStyle(ChatFormatting.GRAY));
        // This line appears only when the player has extra pathways, such as those set by
        // greatoldone.
        if (!d.extraPathways().isEmpty()) {
            // The extra pathways, led by the Great Old One title if there is one.
            String goo = d.greatOldOne();
            src.sendSystemMessage((goo.isEmpty() ? Component.literal("")
                            : BeyonderManager.greatOldOneTitle(goo).copy().append(" — "))
                    .append(Component.literal("+ " + String.join(", ", d.extraPathways())))
                    .withStyle(ChatFormatting.GOLD));
        }
        // Lists the names of whatever AbilityRegistry.available returns for this data, joined with
        // commas.
        java.util.List<String> abilityNames = new java.util.ArrayList<>();
        for (Ability a : AbilityRegistry.available(d)) {
            abilityNames.add(a.name());
        }
        src.sendSystemMessage(Component.literal(String.join(", ", abilityNames))
                .withStyle(ChatFormatting.DARK_AQUA));
        return 1;
    }

    // ===== GUILD COMMAND HANDLERS =====

    private static int createGuild(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "name");
        // The creator is enrolled as the first member (inviteMember refuses one already in a guild).
        ServerPlayer creator = c.getSource().getEntity() instanceof ServerPlayer sp ? sp : null;
        // GuildManager.createGuild returning false covers both causes named in the failure. On
        // success from a console source, the guild is created with no member.
        if (GuildManager.createGuild(name)) {
            if (creator != null) GuildManager.inviteMember(GuildManager.getGuild(name), creator);
            c.getSource().sendSuccess(() -> Component.literal("Guild ").append(Component.literal(name).withStyle(ChatFormatting.GREEN)).append(" created!"), true);
            return 1;
        } else {
            c.getSource().sendFailure(Component.literal("A guild with that name already exists or the name is invalid."));
            return 0;
        }
    }

    private static int listGuilds(CommandContext<CommandSourceStack> c) {
        Collection<Guild> guilds = GuildManager.getAllGuilds();
        // An empty guild list still returns 1 after the notice.
        if (guilds.isEmpty()) {
            c.getSource().sendSystemMessage(Component.literal("No active guilds."));
            return 1;
        }
        for (Guild g : guilds) {
            MutableComponent msg = Component.literal(g.getName())
                    .append(Component.literal(" — Level ")).append(String.valueOf(g.getLevel()));
            msg = msg.append(Component.literal(" | Members: ")).append(String.valueOf(g.getMemberCount()))
                    .append("/").append(String.valueOf(g.getCapacity()));
            // Abilities are listed by registry name; ids no longer in AbilityRegistry are left out
            // of the list.
            if (!g.getAbilities().isEmpty()) {
                msg = msg.append(Component.literal(" | Abilities: "));
                List<String> abilityNames = new ArrayList<>();
                for (String id : g.getAbilities().keySet()) {
                    Ability a = AbilityRegistry.get(id);
                    if (a != null) abilityNames.add(a.name());
                }
                msg = msg.append(Component.literal(String.join(", ", abilityNames)));
            }
            c.getSource().sendSystemMessage(msg);
        }
        return 1;
    }

    private static int getGuildInfo(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "name");
        Guild guild = GuildManager.getGuild(name);
        if (guild == null) {
            c.getSource().sendFailure(Component.literal("Guild not found: ").append(name));
            return 0;
        }

        CommandSourceStack src = c.getSource();
        // The guild lookup comes first, so an unknown name fails even from the console; a known
        // name then needs a player source.
        ServerPlayer player = src.getPlayerOrException();
        // Membership is an exact, case-sensitive comparison with the player's guild name.
        boolean isInGuild = name.equals(GuildManager.getPlayerGuildName(player));

        MutableComponent msg = Component.literal("Guild: ").append(Component.literal(guild.getName())).append("\n");
        msg = msg.append(Component.literal("Level: ")).append(String.valueOf(guild.getLevel())).append("/10\n");
        msg = msg.append(Component.literal("Members: ")).append(String.valueOf(guild.getMemberCount()))
                .append("/").append(String.valueOf(guild.getCapacity()));

        // A member sees a membership line. Others see the free slots from getRemainingCapacity, or
        // a full notice when that is 0 or less.
        if (isInGuild) {
            msg = msg.append(Component.literal("\nYou are a member of this guild."));
        } else {
            int remaining = guild.getRemainingCapacity();
            if (remaining > 0) {
                msg = msg.append(Component.literal("\nSlots available: ")).append(String.valueOf(remaining));
            } else {
                msg = msg.append(Component.literal("\nGuild is full."));
            }
        }

        src.sendSystemMessage(msg);
        return 1;
    }

    private static int inviteMember(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "name");

        Guild guild = GuildManager.getGuild(name);
        if (guild == null) {
            c.getSource().sendFailure(Component.literal("Guild not found: ").append(name));
            return 0;
        }

        ServerPlayer player = c.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(c, "target");

        // Only a member of the named guild may invite.
        String inviterGuild = GuildManager.getPlayerGuildName(player);
        if (inviterGuild == null || !inviterGuild.equals(name)) {
            c.getSource().sendFailure(Component.literal("You are not a member of ").append(name).append("."));
            return 0;
        }

        String targetGuild = GuildManager.getPlayerGuildName(target);
        // A target already in this guild passes this check, and the outcome is left to
        // GuildManager.inviteMember.
        if (targetGuild != null && !targetGuild.equals(name)) {
            c.getSource().sendFailure(Component.literal("Target is already in a different guild."));
            return 0;
        }

        // A false result from inviteMember is reported as a full guild.
        boolean invited = GuildManager.inviteMember(guild, target);
        if (!invited) {
            c.getSource().sendFailure(Component.literal("Guild is full. Cannot invite target."));
            return 0;
        }

        c.getSource().sendSuccess(() -> Component.literal("Invited ").append(target.getName()).append(" to guild ").append(name), true);
        return 1;
    }

    private static int kickMember(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "name");

        Guild guild = GuildManager.getGuild(name);
        if (guild == null) {
            c.getSource().sendFailure(Component.literal("Guild not found: ").append(name));
            return 0;
        }

        ServerPlayer player = c.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(c, "target");

        // Both the caller and the target must belong to the named guild before
        // GuildManager.kickMember is asked.
        String inviterGuild = GuildManager.getPlayerGuildName(player);
        if (inviterGuild == null || !inviterGuild.equals(name)) {
            c.getSource().sendFailure(Component.literal("You are not a member of ").append(name).append("."));
            return 0;
        }

        String targetGuild = GuildManager.getPlayerGuildName(target);
        if (targetGuild == null || !targetGuild.equals(name)) {
            c.getSource().sendFailure(Component.literal("Target is not a member of ").append(name).append("."));
            return 0;
        }

        // A false result from kickMember is reported as a failure.
        boolean kicked = GuildManager.kickMember(guild, target);
        if (kicked) {
            c.getSource().sendSuccess(() -> Component.literal("Kicked ").append(target.getName()).append(" from guild ").append(name), true);
            return 1;
        } else {
            c.getSource().sendFailure(Component.literal("Failed to kick target."));
            return 0;
        }
    }

    private static int leaveMember(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "name");

        Guild guild = GuildManager.getGuild(name);
        if (guild == null) {
            c.getSource().sendFailure(Component.literal("Guild not found: ").append(name));
            return 0;
        }

        ServerPlayer player = c.getSource().getPlayerOrException();
        // The caller must be in the named guild; GuildManager.leaveGuild then decides and its
        // result is relayed.
        String playerGuild = GuildManager.getPlayerGuildName(player);
        if (playerGuild == null || !playerGuild.equals(name)) {
            c.getSource().sendFailure(Component.literal("You are not a member of ").append(name).append("."));
            return 0;
        }

        boolean left = GuildManager.leaveGuild(guild, player);
        if (left) {
            c.getSource().sendSuccess(() -> Component.literal("Left guild ").append(name), true);
            return 1;
        } else {
            c.getSource().sendFailure(Component.literal("Failed to leave guild."));
            return 0;
        }
    }

    private static int promoteGuild(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "name");
        // The level argument, 1 to 10, is passed on as it is. The success message reads
        // guild.getLevel() after the call rather than echoing the argument.
        int targetLevel = IntegerArgumentType.getInteger(c, "level");

        Guild guild = GuildManager.getGuild(name);
        if (guild == null) {
            c.getSource().sendFailure(Component.literal("Guild not found: ").append(name));
            return 0;
        }

        ServerPlayer player = c.getSource().getPlayerOrException();
        String playerGuild = GuildManager.getPlayerGuildName(player);
        if (playerGuild == null || !playerGuild.equals(name)) {
            c.getSource().sendFailure(Component.literal("You are not a member of ").append(name).append("."));
            return 0;
        }

        boolean promoted = GuildManager.promoteGuild(guild, targetLevel);
        if (promoted) {
            c.getSource().sendSuccess(() -> Component.literal("Guild ").append(name).append(" promoted to level ").append(String.valueOf(guild.getLevel())), true);
            return 1;
        } else {
            c.getSource().sendFailure(Component.literal("Failed to promote guild. Insufficient members or invalid level."));
            return 0;
        }
    }

    private static int demoteGuild(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "name");
        // Mirrors promoteGuild, including the member check and reporting the level read back after
        // the call.
        int targetLevel = IntegerArgumentType.getInteger(c, "level");

        Guild guild = GuildManager.getGuild(name);
        if (guild == null) {
            c.getSource().sendFailure(Component.literal("Guild not found: ").append(name));
            return 0;
        }

        ServerPlayer player = c.getSource().getPlayerOrException();
        String playerGuild = GuildManager.getPlayerGuildName(player);
        if (playerGuild == null || !playerGuild.equals(name)) {
            c.getSource().sendFailure(Component.literal("You are not a member of ").append(name).append("."));
            return 0;
        }

        boolean demoted = GuildManager.demoteGuild(guild, targetLevel);
        if (demoted) {
            c.getSource().sendSuccess(() -> Component.literal("Guild ").append(name).append(" demoted to level ").append(String.valueOf(guild.getLevel())), true);
            return 1;
        } else {
            c.getSource().sendFailure(Component.literal("Failed to demote guild. Insufficient members or invalid level."));
            return 0;
        }
    }

    private static int addGuildAbility(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "name");
        String abilityId = StringArgumentType.getString(c, "ability");
        int level = IntegerArgumentType.getInteger(c, "level");

        Guild guild = GuildManager.getGuild(name);
        if (guild == null) {
            c.getSource().sendFailure(Component.literal("Guild not found: ").append(name));
            return 0;
        }

        ServerPlayer player = c.getSource().getPlayerOrException();
        String playerGuild = GuildManager.getPlayerGuildName(player);
        if (playerGuild == null || !playerGuild.equals(name)) {
            c.getSource().sendFailure(Component.literal("You are not a member of ").append(name).append("."));
            return 0;
        }

        // The id must be registered but need not be castable. It is stored with a level from 1 to
        // 5, and every guild is saved right away through saveAllGuilds.
        Ability ability = AbilityRegistry.get(abilityId);
        if (ability == null) {
            c.getSource().sendFailure(Component.literal("Unknown ability: ").append(abilityId));
            return 0;
        }

        guild.addAbility(abilityId, level);
        GuildManager.saveAllGuilds();
        c.getSource().sendSuccess(() -> Component.literal("Added ability ").append(ability.name()).append(" to guild ").append(name).append(" (Level ").append(String.valueOf(level)).append(")"), true);
        return 1;
    }

    private static int removeGuildAbility(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "name");
        String abilityId = StringArgumentType.getString(c, "ability");

        Guild guild = GuildManager.getGuild(name);
        if (guild == null) {
            c.getSource().sendFailure(Component.literal("Guild not found: ").append(name));
            return 0;
        }

        ServerPlayer player = c.getSource().getPlayerOrException();
        String playerGuild = GuildManager.getPlayerGuildName(player);
        if (playerGuild == null || !playerGuild.equals(name)) {
            c.getSource().sendFailure(Component.literal("You are not a member of ").append(name).append("."));
            return 0;
        }

        // The confirmation follows once removeGuildAbility returns. The name falls back to the raw
        // id when the registry has no such ability.
        GuildManager.removeGuildAbility(guild, abilityId);
        Ability ability = AbilityRegistry.get(abilityId);
        c.getSource().sendSuccess(() -> Component.literal("Removed ability ").append(ability != null ? ability.name() : abilityId).append(" from guild ").append(name), true);
        return 1;
    }

    private static int getGuildAbility(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "name");
        String abilityId = StringArgumentType.getString(c, "ability");

        Guild guild = GuildManager.getGuild(name);
        if (guild == null) {
            c.getSource().sendFailure(Component.literal("Guild not found: ").append(name));
            return 0;
        }

        ServerPlayer player = c.getSource().getPlayerOrException();
        String playerGuild = GuildManager.getPlayerGuildName(player);
        if (playerGuild == null || !playerGuild.equals(name)) {
            c.getSource().sendFailure(Component.literal("You are not a member of ").append(Component.literal(name)).append("."));
            return 0;
        }

        // Builds the same header as getGuildInfo, then adds one line for the requested ability.
        MutableComponent msg = Component.literal("Guild: ").append(Component.literal(guild.getName())).append("\n");
        msg = msg.append(Component.literal("Level: ")).append(String.valueOf(guild.getLevel())).append("/10\n");
        msg = msg.append(Component.literal("Members: ")).append(String.valueOf(guild.getMemberCount()))
                .append("/").append(String.valueOf(guild.getCapacity()));

        // The named ability shows its registry name, or the raw id if unknown, with its stored
        // level; 0 when the guild does not hold it.
        Ability ability = AbilityRegistry.get(abilityId);
        String nameStr = ability != null ? ability.name() : abilityId;
        msg = msg.append(Component.literal("\n").append(nameStr).append(": Lvl ").append(String.valueOf(guild.getAbilityLevel(abilityId))));

        c.getSource().sendSystemMessage(msg);
        return 1;
    }
}
