package dev.dalnoren.ability;

import dev.dalnoren.LotmMod;
import dev.dalnoren.ability.hook.Hooks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Optional hooks layered over otherwise-generic effects, registered and looked up by id.
 * Default methods keep hooks that override only some seams valid.
 */
public final class AbilityHooks {

    /** Hooks around an area effect. All methods default to "no change". */
    public interface AoeHook {
        /** Veto the whole cast. */
        default boolean beforeCast(AbilityContext c, Vec3 center) {
            // By default every cast is allowed.
            return true;
        }

        /** Observe the cast and the entities it caught. */
        default void onCast(AbilityContext c, Vec3 center, List<LivingEntity> hit) {
        }

        /** Observe a pulse of the effect. */
        default void onPulse(AbilityContext c, Vec3 center, boolean first, List<LivingEntity> hit) {
        }

        /** Exclude a caught entity from the effect's damage. */
        default boolean spares(AbilityContext c, LivingEntity e) {
            return false;
        }

        /** False → the sustained effect stops applying its repeat payload. */
        default boolean repeatPayload() {
            return true;
        }
    }

    /** Hooks around a single-target strike. */
    public interface TargetHook {
        /** Veto the strike. */
        default boolean beforeHit(AbilityContext c, LivingEntity t) {
            return true;
        }

        /** Observe the hit. */
        default void afterHit(AbilityContext c, LivingEntity t) {
        }

        /** False → the strike's payload is skipped. */
        default boolean applyPayload(AbilityContext c, LivingEntity t) {
            return true;
        }
    }

    /** Override entity-summon parameters. */
    public interface SummonHook {
        /**
         * By default the base parameters are returned unchanged.
         */
        default SummonParams adjust(AbilityContext c, SummonParams base) {
            return base;
        }

        /** Observe the spawned entity. */
        default void onSpawn(AbilityContext c, LivingEntity e) {
        }
    }

    /**
     * withEntity swaps only the entity and keeps count and ticks.
     */
    public record SummonParams(ResourceLocation entity, int count, int ticks) {
        public SummonParams withEntity(ResourceLocation id) {
            return new SummonParams(id, count, ticks);
        }
    }

    /**
     * These are plain HashMaps with no locking, so registration and lookup assume a single thread.
     */
    private static final Map<String, AoeHook> AOE = new HashMap<>();
    private static final Map<String, TargetHook> TARGET = new HashMap<>();
    private static final Map<String, SummonHook> SUMMON = new HashMap<>();

    private AbilityHooks() {
    }

    public static void registerAoe(String id, AoeHook hook) {
        // A later registration under the same id replaces the earlier hook.
        AOE.put(id, hook);
    }

    public static void registerTarget(String id, TargetHook hook) {
        TARGET.put(id, hook);
    }

    public static void registerSummon(String id, SummonHook hook) {
        SUMMON.put(id, hook);
    }

    /** Built-in hooks register lazily on first lookup. */
    private static boolean bootstrapped;

    /**
     * The flag is set before registerAll runs. A lookup made from inside registerAll therefore
     * does not start a second bootstrap.
     */
    private static void bootstrap() {
        if (!bootstrapped) { bootstrapped = true; Hooks.registerAll(); }
    }

    /** Resolve an AoE hook id; null when the id is empty or unknown (unknown ids are logged). */
    @Nullable
    public static AoeHook aoe(@Nullable String id) {
        // Every lookup goes through bootstrap, so built-in hooks exist before the first resolve.
        // registerAll still runs only once.
        bootstrap();
        return lookup(AOE, id, "aoe");
    }

    @Nullable
    public static TargetHook target(@Nullable String id) {
        bootstrap();
        return lookup(TARGET, id, "target");
    }

    @Nullable
    public static SummonHook summon(@Nullable String id) {
        bootstrap();
        return lookup(SUMMON, id, "summon");
    }

    /** The registered AoE hook ids. */
    public static Set<String> aoeIds() {
        bootstrap();
        // This is a live view of the map. It reflects later registrations, and removing a key from
        // it unregisters that hook.
        return AOE.keySet();
    }

    private static <T> T lookup(Map<String, T> map, @Nullable String id, String kind) {
        // A null or empty id means no hook and returns null silently. Only non-empty unknown ids
        // are logged, and they also return null.
        if (id == null || id.isEmpty()) {
            return null;
        }
        T hook = map.get(id);
        if (hook == null) {
            LotmMod.LOGGER.error("Unknown {} hook '{}'", kind, id);
        }
        return hook;
    }
}
