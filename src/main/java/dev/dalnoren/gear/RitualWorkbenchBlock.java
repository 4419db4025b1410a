package dev.dalnoren.gear;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Ritual Workbench: a crafting table that also sockets gear and crafts sequence-gated ritual
 * recipes, through {@link RitualWorkbenchMenu}.
 */
public class RitualWorkbenchBlock extends Block {

    private static final Component TITLE = Component.translatable("container.lotm.ritual_workbench");

    public RitualWorkbenchBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The menu is opened on the server; the client only swings the hand and waits for it.
        if (!level.isClientSide) {
            player.openMenu(state.getMenuProvider(level, pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        // The level access ties the menu to this block: it closes once the player walks away or
        // the workbench is broken.
        return new SimpleMenuProvider((id, inventory, player) ->
                new RitualWorkbenchMenu(id, inventory, ContainerLevelAccess.create(level, pos)), TITLE);
    }
}
