/*
 * Defines an always-glinting item bound to one kind string. It also holds a static list of eight
 * kinds and a map from boss id to kind. In that map every listed kind has at least one boss, and
 * ember has two. The kind selects the first tooltip line.
 */
package dev.dalnoren.gear;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A sigil naming one pathway kind, dropped by bosses.
 */
public class SigilItem extends Item {

    /** All sigil kinds. */
    public static final List<String> KINDS = List.of(
            "tidal", "ember", "vigil", "stellar", "fate", "verdant", "verdict", "fog");

    /** The sigil kind each boss grants, keyed by boss id. */
    public static final Map<String, String> BY_BOSS = Map.of(
            "ahab", "tidal",
            "witch_king", "ember",
            "filthy_monarch", "ember",
            "hollow_nightwatcher", "vigil",
            "archivist", "stellar",
            "fatespinner", "fate",
            "greenmother", "verdant",
            "lawgiver", "verdict",
            "the_fools_true_form", "fog");

    /**
     * Set once in the constructor and appended to the tooltip key, so two sigils differ only by
     * this string.
     */
    private final String kind;

    public SigilItem(Item.Properties props, String kind) {
        super(props);
        this.kind = kind;
    }

    /** The kind this sigil names. */
    public String kind() { return kind; }

    /**
     * Renders the enchantment glint regardless of the stack's contents.
     */
    @Override public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // Builds the key by appending the kind, so each kind reads its own translated line.
        tooltip.add(Component.translatable("tooltip.lotm.sigil." + kind)
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.lotm.sigil_use").withStyle(ChatFormatting.DARK_GRAY));
    }
}
