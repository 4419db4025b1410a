/*
 * Registers a point-of-interest type covering the ritual cauldron block, and a mystic villager
 * profession that claims it as its job site.
 */
package dev.dalnoren.registry;

import com.google.common.collect.ImmutableSet;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModVillagers {
    public static final DeferredRegister<PoiType> POI_TYPES =
        DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, "lotm");

    public static final DeferredRegister<VillagerProfession> PROFESSIONS =
        DeferredRegister.create(Registries.VILLAGER_PROFESSION, "lotm");

    /**
     * Every block state of the cauldron counts as this POI, so any property value matches. The two
     * 1s let one villager claim it and set a valid range of one block. get() runs inside the
     * supplier, so the block is read at registration rather than at class load.
     */
    public static final DeferredHolder<PoiType, PoiType> RITUAL_CAULDRON_POI =
        POI_TYPES.register("ritual_cauldron", () -> new PoiType(
            ImmutableSet.copyOf(ModBlocks.RITUAL_CAULDRON.get()
                .getStateDefinition().getPossibleStates()),
            1, 1));

    /**
     * Both predicates test a POI holder against this POI's key, so only the cauldron serves as the
     * held and acquirable job site. The empty sets mean no requested items and no secondary POIs,
     * and the cleric work sound is reused.
     */
    public static final DeferredHolder<VillagerProfession, VillagerProfession> MYSTIC =
        PROFESSIONS.register("mystic", () -> new VillagerProfession(
            "mystic",
            h -> h.is(RITUAL_CAULDRON_POI.getKey()),
            h -> h.is(RITUAL_CAULDRON_POI.getKey()),
            ImmutableSet.of(), ImmutableSet.of(),
            SoundEvents.VILLAGER_WORK_CLERIC));

    private ModVillagers() {}
}
