/*
 * Turns each CreatureCatalog entry into an entity type and a spawn egg, registered into
 * ModEntities.ENTITIES and ModItems.ITEMS and kept in two id-keyed maps. init has to run while
 * those deferred registers still accept entries, and before the creative tab lists the eggs.
 * Later, the attribute and spawn-placement event handlers walk the same map and read each
 * creature's data back from the catalog by id. type() and the holders resolve to real types only
 * after registration has completed.
 */
package dev.dalnoren.registry;

import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.entity.creature.LotmCreature;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

import org.jetbrains.annotations.Nullable;

/**
 * Creatures from the creature catalog.
 * <p>
 * One entity type and one spawn egg per catalog entry, sized from the catalog,
 * with attributes and spawn placements registered from the same data.
 */
public final class ModCreatures {

    /**
     * LinkedHashMap keeps catalog order, which types(), eggs() and the creative tab's egg list all
     * follow.
     */
    private static final Map<String, DeferredHolder<EntityType<?>, EntityType<LotmCreature>>> TYPES =
            new LinkedHashMap<>();
    private static final Map<String, DeferredItem<DeferredSpawnEggItem>> EGGS = new LinkedHashMap<>();
    /**
     * Guards init: a second call returns early instead of registering the same ids again, which
     * the deferred registers would reject.
     */
    private static boolean initialised;

    private ModCreatures() {}

    /** Registers the whole roster, once. */
    public static synchronized void init() {
        if (initialised) return;
        initialised = true;
        for (CreatureCatalog.CreatureInfo info : CreatureCatalog.all()) {
            String id = info.id();
            DeferredHolder<EntityType<?>, EntityType<LotmCreature>> holder = ModEntities.ENTITIES.register(id,
                    () -> {
                        // Tracking range is 12 for elite creatures and 10 otherwise.
                        var b = EntityType.Builder
                                .<LotmCreature>of(LotmCreature::new, category(info))
                                .sized(info.width(), info.height())
                                .clientTrackingRange(info.elite() ? 12 : 10);
                        // Only catalog entries carrying the "fire_immune" trait are made immune to
                        // fire.
                        if (info.hasTrait("fire_immune")) b.fireImmune();
                        return b.build(id);
                    });
            TYPES.put(id, holder);
            // The egg's id is the creature id with "_spawn_egg" appended. It holds the type's
            // holder rather than the type, so it can be created before the entity type exists.
            EGGS.put(id, ModItems.ITEMS.registerItem(id + "_spawn_egg",
                    p -> new DeferredSpawnEggItem(holder, info.eggPrimary(), info.eggSecondary(), p),
                    new Item.Properties()));
        }
    }

    /**
     * Any category string other than "ambient" or "creature", including a misspelling, falls back
     * to MONSTER.
     */
    private static MobCategory category(CreatureCatalog.CreatureInfo info) {
        return switch (info.category()) {
            case "ambient" -> MobCategory.AMBIENT;
            case "creature" -> MobCategory.CREATURE;
            default -> MobCategory.MONSTER;
        };
    }

    /** The entity type for a creature id, or {@code null}. */
    @Nullable
    public static EntityType<LotmCreature> type(String id) {
        // An id that is not in the map returns null rather than throwing.
        var h = TYPES.get(id);
        return h == null ? null : h.get();
    }

    /**
     * The unmodifiable view blocks changes through the returned collection but still reflects
     * later inits.
     */
    public static Collection<DeferredHolder<EntityType<?>, EntityType<LotmCreature>>> types() {
        return Collections.unmodifiableCollection(TYPES.values());
    }

    public static Collection<DeferredItem<DeferredSpawnEggItem>> eggs() {
        return Collections.unmodifiableCollection(EGGS.values());
    }

    public static void attributes(EntityAttributeCreationEvent event) {
        for (var e : TYPES.entrySet()) {
            // Attributes are built from the same catalog entry that sized the type, looked up
            // again by the map key.
            event.put(e.getValue().get(), LotmCreature.createAttributes(CreatureCatalog.get(e.getKey())).build());
        }
    }

    public static void placements(RegisterSpawnPlacementsEvent event) {
        for (var e : TYPES.entrySet()) {
            CreatureCatalog.CreatureInfo info = CreatureCatalog.get(e.getKey());
            // A creature spawns in water if either its spawn rule is "water" or it moves by
            // "swim". A swimmer with a ground spawn rule still gets IN_WATER.
            boolean water = "water".equals(info.spawnRule()) || "swim".equals(info.move());
            // REPLACE overrides any placement already registered for the type with this one.
            event.register(e.getValue().get(),
                    water ? SpawnPlacementTypes.IN_WATER : SpawnPlacementTypes.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, LotmCreature::checkSpawn,
                    RegisterSpawnPlacementsEvent.Operation.REPLACE);
        }
    }
}
