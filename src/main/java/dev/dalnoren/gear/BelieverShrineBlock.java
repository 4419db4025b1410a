/*
 * Defines the shrine block, whose tier block state (1 to 3) selects a radius and a loss factor
 * through static lookups. The tier rises when a player right-clicks with the upgrade materials.
 * useItemOn picks the two materials for the current tier, checks and removes them outside creative
 * mode, then writes the next tier into the block state. Each shrine carries a
 * BelieverShrineBlockEntity that is ticked only on the server.
 */
package dev.dalnoren.gear;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Believer's Shrine. Three tiers; the tier sets its radius and loss factor. Tier rises by
 * right-clicking the shrine with the next tier's materials: 1→2 takes 2 fogsalt + 2 relic
 * bronze ingots, 2→3 takes a mist pearl + a polished voidglass.
 */
public class BelieverShrineBlock extends BaseEntityBlock {

    /**
     * The codec is built from the Properties constructor and returned by codec().
     */
    public static final MapCodec<BelieverShrineBlock> CODEC =
            simpleCodec(BelieverShrineBlock::new);

    /**
     * Three stacked boxes, measured in sixteenths of a block: a 12-wide base 3 high, an 8-wide
     * column up to height 12, and a 10-wide cap up to 15.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(2, 0, 2, 14, 3, 14),
            Block.box(4, 3, 4, 12, 12, 12),
            Block.box(3, 12, 3, 13, 15, 13));

    /**
     * Tier lives in the block state, so an upgrade replaces the state rather than editing the
     * block entity.
     */
    public static final IntegerProperty TIER = IntegerProperty.create("tier", 1, 3);

    public BelieverShrineBlock(BlockBehaviour.Properties props) {
        super(props);
        // New shrines start at tier 1.
        registerDefaultState(stateDefinition.any().setValue(TIER, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(TIER);
    }

    /** The radius one tier covers. */
    public static int radius(int tier) {
        // Any tier other than 2 or 3 falls to the default, so tier 1 covers 16, tier 2 covers 24
        // and tier 3 covers 32.
        return switch (tier) {
            case 3 -> 32;
            case 2 -> 24;
            default -> 16;
        };
    }

    /** The loss factor at one tier; higher tiers lose less. */
    public static float lossFactor(int tier) {
        // Tier 1 and any unlisted value give 0.5; tier 2 gives 0.33 and tier 3 gives 0.15.
        return switch (tier) {
            case 3 -> 0.15f;
            case 2 -> 0.33f;
            default -> 0.5f;
        };
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        int tier = state.getValue(TIER);
        // Tier 1 asks for fogsalt and relic bronze, and any higher tier for mist pearl and
        // polished voidglass. A tier 3 shrine is turned away below before these matter.
        Item a = tier == 1 ? ModGear.FOGSALT.get() : ModGear.MISTPEARL.get();
        Item b = tier == 1 ? ModGear.RELIC_BRONZE_INGOT.get() : ModGear.POLISHED_VOIDGLASS.get();
        int need = tier == 1 ? 2 : 1;
        // Holding either material starts the upgrade. Any other item, or any item on a tier 3
        // shrine, falls through to the normal block interaction.
        if (tier >= 3 || (!stack.is(a) && !stack.is(b))) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client reports success without checking counts; the server makes the decision.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        Inventory inv = player.getInventory();
        boolean creative = player.getAbilities().instabuild;
        // Both materials must be present in full. At tier 1, a player with 2 fogsalt but only 1
        // bronze gets the message and nothing is taken.
        if (!creative && (inv.countItem(a) < need || inv.countItem(b) < need)) {
            player.displayClientMessage(Component.translatable("message.lotm.shrine_upgrade_need",
                    need, a.getDescription(), need, b.getDescription()), true);
            return ItemInteractionResult.CONSUME;
        }
        // The counts were already checked, so each call removes exactly need items of one
        // material, spread over any number of stacks. Creative players upgrade for free.
        if (!creative) {
            ContainerHelper.clearOrCountMatchingItems(inv,
                    s -> s.is(a), need, false);
            ContainerHelper.clearOrCountMatchingItems(inv,
                    s -> s.is(b), need, false);
        }
        // The tier rises by exactly one per click, so going from 1 to 3 takes two clicks with two
        // sets of materials.
        level.setBlockAndUpdate(pos, state.setValue(TIER, tier + 1));
        level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.BLOCKS, 1f, 1.2f);
        player.displayClientMessage(Component.translatable("message.lotm.shrine_upgraded",
                tier + 1), true);
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BelieverShrineBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client. On the server, the ticker only attaches when the type
        // matches the shrine's registered block entity type.
        return level.isClientSide ? null : createTickerHelper(type,
                ModGear.BELIEVER_SHRINE_BE.get(), (lv, p, s, be) ->
                        BelieverShrineBlockEntity.serverTick(lv, p, s, be));
    }
}
