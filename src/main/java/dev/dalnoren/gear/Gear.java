/*
 * Decides whether Beyonder gear is awake for its holder and turns awake gear into numbers that
 * other code applies. An entity's sequence is read from the synced client state on the client side
 * and from BeyonderManager on the server side. Non-players and non-Beyonders count as sequence 10.
 * Armor reduction sums the four armor slots, fullSet requires one awake tier in every slot, and
 * focus picks an awake ritual-focus weapon from the hands. abilityPower and abilityCost turn that
 * focus into multipliers, and lossOfControlFactor combines set, socket and worn-slot terms.
 */
package dev.dalnoren.gear;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.network.ClientState;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Centralised rules for Beyonder equipment. Awakening is checked against
 *  the wearer's current sequence each time. */
public final class Gear {
    /**
     * Ceiling on summed armor reduction; four awake Voidglass pieces sum to 4 × 0.1375 = 0.55,
     * which stays under it.
     */
    public static final float REDUCTION_CAP = 0.60f;
    /**
     * Both reduction and fullSet walk exactly these four slots.
     */
    public static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private Gear() {}

    public static int sequence(LivingEntity entity) {
        if (entity instanceof Player p) {
            BeyonderData d = p.level().isClientSide ? ClientState.data : BeyonderManager.get(p);
            // Lower sequences are stronger, and every tier needs 9 or less, so the fallback 10
            // leaves all gear dormant.
            return d.isBeyonder() ? d.sequence() : 10;
        }
        return 10;
    }

    public static boolean awake(LivingEntity wearer, GearTier tier) {
        // A sequence-6 wearer awakens Moonsilver (9) and Hellsteel (6) but not Relic Bronze (4).
        return sequence(wearer) <= tier.sequence;
    }

    public static float reduction(LivingEntity wearer) {
        float total = 0;
        for (EquipmentSlot slot : ARMOR) {
            ItemStack stack = wearer.getItemBySlot(slot);
            // A dormant piece adds nothing to the total.
            if (stack.getItem() instanceof BeyonderArmorItem armor && awake(wearer, armor.tier())) {
                total += armor.tier().reductionPerPiece;
            }
        }
        // Two awake Fogsteel pieces give 2 × 0.1125 = 0.225, well below the cap.
        return Math.min(REDUCTION_CAP, total);
    }

    public static GearTier fullSet(LivingEntity wearer) {
        GearTier set = null;
        for (EquipmentSlot slot : ARMOR) {
            // An empty or non-Beyonder slot ends the check at once, so no partial set is reported.
            if (!(wearer.getItemBySlot(slot).getItem() instanceof BeyonderArmorItem armor)) return null;
            if (set != null && set != armor.tier()) return null;
            set = armor.tier();
        }
        // Awakening is checked once for the shared tier, because all four pieces match.
        return set != null && awake(wearer, set) ? set : null;
    }

    public static BeyonderWeaponItem focus(LivingEntity holder) {
        // The main hand is checked first, so an awake main-hand focus wins over one in the off
        // hand.
        for (ItemStack stack : java.util.List.of(holder.getMainHandItem(), holder.getOffhandItem())) {
            if (stack.getItem() instanceof BeyonderWeaponItem w
                    && w.weaponClass() == WeaponClass.FOCUS
                    && awake(holder, w.tier())) {
                return w;
            }
        }
        return null;
    }

    /** Damage multiplier from a held ritual focus, further multiplied by
     *  1.15 while the Archivist's Spectacles are present. */
    public static float abilityPower(LivingEntity caster) {
        float spectacles = Regalia.has(caster, "archivists_spectacles") ? 1.15f : 1f;
        BeyonderWeaponItem f = focus(caster);
        if (f == null) return spectacles;
        // The switch expression covers every GearTier constant without a default, so adding a tier
        // fails to compile until it gets a case here.
        float base = switch (f.tier()) {
            case RELIC_BRONZE -> 1.3f;
            case MOONSILVER -> 1.1f;
            case HELLSTEEL, WRAITHGLASS -> 1.2f;
            case FOGSTEEL -> 1.4f;
            case STARMETAL -> 1.3f;
            case VOIDGLASS -> 1.5f;
        };
        // An awake Voidglass focus with the Spectacles gives 1.5 × 1.15 = 1.725.
        return base * spectacles;
    }

    /** Fogsteel and Fogsalt may ease loss of control; the Fogsalt factor has a floor. */
    public static float lossOfControlFactor(ServerPlayer sp) {
        float f = 1f;
        if (fullSet(sp) == GearTier.FOGSTEEL) f *= 0.7f;
        // Three fogsalt sockets give 1 − 0.45 = 0.55, and four would give 0.4, raised to 0.5; with
        // a full Fogsteel set that becomes 0.7 × 0.5 = 0.35.
        f *= Math.max(0.5f, 1f - 0.15f * dev.dalnoren.gear.Sockets.count(sp, "fogsalt"));
        // Each occupied worn slot raises loss of control by 10%.
        dev.dalnoren.beyonder.BeyonderData d = dev.dalnoren.beyonder.BeyonderManager.get(sp);
        // Applied after the reductions, so two occupied slots turn 0.35 into 0.35 × 1.21 ≈ 0.42.
        for (int i = 0; i < BeyonderData.WORN_SLOTS; i++) if (!d.worn(i).isEmpty()) f *= 1.1f;
        return f;
    }

    public static float abilityCost(LivingEntity caster) {
        BeyonderWeaponItem f = focus(caster);
        // Relies on declaration order: Fogsteel and Voidglass foci cost 0.75, other awake foci
        // 0.85, and no focus 1.
        return f == null ? 1f : (f.tier().ordinal() >= GearTier.FOGSTEEL.ordinal() ? 0.75f : 0.85f);
    }

    public static void tooltip(List<Component> tooltip, GearTier tier, String trait) {
        // Reads only the client-synced state, so this gives correct styling only when run on the
        // client.
        int seq = ClientState.data.isBeyonder() ? ClientState.data.sequence() : 10;
        boolean awake = seq <= tier.sequence;
        tooltip.add(Component.translatable("tooltip.lotm.gear_tier." + tier.id).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable(trait).withStyle(awake ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("tooltip.lotm." + (awake ? "gear_awake" : "gear_dormant"), tier.sequence)
                .withStyle(awake ? ChatFormatting.DARK_AQUA : ChatFormatting.RED));
    }
}
