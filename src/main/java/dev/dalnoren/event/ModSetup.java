/*
 * Runs one-time mod setup on the mod event bus. Common setup queues the data catalogs and guild
 * state to load together on the main thread. Attribute creation gives each listed entity type its
 * attribute set, mixing per-class factories, a kind-specific servant factory and per-kind boss
 * stats. Spawn placement registration sets the rogue Beyonder's ground rule and hands the
 * remaining creatures to ModCreatures.
 */
package dev.dalnoren.event;

import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.beyonder.GuildManager;
import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.entity.AbilityDecoy;
import dev.dalnoren.entity.BossCreature;
import dev.dalnoren.entity.BossKind;
import dev.dalnoren.entity.DeathServant;
import dev.dalnoren.entity.EchoEntity;
import dev.dalnoren.entity.PaleGirl;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.entity.WikiCreatureEntity;
import dev.dalnoren.entity.boss.HeartrootEntity;
import dev.dalnoren.registry.ModCreatures;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.world.structure.StructureDefs;

import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/** One-time setup on the mod event bus: data loading, entity attributes and spawn placements. */
@EventBusSubscriber(modid = "lotm", bus = EventBusSubscriber.Bus.MOD)
public final class ModSetup {

    private ModSetup() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the lambda to the main thread after the parallel setup stage; the
        // loads run in the listed order, and one that throws stops those after it.
        event.enqueueWork(() -> {
            PathwayRegistry.load();
            AbilityRegistry.load();
            CreatureCatalog.load();
            StructureDefs.load();
            ArtifactCatalog.load();
            GuildManager.init();
        });
    }

    @SubscribeEvent
    public static void onAttributes(EntityAttributeCreationEvent event) {
        // Each living entity type needs its attributes put here before it can exist in the world;
        // types not listed here are left to ModCreatures.attributes.
        event.put(ModEntities.ROGUE_BEYONDER.get(), RogueBeyonderEntity.createAttributes().build());
        event.put(ModEntities.EXTRAORDINARY_CREATURE.get(), WikiCreatureEntity.createAttributes().build());
        event.put(ModEntities.ABILITY_DECOY.get(), AbilityDecoy.createAttributes().build());
        event.put(ModEntities.ECHO.get(), EchoEntity.createAttributes().build());
        // The three undead servants share one factory, told apart by Kind, so their stats differ
        // while the class stays the same.
        event.put(ModEntities.RISEN_CORPSE.get(), DeathServant.createAttributes(DeathServant.Kind.CORPSE).build());
        event.put(ModEntities.BONE_ARCHER.get(), DeathServant.createAttributes(DeathServant.Kind.ARCHER).build());
        event.put(ModEntities.WRAITH.get(), DeathServant.createAttributes(DeathServant.Kind.WRAITH).build());
        event.put(ModEntities.PALE_GIRL.get(), PaleGirl.createAttributes().build());
        // ModCreatures adds its own types into the same event before the bosses follow.
        ModCreatures.attributes(event);
        // The generic boss type uses the no-argument factory; each named boss below passes its
        // BossKind so its stats follow that kind.
        event.put(ModEntities.BOSS_CREATURE.get(), BossCreature.createAttributes().build());
        event.put(ModEntities.AHAB.get(), BossCreature.createAttributes(BossKind.AHAB).build());
        event.put(ModEntities.THE_FOOLS_AVATAR.get(), BossCreature.createAttributes(BossKind.THE_FOOLS_AVATAR).build());
        event.put(ModEntities.WITCH_KING.get(), BossCreature.createAttributes(BossKind.WITCH_KING).build());
        event.put(ModEntities.THE_FOOLS_TRUE_FORM.get(), BossCreature.createAttributes(BossKind.THE_FOOLS_TRUE_FORM).build());
        event.put(ModEntities.HOLLOW_NIGHTWATCHER.get(), BossCreature.createAttributes(BossKind.HOLLOW_NIGHTWATCHER).build());
        event.put(ModEntities.ARCHIVIST.get(), BossCreature.createAttributes(BossKind.ARCHIVIST).build());
        event.put(ModEntities.FATESPINNER.get(), BossCreature.createAttributes(BossKind.FATESPINNER).build());
        event.put(ModEntities.GREENMOTHER.get(), BossCreature.createAttributes(BossKind.GREENMOTHER).build());
        event.put(ModEntities.FILTHY_MONARCH.get(), BossCreature.createAttributes(BossKind.FILTHY_MONARCH).build());
        event.put(ModEntities.LAWGIVER.get(), BossCreature.createAttributes(BossKind.LAWGIVER).build());
        // Heartroot has its own class and factory rather than a BossKind.
        event.put(ModEntities.HEARTROOT.get(), HeartrootEntity.createAttributes().build());
    }

    @SubscribeEvent
    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Rogue Beyonders spawn on the ground at the heightmap that ignores leaves, only where
        // checkSpawnRules passes; REPLACE overrides any placement already registered for the type.
        event.register(ModEntities.ROGUE_BEYONDER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, RogueBeyonderEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // ModCreatures registers the remaining creature placements on the same event.
        ModCreatures.placements(event);
    }
}
