/*
 * An altar block that issues the Blasphemy Slate when the world records show it is not out, and
 * otherwise reports who holds it. Its FILLED state mirrors those records for display only. Using
 * the altar sets it to false, and random ticks reset it to match whether the slate is out. Issuing
 * goes through WorldUniqueItem.issue, then records the taker in UniqueRecords before handing over
 * the stack.
 */
package dev.dalnoren.unique;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Altar that hands out the Blasphemy Slate when it is not out in the world.
 * While the slate is out, using the altar names its recorded holder. The altar
 * shows as filled while the slate waits to be taken.
 */
public class SlateAltarBlock extends Block {

    public static final MapCodec<SlateAltarBlock> CODEC = simpleCodec(SlateAltarBlock::new);
    /**
     * True while the slate waits to be taken. The default is true, so a newly placed altar shows
     * as filled until a use or random tick corrects it.
     */
    public static final BooleanProperty FILLED = BooleanProperty.create("filled");

    /**
     * Three boxes in pixel units: a 14-wide base 4 high, a 10-wide column up to 12, and a
     * full-width top from 12 to 15.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(1, 0, 1, 15, 4, 15),
            Block.box(3, 4, 3, 13, 12, 13),
            Block.box(0, 12, 0, 16, 15, 16));

    public SlateAltarBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FILLED, true));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FILLED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client returns SUCCESS with no side effects; only the server reads the records and
        // issues items.
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        UniqueRecords records = UniqueRecords.get(sp.server);
        UniqueRecords.Entry entry = records.entry(ModUnique.SLATE_ID);
        // While the slate is out, the player sees the recorded holder name, or "?" when the name
        // is empty, and an altar still shown as filled is emptied.
        if (entry.out) {
            sp.displayClientMessage(Component.translatable("message.lotm.slate_altar_empty",
                    entry.holderName.isEmpty() ? "?" : entry.holderName)
                    .withStyle(ChatFormatting.GRAY), true);
            if (state.getValue(FILLED)) {
                level.setBlockAndUpdate(pos, state.setValue(FILLED, false));
            }
            return InteractionResult.CONSUME;
        }
        // The slate is issued, then the taker is recorded by UUID, profile name and overworld game
        // time, all before the stack reaches the inventory.
        ItemStack slate = WorldUniqueItem.issue(sp.server, ModUnique.SLATE_ID);
        records.seen(ModUnique.SLATE_ID, sp.getUUID(), sp.getGameProfile().getName(),
                sp.server.overworld().getGameTime());
        // If the inventory is full, the slate is dropped from the player rather than left in the
        // altar.
        if (!sp.getInventory().add(slate)) {
            sp.drop(slate, false);
        }
        // Set without a check, because this branch always empties the altar.
        level.setBlockAndUpdate(pos, state.setValue(FILLED, false));
        level.playSound(null, pos, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 0.7f, 0.6f);
        // Announced in chat to every player on the server, not only to those nearby.
        sp.server.getPlayerList().broadcastSystemMessage(
                Component.translatable("message.lotm.slate_taken", sp.getDisplayName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Random ticks are infrequent, so the altar can show a stale state for a while after the
        // slate goes out or returns.
        boolean waiting = !UniqueRecords.get(level.getServer()).entry(ModUnique.SLATE_ID).out;
        // The block is written only when the flag differs, which avoids needless block updates.
        if (waiting != state.getValue(FILLED)) {
            level.setBlockAndUpdate(pos, state.setValue(FILLED, waiting));
        }
    }
}
