/*
 * Builds one NeoForge config spec in the static initializer and exposes each option through a
 * typed static accessor. The builder's push and pop calls group the options into sections (combat,
 * progression, death, world, abilities, abilityBar and client). Every accessor returns the live
 * value once the spec reports it is loaded, and the declared default before that. This lets code
 * that runs before the config file is read still get sensible values. Double options are narrowed
 * to float on the way out, and the loss-of-control penalty is a string checked against three
 * allowed words.
 */
package dev.dalnoren.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** All mod options: live values when loaded, defaults before. */
public final class LotmConfig {

    /**
     * The finished spec, assigned as the last step of the static block. Every value field below is
     * defined through the builder before this, so loaded() reflects the state of all of them.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Handles to the individual options. Each is assigned exactly once in the static block and
     * read only through the get overloads or the inline ternaries below, never directly.
     */
    private static final ModConfigSpec.BooleanValue PVP_ABILITIES;
    private static final ModConfigSpec.BooleanValue PVP_THEFT;
    private static final ModConfigSpec.DoubleValue ABILITY_DAMAGE;
    private static final ModConfigSpec.BooleanValue ABILITY_GRIEFING;
    private static final ModConfigSpec.BooleanValue WEATHER_ABILITIES;
    private static final ModConfigSpec.BooleanValue MOB_PROTECTION;
    private static final ModConfigSpec.BooleanValue ONE_SHOT_GUARD;

    private static final ModConfigSpec.DoubleValue SPIRITUALITY_COST;
    private static final ModConfigSpec.DoubleValue COOLDOWN;
    private static final ModConfigSpec.DoubleValue DIGESTION;
    private static final ModConfigSpec.DoubleValue LOSS_OF_CONTROL;
    private static final ModConfigSpec.BooleanValue ALLOW_SWITCH;
    private static final ModConfigSpec.IntValue SWITCH_SEQUENCE;
    private static final ModConfigSpec.DoubleValue ADVANCEMENT_RISK;
    private static final ModConfigSpec.BooleanValue ANNOUNCE_DEMIGODS;

    private static final ModConfigSpec.BooleanValue SPAWN_MONSTER;
    /**
     * The only string option, so it has no get overload and is read with its own ternary in
     * lossOfControlPenalty().
     */
    private static final ModConfigSpec.ConfigValue<String> LOSS_PENALTY;
    private static final ModConfigSpec.BooleanValue DROP_CHARACTERISTIC_ON_DEATH;

    private static final ModConfigSpec.BooleanValue GIVE_PRIMER;
    private static final ModConfigSpec.BooleanValue ROGUE_SPAWNS;
    private static final ModConfigSpec.IntValue ROGUE_DISTANCE_STEP;
    private static final ModConfigSpec.DoubleValue INGREDIENT_DROP_CHANCE;

    private static final ModConfigSpec.BooleanValue CONTROL_DIMINISHING;
    private static final ModConfigSpec.IntValue CONTROL_WINDOW;
    private static final ModConfigSpec.BooleanValue SEQUENCE_GAP;
    private static final ModConfigSpec.BooleanValue BOSSES_CONTROL_IMMUNE;

    private static final ModConfigSpec.IntValue MAX_LEDGER_BLOCKS;
    private static final ModConfigSpec.IntValue MAX_LIGHT_BLOCKS;
    private static final ModConfigSpec.IntValue MAX_TRAPS;
    private static final ModConfigSpec.IntValue MAX_TETHERS;
    private static final ModConfigSpec.IntValue MAX_RAISED;
    private static final ModConfigSpec.IntValue MAX_DECOYS;
    private static final ModConfigSpec.IntValue MAX_RULE_VOLUMES;
    private static final ModConfigSpec.BooleanValue EARTHQUAKE_BREAKS_FRAGILE;
    private static final ModConfigSpec.BooleanValue SCENE_LOG_ENABLED;
    private static final ModConfigSpec.IntValue SCENE_LOG_MINUTES;

    private static final ModConfigSpec.IntValue BAR_SLOTS_PER_PAGE;
    private static final ModConfigSpec.IntValue BAR_PAGES;

    private static final ModConfigSpec.BooleanValue CLIENT_TUTORIAL_ENABLED;

    static {
        // Each push opens a section named in the file, and the matching pop returns to the top
        // level. Without a pop, the next push would nest its section inside the previous one.
        var b = new ModConfigSpec.Builder();

        // Options defined here get keys under this section, for example combat.pvpAbilities.
        b.comment("Multiplayer & combat").push("combat");
        PVP_ABILITIES = b.comment("Allow Beyonder abilities to harm other players (also requires pvp=true in server.properties).")
                .define("pvpAbilities", true);
        PVP_THEFT = b.comment("Allow Marauder-style abilities to steal items from and disarm other players.")
                .define("pvpTheft", true);
        ABILITY_DAMAGE = b.comment("Multiplier for all ability damage.")
                .defineInRange("abilityDamageMultiplier", 1.0, 0.0, 10.0);
        ABILITY_GRIEFING = b.comment("Allow ability explosions to break blocks. Temporary terrain (walls, ice...) always reverts.")
                .define("abilityGriefing", false);
        WEATHER_ABILITIES = b.comment("Allow abilities to change the world's weather and time.")
                .define("weatherAbilities", true);
        MOB_PROTECTION = b.comment("Stronger Beyonders take less damage from non-player mobs (vanilla or modded): none at Sequence 9, up to 60% at Sequence 0.")
                .define("beyonderMobProtection", true);
        ONE_SHOT_GUARD = b.comment("A Beyonder of Sequence 6 or stronger who is above half health cannot be killed by a single mob hit; they are left at one heart instead.")
                .define("oneShotGuard", true);
        b.pop();

        b.comment("Beyonder progression").push("progression");
        SPIRITUALITY_COST = b.comment("Multiplier for the spirituality cost of abilities.")
                .defineInRange("spiritualityCostMultiplier", 1.0, 0.0, 10.0);
        COOLDOWN = b.comment("Multiplier for ability cooldowns.")
                .defineInRange("cooldownMultiplier", 1.0, 0.0, 10.0);
        DIGESTION = b.comment("Multiplier for potion digestion gained by acting.")
                .defineInRange("digestionMultiplier", 1.0, 0.0, 100.0);
        LOSS_OF_CONTROL = b.comment("Multiplier for loss-of-control gain.")
                .defineInRange("lossOfControlMultiplier", 1.0, 0.0, 10.0);
        ALLOW_SWITCH = b.comment("Allow switching to a neighbouring pathway (same group) by drinking its potion.")
                .define("allowPathwaySwitch", true);
        // Limited to 0 through 9, with 5 as the default.
        SWITCH_SEQUENCE = b.comment("Highest sequence number at which pathway switching becomes possible (wiki: Sequence 5 and above, depending on pathway).")
                .defineInRange("pathwaySwitchSequence", 5, 0, 9);
        ADVANCEMENT_RISK = b.comment("Multiplier for the chance of losing control when advancing.")
                .defineInRange("advancementRiskMultiplier", 1.0, 0.0, 10.0);
        ANNOUNCE_DEMIGODS = b.comment("Announce to the server when a player becomes a demigod (Sequence 4 or lower).")
                .define("announceDemigods", true);
        // Defined while the progression section is open, so its key is
        // progression.giveStarterPrimer. The field's position among the world fields does not
        // decide its section; the push in effect at define time does.
        GIVE_PRIMER = b.comment("Give every new player a Mysticism Primer to pick their first potion formula.")
                .define("giveStarterPrimer", true);
        b.pop();

        b.comment("Death and loss of control").push("death");
        SPAWN_MONSTER = b.comment("Spawn a monster of the player's pathway when they lose control.")
                .define("spawnMonsterOnLossOfControl", true);
        // The validator accepts only a String that equals one of the three listed words. For
        // example, "reset" passes, while "Reset" or a number fails, because List.contains compares
        // with equals and is case-sensitive.
        LOSS_PENALTY = b.comment("What happens to a player's sequence when they lose control: none, drop_one, reset.")
                .define("lossOfControlPenalty", "drop_one", o -> o instanceof String s && List.of("none", "drop_one", "reset").contains(s));
        DROP_CHARACTERISTIC_ON_DEATH = b.comment("Beyonders drop their Beyonder characteristic on death and fall back one sequence.")
                .define("dropCharacteristicOnDeath", false);
        b.pop();

        b.comment("World").push("world");
        ROGUE_SPAWNS = b.comment("Rogue Beyonders spawn naturally at night and underground.")
                .define("rogueBeyonderSpawns", true);
        // Defaults to 900 blocks per step, with a lower bound of 50 and an upper bound of 100000.
        ROGUE_DISTANCE_STEP = b.comment("Blocks from world spawn per stronger sequence of naturally spawning Rogue Beyonders.")
                .defineInRange("rogueDistanceStep", 900, 50, 100000);
        // A probability, so the range is 0.0 to 1.0, with a default of 0.10.
        INGREDIENT_DROP_CHANCE = b.comment("Base chance for a mob to drop a mystical ingredient it is known to carry.")
                .defineInRange("ingredientDropChance", 0.10, 0.0, 1.0);
        b.pop();

        // Each string passed to comment becomes its own comment line above the section in the
        // file.
        b.comment("Ability rules: control limits, temporary blocks and caps.",
                "Presets (see docs/ability-presets.md):",
                "  Server PvP: controlDiminishing=true, sequenceGap=true, pvpTheft=true",
                "  Co-op PvE:  controlDiminishing=true, sequenceGap=false, pvpTheft=false")
                .push("abilities");
        CONTROL_DIMINISHING = b.comment("Repeated control (tether, cage, rewind...) on the same target within the window is shorter: x0.5, then x0.25.")
                .define("controlDiminishing", true);
        CONTROL_WINDOW = b.comment("Window in seconds for diminishing control.")
                .defineInRange("controlWindowSeconds", 30, 1, 600);
        SEQUENCE_GAP = b.comment("Targets two sequences above the caster resist control (half effect); three or more ignore it.")
                .define("sequenceGap", true);
        BOSSES_CONTROL_IMMUNE = b.comment("Bosses (entity tag lotm:control_immune and LOTM bosses) ignore tether, teleport, rewind, cage, decree and theft.")
                .define("bossesControlImmune", true);

        // The caps from here to MAX_RULE_VOLUMES are int ranges. Their minimums differ: MAX_RAISED
        // and MAX_DECOYS allow 0, while the others require at least 1, and MAX_LEDGER_BLOCKS
        // requires at least 16.
        MAX_LEDGER_BLOCKS = b.comment("Maximum temporary ability blocks one caster can have in the world at once.")
                .defineInRange("maxLedgerBlocksPerOwner", 512, 16, 8192);
        MAX_LIGHT_BLOCKS = b.comment("Light blocks placed by one cast of Daytime.")
                .defineInRange("maxLightBlocksPerCast", 12, 1, 64);
        MAX_TRAPS = b.comment("Hunting Traps one caster can have armed at once.")
                .defineInRange("maxTrapsPerCaster", 3, 1, 16);
        MAX_TETHERS = b.comment("Targets one cast of Chains of Deviance can tether.")
                .defineInRange("maxTethersPerCast", 8, 1, 32);
        MAX_RAISED = b.comment("Undead raised by Nation of the Dead one caster can have at once.")
                .defineInRange("maxRaisedAlliesPerOwner", 8, 0, 32);
        MAX_DECOYS = b.comment("Decoys one cast of Mirror Maze or Dream of Reality can create.")
                .defineInRange("maxDecoysPerCast", 8, 0, 16);
        // Allows 1 to 8 volumes, with a default of 1.
        MAX_RULE_VOLUMES = b.comment("Rule volumes (Distortion of Rules, Laws and Decrees) one caster can have at once; casting another ends the oldest.")
                .defineInRange("maxRuleVolumesPerOwner", 1, 1, 8);
        EARTHQUAKE_BREAKS_FRAGILE = b.comment("Earthquake breaks blocks in the lotm:fragile_natural tag (needs abilityGriefing too).")
                .define("earthquakeBreaksFragile", false);
        // Paired with SCENE_LOG_MINUTES, which ranges from 1 to 60 minutes with a default of 10.
        SCENE_LOG_ENABLED = b.comment("Keep a short in-memory log of player-caused block events for Crime Scene Reconstruction.")
                .define("sceneLogEnabled", true);
        SCENE_LOG_MINUTES = b.comment("How long Crime Scene Reconstruction can see back, in minutes.")
                .defineInRange("sceneLogMinutes", 10, 1, 60);
        b.pop();

        b.comment("Ability rail: the loadout pages shown on the left of the screen. Server-wide so every",
                "player's loadout has the same size. Changing these never loses a binding: abilities in",
                "slots that become hidden move to free visible slots the next time the player joins.")
                .push("abilityBar");
        // Both bar options share one line each. Slots per page is capped at 5, which is also the
        // default, and pages range from 1 to 8 with a default of 6.
        BAR_SLOTS_PER_PAGE = b.comment("Ability slots per page (loadout).").defineInRange("slotsPerPage", 5, 1, 5);
        BAR_PAGES = b.comment("Number of pages (loadouts) a player can switch between.").defineInRange("pages", 6, 1, 8);
        b.pop();

        // The client section is built into the same spec as the server options above.
        b.comment("Client options").push("client");
        CLIENT_TUTORIAL_ENABLED = b.comment("Enable tutorial system for new players.")
                .define("tutorialEnabled", true);
        b.pop();

        // Must run after every define, because the fields were all built against this one builder.
        SPEC = b.build();
    }

    /**
     * A holder of static state only, so the constructor is private and no instances are made.
     */
    private LotmConfig() {}

    /**
     * False until the spec has been loaded from its file. While it is false, the accessors fall
     * back to getDefault().
     */
    private static boolean loaded() { return SPEC.isLoaded(); }

    private static boolean get(ModConfigSpec.BooleanValue v) { return loaded() ? v.get() : v.getDefault(); }

    /**
     * The ternary yields a Double either way, which is unboxed and then cast to float. For
     * example, a default of 0.10 comes back as 0.1f, the nearest float.
     */
    private static float get(ModConfigSpec.DoubleValue v) {
        return (float) (loaded() ? v.get() : v.getDefault()).doubleValue();
    }

    /**
     * Shared by the int accessors below. A few of them (pathwaySwitchSequence, rogueDistanceStep)
     * repeat the same ternary inline instead of calling this overload.
     */
    private static int get(ModConfigSpec.IntValue v) { return loaded() ? v.get() : v.getDefault(); }

    public static boolean pvpAbilities() { return get(PVP_ABILITIES); }
    public static boolean pvpTheft() { return get(PVP_THEFT); }
    public static float abilityDamageMultiplier() { return get(ABILITY_DAMAGE); }
    public static boolean abilityGriefing() { return get(ABILITY_GRIEFING); }
    public static boolean weatherAbilities() { return get(WEATHER_ABILITIES); }
    public static boolean beyonderMobProtection() { return get(MOB_PROTECTION); }
    public static boolean oneShotGuard() { return get(ONE_SHOT_GUARD); }

    public static float spiritualityCostMultiplier() { return get(SPIRITUALITY_COST); }
    public static float cooldownMultiplier() { return get(COOLDOWN); }
    public static float digestionMultiplier() { return get(DIGESTION); }
    public static float lossOfControlMultiplier() { return get(LOSS_OF_CONTROL); }
    public static boolean allowPathwaySwitch() { return get(ALLOW_SWITCH); }
    /**
     * Same loaded-or-default choice as get(IntValue), written out inline, so it returns a value
     * between 0 and 9.
     */
    public static int pathwaySwitchSequence() { return loaded() ? SWITCH_SEQUENCE.get() : SWITCH_SEQUENCE.getDefault(); }
    public static float advancementRiskMultiplier() { return get(ADVANCEMENT_RISK); }
    public static boolean announceDemigods() { return get(ANNOUNCE_DEMIGODS); }

    public static boolean spawnMonsterOnLossOfControl() { return get(SPAWN_MONSTER); }
    /**
     * Before loading, this returns the default "drop_one". After loading, it returns whatever
     * string the spec holds for this key.
     */
    public static String lossOfControlPenalty() { return loaded() ? LOSS_PENALTY.get() : LOSS_PENALTY.getDefault(); }
    public static boolean dropCharacteristicOnDeath() { return get(DROP_CHARACTERISTIC_ON_DEATH); }

    public static boolean giveStarterPrimer() { return get(GIVE_PRIMER); }
    public static boolean rogueBeyonderSpawns() { return get(ROGUE_SPAWNS); }
    /**
     * Inline equivalent of get(IntValue), so it returns the block step between 50 and 100000.
     */
    public static int rogueDistanceStep() { return loaded() ? ROGUE_DISTANCE_STEP.get() : ROGUE_DISTANCE_STEP.getDefault(); }
    /**
     * Returned as a float narrowed from the stored double.
     */
    public static float ingredientDropChance() { return get(INGREDIENT_DROP_CHANCE); }

    public static boolean controlDiminishing() { return get(CONTROL_DIMINISHING); }
    /**
     * The window in seconds, between 1 and 600, with a default of 30.
     */
    public static int controlWindowSeconds() { return get(CONTROL_WINDOW); }
    public static boolean sequenceGap() { return get(SEQUENCE_GAP); }
    public static boolean bossesControlImmune() { return get(BOSSES_CONTROL_IMMUNE); }

    public static int maxLedgerBlocksPerOwner() { return get(MAX_LEDGER_BLOCKS); }
    public static int maxLightBlocksPerCast() { return get(MAX_LIGHT_BLOCKS); }
    public static int maxTrapsPerCaster() { return get(MAX_TRAPS); }
    public static int maxTethersPerCast() { return get(MAX_TETHERS); }
    public static int maxRaisedAlliesPerOwner() { return get(MAX_RAISED); }
    public static int maxDecoysPerCast() { return get(MAX_DECOYS); }
    public static int maxRuleVolumesPerOwner() { return get(MAX_RULE_VOLUMES); }
    public static boolean earthquakeBreaksFragile() { return get(EARTHQUAKE_BREAKS_FRAGILE); }
    public static boolean sceneLogEnabled() { return get(SCENE_LOG_ENABLED); }
    /**
     * In minutes, as stored. Any conversion to another time unit is left to the caller.
     */
    public static int sceneLogMinutes() { return get(SCENE_LOG_MINUTES); }

    /**
     * These two values together give the loadout size. With the defaults, 5 slots on each of 6
     * pages makes 30 slots.
     */
    public static int abilitySlotsPerPage() { return get(BAR_SLOTS_PER_PAGE); }
    public static int abilityPages() { return get(BAR_PAGES); }

    /**
     * Read from the client section of the same spec, using the same loaded-or-default rule as the
     * other accessors.
     */
    public static boolean tutorialEnabled() { return get(CLIENT_TUTORIAL_ENABLED); }
}
