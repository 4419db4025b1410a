/*
 * Defines a sword whose attack damage and speed come from its WeaponClass, on top of the GearTier,
 * and whose tooltip joins tier text keyed by class and tier with the socketed item, if any.
 */
package dev.dalnoren.gear;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;

/** A Beyonder weapon: a sword with per-tier stats and a weapon class. */
public class BeyonderWeaponItem extends SwordItem {
    private final GearTier tier;
    private final WeaponClass weaponClass;

    public BeyonderWeaponItem(GearTier tier, WeaponClass weaponClass, Properties props) {
        // The attribute modifiers are attached to props before the super call, so every sword
        // built with the same class and tier gets the same damage and speed.
        super(tier, props.attributes(SwordItem.createAttributes(tier, weaponClass.damage, weaponClass.speed)));
        this.tier = tier;
        this.weaponClass = weaponClass;
    }

    public GearTier tier() {
        return tier;
    }

    public WeaponClass weaponClass() {
        return weaponClass;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // Locale.ROOT keeps the lower-cased enum name the same on every system locale, so the key
        // matches the language files, e.g. tooltip.lotm.weapon.<class>.<tier id>.
        Gear.tooltip(tooltip, tier, "tooltip.lotm.weapon."
                + weaponClass.name().toLowerCase(Locale.ROOT) + "." + tier.id);
        String socket = Sockets.socket(stack);
        if (!socket.isEmpty()) {
            // Uses the armour's socket tooltip key, so weapons and armour show sockets the same
            // way.
            tooltip.add(Component.translatable("tooltip.lotm.armor_socket",
                            Sockets.item(socket).getDescription())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
