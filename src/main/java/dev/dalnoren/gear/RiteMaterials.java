package dev.dalnoren.gear;

import dev.dalnoren.mysticism.AdvancementRite;
import dev.dalnoren.mysticism.RitualCircles;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The material cost of an advancement rite: the ritual kit the player must carry, the catalyst
 * spent, and the item offering demanded by the rite's needs.
 */
public final class RiteMaterials {

    private RiteMaterials() {}

    /**
     * The best ritual kit grade the player carries in the inventory or offhand, or 0 when the
     * player is not inside a warded circle.
     */
    public static int kitGrade(ServerPlayer sp) {
        // Outside a warded circle, carried kits count for nothing.
        if (!RitualCircles.warded(sp)) return 0;
        int best = 0;
        // Inventory.items holds only the main inventory, so the offhand is checked separately
        // below. Only the highest grade counts; kits do not add up.
        for (ItemStack stack : sp.getInventory().items) {
            if (stack.getItem() instanceof RitualKitItem kit) best = Math.max(best, kit.grade());
        }
        ItemStack off = sp.getOffhandItem();
        if (off.getItem() instanceof RitualKitItem kit) best = Math.max(best, kit.grade());
        return best;
    }

    /** The risk multiplier for a rite: 1.0 without a kit, lowered by 0.17 per kit grade. */
    public static float riskFactor(ServerPlayer sp) {
        // Grade 4 gives 1 - 0.68 = 0.32, and grade 2 gives 0.66.
        return 1f - 0.17f * kitGrade(sp);
    }

    /** The minimum kit grade required to petition the given rank; 0 when none is required. */
    public static int requiredKit(int rank) {
        // Lower rank numbers demand better kits. Ranks other than 0–2 need none.
        return switch (rank) {
            case 0 -> 4;
            case 1 -> 3;
            case 2 -> 2;
            default -> 0;
        };
    }

    /** A message naming the kit grade and kit item required for the given rank. */
    public static MutableComponent kitHint(int rank) {
        return Component.translatable("message.lotm.rite.kit_grade", requiredKit(rank),
                Component.translatable(switch (requiredKit(rank)) {
                    // Grades 4 and 3 name their own kit items; any other grade names the censer.
                    case 4 -> "item.lotm.fogsalt_circle";
                    case 3 -> "item.lotm.relic_bronze_thurible";
                    default -> "item.lotm.soulwax_censer";
                }));
    }

    /**
     * Consumes one polished voidglass from the inventory; creative players pay nothing.
     * Returns whether the catalyst was available.
     */
    public static boolean takeCatalyst(ServerPlayer sp) {
        // Creative players pass without the inventory being searched, so nothing is consumed.
        if (sp.getAbilities().instabuild) return true;
        for (ItemStack stack : sp.getInventory().items) {
            // Takes a single item from the first matching stack only.
            if (stack.is(ModGear.POLISHED_VOIDGLASS.get())) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * The items offered for petitioning {@code rank}, given the rite's needs. Only ranks 6 and 5
     * require an offering.
     */
    public static Map<Item, Integer> offering(int rank, EnumSet<AdvancementRite.Need> needs) {
        // Insertion order is kept so the offering hint lists items in a stable order.
        Map<Item, Integer> offering = new LinkedHashMap<>();
        // Every other rank gets an empty map. Then missing() never reports OFFERING and
        // consumeOffering() removes nothing.
        if (rank != 6 && rank != 5) return offering;
        if (needs.contains(AdvancementRite.Need.SEA)) {
            // merge sums counts, so an item demanded by two needs would be owed once with the
            // combined amount.
            offering.merge(ModGear.TIDEPEARL.get(), 1, Integer::sum);
        }
        if (needs.contains(AdvancementRite.Need.STORM)) {
            offering.merge(ModGear.THUNDERGLASS.get(), 2, Integer::sum);
        }
        if (needs.contains(AdvancementRite.Need.SPIRIT)) {
            offering.merge(ModGear.POLISHED_WRAITHGLASS.get(), 1, Integer::sum);
            offering.merge(ModGear.SOULWAX.get(), 2, Integer::sum);
        }
        if (needs.contains(AdvancementRite.Need.FIRE)) {
            offering.merge(ModGear.HELLSTEEL_INGOT.get(), 1, Integer::sum);
            offering.merge(ModGear.ASHBLOOM.get(), 2, Integer::sum);
        }
        return offering;
    }

    /**
     * What the player still lacks: {@code KIT} when the carried kit grade is below
     * {@link #requiredKit}, {@code OFFERING} when any offered item runs short.
     */
    public static EnumSet<AdvancementRite.Need> missing(ServerPlayer sp, int rank,
                                                        EnumSet<AdvancementRite.Need> needs) {
        EnumSet<AdvancementRite.Need> missing = EnumSet.noneOf(AdvancementRite.Need.class);
        if (kitGrade(sp) < requiredKit(rank)) missing.add(AdvancementRite.Need.KIT);
        // Each item is checked against its total across all stacks. The EnumSet records OFFERING
        // at most once, however many items fall short.
        for (var e : offering(rank, needs).entrySet()) {
            if (count(sp, e.getKey()) < e.getValue()) missing.add(AdvancementRite.Need.OFFERING);
        }
        return missing;
    }

    /** Removes the offering from the inventory; creative players pay nothing. */
    public static void consumeOffering(ServerPlayer sp, int rank,
                                       EnumSet<AdvancementRite.Need> needs) {
        if (sp.getAbilities().instabuild) return;
        for (var e : offering(rank, needs).entrySet()) {
            int left = e.getValue();
            // Removal spreads across stacks in slot order until the owed count is taken. If the
            // player holds less, it takes what there is.
            for (ItemStack stack : sp.getInventory().items) {
                if (left <= 0) break;
                if (stack.is(e.getKey())) {
                    int take = Math.min(left, stack.getCount());
                    stack.shrink(take);
                    left -= take;
                }
            }
        }
    }

    /** A message listing the rank 6 offering as "Nx item" entries. */
    public static MutableComponent offeringHint(EnumSet<AdvancementRite.Need> needs) {
        List<Component> parts = new ArrayList<>();
        // Ranks 6 and 5 share one offering table, so the rank 6 list also describes rank 5.
        for (int rank : new int[]{6}) {
            for (var e : offering(rank, needs).entrySet()) {
                // Each entry reads like "2x " followed by the item name.
                parts.add(Component.literal(e.getValue() + "x ").append(e.getKey().getDescription()));
            }
        }
        MutableComponent list = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            // Entries are comma-separated. With no offering needs the list is empty.
            if (i > 0) list.append(", ");
            list.append(parts.get(i));
        }
        return Component.translatable("message.lotm.rite.offering", list);
    }

    /**
     * Counts the main inventory only, which is the same set of stacks consumeOffering() draws
     * from.
     */
    private static int count(ServerPlayer sp, Item item) {
        int n = 0;
        for (ItemStack stack : sp.getInventory().items) {
            if (stack.is(item)) n += stack.getCount();
        }
        return n;
    }
}
