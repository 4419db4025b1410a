package dev.dalnoren.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A relic: the key a relic-locked seal asks for. The seal names the relic by its registry id in
 * its "Relic" tag, so the item is matched by identity and carries no data of its own.
 */
public class RelicItem extends Item {

    /**
     * The relic's registry path, e.g. "drowned_compass"; it names the relic's lore line.
     */
    private final String id;

    public RelicItem(Properties props, String id) {
        super(props);
        this.id = id;
    }

    /** Relics always glint, so they stand out from ordinary loot. */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // Each relic needs its own line under "tooltip.lotm.relic.<id>", followed by the shared
        // hint that relics open seals.
        tooltip.add(Component.translatable("tooltip.lotm.relic." + id)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.add(Component.translatable("tooltip.lotm.relic_use").withStyle(ChatFormatting.DARK_PURPLE));
    }
}
