/*
 * Registers every runtime ability hook with AbilityHooks under a string id. Hooks come in three
 * kinds, each with its own register call: area hooks (registerAoe), single-target hooks
 * (registerTarget) and summon hooks (registerSummon). A few hooks are built here with new. Most
 * are shared constants held by RuleVolumes, DoorHooks, DeathHooks, SummonHooks and PathwayHooks.
 * The door-power hooks are registered last, through DoorPowers.
 */
package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.DoorPowers;

/**
 * Registers the runtime hook implementations under their ability ids.
 */
public final class Hooks {
    /**
     * No instances are made; only the static registerAll is used.
     */
    private Hooks() {}

    /**
     * Each line pairs one id string with one hook object, of the kind its register method names.
     */
    public static void registerAll() {
        // Hooks created with new get a fresh object each time registerAll runs, unlike the shared
        // constants used further down.
        AbilityHooks.registerAoe("tether", new TetherHook());
        AbilityHooks.registerAoe("labyrinth", new LabyrinthHook());
        AbilityHooks.registerAoe("rule_distortion", RuleVolumes.DISTORTION);
        AbilityHooks.registerAoe("decree", RuleVolumes.DECREE);
        AbilityHooks.registerAoe("nightmare", new NightmareHook());
        AbilityHooks.registerAoe("dream_decoys", new DreamDecoysHook());
        AbilityHooks.registerAoe("nation_dead", new NationHook());
        AbilityHooks.registerAoe("cycle", new CycleHook());
        AbilityHooks.registerTarget("theft_transaction", new TheftHook());
        AbilityHooks.registerTarget("chess_ring", new ChessRingHook());
        // The two door ids are of different kinds: exile_doors is a target hook and
        // underworld_door is an area hook.
        AbilityHooks.registerTarget("exile_doors", DoorHooks.EXILE);
        AbilityHooks.registerAoe("underworld_door", DoorHooks.UNDERWORLD);
        AbilityHooks.registerAoe("collect_corpse", DeathHooks.COLLECT);
        AbilityHooks.registerAoe("question_dead", DeathHooks.QUESTION);
        AbilityHooks.registerAoe("illusory_eye", DeathHooks.EYE);
        AbilityHooks.registerTarget("death_node", DeathHooks.NODE);
        AbilityHooks.registerTarget("spirit_grasp", DeathHooks.GRASP);
        AbilityHooks.registerTarget("earth_spirit", DeathHooks.EARTH);
        AbilityHooks.registerSummon("frost_shadow", DeathHooks.FROST);
        AbilityHooks.registerSummon("resurrection", DeathHooks.RAISE);
        AbilityHooks.registerAoe("legion_store", DeathHooks.LEGION_STORE);
        AbilityHooks.registerAoe("legion_release", DeathHooks.LEGION_RELEASE);
        AbilityHooks.registerTarget("enslave_spirit", DeathHooks.ENSLAVE);
        AbilityHooks.registerAoe("withering_wind", DeathHooks.WITHERING);
        AbilityHooks.registerAoe("underworld_seal", DeathHooks.SEAL);
        AbilityHooks.registerAoe("right_hand", DeathHooks.RIGHT_HAND);
        AbilityHooks.registerTarget("pale_death", DeathHooks.PALE_DEATH);
        AbilityHooks.registerTarget("rip_soul", DeathHooks.RIP_SOUL);
        AbilityHooks.registerTarget("endpoint", DeathHooks.ENDPOINT);
        AbilityHooks.registerAoe("lord_underworld", DeathHooks.LORD_HOOK);
        AbilityHooks.registerSummon("mutated", SummonHooks.MUTATED);
        AbilityHooks.registerSummon("projection", SummonHooks.PROJECTION);
        AbilityHooks.registerSummon("fallen", SummonHooks.FALLEN);
        AbilityHooks.registerAoe("look", PathwayHooks.LOOK);
        AbilityHooks.registerAoe("conductive", PathwayHooks.CONDUCTIVE);
        AbilityHooks.registerAoe("whirlpool", PathwayHooks.WHIRLPOOL);
        AbilityHooks.registerAoe("wave", PathwayHooks.WAVE);
        AbilityHooks.registerAoe("bloom", PathwayHooks.BLOOM);
        AbilityHooks.registerAoe("petrify", PathwayHooks.PETRIFY_AREA);
        AbilityHooks.registerAoe("verdict", PathwayHooks.VERDICT_AREA);
        // petrify and verdict are each registered twice, once as an area hook above and once as a
        // target hook here. Each registration uses a separate PathwayHooks constant, so the same
        // id can behave differently depending on which registry is asked.
        AbilityHooks.registerTarget("petrify", PathwayHooks.PETRIFY_TARGET);
        AbilityHooks.registerTarget("verdict", PathwayHooks.VERDICT_TARGET);
        AbilityHooks.registerTarget("contract", PathwayHooks.CONTRACT);
        AbilityHooks.registerTarget("analysis", PathwayHooks.ANALYSIS);
        AbilityHooks.registerTarget("thought", PathwayHooks.THOUGHT);
        AbilityHooks.registerTarget("graze", PathwayHooks.GRAZE);
        AbilityHooks.registerSummon("grazed", PathwayHooks.RELEASE);
        AbilityHooks.registerSummon("strings", PathwayHooks.STRINGS_HOOK);
        AbilityHooks.registerSummon("summon_door", PathwayHooks.SUMMON_DOOR);
        AbilityHooks.registerAoe("rally", PathwayHooks.RALLY);
        // Door powers register their own hooks after all the ids above are in place.
        DoorPowers.registerHooks();
    }
}
