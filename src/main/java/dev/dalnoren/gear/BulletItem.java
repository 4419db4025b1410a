/*
 * Defines ammunition items, each bound to one Kind; Kind maps between single-letter codes and the
 * three registered bullet items, so a kind can be stored as one character and turned back into an
 * item. The tooltip is one gray line keyed by the kind's lower-cased name.
 */
package dev.dalnoren.gear;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Ammunition of one bullet kind. */
public class BulletItem extends Item {
    private final Kind kind;

    public enum Kind {
        MOONSILVER('M'), HELLSTEEL('H'), WRAITHGLASS('W');

        /** Single-letter code for this kind. */
        public final char code;

        Kind(char code) {
            this.code = code;
        }

        /** The kind for a code letter; unknown codes fall back to MOONSILVER. */
        public static Kind of(char c) {
            // Linear scan of the kinds; any unmatched letter, lower case included ('m' is not
            // 'M'), yields MOONSILVER, so a bad code never throws.
            for (Kind k : values()) if (k.code == c) return k;
            return MOONSILVER;
        }

        public Item item() {
            // An exhaustive switch expression over the enum, so adding a kind without a case here
            // fails to compile.
            return switch (this) {
                case MOONSILVER -> ModGear.MOONSILVER_BULLET.get();
                case HELLSTEEL -> ModGear.HELLSTEEL_BULLET.get();
                case WRAITHGLASS -> ModGear.WRAITHGLASS_BULLET.get();
            };
        }
    }

    public BulletItem(Properties props, Kind kind) {
        super(props);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.lotm.bullet." + kind.name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.GRAY));
    }
}
