/*
 * Registers three block entity types under the "lotm" namespace, each pairing a block entity
 * constructor with the one block it attaches to. Each supplier calls get() on a ModBlocks holder,
 * so these lambdas must run only after those blocks are registered.
 */
package dev.dalnoren.registry;

import dev.dalnoren.block.CreatureAnchorBlockEntity;
import dev.dalnoren.block.RitualCauldronBlockEntity;
import dev.dalnoren.block.SealBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Block entities bound to their blocks. */
public final class ModBlockEntities {

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "lotm");

    /**
     * Passing null to build attaches no data-fixer type; the cauldron's entity is valid only on
     * ModBlocks.RITUAL_CAULDRON.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RitualCauldronBlockEntity>> RITUAL_CAULDRON =
            BLOCK_ENTITIES.register("ritual_cauldron", () -> BlockEntityType.Builder
                    .of(RitualCauldronBlockEntity::new, ModBlocks.RITUAL_CAULDRON.get()).build(null));

    /**
     * Seal entities attach only to the SEAL block, whose light level ModBlocks derives from the
     * PHASE state.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SealBlockEntity>> SEAL =
            BLOCK_ENTITIES.register("seal", () -> BlockEntityType.Builder
                    .of(SealBlockEntity::new, ModBlocks.SEAL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CreatureAnchorBlockEntity>> CREATURE_ANCHOR =
            BLOCK_ENTITIES.register("creature_anchor", () -> BlockEntityType.Builder
                    .of(CreatureAnchorBlockEntity::new, ModBlocks.CREATURE_ANCHOR.get()).build(null));

    private ModBlockEntities() {}
}
