/*
 * Defines a ritual kit item holding a fixed integer grade that RiteMaterials reads through grade()
 * to rate kits and risk. Its tooltip shows the grade, a percentage derived from it, and an extra
 * line from grade 2 up.
 */
package dev.dalnoren.gear;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A ritual kit. Its grade lowers the risk of rites performed inside a warded circle and
 * determines which ranks may be petitioned.
 */
public class RitualKitItem extends Item {

    private final int grade;

    public RitualKitItem(Item.Properties props, int grade) {
        super(props);
        this.grade = grade;
    }

    public int grade() { return grade; }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.lotm.kit_grade", grade)
                .withStyle(ChatFormatting.GOLD));
        // Shows 17 per grade, matching the 0.17-per-grade cut in RiteMaterials.riskFactor; grade 3
        // gives 51.
        tooltip.add(Component.translatable("tooltip.lotm.kit_use", Math.round(17 * grade))
                .withStyle(ChatFormatting.GRAY));
        if (grade >= 2) {
            tooltip.add(Component.translatable("tooltip.lotm.kit_angel")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
