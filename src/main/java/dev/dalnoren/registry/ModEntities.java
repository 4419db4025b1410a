/*
 * Declares the entity types of the "lotm" namespace as lazy registry entries. Each field gives the
 * shared ENTITIES register an id and a supplier that builds the EntityType from a constructor
 * reference, a mob category, a hitbox and network settings. Two helpers, servant and boss, build
 * the repeated DeathServant and BossCreature shapes, so several ids share one class and differ
 * only in size. The suppliers run only when the entity registry event fires, which requires
 * ENTITIES to be attached to the mod event bus. Until then the holders cannot resolve to a type.
 */
package dev.dalnoren.registry;

import dev.dalnoren.entity.AbilityDecoy;
import dev.dalnoren.entity.AbilityProjectile;
import dev.dalnoren.entity.BossCreature;
import dev.dalnoren.entity.DeathServant;
import dev.dalnoren.entity.EchoEntity;
import dev.dalnoren.entity.HoloEntity;
import dev.dalnoren.entity.PaleGirl;
import dev.dalnoren.entity.RogueBeyonderEntity;
import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.entity.StatueEntity;
import dev.dalnoren.entity.WikiCreatureEntity;
import dev.dalnoren.entity.boss.HeartrootEntity;
import dev.dalnoren.entity.creature.CreatureBoulder;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    /**
     * Must stay the first field. Static fields initialize in textual order, and every later field
     * and both helpers call register on it, so moving it down would leave it null when they run.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");

    /**
     * Width and height are the hitbox in blocks. clientTrackingRange is in chunks, so players up
     * to 10 chunks away receive this mob. No updateInterval is set, so the builder's default rate
     * applies.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RogueBeyonderEntity>> ROGUE_BEYONDER =
            ENTITIES.register("rogue_beyonder", () -> EntityType.Builder
                    .of(RogueBeyonderEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.95f)
                    .clientTrackingRange(10)
                    .build("rogue_beyonder"));

    public static final DeferredHolder<EntityType<?>, EntityType<WikiCreatureEntity>> EXTRAORDINARY_CREATURE =
            ENTITIES.register("extraordinary_creature", () -> EntityType.Builder
                    .of(WikiCreatureEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.95f)
                    .clientTrackingRange(12)
                    .build("extraordinary_creature"));

    /**
     * updateInterval 2 sends position updates every second tick. The door and statue entries send
     * only every 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AbilityProjectile>> ABILITY_PROJECTILE =
            ENTITIES.register("ability_projectile", () -> EntityType.Builder
                    .<AbilityProjectile>of(AbilityProjectile::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build("ability_projectile"));

    /**
     * noSave keeps decoys out of chunk saves, so any still alive vanish when their chunk unloads.
     * noSummon keeps the type out of the summon command, so only code can spawn it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AbilityDecoy>> ABILITY_DECOY =
            ENTITIES.register("ability_decoy", () -> EntityType.Builder
                    .of(AbilityDecoy::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(8)
                    .noSave()
                    .noSummon()
                    .build("ability_decoy"));

    /**
     * Not saved with the chunk, but unlike the decoy and the door it can still be created with the
     * summon command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CreatureBoulder>> CREATURE_BOULDER =
            ENTITIES.register("creature_boulder", () -> EntityType.Builder
                    .<CreatureBoulder>of(CreatureBoulder::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .noSave()
                    .build("creature_boulder"));

    public static final DeferredHolder<EntityType<?>, EntityType<SpiritDoor>> SPIRIT_DOOR =
            ENTITIES.register("spirit_door", () -> EntityType.Builder
                    .<SpiritDoor>of(SpiritDoor::new, MobCategory.MISC)
                    .sized(1.0f, 2.1f)
                    .clientTrackingRange(8)
                    .updateInterval(20)
                    .noSave()
                    .noSummon()
                    .build("spirit_door"));

    /**
     * A MONSTER-category entity that is not saved, so echoes do not survive chunk unloading or a
     * restart.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EchoEntity>> ECHO =
            ENTITIES.register("echo", () -> EntityType.Builder
                    .<EchoEntity>of(EchoEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.95f)
                    .clientTrackingRange(8)
                    .noSave()
                    .build("echo"));

    /**
     * These three ids share the DeathServant class and differ only in hitbox. Anything that tells
     * them apart at run time has to compare the EntityType, since the class is the same.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DeathServant>> RISEN_CORPSE =
            servant("risen_corpse", 0.6f, 1.95f);
    public static final DeferredHolder<EntityType<?>, EntityType<DeathServant>> BONE_ARCHER =
            servant("bone_archer", 0.6f, 1.99f);
    public static final DeferredHolder<EntityType<?>, EntityType<DeathServant>> WRAITH =
            servant("wraith", 0.4f, 0.8f);

    /**
     * updateInterval 1 sends movement every tick, the most frequent rate in this file, shared only
     * with HOLO.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PaleGirl>> PALE_GIRL =
            ENTITIES.register("pale_girl", () -> EntityType.Builder
                    .<PaleGirl>of(PaleGirl::new, MobCategory.MISC)
                    .sized(0.4f, 0.8f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .noSave()
                    .noSummon()
                    .build("pale_girl"));

    /**
     * The smallest hitbox here, 0.2 by 0.2 blocks, with the shortest tracking range of 6 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HoloEntity>> HOLO =
            ENTITIES.register("holo", () -> EntityType.Builder
                    .<HoloEntity>of(HoloEntity::new, MobCategory.MISC)
                    .sized(0.2f, 0.2f)
                    .clientTrackingRange(6)
                    .updateInterval(1)
                    .noSave()
                    .noSummon()
                    .build("holo"));

    public static final DeferredHolder<EntityType<?>, EntityType<StatueEntity>> STATUE =
            ENTITIES.register("statue", () -> EntityType.Builder
                    .<StatueEntity>of(StatueEntity::new, MobCategory.MISC)
                    .sized(0.8f, 1.9f)
                    .clientTrackingRange(8)
                    .updateInterval(20)
                    .noSave()
                    .noSummon()
                    .build("statue"));

    /**
     * Eleven boss ids, from BOSS_CREATURE to LAWGIVER, are all built by boss() with one class.
     * Only width and height differ, for example 3.0 by 6.2 blocks for the true form against 1.2 by
     * 3.8 for the avatar.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BossCreature>> BOSS_CREATURE =
            boss("boss_creature", 1.6f, 3.3f);
    public static final DeferredHolder<EntityType<?>, EntityType<BossCreature>> AHAB =
            boss("ahab", 2.0f, 4.2f);
    public static final DeferredHolder<EntityType<?>, EntityType<BossCreature>> THE_FOOLS_AVATAR =
            boss("the_fools_avatar", 1.2f, 3.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<BossCreature>> WITCH_KING =
            boss("witch_king", 1.8f, 4.3f);
    public static final DeferredHolder<EntityType<?>, EntityType<BossCreature>> THE_FOOLS_TRUE_FORM =
            boss("the_fools_true_form", 3.0f, 6.2f);
    public static final DeferredHolder<EntityType<?>, EntityType<BossCreature>> HOLLOW_NIGHTWATCHER =
            boss("hollow_nightwatcher", 1.4f, 4.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<BossCreature>> ARCHIVIST =
            boss("archivist", 1.3f, 3.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<BossCreature>> FATESPINNER =
            boss("fatespinner", 1.6f, 3.6f);
    public static final DeferredHolder<EntityType<?>, EntityType<BossCreature>> GREENMOTHER =
            boss("greenmother", 2.2f, 5.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<BossCreature>> FILTHY_MONARCH =
            boss("filthy_monarch", 2.0f, 4.6f);
    public static final DeferredHolder<EntityType<?>, EntityType<BossCreature>> LAWGIVER =
            boss("lawgiver", 1.4f, 4.2f);

    /**
     * Built directly rather than through boss(). It is not fire immune, tracks at 10 chunks rather
     * than 16, and is not saved with the chunk.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HeartrootEntity>> HEARTROOT =
            ENTITIES.register("heartroot", () -> EntityType.Builder
                    .<HeartrootEntity>of(HeartrootEntity::new, MobCategory.MONSTER)
                    .sized(1.2f, 2.2f)
                    .clientTrackingRange(10)
                    .noSave()
                    .build("heartroot"));

    private ModEntities() {}

    /**
     * Registers a DeathServant type under id with the given hitbox and passes the same id to
     * build. Each call adds a new entry, and the register rejects an id given twice.
     */
    private static DeferredHolder<EntityType<?>, EntityType<DeathServant>> servant(
        String id, float width, float height
    ) {
        return ENTITIES.register(id, () -> EntityType.Builder
                .of(DeathServant::new, MobCategory.MONSTER)
                .sized(width, height)
                .clientTrackingRange(8)
                .build(id));
    }

    /**
     * Registers a fire-immune, MONSTER-category BossCreature type tracked up to 16 chunks, the
     * widest range in this file. Only the id and hitbox vary between calls.
     */
    private static DeferredHolder<EntityType<?>, EntityType<BossCreature>> boss(
        String id, float width, float height
    ) {
        return ENTITIES.register(id, () -> EntityType.Builder
                .of(BossCreature::new, MobCategory.MONSTER)
                .sized(width, height)
                .fireImmune()
                .clientTrackingRange(16)
                .build(id));
    }
}
