package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Puts the block at the context's position when that spot can be replaced and the block can stand there; a player's
     * placement is then offered as BlockEvent.EntityPlaceEvent, and cancelling puts back what was there.
     */
    public net.minecraft.world.InteractionResult place(net.minecraft.world.item.context.BlockPlaceContext ctx) {
        net.minecraft.world.level.Level level = ctx.getLevel();
        net.minecraft.core.BlockPos pos = ctx.getClickedPos();
        if (!level.getBlockState(pos).canBeReplaced()) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.level.block.state.BlockState state = block.getStateForPlacement(ctx);
        if (state == null || !state.canSurvive(level, pos)) return net.minecraft.world.InteractionResult.FAIL;
        var snapshot = net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos);
        var against = level.getBlockState(pos.relative(ctx.getClickedFace().getOpposite()));
        if (!level.setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_ALL_IMMEDIATE)) {
            return net.minecraft.world.InteractionResult.FAIL;
        }
        var player = ctx.getPlayer();
        if (player != null && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(snapshot, against, player)).isCanceled()) {
            level.setBlock(pos, snapshot.getState(), net.minecraft.world.level.block.Block.UPDATE_ALL_IMMEDIATE);
            return net.minecraft.world.InteractionResult.FAIL;
        }
        ItemStack stack = ctx.getItemInHand();
        block.setPlacedBy(level, pos, level.getBlockState(pos), player, stack);
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return net.minecraft.world.InteractionResult.sidedSuccess(level.isClientSide);
    }
}
