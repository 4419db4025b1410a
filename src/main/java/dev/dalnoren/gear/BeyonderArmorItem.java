/*
 * Defines an armour item that carries a GearTier alongside the vanilla material and slot type, and
 * builds its tooltip from that tier: the per-piece damage reduction as a percentage, the tier's
 * set text through Gear.tooltip, and the socketed item's name when a socket is filled.
 */
package dev.dalnoren.gear;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A piece of Beyonder armour of a given gear tier. */
public class BeyonderArmorItem extends ArmorItem {
    private final GearTier tier;

    public BeyonderArmorItem(GearTier tier, Holder<ArmorMaterial> material, Type type, Properties props) {
        super(material, type, props);
        this.tier = tier;
    }

    public GearTier tier() {
        return tier;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // reductionPerPiece is a fraction; times 1000, rounded, then divided by 10f gives a
        // percentage with one decimal, e.g. 0.0375 → 37.5 → 38 → 3.8.
        tooltip.add(Component.translatable("tooltip.lotm.armor_reduction",
                        Math.round(tier.reductionPerPiece * 1000) / 10f)
                .withStyle(ChatFormatting.BLUE));
        Gear.tooltip(tooltip, tier, "tooltip.lotm.armor_set." + tier.id);
        // An empty socket id means no socket line is added.
        String socket = Sockets.socket(stack);
        if (!socket.isEmpty()) {
            tooltip.add(Component.translatable("tooltip.lotm.armor_socket",
                            Sockets.item(socket).getDescription())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
