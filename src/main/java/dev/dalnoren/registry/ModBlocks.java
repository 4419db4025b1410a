/*
 * Registers the mod's blocks under "lotm" with their hardness, blast resistance, sound, light and
 * collision or occlusion flags. Several light levels are functions of block state, so a block's
 * brightness changes whenever its BREWING or PHASE property changes. ModBlockEntities resolves
 * RITUAL_CAULDRON, SEAL and CREATURE_ANCHOR from here, so these blocks must be registered before
 * those block entity types are built. The last five blocks share an unbreakable profile, and most
 * of them also refuse to be moved by pistons.
 */
package dev.dalnoren.registry;

import dev.dalnoren.block.CreatureAnchorBlock;
import dev.dalnoren.block.IceWallBlock;
import dev.dalnoren.block.PlantBarrierBlock;
import dev.dalnoren.block.RitualCandleBlock;
import dev.dalnoren.block.RitualCauldronBlock;
import dev.dalnoren.block.SealBlock;
import dev.dalnoren.block.SpatialWallBlock;
import dev.dalnoren.block.StoneCageBlock;
import dev.dalnoren.block.StyxWaterBlock;
import dev.dalnoren.block.WayOutBlock;
import dev.dalnoren.block.WayhomeBlock;
import dev.dalnoren.block.WebTrapBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Block registry. */
public final class ModBlocks {

    /**
     * createBlocks supplies registerBlock, which builds each block by passing the given Properties
     * to its constructor reference.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("lotm");

    /**
     * The light function reads BREWING from the current state: a brewing cauldron emits 9, an idle
     * one 3. Without the correct tool, breaking it drops nothing.
     */
    public static final DeferredBlock<RitualCauldronBlock> RITUAL_CAULDRON = BLOCKS.registerBlock(
            "ritual_cauldron", RitualCauldronBlock::new,
            BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(2.0F)
                    .sound(SoundType.METAL).noOcclusion()
                    .lightLevel(s -> s.getValue(RitualCauldronBlock.BREWING) ? 9 : 3));

    /**
     * Constant light 10 regardless of state, with amethyst sounds and hardness 2.0.
     */
    public static final DeferredBlock<WayhomeBlock> WAYHOME = BLOCKS.registerBlock(
            "wayhome", WayhomeBlock::new,
            BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.AMETHYST).lightLevel(s -> 10));

    /**
     * noCollission lets entities pass through the candle, and instabreak removes it in a single
     * hit; its light stays at 12 in every state.
     */
    public static final DeferredBlock<RitualCandleBlock> RITUAL_CANDLE = BLOCKS.registerBlock(
            "ritual_candle", RitualCandleBlock::new,
            BlockBehaviour.Properties.of().noCollission().instabreak().sound(SoundType.CANDLE)
                    .lightLevel(s -> 12).noOcclusion());

    /**
     * A single strength argument sets both destroy time and blast resistance, here 3.0 for each.
     */
    public static final DeferredBlock<IceWallBlock> ICE_WALL = BLOCKS.registerBlock(
            "ice_wall", IceWallBlock::new,
            BlockBehaviour.Properties.of().noOcclusion().strength(3.0F));

    /**
     * Hardness and resistance 2.0, the same as the cauldron and the plant barrier.
     */
    public static final DeferredBlock<WebTrapBlock> WEB_TRAP = BLOCKS.registerBlock(
            "web_trap", WebTrapBlock::new,
            BlockBehaviour.Properties.of().noOcclusion().strength(2.0F));

    /**
     * At 5.0 the cage is the hardest of the breakable blocks here; the others range from 2.0 to
     * 3.0.
     */
    public static final DeferredBlock<StoneCageBlock> STONE_CAGE = BLOCKS.registerBlock(
            "stone_cage", StoneCageBlock::new,
            BlockBehaviour.Properties.of().noOcclusion().strength(5.0F));

    /**
     * noOcclusion stops this block from hiding the faces of neighbouring blocks.
     */
    public static final DeferredBlock<PlantBarrierBlock> PLANT_BARRIER = BLOCKS.registerBlock(
            "plant_barrier", PlantBarrierBlock::new,
            BlockBehaviour.Properties.of().noOcclusion().strength(2.0F));

    // Unbreakable blocks below: no loot and blast-proof.

    /** Sealed block whose light level follows its phase. */
    public static final DeferredBlock<SealBlock> SEAL = BLOCKS.registerBlock(
            "seal", SealBlock::new,
            BlockBehaviour.Properties.of().strength(-1.0F, 3.6E06F).noLootTable().sound(SoundType.DEEPSLATE_TILES)
                    .lightLevel(s -> switch (s.getValue(SealBlock.PHASE)) {
                        // The switch has no default, so it must name every PHASE constant; a new
                        // phase will not compile until it gets a light level here. A dormant seal
                        // glows at 7.
                        case DORMANT -> 7;
                        // Brightest while AWAKE, at 13.
                        case AWAKE -> 13;
                        // A CLEARED seal dims to 2, below its dormant 7.
                        case CLEARED -> 2;
                    }));

    /** Immovable, non-colliding anchor block. */
    public static final DeferredBlock<CreatureAnchorBlock> CREATURE_ANCHOR = BLOCKS.registerBlock(
            "creature_anchor", CreatureAnchorBlock::new,
            BlockBehaviour.Properties.of().strength(-1.0F, 3.6E06F).noLootTable().noCollission().noOcclusion()
                    .replaceable().pushReaction(PushReaction.BLOCK));

    /** Immovable wall that blocks no view, spawns or redstone. */
    public static final DeferredBlock<SpatialWallBlock> SPATIAL_WALL = BLOCKS.registerBlock(
            "spatial_wall", SpatialWallBlock::new,
            BlockBehaviour.Properties.of().strength(-1.0F, 3.6E06F).noLootTable().noOcclusion()
                    .sound(SoundType.AMETHYST).lightLevel(s -> 6)
                    .isValidSpawn((s, l, p, e) -> false).isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * PushReaction.BLOCK makes pistons unable to push or pull it, and its light stays at 9 in
     * every state.
     */
    public static final DeferredBlock<WayOutBlock> WAY_OUT = BLOCKS.registerBlock(
            "way_out", WayOutBlock::new,
            BlockBehaviour.Properties.of().strength(-1.0F, 3.6E06F).noLootTable().noOcclusion()
                    .sound(SoundType.METAL).lightLevel(s -> 9).pushReaction(PushReaction.BLOCK));

    /** Non-colliding, replaceable water block, destroyed when pushed. */
    public static final DeferredBlock<StyxWaterBlock> STYX_WATER = BLOCKS.registerBlock(
            "styx_water", StyxWaterBlock::new,
            BlockBehaviour.Properties.of().strength(-1.0F, 100.0F).noLootTable().noCollission().noOcclusion()
                    .replaceable().lightLevel(s -> 3)
                    .isValidSpawn((s, l, p, e) -> false).isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false)
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModBlocks() {}
}
